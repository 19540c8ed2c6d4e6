package elsavo;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs target/elsavo.jar as a user does: a child java process in a working folder, with LC_ALL
 * set in its environment and the given text on its stdin.
 */
final class JarRun {
   static final Path JAR = Path.of("target", "elsavo.jar").toAbsolutePath();

   final int status;
   final String out;
   final String err;

   private JarRun(int status, String out, String err) {
      this.status = status;
      this.out = out;
      this.err = err;
   }

   static JarRun run(Path workDir, String locale, String input, String... args) throws Exception {
      return runWith(workDir, locale, input, List.of(), args);
   }

   static JarRun runWith(Path workDir, String locale, String input, List<String> jvmOptions, String... args)
         throws Exception {
      List<String> command = new ArrayList<>();
      command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
      command.addAll(jvmOptions);
      command.add("-jar");
      command.add(JAR.toString());
      command.addAll(List.of(args));
      File out = File.createTempFile("elsavo-out", ".txt");
      File err = File.createTempFile("elsavo-err", ".txt");
      try {
         ProcessBuilder builder = new ProcessBuilder(command).directory(workDir.toFile())
               .redirectOutput(out).redirectError(err);
         builder.environment().put("LC_ALL", locale);
         Process process = builder.start();
         try (OutputStream stdin = process.getOutputStream()) {
            if (input != null)
               stdin.write(input.getBytes(StandardCharsets.UTF_8));
         }
         // A run that hangs is stopped, so that the test fails and doesn't wait for ever.
         if (!process.waitFor(30, TimeUnit.SECONDS))
            process.destroyForcibly().waitFor();
         int status = process.exitValue();
         return new JarRun(status, read(out), read(err));
      } finally {
         out.delete();
         err.delete();
      }
   }

   private static String read(File file) throws java.io.IOException {
      return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
   }
}
