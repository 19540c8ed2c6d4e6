package elsavo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A server data folder as it stands on Unix: lower-case file names whose stored names carry the
 * case (cube footer, dimension name, NAME line, control object, application entry), and a file
 * whose name has non-ASCII characters.
 */
final class SampleData {
   /** The header of sales.cub: packing with -r keeps it and ends it with the word 0xffff. */
   static final byte[] CUBE_HEADER = binary(1400, "Region", 7L, "Month", 9L, "", 1, 2, "Actual", 3L, "", "");
   static final String NON_ASCII = "caf\u00e9\u03a9.txt";

   static Path write(Path parent, String name) throws IOException {
      Path dir = Files.createDirectories(parent.resolve(name));
      Files.write(dir.resolve("sales.cub"), join(CUBE_HEADER, "cell data".getBytes(StandardCharsets.UTF_8),
            binary(0xffff, 101, "Sales", 9, 0xfefe)));
      Files.writeString(dir.resolve("sales.cub_delta"), "delta");
      Files.write(dir.resolve("}clientgroups.cub"), binary(1400, "", "", 0xffff));
      Files.write(dir.resolve("region.dim"), binary(2700, 3L, 6, 101, "elements", "Region"));
      Files.write(dir.resolve("}cubes.dim"), binary(2700, 1L, 0, 0, "Sales"));
      Files.writeString(dir.resolve("plan.pro"), "601,100\r\n602,\"Plan\"\r\n572,1\r\n");
      Files.writeString(dir.resolve("Load.pro"), "601,100\r\n572,1\r\n");
      Files.write(dir.resolve("}applicationentries.dim"), join(binary(2700, 2L), new byte[12],
            binary("Reports"), new byte[13], binary("Reports\\Sales.blob"), new byte[13]));
      Files.createDirectories(dir.resolve("}applications/reports"));
      Files.writeString(dir.resolve("}applications/reports/sales.blob"), "FILE_FORMAT = 100\r\nfile=}Externals/x.csv\r\n");
      Files.writeString(dir.resolve(NON_ASCII), "text");
      return dir;
   }

   /** Words as Integer, dwords as Long, length-prefixed UTF-8 strings, little-endian. */
   static byte[] binary(Object... values) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try {
         for (Object value : values) {
            if (value instanceof Integer)
               TM1BinaryFile.writeWord((Integer) value, out);
            else if (value instanceof Long)
               TM1BinaryFile.writeDword((Long) value, out);
            else
               TM1BinaryFile.writeString((String) value, out);
         }
      } catch (IOException e) {
         throw new java.io.UncheckedIOException(e);
      }
      return out.toByteArray();
   }

   static byte[] join(byte[]... parts) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      for (byte[] part : parts)
         out.writeBytes(part);
      return out.toByteArray();
   }
}
