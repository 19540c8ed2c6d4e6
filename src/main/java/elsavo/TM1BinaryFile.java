/*
 * Wraps a RandomAccessFile for little-endian binary access to 16-bit words, 32-bit dwords, and
 * strings stored as a word byte count followed by UTF-8 bytes. Reads return -1 or null on a short
 * read instead of throwing. Instance writes return false when the file was opened read-only or the
 * value doesn't fit, and the static variants write the same layout to any OutputStream.
 */
package elsavo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

class TM1BinaryFile {
	private RandomAccessFile m_RAF;
	private File m_File;
	private boolean m_bCanWrite;

	TM1BinaryFile(File file, boolean bWrite) throws FileNotFoundException {
		m_File = file;
		m_bCanWrite = bWrite;
		if (m_bCanWrite) {
			m_RAF = new RandomAccessFile(m_File, "rw");
		} else {
			m_RAF = new RandomAccessFile(m_File, "r");
		}
	}

	int readByte() throws IOException {
		byte[] bBuf = new byte[1];
		if (m_RAF.read(bBuf) != bBuf.length) {
			return -1;
		}
		return bBuf[0] & 0xFF;
	}

	int readWord() throws IOException {
		byte[] bBuf = new byte[2];
		if (m_RAF.read(bBuf) != bBuf.length) {
			return -1;
		}
		// Low byte first, e.g. bytes 0x78 0x05 give 0x0578 = 1400. Results lie between 0 and
		// 65535, so -1 is free to signal a short read.
		return ((bBuf[1] & 0xFF) << 8) + (bBuf[0] & 0xFF);
	}

	long readDword() throws IOException {
		byte[] bBuf = new byte[4];
		if (m_RAF.read(bBuf) != bBuf.length) {
			return -1;
		}
		// The top byte is widened to long so values above 0x7FFFFFFF stay positive.
		return ((long) (bBuf[3] & 0xFF) << 24) + (((bBuf[2] & 0xFF) << 16) + ((bBuf[1] & 0xFF) << 8) + (bBuf[0] & 0xFF));
	}

	boolean writeByte(byte b) throws IOException {
		if (!m_bCanWrite) {
			return false;
		}
		m_RAF.write(b);
		return true;
	}

	boolean writeWord(int i) throws IOException {
		if (!m_bCanWrite || i > 0xFFFF) {
			return false;
		}
		byte[] bBuf = new byte[2];
		bBuf[1] = (byte) ((i & 0xFF00) >>> 8);
		bBuf[0] = (byte) (i & 0xFF);
		m_RAF.write(bBuf);
		return true;
	}

	/**
	 * No range check here: only the low 16 bits of i are written.
	 */
	static boolean writeWord(int i, OutputStream os) throws IOException {
		byte[] bBuf = new byte[2];
		bBuf[1] = (byte) ((i & 0xFF00) >>> 8);
		bBuf[0] = (byte) (i & 0xFF);
		os.write(bBuf);
		return true;
	}

	boolean writeDword(long l) throws IOException {
		if (!m_bCanWrite || l > 0xFFFFFFFFL) {
			return false;
		}
		byte[] bBuf = new byte[4];
		bBuf[3] = (byte) ((l & 0xFF000000L) >>> 24);
		bBuf[2] = (byte) ((l & 0x00FF0000L) >>> 16);
		bBuf[1] = (byte) ((l & 0x0000FF00L) >>> 8);
		bBuf[0] = (byte) (l & 0x000000FFL);
		m_RAF.write(bBuf);
		return true;
	}

	static boolean writeDword(long l, OutputStream os) throws IOException {
		byte[] bBuf = new byte[4];
		bBuf[3] = (byte) ((l & 0xFF000000L) >>> 24);
		bBuf[2] = (byte) ((l & 0x00FF0000L) >>> 16);
		bBuf[1] = (byte) ((l & 0x0000FF00L) >>> 8);
		bBuf[0] = (byte) (l & 0x000000FFL);
		os.write(bBuf);
		return true;
	}

	/**
	 * A zero length prefix yields an empty string, not null.
	 */
	String readString() throws IOException {
		int len = readWord();
		if (len == -1) {
			return null;
		}
		byte[] bBuf = new byte[len];
		if (m_RAF.read(bBuf) != bBuf.length) {
			return null;
		}
		return new String(bBuf, "UTF-8");
	}

	boolean writeString(String s) throws IOException {
		byte[] bBuf = s.getBytes("UTF-8");
		// An encoding longer than 65535 bytes is refused before any byte is written.
		if (!writeWord(bBuf.length)) {
			return false;
		}
		m_RAF.write(bBuf);
		return true;
	}

	static boolean writeString(String s, OutputStream os) throws IOException {
		byte[] bBuf = s.getBytes("UTF-8");
		if (!writeWord(bBuf.length, os)) {
			return false;
		}
		os.write(bBuf);
		return true;
	}

	void seek(long l) throws IOException {
		m_RAF.seek(l);
	}

	/**
	 * Reports the length on disk through File, and eof compares the file pointer with this value.
	 */
	long length() {
		return m_File.length();
	}

	void close() throws IOException {
		m_RAF.close();
	}

	void skip(long l) throws IOException {
		seek(m_RAF.getFilePointer() + l);
	}

	boolean eof() throws IOException {
		return (m_RAF.getFilePointer() == length());
	}
}
