/*
 * Extracts an archive whose first zip entry, named "0", holds a serialized FileCompressor manifest
 * listing directories and files, and whose later entries, named by number, hold file contents.
 * decompress chooses one of three modes: print the manifest's file list, copy the stored log to
 * standard output, or extract everything under the manifest's extraction directory. During
 * extraction each manifest path goes through convert, which sets m_bLowercasingOccurred; the loop
 * reads that flag right after the current file is written to decide whether to patch a name into
 * object files. Every target path is checked with isWithinExtractDir before anything is created.
 */
package elsavo;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

class FileDecompressor {

    private File m_ZipFile;
    private File m_ExtractDir;
    /**
     * Set by each convert call and read in the extraction loop, so it only describes the most
     * recent path converted.
     */
    private boolean m_bLowercasingOccurred;

    FileDecompressor(File pArchive) {
        m_ZipFile = pArchive.getAbsoluteFile();
    }

    /**
     * Declared native, so its body comes from a loaded native library; convert calls it in Unix
     * mode when the portable format is off.
     */
    native String utf16ToLocal(String wstrArg);

    void decompress() {
        File pLastFile = null;
        ProgressBarPrinter progressBar;

        // The progress total is the archive's compressed length, and each entry reports its own
        // compressed size against it.
        progressBar = new ProgressBarPrinter(m_ZipFile.length());
        FileInputStream in;
        ZipInputStream zipStream;
        try {
            in = new FileInputStream(m_ZipFile);
            zipStream = new ZipInputStream(new BufferedInputStream(in));
        } catch (FileNotFoundException e) {
            ElsaVo.log_write("Error opening zip file: " + e.getMessage(), true);
            return;
        }

        FileCompressor fileCompressor;
        ZipEntry zipEntry;
        try {
            zipEntry = zipStream.getNextEntry();
            // The manifest must be the first entry and be named exactly "0"; anything else ends
            // the run before any file is written.
            if ((zipEntry == null) || !zipEntry.getName().equals("0")) {
                ElsaVo.log_write(m_ZipFile + ": Not a valid archive", true);
                in.close();
                return;
            }

            // The object stream reads straight from the zip stream, whose reads end at the current
            // entry's boundary, so only entry "0" is consumed here.
            ObjectInputStream objectInputStream = new ObjectInputStream(zipStream);
            // The filter allows only classes from elsavo and java.base; every other class is
            // refused while reading the manifest.
            objectInputStream.setObjectInputFilter(ObjectInputFilter.Config.createFilter("elsavo.*;java.base/*;!*"));
            fileCompressor = (FileCompressor) objectInputStream.readObject();

            // List mode prints each stored file path, one per line, and writes nothing to disk.
            if (ElsaVo.m_bListOnly) {
                in.close();
                for (String s : fileCompressor.getFiles()) {
                    System.out.println(s);
                }
                objectInputStream.close();
                return;
            }

            if (ElsaVo.m_bOutputLog) {
                // Content entries are numbered 1 to N, so the first entry numbered above N is the
                // log; with 3 files the entries "0" to "3" are skipped and "4" is kept.
                int iNumContentZips = fileCompressor.getFiles().size();

                // skip through the content zips to get to the log zip
                while ((null != zipEntry) && (Integer.parseInt(zipEntry.getName()) <= iNumContentZips)) {
                    zipEntry = zipStream.getNextEntry();
                }

                if (null == zipEntry) {
                    System.err.println("elsavo log not found");
                    objectInputStream.close();
                    return;
                }

                // skip the 3-byte header of the log entry
                zipStream.skip(3);

                ElsaVo.bufferedDataCopy(zipStream, System.out);
                in.close();
                zipStream.close();
                return;
            }

            // The manifest derives the target directory from the archive's path.
            m_ExtractDir = new File(fileCompressor.getExtractionDirectory(m_ZipFile));
            ElsaVo.log_write("*** Extracting " + m_ZipFile + " to " + m_ExtractDir.getAbsolutePath() +
                            " on " + System.getProperty("os.name") + " with locale " + Locale.getDefault().toString() + "." + System.getProperty("file.encoding") +
                            " using elsavo version " + ElsaVo.versionStr + " ***", false);
            ElsaVo.log_write(m_ZipFile + " was compressed on " + fileCompressor.getOperatingSystem() +
                            " with locale " + fileCompressor.getLocale() + " using elsavo version " + fileCompressor.getVersion(), false);

            if (!m_ExtractDir.exists()) {
                ElsaVo.log_write("Creating directory " + m_ExtractDir, false);
                if (!m_ExtractDir.mkdir()) {
                    ElsaVo.log_write("Error creating directory " + m_ExtractDir, true);
                    objectInputStream.close();
                    return;
                }
            } else {
                System.out.print(m_ExtractDir.getAbsolutePath() + " already exists, overwrite (y/N)? ");
                // Preset to yes so that the force option skips reading standard input.
                String answer = "yes";
                if (!ElsaVo.m_bForceYes) {
                    answer = new BufferedReader(new InputStreamReader(System.in)).readLine();
                }
                // End of input counts as no.
                if (answer == null || !(answer.equalsIgnoreCase("y") || answer.equalsIgnoreCase("yes"))) {
                    ElsaVo.log_write("Exiting...", false);
                    objectInputStream.close();
                    return;
                }
            }
        } catch (IOException e) {
            ElsaVo.log_write("Error reading zip file: " + e.getMessage(), true);
            return;
        } catch (ClassNotFoundException e) {
            ElsaVo.log_write("Error reading zip file: " + e.getMessage(), true);
            try {
                zipStream.close();
            } catch (IOException e1) {
                // ignored
            }
            return;
        }

        // Directories are created before any file so files land in existing folders; mkdir makes
        // one level only, so a parent must be listed before its children.
        for (String s : fileCompressor.getDirectories()) {
            File newDir = new File(m_ExtractDir, convert(s));
            // Canonical resolution rejects manifest paths such as "../x" that would land outside
            // the extraction directory.
            if (!isWithinExtractDir(newDir)) {
                ElsaVo.log_write("Error creating directory " + s + ": outside of " + m_ExtractDir, true);
                continue;
            }
            if (!newDir.exists()) {
                ElsaVo.log_write("Creating directory " + s + " as " + newDir, false);
                newDir.mkdir();
            }
        }

        // zipEntry still holds the manifest entry here, so its size counts as the first unit of
        // progress.
        progressBar.printProgress(zipEntry.getCompressedSize());

        boolean bFoundLog = false;
        // Ends at the end of the stream, right after the log entry is processed, or on a damaged
        // archive.
        while (!bFoundLog) {
            try {
                zipEntry = zipStream.getNextEntry();
                if (zipEntry == null) {
                    break;
                }
                // Entry names are 1-based indexes into the file list: entry "2" maps to
                // getFiles().get(1).
                int iFileNumber = Integer.parseInt(zipEntry.getName());
                String sOriginalFilePath; // may contain path elements
                String sFixedFileName;
                // A number past the list marks the log entry, which is written under the current
                // log file's name rather than a manifest path.
                if (iFileNumber > fileCompressor.getFiles().size()) {
                    sFixedFileName = ElsaVo.m_gLogFile.getName();
                    sOriginalFilePath = "";
                    ElsaVo.log_write("Extracting file " + sFixedFileName, false);
                    bFoundLog = true;
                } else {
                    sOriginalFilePath = fileCompressor.getFiles().get(iFileNumber - 1);
                    sFixedFileName = convert(sOriginalFilePath);
                    ElsaVo.log_write("Extracting file " + sOriginalFilePath + " as " + sFixedFileName, false);
                }
                File pTargetFile = new File(m_ExtractDir, sFixedFileName);
                // A rejected entry is skipped unread; the next getNextEntry call moves past its
                // data.
                if (!isWithinExtractDir(pTargetFile)) {
                    ElsaVo.log_write("Error extracting file " + sOriginalFilePath + ": outside of " + m_ExtractDir, true);
                    continue;
                }
                // Remembered so the log-appending step after the loop can reach the log entry's
                // file.
                pLastFile = pTargetFile;
                FileOutputStream fileOutputStream = new FileOutputStream(pLastFile);

                try {
                    ElsaVo.bufferedDataCopy(zipStream, fileOutputStream);
                } finally {
                    fileOutputStream.close();
                }

                progressBar.printProgress(zipEntry.getCompressedSize());

                // The extension keeps its dot and is lowercased for matching, so "Sales.CUB" gives
                // ".cub" and a name with no dot gives "".
                String sLowerCaseFileName = sFixedFileName.toLowerCase();

                int iExtIndex = sLowerCaseFileName.lastIndexOf(".");
                String sExt = "";
                if (iExtIndex != -1) {
                    sExt = sLowerCaseFileName.substring(iExtIndex);
                }

                // Only when convert changed letter case does the on-disk name differ from the
                // original, so the original name is written into the object itself.
                if ((ElsaVo.m_bUnix || ElsaVo.m_bUsePortableFormat) && m_bLowercasingOccurred) {
                    if (sExt.equals(".pro") || sExt.equals(".sub") || sExt.equals(".vue") || sExt.equals(".cho")) {
                        // The single-backslash regex turns Windows separators into forward slashes
                        // in the directory path.
                        ObjectNameRetriever objectNameRetriever = new ObjectNameRetriever(pLastFile, m_ExtractDir.getCanonicalPath().replaceAll(
                                        "\\\\", "/"));
                        objectNameRetriever.getInformation();
                        if (objectNameRetriever.isCurrentVersion() && !objectNameRetriever.foundName()) { // if not found we have to append NAME
                            fileOutputStream = new FileOutputStream(pLastFile, true);
                            // Appends one UTF-8 line: the name property, a comma, the quoted
                            // original name, then CRLF.
                            fileOutputStream.write((objectNameRetriever.getNameProperty() + ",\"" + extractNameFromPath(sOriginalFilePath) + "\"\r\n").getBytes("UTF-8"));
                            fileOutputStream.close();
                        }
                    } else if (sExt.equals(".cub")) {
                        boolean bToBeFixedUp = true;
                        TM1BinaryFile binaryFile = new TM1BinaryFile(pLastFile, true);
                        // Only cubes whose first word is at least 1400 and whose last word is
                        // 0xffff are changed.
                        if (binaryFile.readWord() < ObjectNameRetriever.CubeUnicodeVersion) {
                            bToBeFixedUp = false;
                        }
                        if (bToBeFixedUp) {
                            // Moves to the last two bytes so the final word can be checked.
                            binaryFile.seek(binaryFile.length() - 2);
                            if (binaryFile.readWord() != 0xffff) {
                                bToBeFixedUp = false;
                            }
                        }
                        if (bToBeFixedUp) {
                            // append the cube name after the end marker
                            String s = extractNameFromPath(sOriginalFilePath);
                            // Appends property word, name, a word of 4 plus the name's UTF-8
                            // length, then a closing word; "Sales" has 5 bytes, giving a length
                            // word of 9.
                            binaryFile.writeWord(ObjectNameRetriever.CubeNameProperty);
                            binaryFile.writeString(s);
                            binaryFile.writeWord(4 + s.getBytes("UTF-8").length);
                            binaryFile.writeWord(0xfefe);
                        }
                        binaryFile.close();
                    } else if (sExt.equals(".dim")) {
                        boolean bToBeFixedUp = true;
                        TM1BinaryFile binaryFile = new TM1BinaryFile(pLastFile, true);
                        if (binaryFile.readWord() < ObjectNameRetriever.DimensionUnicodeVersion) {
                            bToBeFixedUp = false;
                        }
                        if (bToBeFixedUp) {
                            binaryFile.skip(6); // in case it's already been "portified"
                            // A nonzero word means the name is already recorded, so the file is
                            // left as is.
                            if (binaryFile.readWord() != 0) {
                                bToBeFixedUp = false;
                            }
                        }
                        if (bToBeFixedUp) {
                            String s = extractNameFromPath(sOriginalFilePath);
                            // Writes the name's byte length and the name property into the header
                            // at offset 6, then appends the name at the end; "Region" gives a
                            // length of 6.
                            binaryFile.seek(6);
                            binaryFile.writeWord(s.getBytes("UTF-8").length);
                            binaryFile.writeWord(ObjectNameRetriever.DimensionNameProperty);
                            binaryFile.seek(binaryFile.length());
                            binaryFile.writeString(s);
                        }
                        binaryFile.close();
                    }
                }

                // Blob handling runs in every mode, not only when lowercasing happened.
                if (sExt.equals(".blob")) {
                    String sBlob = null;
                    int iFileSize = (int) pLastFile.length();
                    byte[] data = new byte[iFileSize];
                    in = new FileInputStream(pLastFile);
                    // The whole file is read in one call; a short read logs an error and leaves
                    // the file unchanged.
                    if (iFileSize != in.read(data)) {
                        ElsaVo.log_write("Error reading " + pLastFile, true);
                    } else {
                        sBlob = new String(data, "UTF-8");
                    }
                    in.close();
                    if (sBlob != null) {
                        // The first FILE_FORMAT setting decides; "FILE_FORMAT = 120" yields group
                        // "120".
                        Pattern pattern = Pattern.compile("FILE_FORMAT\\s*=\\s*(\\d+)");
                        Matcher matcher = pattern.matcher(sBlob);
                        if (matcher.find() && (Integer.parseInt(matcher.group(1)) >= ObjectNameRetriever.BlobUnicodeVersion)) {
                            // Only the capital in "}Externals" changes; the rest of the blob text
                            // is rewritten as is.
                            String newBlob = sBlob.replaceAll("}Externals", "}externals");
                            fileOutputStream = new FileOutputStream(pLastFile);
                            fileOutputStream.write(newBlob.getBytes("UTF-8"));
                            fileOutputStream.close();
                        }
                    }
                }
            } catch (ZipException | EOFException e) {
                // The archive itself is damaged: the stream fails the same way at every later
                // entry, so extraction stops.
                ElsaVo.log_write("Error reading zip file: " + e.getMessage(), true);
                break;
            } catch (IOException e) {
                // Any other failure on one entry is logged, and extraction moves on to the next
                // entry.
                ElsaVo.log_write("Error reading zip file: " + e.getMessage(), true);
                continue;
            }
        }

        try {
            zipStream.close();
        } catch (IOException e) {
            ElsaVo.log_write("Error closing zip file: " + e.getMessage(), true);
        }

        if (ElsaVo.m_bUsePortableFormat) {
            // An empty marker file; createNewFile leaves an existing one untouched.
            File portableFile = new File(m_ExtractDir, "tm1_portable");
            try {
                portableFile.createNewFile();
            } catch (IOException e) {
                ElsaVo.log_write("Error creating tm1_portable file: " + e.getMessage(), true);
            }
        }

        // Closed first so the log's contents are complete before it is moved or copied.
        ElsaVo.log_close();

        if (!bFoundLog) {
            // With no stored log, the extraction log itself is moved into the extraction
            // directory.
            ElsaVo.m_gLogFile.renameTo(new File(m_ExtractDir, ElsaVo.m_gLogFile.getName()));
        } else { //append contents of extraction log to compression log
            try {
                // When the log entry was written, pLastFile is that file; the extraction log,
                // minus its first 3 bytes, is appended to it.
                FileOutputStream fileOutputStream = new FileOutputStream(pLastFile, true);
                in = new FileInputStream(ElsaVo.m_gLogFile);
                in.skip(3);
                ElsaVo.bufferedDataCopy(in, fileOutputStream);
                in.close();
                fileOutputStream.close();
            } catch (FileNotFoundException e) {
                ElsaVo.log_write("Error appending decompression log to compression log: " + e.getMessage(), true);
            } catch (IOException e) {
                ElsaVo.log_write("Error appending decompression log to compression log: " + e.getMessage(), true);
            }
        }
        progressBar.finish();
        // The success line appears only when no errors were counted.
        System.out.println(ElsaVo.m_gErrorCount + " errors, " + ElsaVo.m_gWarningCount + " warnings");
        if (ElsaVo.m_gErrorCount == 0) {
            System.out.println(m_ZipFile + " extracted successfully");
        }
    }

