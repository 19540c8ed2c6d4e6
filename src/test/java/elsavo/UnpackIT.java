package elsavo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 6-9: unpacking, the portable format, listing and showing the packed log. */
class UnpackIT {
   @TempDir
   Path work;

   /** Packs the sample folder, with the cube and the dimension as Windows stores them, into work/SData.zip. */
   private Path pack(String... options) throws Exception {
      Path data = SampleData.write(work.resolve("from"), "SData");
      Files.delete(data.resolve("sales.cub"));
      Files.write(data.resolve("Sales.cub"), SampleData.join(SampleData.CUBE_HEADER, SampleData.binary(0xffff)));
      Files.delete(data.resolve("region.dim"));
      Files.write(data.resolve("Region.dim"), SampleData.binary(2700, 3L, 0, 0, "elements"));
      String[] args = Arrays.copyOf(options, options.length + 1);
      args[options.length] = data.toString();
      assertTrue(JarRun.run(work, "C.UTF-8", null, args).out.endsWith("created successfully\n"));
      return work.resolve("SData.zip");
   }

   private Path folder(String name) throws Exception {
      return Files.createDirectories(work.resolve(name));
   }

   private static Set<String> names(Path dir) throws Exception {
      try (Stream<Path> paths = Files.walk(dir)) {
         return paths.filter(p -> !p.equals(dir)).map(p -> dir.relativize(p).toString()).collect(Collectors.toSet());
      }
   }

   @Test
   void unpacksUnderUnixNamesWithTheirCaseStored() throws Exception {
      Path zip = pack();
      Path to = folder("to");
      JarRun run = JarRun.run(to, "C.UTF-8", null, zip.toString());
      assertEquals("", run.err);
      assertTrue(run.out.endsWith("0 errors, 0 warnings\n" + zip + " extracted successfully\n"), run.out);

      Path data = to.resolve("SData");
      Set<String> names = names(data);
      String log = names.stream().filter(n -> n.matches("elsavo_SData_\\d{14}\\.log")).findFirst().orElseThrow();
      assertEquals(Set.of("sales.cub", "sales.cub_delta", "}clientgroups.cub", "region.dim", "}cubes.dim", "plan.pro",
            "load.pro", "}applicationentries.dim", "}applications", "}applications/reports",
            "}applications/reports/sales.blob", SampleData.NON_ASCII, log), names);
      assertArrayEquals(SampleData.join(SampleData.CUBE_HEADER, SampleData.binary(0xffff, 101, "Sales", 9, 0xfefe)),
            Files.readAllBytes(data.resolve("sales.cub")));
      assertArrayEquals(SampleData.binary(2700, 3L, 6, 101, "elements", "Region"), Files.readAllBytes(data.resolve("region.dim")));
      assertTrue(Files.readString(data.resolve("}cubes.dim"), StandardCharsets.ISO_8859_1).endsWith("\u0006\u0000}Cubes"));
      assertEquals("601,100\r\n572,1\r\n602,\"Load\"\r\n", Files.readString(data.resolve("load.pro")));
      assertEquals("601,100\r\n602,\"Plan\"\r\n572,1\r\n", Files.readString(data.resolve("plan.pro")));
      assertEquals("FILE_FORMAT = 100\r\nfile=}externals/x.csv\r\n", Files.readString(data.resolve("}applications/reports/sales.blob")));
      String logText = Files.readString(data.resolve(log));
      assertTrue(logText.startsWith("\uFEFF*** Compressing "), logText);
      assertTrue(logText.contains("\n*** Extracting " + zip + " to " + data), logText);

      // Packed again, the cube, the dimension and the process get their first names back.
      Path again = folder("again");
      JarRun.run(again, "C.UTF-8", null, data.toString());
      List<String> listed = JarRun.run(again, "C.UTF-8", null, "-t", "SData.zip").out.lines().collect(Collectors.toList());
      assertTrue(listed.containsAll(List.of("Sales.cub", "Region.dim", "Load.pro", "}Cubes.dim", "}applications/Reports/Sales.blob")), listed.toString());

      // Where the server falls back to ISO-8859-1, a name it can't hold is written as U+XXXX.
      Path latin = folder("latin");
      run = JarRun.run(latin, "C", null, zip.toString());
      assertTrue(run.err.contains("TM1 did not understand the current locale settings and defaulted to ISO-8859-1"), run.err);
      assertTrue(names(latin.resolve("SData")).stream().anyMatch(n -> n.matches("caf.U\\+03A9\\.txt")));
   }

