/*
 * Runs the packaged jar on the sample folder and opens the zip it writes. Entry 0 holds a
 * serialized FileCompressor whose file list is positional: the i-th file sits in entry i+1, and
 * the entry after the last file holds the log. The tests check stored names and bytes, the
 * overwrite prompt, a run with no temp folder, what -r keeps of cube files, and the warnings and
 * exit status in the C locale. entries, manifest and sources are the helpers that read the zip
 * back and pair each entry with its source file.
 */
package elsavo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 4 and 5: packing a folder, with and without cube data. */
class PackIT {
   @TempDir
   Path work;

   @Test
   void packsFilesUnderTheirStoredNames() throws Exception {
      Path data = SampleData.write(work.resolve("from"), "SData");
      // Given only the folder path, the jar writes SData.zip, named after the folder, into its
      // working folder.
      JarRun run = JarRun.run(work, "C.UTF-8", null, data.toString());
      assertEquals("", run.err);
      assertTrue(run.out.endsWith("0 errors, 0 warnings\n" + work.resolve("SData.zip") + " created successfully\n"), run.out);

      Map<String, byte[]> entries = entries(work.resolve("SData.zip"));
      FileCompressor manifest = manifest(entries);
      List<String> files = manifest.getFiles();
      // Stored names carry the case found inside the files, while sales.cub_delta and the
      // non-ASCII name are listed as they are on disk.
      assertEquals(Set.of("Sales.cub", "sales.cub_delta", "}ClientGroups.cub", "Region.dim", "}Cubes.dim", "Plan.pro",
            "Load.pro", "}ApplicationEntries.dim", "}applications/Reports/Sales.blob", SampleData.NON_ASCII),
            new HashSet<>(files));
      assertEquals(List.of("}applications", "}applications/Reports"), manifest.getDirectories());
      // Besides one entry per file there are exactly two more, entry 0 and the log; the listed
      // directories have no entries of their own.
      assertEquals(files.size() + 2, entries.size());
      Map<String, Path> sources = sources(data);
      // Sources are looked up by lower-cased path, so each entry must hold its source's bytes
      // unchanged whatever case the stored name has.
      for (int i = 0; i < files.size(); ++i)
         assertArrayEquals(Files.readAllBytes(sources.get(files.get(i).toLowerCase())), entries.get(Integer.toString(i + 1)), files.get(i));
      String log = new String(entries.get(Integer.toString(files.size() + 1)), StandardCharsets.UTF_8);
      // The log is UTF-8, starts with a byte-order mark, and names the folder it packed.
      assertTrue(log.startsWith("\uFEFF*** Compressing " + data), log);

      // A second pack asks before overwriting: "n" leaves the zip as it was, -y writes it anew.
      byte[] zip = Files.readAllBytes(work.resolve("SData.zip"));
      // notes.txt changes the folder, so the zip written by the -y run can be told apart from the
      // one left untouched.
      Files.writeString(data.resolve("notes.txt"), "added");
      // An n on stdin declines the prompt, and the bytes of the zip must stay exactly as they
      // were.
      run = JarRun.run(work, "C.UTF-8", "n\n", data.toString());
      assertTrue(run.out.startsWith(work.resolve("SData.zip") + " already exists, overwrite (y/N)? "), run.out);
      assertFalse(run.out.contains("created successfully"), run.out);
      assertArrayEquals(zip, Files.readAllBytes(work.resolve("SData.zip")));
      run = JarRun.run(work, "C.UTF-8", null, "-y", data.toString());
      assertTrue(run.out.endsWith("created successfully\n"), run.out);
      assertTrue(manifest(entries(work.resolve("SData.zip"))).getFiles().contains("notes.txt"));

      // With no temp folder for the log, the zip is still closed whole, only without the log.
      run = JarRun.runWith(work, "C.UTF-8", null, List.of("-Djava.io.tmpdir=" + work.resolve("none")), "-p", "-y",
            data.toString());
      // java.io.tmpdir names a folder that doesn't exist, so the log can't be staged; the error
      // goes to stderr.
      assertTrue(run.err.contains("Error adding log file to zip file"), run.err);
      try (ZipFile closed = new ZipFile(work.resolve("SData.zip").toFile())) {
         // files was read before notes.txt existed, so files.size() + 2 here counts the files with
         // notes.txt plus entry 0, and no log entry.
         assertEquals(files.size() + 2, closed.size());
      }
   }

