/*
 * Checks the command line's help paths by running the packaged jar in a child process, under a
 * UTF-8 C locale in an empty temp folder, and matching what it prints.
 */
package elsavo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 1-3: short help, long help and version, and a path that does not exist. */
class HelpIT {
   @TempDir
   Path work;

   @Test
   void helpVersionAndMissingPath() throws Exception {
      // No arguments, -?, a single empty argument and -x with a folder name must each give only
      // the short help, SYNOPSIS without DESCRIPTION; the joined arguments label a failure.
      for (String[] args : new String[][] { {}, { "-?" }, { "" }, { "-x", "SData" } }) {
         JarRun run = JarRun.run(work, "C.UTF-8", null, args);
         assertTrue(run.out.contains("SYNOPSIS"), String.join(" ", args));
         assertFalse(run.out.contains("DESCRIPTION"), String.join(" ", args));
      }

      JarRun help = JarRun.run(work, "C.UTF-8", null, "-h");
      assertTrue(help.out.contains("DESCRIPTION"));
      assertTrue(help.out.contains("-?  Short help."));

      JarRun version = JarRun.run(work, "C.UTF-8", null, "-v");
      assertTrue(version.out.startsWith("elsavo version 11.0.00202.15\n"), version.out);

      // SData is never created in the temp folder, so -p must report it missing on stderr alone.
      JarRun missing = JarRun.run(work, "C.UTF-8", null, "-p", "SData");
      assertEquals("SData does not exist", missing.err.trim());
   }
}
