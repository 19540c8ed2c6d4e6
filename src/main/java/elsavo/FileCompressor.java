package elsavo;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/***************************************************************************
** FileCompressor Object - Compresses a database directory into a zip.    **
***************************************************************************/

class FileCompressor implements Serializable {

   /**
    * Must stay fixed for zips written earlier. With a changed value, deserializing entry "0" of
    * those zips fails.
    */
   private static final long	serialVersionUID = 643895159162452712L;

   private ArrayList<String>	m_Files;
   private ArrayList<String>	m_Directories;
   private File					m_BaseDir;
   private String				m_OperatingSystem;
   private String				m_OSLocale;
   private String				m_Version;
   /**
    * Static fields are not serialized, so these never travel in entry "0". Each new instance
    * resets the flags and m_AppOrg in its constructor.
    */
   private static String		m_BaseDirPath;
   private static ApplicationOrganizer
			                    m_AppOrg;
   private static boolean	   	m_bLogFileFound;
   private static boolean	   	m_bRawStoreFilesFound;
   private static boolean	   	m_bOldFilesFound;


   //***********************************************************************//
   // Constructor                                                           //
   //***********************************************************************//
   FileCompressor( File BaseDir ) {

	  m_BaseDir	= BaseDir.getAbsoluteFile();
	  m_Files	= new ArrayList<String>();
	  m_Directories = new ArrayList<String>();
	  m_OperatingSystem = System.getProperty( "os.name" );
	  m_OSLocale	   = Locale.getDefault().toString() + "." + System.getProperty( "file.encoding" );
	  m_AppOrg		= new ApplicationOrganizer( m_BaseDir );
	  m_Version		= ElsaVo.versionStr;	// Save version info
	  m_bLogFileFound	= false;			// No tm1s.log file found yet
	  m_bRawStoreFilesFound	= false;		// No unprocessed raw store files found yet
	  m_bOldFilesFound	= false;			// No old pre-Unicode files found yet

	  return;
   }

   //***********************************************************************//
   // Enumerate all files and directories in the current base directory     //
   //***********************************************************************//
   private ArrayList<File> enumerateFiles( File BaseDir ) {

	  // Walks BaseDir depth first. The returned list and m_Files grow in step, so index i in both
	  // refers to the same file, and compress numbers zip entries by that index. A directory's
	  // name goes to m_Directories before its contents are walked.
	  File[]			FileList;
	  ArrayList<File>	files;
	  String			FileName;
	  String[]			FileNameSplit;
	  ObjectNameRetriever
						retriever;

	  FileList = BaseDir.listFiles();
	  files = new ArrayList<File>();
	  // listFiles gives null for a directory that can't be read: it is reported and left empty.
	  if( null == FileList ) {
		 ElsaVo.log_write( "Cannot read directory " + BaseDir, true );
		 return( files );
	  }

	  // Process each file/directory in the current directory
	  for( File x : FileList ) {

		 // m_BaseDirPath must already be set by compress.
		 retriever	= new ObjectNameRetriever( x, m_BaseDirPath );
		 retriever.getInformation();
		 FileName   = retriever.getName();

		 // Check the file format so that it can display a warning
		 if( ObjectNameRetriever.FileType.Unknown != retriever.getType() && !retriever.isCurrentVersion() ) {
			ElsaVo.log_write( "Pre-Unicode file format detected in " + FileName, false );
			m_bOldFilesFound = true;
		 }

		 // If this is a directory, add it to the directory list, then search it
		 if( x.isDirectory() ) {
			if( ( ( ElsaVo.m_bUnix ) || ( ElsaVo.m_bUsePortableFormat ) ) && FileName.startsWith( "}applications" ) ) {
			   FileName = m_AppOrg.getEntryName( FileName );
			}
			ElsaVo.log_write( "Adding directory " + x + " as " + FileName , false );
			m_Directories.add( FileName );
			files.addAll( enumerateFiles( x ) );
		 }

		 // If file, add the file to the file list
		 else {			// It is a file
			// "a.b.c" splits into three parts, and a name with no period gives one part.
			FileNameSplit = x.getName().split( "\\." );		// Flag certain important files for warnings
			switch( FileNameSplit.length ) {
			   case 2:
				  if( !m_bRawStoreFilesFound ) {		// Don't search if already found one
					 if( FileNameSplit[ 0 ].equals( "tm1rawstore" ) ) {
						// Matches a name like "tm1rawstore.12345678901234", with exactly 14 digits
						// after the only period.
						if( FileNameSplit[ 1 ].matches( "^[0-9]{14}$" ) ) {
						   m_bRawStoreFilesFound = true;
						}
					 }
				  }
				  if( !m_bLogFileFound ) {
					 if( FileNameSplit[ 0 ].equals( "tm1s" ) && FileNameSplit[ 1 ].equals( "log" ) ) {
						m_bLogFileFound = true;
					 }
				  }
				  break;
			   case 3:
			   case 4:
				  if( !m_bRawStoreFilesFound ) {
					 if( FileNameSplit[ 1 ].equals( "dim" ) ) {
						if( FileNameSplit[ 2 ].matches( "^[0-9]{14}$" ) ) {
						   m_bRawStoreFilesFound = true;
						}
					 }
				  }
				  break;
			   case 1:
				  // A zero-length "tm1_portable" turns on name mapping. Entries enumerated before
				  // it in listing order are not mapped.
				  if( FileNameSplit[ 0 ].equals( "tm1_portable" ) ) {
					 if( 0L == x.length() ) {
						ElsaVo.m_bUsePortableFormat = true;
						// Skipping here also keeps the marker out of m_Files, so the two lists
						// stay aligned.
						continue;		// Marker file is not added to the archive
					 }
				  }
				  break;
			   default:
			}


			if( ( ( ElsaVo.m_bUnix ) || ( ElsaVo.m_bUsePortableFormat ) ) && FileName.startsWith( "}applications" ) ) {
			   FileName = m_AppOrg.getEntryName( FileName );
			}
			files.add( x );
			// This running total sizes the progress bar.
			ElsaVo.m_gDatabaseSize += x.length();
			m_Files.add( FileName );
		 }
	  }
	  return( files );
   }