    /**
     * Canonical paths resolve "." and ".." parts and symbolic links before comparing. The base
     * path plus a separator is used as the prefix so that a base of "/out" does not accept
     * "/out2/x". The base itself counts as inside. If either path cannot be resolved, the file is
     * treated as outside.
     */
    private boolean isWithinExtractDir(File file) {
        try {
            String sBase = m_ExtractDir.getCanonicalPath();
            String sPath = file.getCanonicalPath();
            String sPrefix = sBase.endsWith(File.separator) ? sBase : sBase + File.separator;
            return sPath.equals(sBase) || sPath.startsWith(sPrefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Takes the text after the last "/" and drops the extension only if the last dot falls in that
     * part: "cubes/Sales.cub" gives "Sales", while "a.b/Name" gives "Name".
     */
    private String extractNameFromPath(String str) {
        int iFileplace = str.lastIndexOf("/") + 1;
        int iFileTypePlace = str.lastIndexOf(".");
        if ((iFileTypePlace != -1) && (iFileplace <= iFileTypePlace)) {
            return str.substring(iFileplace, iFileTypePlace);
        }
        return str.substring(iFileplace);
    }

    /**
     * Returns the path unchanged unless Unix or portable mode is on. Otherwise every run of ASCII
     * capitals is lowercased, and other letters are left alone, so "Cubes/Sales.cub" becomes
     * "cubes/sales.cub" and the flag is set. The result then goes through the portable escaping or
     * the native conversion.
     */
    private String convert(String str) {
        m_bLowercasingOccurred = false;
        if (!ElsaVo.m_bUnix && !ElsaVo.m_bUsePortableFormat) {
            return str;
        }
        Matcher matcher = Pattern.compile("[A-Z]+").matcher(str);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            m_bLowercasingOccurred = true;
            matcher.appendReplacement(sb, matcher.group().toLowerCase());
        }
        matcher.appendTail(sb);
        str = sb.toString();
        return ElsaVo.m_bUsePortableFormat ? convertToPortable(str) : utf16ToLocal(str);
    }

    /**
     * Keeps ASCII code points and writes every other one as "U+" plus at least four uppercase hex
     * digits: 0xE9 gets two pad zeros, giving "U+00E9", and 0x3B1 gets one, giving "U+03B1". Code
     * points above 0xFFFF print all their digits, such as "U+1F600". The index skips the second
     * half of a surrogate pair, so each code point is handled once.
     */
    private String convertToPortable(String str) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            int cp = str.codePointAt(i);
            i += Character.charCount(cp) - 1;
            if (cp < 128) {
                sb.appendCodePoint(cp);
            } else {
                sb.append("U+"); //common tag to indicate escape
                if (cp < 4096) {
                    sb.append('0'); //append padding
                }
                if (cp < 256) {
                    sb.append('0'); //append padding
                }
                sb.append(Integer.toHexString(cp).toUpperCase());
            }
        }
        return sb.toString();
    }
}