   @Test
   void removeCubeDataKeepsCubeHeadersOnly() throws Exception {
      Path data = SampleData.write(work.resolve("from"), "SData");
      // old.cub starts with 1300 instead of 1400, and cut.cub stops after its first dimension name
      // and count; -r must pack both unchanged.
      Files.write(data.resolve("old.cub"), SampleData.binary(1300, "Region", 7L, "data"));
      Files.write(data.resolve("cut.cub"), SampleData.binary(1400, "Region", 7L, "Month"));
      JarRun run = JarRun.run(work, "C.UTF-8", null, "-r", data.toString());
      assertTrue(run.out.endsWith("created successfully\n"), run.out);

      Map<String, byte[]> entries = entries(work.resolve("SData.zip"));
      List<String> files = manifest(entries).getFiles();
      // If the delta were missing from the list, indexOf would give -1 and the key 0, which always
      // exists, so it must be listed while its entry is left out.
      assertFalse(entries.containsKey(Integer.toString(files.indexOf("sales.cub_delta") + 1)));
      // Sales.cub keeps CUBE_HEADER, ended by 0xffff in place of its cell data and footer.
      assertArrayEquals(SampleData.join(SampleData.CUBE_HEADER, SampleData.binary(0xffff)),
            entries.get(Integer.toString(files.indexOf("Sales.cub") + 1)));
      // A control cube, a cube in another format or one whose header is cut short is packed whole.
      assertArrayEquals(Files.readAllBytes(data.resolve("}clientgroups.cub")),
            entries.get(Integer.toString(files.indexOf("}ClientGroups.cub") + 1)));
      assertArrayEquals(Files.readAllBytes(data.resolve("old.cub")), entries.get(Integer.toString(files.indexOf("old.cub") + 1)));
      assertArrayEquals(Files.readAllBytes(data.resolve("cut.cub")), entries.get(Integer.toString(files.indexOf("cut.cub") + 1)));
      // The log entry still follows the last file.
      assertTrue(entries.containsKey(Integer.toString(files.size() + 1)));
   }

   @Test
   void warnsAboutLeftoversOldFormatsAndTheDefaultLocale() throws Exception {
      // The folder holds only three files, and each of the three warnings is expected in the order
      // shown.
      Path data = Files.createDirectories(work.resolve("from/SData"));
      Files.writeString(data.resolve("tm1s.log"), "log");
      Files.writeString(data.resolve("tm1rawstore.20261217120000"), "raw");
      Files.writeString(data.resolve("old.pro"), "602,Old\r\n");
      // The plain C locale makes the jar report on stderr that it fell back to ISO-8859-1.
      JarRun run = JarRun.run(work, "C", null, data.toString());
      assertTrue(run.out.contains("WARNING: Unprocessed Audit Log files detected\n"
            + "WARNING: tm1s.log file detected\nWARNING: Pre-Unicode file formats found\n"), run.out);
      assertTrue(run.err.contains("TM1 did not understand the current locale settings and defaulted to ISO-8859-1"), run.err);
      assertTrue(run.err.contains("please re-run elsavo using an ISO-8859-1 compatible locale"), run.err);

      // Relaunched (invocation.number 1) in a locale that still falls back, it exits with 58.
      run = JarRun.runWith(work, "C", null, List.of("-Dinvocation.number=1"), "-y", data.toString());
      // -y answers the prompt for the SData.zip left by the first run, so no stdin is needed.
      assertEquals(58, run.status);
   }

   /**
    * A TreeMap keyed by entry name; readAllBytes stops at the end of the current entry, not of the
    * zip.
    */
   static Map<String, byte[]> entries(Path zip) throws Exception {
      Map<String, byte[]> entries = new TreeMap<>();
      try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
         for (ZipEntry entry; (entry = in.getNextEntry()) != null;)
            entries.put(entry.getName(), in.readAllBytes());
      }
      return entries;
   }

   static FileCompressor manifest(Map<String, byte[]> entries) throws Exception {
      // Entry 0 is read back as one Java-serialized object, so FileCompressor must be on the test
      // class path.
      try (ObjectInputStream in = new ObjectInputStream(new java.io.ByteArrayInputStream(entries.get("0")))) {
         return (FileCompressor) in.readObject();
      }
   }

   private static Map<String, Path> sources(Path data) throws Exception {
      try (Stream<Path> paths = Files.walk(data)) {
         // Collectors.toMap throws on duplicate keys, so two sources differing only in case would
         // stop the test.
         return paths.filter(Files::isRegularFile)
               .collect(Collectors.toMap(p -> data.relativize(p).toString().toLowerCase(), p -> p));
      }
   }
}