   //***********************************************************************//
   // Compress Method                                                       //
   //***********************************************************************//
   void compress() {

	  ObjectOutputStream	objectOutputStream;		// Writes this object to the zip file
	  FileOutputStream  zipFileStream;
	  FileInputStream	inputStream;
	  ArrayList<File>	fileList;
	  ProgressBarPrinter
						progress;
	  ZipOutputStream	zout;
	  File			zipFile;
	  String			response = "yes";

	  ElsaVo.log_write( "*** Compressing " + m_BaseDir + " on " + m_OperatingSystem + " with locale " + m_OSLocale + " using elsavo version " + m_Version + " at " + ElsaVo.dateStr + " ***", false );

	  // Start enumerating files
	  try {
		 // Set first because enumerateFiles passes this path to every ObjectNameRetriever.
		 m_BaseDirPath = m_BaseDir.getCanonicalPath().replaceAll( "\\\\" , "/" );
	  }
	  catch( IOException e ) {
		 ElsaVo.log_write( "Cannot resolve " + m_BaseDir + ": " + e.getMessage(), true );
		 return;
	  }
	  fileList = enumerateFiles( m_BaseDir );		// Now fileList has all absolute names
	  progress = new ProgressBarPrinter( ElsaVo.m_gDatabaseSize );

	  if( m_bRawStoreFilesFound ) {
		 System.out.println( "WARNING: Unprocessed Audit Log files detected" );
		 ElsaVo.m_gWarningCount++;
	  }

	  if( m_bLogFileFound ) {
		 System.out.println( "WARNING: tm1s.log file detected" );
		 ElsaVo.m_gWarningCount++;
	  }

	  if( m_bOldFilesFound ) {
		 System.out.println( "WARNING: Pre-Unicode file formats found" );
		 ElsaVo.m_gWarningCount++;
	  }

	  // Open the zip file and zip stream, then serialize the object
	  try {
		 // The zip is written to the current working directory and named after the base directory,
		 // so "/data/sales" gives "sales.zip".
		 zipFile = new File( m_BaseDir.getName() + ".zip" );
		 if( zipFile.exists() ) {
			System.out.print( zipFile.getAbsolutePath() + " already exists, overwrite (y/N)? " );
			if( !ElsaVo.m_bForceYes ) {
			   BufferedReader is = new BufferedReader( new InputStreamReader( System.in ) );
			   response = is.readLine();
			}
			// Only "y" or "yes", in any case, overwrites, and end of input counts as no. With
			// m_bForceYes the answer stays "yes".
			if( response == null || ( !response.equalsIgnoreCase( "y" ) && !response.equalsIgnoreCase( "yes" ) ) ) {
			   ElsaVo.log_write( "Exiting...", false );
			   return;
			}
		 }
		 zipFileStream = new FileOutputStream( zipFile );
		 zout	 = new ZipOutputStream( new BufferedOutputStream( zipFileStream ) );
	  }
	  catch( FileNotFoundException e ) {
		 ElsaVo.log_write( "Cannot open zip file for writing: " + e.getMessage(), true );
		 return;
	  }
	  catch( IOException e ) {
		 ElsaVo.log_write( "Cannot open zip file for writing: " + e.getMessage(), true );
		 return;
	  }

	  try {
		 // Entry "0" holds this object. File i of fileList goes in entry i+1, and the log goes in
		 // entry size+1.
		 zout.putNextEntry( new ZipEntry( "0" ) );
		 // Flushed, not closed, because closing the ObjectOutputStream would also close zout.
		 objectOutputStream = new ObjectOutputStream( zout );
		 objectOutputStream.writeObject( this );
		 objectOutputStream.flush();
	  }
	  catch( IOException e ) {
		 ElsaVo.log_write( "Cannot serialize out list of files: " + e.getMessage(), true );
		 try {
			zout.close();
		 }
		 catch( IOException f ) {
			;
		 }
		 return;
	  }

	  // Serialized the file list. Now process each individual file.
	  // Each zip entry number 1..n corresponds to the index into filelist.
	  for( int i = 0; i < fileList.size(); i++ ) {
		 File file = fileList.get( i );

		 // A skipped file gets no entry, so entry numbers can have gaps while m_Files still lists
		 // its name.
		 if( ElsaVo.m_bRemoveCubeData && file.getName().endsWith( ".cub_delta" ) && !file.getName().startsWith( "}" ) ) {
			continue;
		 }

		 // Create a zip entry for the current file
		 try {
			ElsaVo.log_write( "Adding file " + file + " as " + m_Files.get( i ), false );
			zout.putNextEntry( new ZipEntry( Integer.toString( i + 1 ) ) );
		 }
		 catch( IOException e ) {
			ElsaVo.log_write( "Error writing to zip file: " + e.getMessage(), true );
			continue;
		 }

		 if( ElsaVo.m_bRemoveCubeData && file.getName().endsWith( ".cub" ) && !file.getName().startsWith( "}" ) ){
			// Writes a cube header without data into the open entry. On false, the whole file is
			// copied instead.
			if( CopyCubeFileNoData( file, zout ) ) {
			   progress.printProgress( file.length() );
			   continue;
			}
		 }

		 // Copy the current file to the zip entry
		 try {
			inputStream = new FileInputStream( file );
		 }
		 catch( FileNotFoundException e ) {
			ElsaVo.log_write( "Cannot open " + file + " for reading: " + e.getMessage(), true );
			continue;
		 }

		 try {
			ElsaVo.bufferedDataCopy( inputStream, zout );
			progress.printProgress( file.length() );
		 }
		 catch( IOException e ) {
			ElsaVo.log_write( "Error writing to zip file: " + e.getMessage(), true );
		 }
		 finally {
			try {
			   inputStream.close();
			}
			catch( IOException e ) {
			}
		 }

	  }

	  // Close log file and zip it in with the other compressed files to make transfer easier
	  ElsaVo.log_close();
	  try {
		 inputStream = new FileInputStream( ElsaVo.m_gLogFile );
		 // The log's entry number follows the last possible file entry, whether or not any files
		 // were skipped.
		 zout.putNextEntry( new ZipEntry( Integer.toString( fileList.size() + 1 ) ) );
		 ElsaVo.bufferedDataCopy( inputStream, zout );
		 inputStream.close();
	  }
	  catch( FileNotFoundException e ) {
		 ElsaVo.log_write( "Error adding log file to zip file" + e.getMessage(), true );
	  }
	  catch( IOException e ) {
		 ElsaVo.log_write( "Error adding log file to zip file" + e.getMessage(), true );
	  }
	  // The zip is closed, which writes its central directory, even when the log can't be added.
	  try {
		 zout.close();
	  }
	  catch( IOException e ) {
		 ElsaVo.log_write( "Error closing zip file: " + e.getMessage(), true );
	  }

	  System.out.println( ElsaVo.m_gErrorCount + " errors, " + ElsaVo.m_gWarningCount + " warnings" );
	  if( ( ElsaVo.m_gErrorCount == 0 ) && ( null != zipFile ) ) {
		 System.out.println( zipFile.getAbsolutePath() + " created successfully" );
	  }
   }

