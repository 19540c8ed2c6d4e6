/*
 * Packs a directory tree into an archive or unpacks an archive into a directory, choosing the mode
 * from whether the single path argument is a directory. main parses option flags into shared
 * static fields, detects Windows versus Unix, extracts and loads a platform native library from
 * the running jar, and opens a UTF-8 log in the temp directory before handing the path to
 * FileCompressor or FileDecompressor. Those classes and this one share the static flags, counters
 * and log_write, so main must set m_bUnix, m_gBaseDir and the flags before log_open,
 * LoadNativeLibraries or any native call runs. close releases the log stream and removes the
 * temporary files at the end.
 */
package elsavo;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public class ElsaVo
{
   /**
    * Short synopsis, printed for "-?", an empty argument, no arguments, or an unrecognised flag.
    */
   public static void usage()
   {
      System.out.println("NAME");
      System.out.println("    elsavo - Pack/unpack TM1 data files for portable transfer between");
      System.out.println("    platforms");
      System.out.println("");
      System.out.println("SYNOPSIS");
      System.out.println("         elsavo <directory>");
      System.out.println("     or  elsavo < file>");
      System.out.println("     or  elsavo -h");
      System.out.println("");
      System.out.println("COPYRIGHT AND LICENSE");
      System.out.println("    Copyright 2015, 2017 Acme Software Inc.");
   }

   /**
    * Full description, printed only when the sole argument is "-h".
    */
   public static void help()
   {
      System.out.println("NAME");
      System.out.println("    elsavo - Pack/unpack TM1 data files for portable transfer between");
      System.out.println("    platforms");
      System.out.println("");
      System.out.println("SYNOPSIS");
      System.out.println("         elsavo <directory>");
      System.out.println("     or  elsavo < file>");
      System.out.println("     or  elsavo -h");
      System.out.println("");
      System.out.println("DESCRIPTION");
      System.out.println("    elsavo is a utility that TM1 administrators or developers can use to");
      System.out.println("    assist in the transferring of TM1 data files from one platform to");
      System.out.println("    another -- in particular, between Windows and UNIX or vice versa. It");
      System.out.println("    performs two essential functions: (a) packing all the files in the");
      System.out.println("    source TM1 data directory; (b) unpacking files into the target directory");
      System.out.println("    and, if necessary, converting the files for the target platform.");
      System.out.println("");
      System.out.println("    elsavo uses Zip-like compression technology for packing and unpacking.");
      System.out.println("");
      System.out.println("    The format of the data stored in TM1 data files is portable between UNIX");
      System.out.println("    and Windows. However, file naming support differs between these");
      System.out.println("    platforms and so the files used to store TM1 objects have different");
      System.out.println("    conventions on the two platforms. Windows supports case-insensitive file");
      System.out.println("    names, whereas UNIX does not. Windows also support Unicode characters in");
      System.out.println("    file names. So, while the content of TM1 data files can be moved between"); 
      System.out.println("    platforms, the files may require name changes and augmentation to");
      System.out.println("    preserve the letter case of object names.");
      System.out.println("");
      System.out.println("    When the target platform is UNIX, elsavo will lower case object file"); 
      System.out.println("    names (e.g. dimensions, rules, cubes etc.) in keeping with TM1 Server's"); 
      System.out.println("    conventions on UNIX.  It will also replace Unicode characters in object");
      System.out.println("    file names with an ASCII representation of the Unicode character when");
      System.out.println("    the server locale is not Unicode compatible (e.g. ISO-88591, which is");
      System.out.println("    the default locale on AIX).  As a result, the tool can also");
      System.out.println("    be used to switch a UNIX TM1 server from one locale to another.");
      System.out.println("");
      System.out.println("    The tool may make any other changes necessary for UNIX or Windows");
      System.out.println("    compatibility.");
      System.out.println("");
      System.out.println("    Essentially the tool works in one of two modes. In the pack mode you run");
      System.out.println("    it on the source computer pointing it at the directory containing the");
      System.out.println("    TM1 data. It will archive all the files in that directory (recursively)");
      System.out.println("    and produce a portable archive file. The output file name will be the");
      System.out.println("    same as the source directory name, but with an extension of \".zip\".");
      System.out.println("");
      System.out.println("    In unpack mode you run elsavo on the target computer using the archive");
      System.out.println("    file that was created on the source computer and it extracts the TM1");
      System.out.println("    data files into a directory structure on the target making changes to");
      System.out.println("    files as needed.");
      System.out.println("");
      System.out.println("    <directory>");
      System.out.println("        A Windows folder or UNIX directory on the source computer which");
      System.out.println("        contains the TM1 data files to be transferred. All the files in the");
      System.out.println("        directory, and its subdirectories, are packed into a portable");
      System.out.println("        archive file that is deposited in the current working directory. If");
      System.out.println("        the directory name is, for example, SData, then the resulting");
      System.out.println("        archive file will be SData.zip. This file can then be moved/copied");
      System.out.println("        to another computer, possibly with a different operating system, for");
      System.out.println("        extraction.");
      System.out.println("");
      System.out.println("    < file>");
      System.out.println("        The name of an archive file that was generated by elsavo. The files");
      System.out.println("        within this archive will be extracted into a directory of the same");
      System.out.println("        name as the file name (but without the extension). For example, if");
      System.out.println("        the archive file name is SData.zip, a directory called SData will be");
      System.out.println("        created in the current working directory. File conversions will be");
      System.out.println("        based on the current locale, which should be set to the default");
      System.out.println("        locale for the extraction.");
      System.out.println("");
      System.out.println("    -h  Long help. Display help documentation including parameters and");
      System.out.println("        descriptions.");
      System.out.println("");
      System.out.println("    -?  Short help. Display a synopsis of command line parameters.");
      System.out.println("");
      System.out.println("COPYRIGHT AND LICENSE");
      System.out.println("    Copyright 2015, 2017 Acme Software Inc.");
   }

   public static void version()
   {
      System.out.println("elsavo version " + versionStr);
      System.out.println("");
      System.out.println("COPYRIGHT AND LICENSE");
      System.out.println("    Copyright 2015, 2017 Acme Software Inc.");
   }

   /**
    * Both native methods resolve only after LoadNativeLibraries has loaded the extracted library;
    * main calls isTM1DefaultLocale only on Unix without "-p", which is exactly when the library is
    * loaded there.
    */
   static native boolean isTM1DefaultLocale();
   /**
    * A null result leaves args untouched in main.
    */
   static native String[] getUnicodeArgs();

   public static void main(String[] args)
   {
      try
      {
         // Loading the class by name runs its static initialisers when it is on the classpath; its
         // absence is ignored.
         Class.forName("elsavo.BuildNo");
      }
      catch (ClassNotFoundException oCNFE)
      {
      }

      // With two or more arguments every argument but the last is a flag and the last is the path,
      // so "elsavo -p -y SData" sets two flags and targets SData.
      if (args.length > 1)
      {
         for (int i = 0; i < args.length - 1; ++i)
         {
            if (args[i].equals("-p"))
               ElsaVo.m_bUsePortableFormat = true;
            else if (args[i].equals("-r"))
               ElsaVo.m_bRemoveCubeData = true;
            else if (args[i].equals("-t"))
               ElsaVo.m_bListOnly = true;
            else if (args[i].equals("-l"))
               ElsaVo.m_bOutputLog = true;
            else if (args[i].equals("-y"))
               ElsaVo.m_bForceYes = true;
            else {
               // Any other token, including "-h" or "-?" when mixed with a path, prints the
               // synopsis and stops without touching files.
               usage();
               return;
            }
         }
      }
      else if (args.length == 1)
      {
         // A single argument that is none of these help switches falls through and is used as the
         // path.
         if (args[0].equals("-?") || args[0].equals(""))
         {
            usage();
            return;
         }
         else if (args[0].equals("-h"))
         {
            help();
            return;
         }
         else if (args[0].equals("-v"))
         {
            version();
            return;
         }
      }
      else
      {
         usage();
         return;
      }

      String osname = System.getProperty("os.name").toLowerCase();
      // Any os.name without "windows" counts as Unix, so the Unix branches also cover Linux and
      // AIX.
      ElsaVo.m_bUnix = osname.indexOf("windows") == -1;

      try
      {
         // The jar is located through the code source of FileDecompressor; if the URI cannot be
         // parsed m_gJarFile stays null and no native library is extracted.
         m_gJarFile = new File(FileDecompressor.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath());
      }
      catch (URISyntaxException e)
      {
         System.err.println("Cannot get path to jar file: " + e.getMessage());
      }

      // Must follow the m_bUnix and flag settings because the library choice and the early return
      // depend on them.
      LoadNativeLibraries();

      // running on Windows
      if (!m_bUnix)
      {
         // Obtain the command line arguments as Unicode
         String[] sUnicodeArgs = getUnicodeArgs();

         // Windows may have munged the program's command line arguments,
         // particularly if they include Unicode characters. If this has
         // occurred replace the incorrect arguments with the Unicode ones
         if (null != sUnicodeArgs)
         {
            // Argument lists are aligned from the end, so with three Unicode entries and two args
            // the offset is 1 and args[0] takes sUnicodeArgs[1].
            int nOffset = sUnicodeArgs.length - args.length;

            for (int i = 0; i < args.length; ++i)
               args[i] = sUnicodeArgs[i + nOffset];
         }
      }

      // Set before log_open, which derives the log file name from this path.
      m_gBaseDir = new File(args[args.length - 1]);
      if (!m_gBaseDir.exists())
      {
         System.err.println(args[args.length - 1] + " does not exist");
         return;
      }

      log_open();

      String encoding = System.getProperty("file.encoding");

      // Short-circuit order keeps the native locale query from running when "-p" skipped loading
      // the library; the regex accepts spellings such as "ISO-8859-1", "iso88591" and "ISO8859-1".
      if (m_bUnix &&
          !m_bUsePortableFormat &&
          ElsaVo.isTM1DefaultLocale() &&
          !encoding.matches("[iI][sS][oO]-?8859-?1"))
      {
         String invocationNumber = System.getProperty("invocation.number");
         
         // The check reads a system property supplied on the command line; when it is absent or
         // not "1" the run continues with two logged errors.
         if (invocationNumber != null && invocationNumber.equals("1"))
         {
            // we have been relaunched but java still fails to use the expected locale,
            // so clean up and exit with a distinct status
            close();
            // close runs first so the log stream is released and temp files are removed before the
            // process ends with status 58.
            System.exit(58);
         }
         else
         {
            log_write("TM1 did not understand the current locale settings and defaulted to ISO-8859-1", true);
            log_write("If you have issues, please re-run elsavo using an ISO-8859-1 compatible locale", true);
         }
      }
      else if (!Charset.isSupported(encoding))
      {
         // Only a warning, logged as an error line, and processing continues with the unsupported
         // encoding.
         log_write("Warning: " + encoding + " is not fully supported by your Java installation", true);
      }

      // An existing directory is packed; any other existing path is treated as an archive to
      // unpack.
      if (m_gBaseDir.isDirectory())
         new FileCompressor(m_gBaseDir).compress();
      else
         new FileDecompressor(m_gBaseDir).decompress();

      close();
   }

   /**
    * Idempotent: a second call returns at once because m_bLogFileOpen stays true until log_close.
    */
   private static void log_open()
   {
      if (m_bLogFileOpen)
         return;

      try
      {
         // If this failed m_gNewLine would stay null and log_write would write lines without
         // separators.
         m_gNewLine = "\n".getBytes("UTF-8");
      }
      catch (java.io.UnsupportedEncodingException oUee)
      {
         System.err.println("Error encoding to UTF-8: " + oUee.getMessage());
      }

      SimpleDateFormat oDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
      // The timestamp is taken in GMT so the same instant names the file identically whatever the
      // local time zone.
      oDateFormat.setCalendar(Calendar.getInstance(new SimpleTimeZone(0, "GMT")));
      String fname = m_gBaseDir.getName();

      if (!m_gBaseDir.isDirectory())
      {
         // The extension is stripped only from an archive name, so "SData.zip" gives
         // "elsavo_SData_<yyyyMMddHHmmss>.log". Since pos must be above 0, a name starting with
         // its only dot is kept whole.
         int pos = fname.lastIndexOf(".");

         if (pos > 0)
            fname = fname.substring(0, pos);
      }

      // dateStr is public, so the same timestamp can be reused by other classes after the log is
      // opened.
      dateStr = oDateFormat.format(new Date());
      fname = "elsavo_" + fname + "_" + dateStr + ".log";
      m_gLogFile = new File(System.getProperty("java.io.tmpdir"), fname);

      try
      {
         // An open failure only prints to stderr; m_gLogFileStream stays null and log_write then
         // skips the file.
         m_gLogFileStream = new FileOutputStream(m_gLogFile);
         // byte order mark identifying the log file as UTF-8 encoded
         m_gLogFileStream.write("\uFEFF".getBytes("UTF-8"));
      }
      catch (java.io.FileNotFoundException oFNF)
      {
         System.err.println("Error opening log file: " + oFNF.getMessage());
      }
      catch (java.io.IOException oIoe)
      {
         System.err.println("Error opening log file: " + oIoe.getMessage());
      }

      // Set even when opening failed, which is why log_write and log_close also test the stream
      // for null.
      m_bLogFileOpen = true;
   }

   /**
    * Error lines go to stderr preceded by a blank line and bump m_gErrorCount; every line, error
    * or not, is appended to the log as UTF-8 when the log is open.
    */
   public static void log_write(String sLine, boolean isError)
   {
      if (isError)
      {
         System.err.println("\n" + sLine);
         ++m_gErrorCount;
      }

      if (m_gLogFileStream != null && m_bLogFileOpen)
      {
         try
         {
            // Write to the log file using UTF-8
            m_gLogFileStream.write(sLine.getBytes("UTF-8"));

            if (m_gNewLine != null)
               m_gLogFileStream.write(m_gNewLine);
         }
         catch (java.io.IOException oIoe)
         {
            System.err.println("Error writing to log file: " + oIoe.getMessage());
         }
      }
   }

   /**
    * Clearing m_bLogFileOpen makes later log_write calls print errors to stderr only.
    */
   public static void log_close()
   {
      if (m_gLogFileStream != null && m_bLogFileOpen)
      {
         try
         {
            m_gLogFileStream.close();
         }
         catch (java.io.IOException oIoe)
         {
            System.err.println("Error closing log file: " + oIoe.getMessage());
         }
         m_bLogFileOpen = false;
      }
   }

   /**
    * Copies until the input is exhausted through one static buffer shared by all calls; the output
    * is flushed but neither stream is closed, so the caller must close both.
    */
   public static void bufferedDataCopy(java.io.InputStream oInput,
                                       java.io.OutputStream oOutput) throws java.io.IOException
   {
      // The buffer is allocated on first use and kept for the rest of the run.
      if (m_gDataBuf == null)
         m_gDataBuf = new byte[BUFFER_SIZE];

      java.io.BufferedInputStream oBIS = new java.io.BufferedInputStream(oInput, BUFFER_SIZE);
      java.io.BufferedOutputStream oBOS = new java.io.BufferedOutputStream(oOutput, BUFFER_SIZE);
      int len;

      // read returns -1 at end of stream, which ends the loop.
      while ((len = oBIS.read(m_gDataBuf)) > 0)
         oBOS.write(m_gDataBuf, 0, len);

      // Without the flush the last partial block would remain in the BufferedOutputStream the
      // caller never sees.
      oBOS.flush();
   }

   /**
    * Picks a jar entry by platform and JVM bitness, copies it to a temp file and loads it with
    * System.load; any failure leaves m_gLibFile null and nothing is loaded.
    */
   private static void LoadNativeLibraries()
   {
      // On Unix the portable format needs no native code, so neither locale query is made.
      if (m_bUnix && m_bUsePortableFormat)
         return;

      if (m_gJarFile != null)
      {
         String libname = null;

         try
         {
            JarFile jar = new JarFile(m_gJarFile);
            String arch = System.getProperty("sun.arch.data.model");

            // A missing or unknown data model falls back to the 64-bit library.
            if (arch == null || arch.equals("") || arch.equals("unknown"))
               arch = "64";

            if (!m_bUnix)
            {
               libname = "windows/elsavo" + arch + ".dll";
            }
            else
            {
               String platform = System.getProperty("os.name").toLowerCase();

               // Only plain Linux is refined by CPU: an os.arch containing "s390" maps to "zlinux"
               // and one containing "ppc64" to "linuxppc64le"; other Unix names are used
               // lowercased as the directory.
               if (platform.equals("linux"))
               {
                  String linuxarch = System.getProperty("os.arch");

                  if (linuxarch != null)
                  {
                     if (linuxarch.contains("s390"))
                        platform = "zlinux";
                     else if (linuxarch.contains("ppc64"))
                        platform = "linuxppc64le";
                  }
               }

               // This yields entry names such as "linux/tm1ulib64.so", "zlinux/tm1ulib64.so" or
               // "windows/elsavo64.dll" for a 64-bit JVM.
               libname = platform + "/tm1ulib" + arch + ".so";
            }

            // A missing entry is reported but not fatal; later native calls would then fail to
            // link.
            ZipEntry lib = jar.getEntry(libname);

            if (lib == null)
            {
               System.err.println("Error extracting " + libname + " from jar");
            }
            else
            {
               java.io.InputStream oIS = jar.getInputStream(lib);

               // createTempFile adds a random part to the name so concurrent runs do not overwrite
               // each other's library.
               if (m_bUnix)
                  m_gLibFile = File.createTempFile("tm1ulib", ".so");
               else
                  m_gLibFile = File.createTempFile("elsavo", ".dll");

               java.io.FileOutputStream oOS = new java.io.FileOutputStream(m_gLibFile);
               bufferedDataCopy(oIS, oOS);
               oOS.close();
            }

            jar.close();
         }
         catch (java.io.IOException oIoe)
         {
            System.err.println("File error: " + oIoe.getMessage());
         }
      }

      if (m_gLibFile != null)
         System.load(m_gLibFile.toString());
   }

   /**
    * Deletes the extracted library and the log file after closing the stream, so both live only
    * for the run.
    */
   private static void close()
   {
      log_close();

      if (m_gLibFile != null && m_gLibFile.exists())
         m_gLibFile.delete();

      if (m_gLogFile != null && m_gLogFile.exists())
         m_gLogFile.delete();
   }

   /**
    * Public so other classes can report the log location.
    */
   public static File m_gLogFile = null;
   private static java.io.FileOutputStream m_gLogFileStream = null;
   private static File m_gBaseDir = null;
   private static byte[] m_gNewLine = null;
   private static boolean m_bLogFileOpen = false;
   public static String dateStr = "";
   public static File m_gJarFile = null;
   private static byte[] m_gDataBuf = null;
   private static File m_gLibFile = null;
   /**
    * Incremented by every error-level log_write call.
    */
   public static int m_gErrorCount = 0;
   public static int m_gWarningCount = 0;
   public static long m_gDatabaseSize = 0;
   public static boolean m_bUsePortableFormat = false;
   public static boolean m_bRemoveCubeData = false;
   public static boolean m_bListOnly = false;
   public static boolean m_bOutputLog = false;
   /**
    * Has no initialiser; main assigns it before anything reads it.
    */
   public static boolean m_bUnix;
   public static boolean m_bForceYes = false;
   public static String versionStr = "11.0.00202";

   /**
    * 64 KiB, used both for the shared copy buffer and for the buffered stream wrappers.
    */
   private static final int BUFFER_SIZE = 64 * 1024;
}