   @Test
   void portableFormatWritesAndReadsBackUPlusNotation() throws Exception {
      Files.createDirectories(work.resolve("from/SData"));
      Files.writeString(work.resolve("from/SData/x\ud83d\ude00.txt"), "");
      Path zip = pack("-p");
      Path to = folder("to");
      JarRun run = JarRun.run(to, "C.UTF-8", null, "-p", zip.toString());
      assertTrue(run.out.endsWith(" extracted successfully\n"), run.out);
      Path data = to.resolve("SData");
      Set<String> names = names(data);
      assertTrue(names.containsAll(Set.of("cafU+00E9U+03A9.txt", "xU+1F600.txt", "sales.cub", "tm1_portable")), names.toString());
      assertEquals(0, Files.size(data.resolve("tm1_portable")));

      Path again = folder("again");
      JarRun.run(again, "C.UTF-8", null, data.toString());
      String listed = JarRun.run(again, "C.UTF-8", null, "-t", "SData.zip").out;
      assertTrue(listed.contains("\n" + SampleData.NON_ASCII + "\n"), listed);
      assertFalse(listed.contains("tm1_portable"), listed);
   }

   @Test
   void listsNamesAndShowsThePackedLogWithoutExtracting() throws Exception {
      Path zip = pack();
      Path to = folder("to");
      JarRun list = JarRun.run(to, "C.UTF-8", null, "-t", zip.toString());
      assertEquals(Set.of("Sales.cub", "sales.cub_delta", "}ClientGroups.cub", "Region.dim", "}Cubes.dim", "Plan.pro",
            "Load.pro", "}ApplicationEntries.dim", "}applications/Reports/Sales.blob", SampleData.NON_ASCII),
            list.out.lines().collect(Collectors.toSet()));
      JarRun log = JarRun.run(to, "C.UTF-8", null, "-l", zip.toString());
      assertTrue(log.out.startsWith("*** Compressing "), log.out);
      assertTrue(log.out.contains("Adding file "), log.out);
      assertEquals(Set.of(), names(to));
   }

   @Test
   void refusesExistingFoldersForeignFilesAndEntriesOutsideTheFolder() throws Exception {
      Path zip = pack();
      Path to = folder("to");
      Files.createDirectories(to.resolve("SData"));
      JarRun run = JarRun.run(to, "C.UTF-8", "n\n", zip.toString());
      assertTrue(run.out.startsWith(to.resolve("SData") + " already exists, overwrite (y/N)? "), run.out);
      assertEquals(Set.of(), names(to.resolve("SData")));
      run = JarRun.run(to, "C.UTF-8", null, "-y", zip.toString());
      assertTrue(run.out.endsWith(" extracted successfully\n"), run.out);
      assertTrue(Files.exists(to.resolve("SData/sales.cub")));

      Files.writeString(to.resolve("notes.zip"), "not a zip");
      run = JarRun.run(to, "C.UTF-8", null, "notes.zip");
      assertEquals(to.resolve("notes.zip") + ": Not a valid archive", run.err.trim());

      archive(to.resolve("Escape.zip"), "../escaped.txt", "outside".getBytes(StandardCharsets.UTF_8));
      run = JarRun.run(to, "C.UTF-8", null, "Escape.zip");
      assertTrue(run.err.contains("Error extracting file ../escaped.txt: outside of "), run.err);
      assertFalse(Files.exists(to.resolve("escaped.txt")));

      // An archive cut short in an entry's data is reported once and the unpack ends.
      byte[] data = new byte[100000];
      new java.util.Random(1).nextBytes(data);
      archive(to.resolve("Cut.zip"), "big.bin", data);
      Files.write(to.resolve("Cut.zip"), Arrays.copyOf(Files.readAllBytes(to.resolve("Cut.zip")), 50000));
      run = JarRun.run(to, "C.UTF-8", null, "Cut.zip");
      assertEquals(0, run.status);
      assertEquals("Error reading zip file: Unexpected end of ZLIB input stream", run.err.trim());
      assertFalse(run.out.contains("extracted successfully"), run.out);
   }

   /** Writes an archive whose manifest lists one file, held in entry 1. */
   private static void archive(Path zip, String file, byte[] data) throws Exception {
      FileCompressor manifest = new FileCompressor(new File(zip.getFileName().toString().replace(".zip", "")));
      manifest.getFiles().add(file);
      try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
         out.putNextEntry(new ZipEntry("0"));
         ObjectOutputStream object = new ObjectOutputStream(out);
         object.writeObject(manifest);
         object.flush();
         out.putNextEntry(new ZipEntry("1"));
         out.write(data);
      }
   }
}