   //***********************************************************************//
   // Accessor methods                                                      //
   //***********************************************************************//
   ArrayList<String> getFiles() {

	  // Never returns null. Otherwise it returns the list itself, not a copy.
	  if( m_Files == null ) {
		 return new ArrayList<String>();
	  }
	  else {
		 return m_Files;
	  }
   }

   ArrayList<String> getDirectories() {

	  if( m_Directories == null ) {
		 return new ArrayList<String>();
	  }
	  else {
		 return m_Directories;
	  }
   }

   String getExtractionDirectory( File zipFile ) {

	  // Without a base directory, the zip name minus its last extension is used, so
	  // "sales.backup.zip" gives "sales.backup".
	  if( m_BaseDir == null ) {
		 int period_loc = zipFile.getName().lastIndexOf( "." );
		 if( period_loc != -1 ) {
			return zipFile.getName().substring( 0, period_loc );
		 }
		 else {
			return zipFile.getName();
		 }
	  }
	  else {
		 return m_BaseDir.getName();
	  }
   }

   String getOperatingSystem() {

	  if( m_OperatingSystem == null ) {
		 return "Unknown operating system";
	  }
	  else {
		 return m_OperatingSystem;
	  }
   }

   String getLocale() {

	  if( m_OSLocale == null ) {
		 return "Unknown locale";
	  }
	  else {
		 return m_OSLocale;
	  }
   }

