/*
 * Writes a word, a dword and a string through TM1BinaryFile, checks their exact little-endian
 * bytes, then reads them back and checks the -1 and null results of reads that run short.
 */
package elsavo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The little-endian format of cube and dimension files. */
class TM1BinaryFileTest {
   @TempDir
   Path dir;

   @Test
   void valuesAreLittleEndianAndShortReadsGiveMinusOne() throws Exception {
      Path path = dir.resolve("x.dim");
      TM1BinaryFile file = new TM1BinaryFile(path.toFile(), true);
      file.writeWord(0xfefe);
      file.writeDword(0xfffffffeL);
      file.writeString("Région");
      assertFalse(file.writeWord(0x10000));
      assertFalse(file.writeString("x".repeat(0x10000)));
      file.close();
      // 0xfefe gives fe fe, 0xfffffffe gives fe ff ff ff, and "Région" is a two-byte length, 7,
      // then its UTF-8 bytes, with é taking two of them.
      assertEquals("fefe feffffff 0700 52c3a967696f6e".replace(" ", ""), java.util.HexFormat.of().formatHex(Files.readAllBytes(path)));

      file = new TM1BinaryFile(path.toFile(), false);
      assertEquals(0xfefe, file.readWord());
      assertEquals(0xfffffffeL, file.readDword());
      assertEquals("Région", file.readString());
      assertEquals(-1, file.readWord());
      assertFalse(file.writeWord(1));
      // Three bytes before the end are too few for a dword, so the read gives -1.
      file.seek(file.length() - 3);
      assertEquals(-1, file.readDword());
      file.close();

      // A length of 9 with a single byte after it makes a cut-short string, which reads as null.
      Files.write(path, new byte[] { 9, 0, 'a' });
      file = new TM1BinaryFile(path.toFile(), false);
      assertNull(file.readString());
      file.close();
   }
}