   String getVersion() {

	  if( m_Version == null ) {
		 return "Unknown version";
	  }
	  else {
		 return m_Version;
	  }
   }

   private boolean CopyCubeFileNoData( File file, OutputStream zipStream ) {

	  // Copies only the header of a cube file into zipStream and ends it with the word 0xffff.
	  // Returns false when the first word is not 1400, when the header is cut short or on a read or
	  // write error. The header is gathered in outputStream and written to zipStream only once it
	  // has been read whole, so a header that can't be read leaves the entry empty for the caller's
	  // whole-file copy. zipStream is flushed but left open for the next zip entry.
	  ByteArrayOutputStream	outputStream = new ByteArrayOutputStream();
	  TM1BinaryFile	inputStream = null;
	  int			value;
	  String		name;
	  int			count;
	  int			i;

	  try {
		 inputStream = new TM1BinaryFile( file, false );
		 if( ( value = inputStream.readWord() ) != ObjectNameRetriever.CubeUnicodeVersion ) {
			  return false;
		 }
		 else {
			TM1BinaryFile.writeWord( value, outputStream );
		 }
		 name = readHeaderString( inputStream );
		 TM1BinaryFile.writeString( name, outputStream );
		 // count is the number of non-empty names. Each one is followed by a dword, and the list
		 // ends at an empty name.
		 for( count = 0; 0 != name.length(); ) {
			count++;
			TM1BinaryFile.writeDword( inputStream.readDword(), outputStream );
			name = readHeaderString( inputStream );
			TM1BinaryFile.writeString( name, outputStream );
		 }
		 // One word per counted name follows the list.
		 for( i = 0; i < count; i++ ) {
			TM1BinaryFile.writeWord( inputStream.readWord(), outputStream );
		 }
		 name = readHeaderString( inputStream );
		 TM1BinaryFile.writeString( name, outputStream );
		 // These are groups of name/dword pairs, each ended by an empty name. Two empty names in a
		 // row end the groups.
		 while( 0 != name.length() ) {
			while( 0 != name.length() ) {
			   TM1BinaryFile.writeDword( inputStream.readDword(), outputStream );
			   name = readHeaderString( inputStream );
			   TM1BinaryFile.writeString( name, outputStream );
			}
			name = readHeaderString( inputStream );
			TM1BinaryFile.writeString( name, outputStream );
		 }
		 TM1BinaryFile.writeWord( 0xffff, outputStream );
		 outputStream.writeTo( zipStream );
		 zipStream.flush();
	  }
	  catch( IOException e ) {
		 return false;
	  }
	  finally {
		 if( null != inputStream ) {
			try {
				inputStream.close();
			}
			catch( IOException e ) {
			}
		 }
	  }

	  return true;
   }

   private static String readHeaderString( TM1BinaryFile file ) throws IOException {

	  // A string cut short by the end of the file (readString gives null) fails the header copy.
	  String	name = file.readString();
	  if( null == name ) {
		 throw new EOFException( "Cube header cut short" );
	  }
	  return name;
   }

}
/* EOF */
