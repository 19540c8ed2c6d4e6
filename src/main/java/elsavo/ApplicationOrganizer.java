/*
 * Maps stored path-like entry names back to their original letter case, using the
 * }applicationentries.dim file in the base directory. initialize reads that file with
 * TM1BinaryFile and fills m_Entries; it runs once, the first time getEntryName is called. Each key
 * is the entry name with backslashes turned into slashes and every run of upper-case letters
 * lower-cased, and each value keeps the original case. getEntryName looks up a node name in the
 * map, with or without the "}applications/" prefix, and returns it unchanged when there is no map
 * or no match.
 */
package elsavo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/***************************************************************************
** ApplicationOrganizer Object - Maps application entry names             **
***************************************************************************/

class ApplicationOrganizer {

   private File            m_BaseDir;
   /**
    * Key to original-case name, e.g. "Sales\Q1" is stored as key "sales/q1" with value "Sales/Q1".
    * The map is null when the file is missing or has the older format, and also when reading fails
    * before the map is created.
    */
   private HashMap<String, String>
                           m_Entries;
   private boolean         m_bInitialized;

   ApplicationOrganizer( File BaseDir ) {

      m_BaseDir = BaseDir.getAbsoluteFile();

      m_bInitialized = false;

      return;
   }

   boolean initialize() {

      // The flag is set before reading, so a failed read is never retried. Entries put before an
      // error stay in the map and are still used.
      m_bInitialized = true;

      try {

         Pattern         p              = Pattern.compile( "[A-Z]+" );
         TM1BinaryFile   ApplicationDim = new TM1BinaryFile( new File( m_BaseDir, "}applicationentries.dim" ), false );
         int             value;
         long            cardinality;
         long            i;
         String          app_name;
         String          new_app_name;
         long            file_pos;

         if( ( value = ApplicationDim.readWord() ) == -1 ) {
            ElsaVo.log_write( "Error reading Application Entries dimension", true );
            ApplicationDim.close();
            return( false );
         }

         // A version word below the Unicode version leaves m_Entries null, so every name passes
         // through unchanged.
         if( value < ObjectNameRetriever.DimensionUnicodeVersion ) {   // Older format without application entries
            ApplicationDim.close();
            return( true );
         }

         if( ( cardinality = ApplicationDim.readDword() ) == -1 ) {
            ElsaVo.log_write( "Error reading Application Entries dimension", true );
            ApplicationDim.close();
            return( false );
         }

         m_Entries = new HashMap<String, String>( ( int ) cardinality );

         ApplicationDim.skip( 12 );             // Skip 12 bytes

         for( i = 0; i < cardinality; i++ ) {

            if( ( app_name = ApplicationDim.readString() ) == null ) {
               ElsaVo.log_write( "Error reading Application Entries dimension", true );
               ApplicationDim.close();
               return( false );
            }

            app_name = app_name.replaceAll( "\\\\", "/" );

            // Lower-case every run of upper-case letters to build the lookup key
            Matcher         m		= p.matcher( app_name );
            StringBuffer	 sb		= new StringBuffer();

            while( m.find() ) {
               m.appendReplacement( sb, m.group().toLowerCase() );
            }

            m.appendTail( sb );
            new_app_name = sb.toString();

            m_Entries.put( new_app_name, app_name );

            ApplicationDim.skip( 12 );          // Skip 12 bytes

            // A marker byte of 99 starts a chain of links that is skipped. A link value of -1 from
            // readDword means a read error.
            if( ApplicationDim.readByte() == 99 ) {

               if( ( file_pos = ApplicationDim.readDword() ) == -1 ) {
                  ElsaVo.log_write( "Error reading Application Entries dimension", true );
                  ApplicationDim.close();
                  return( false );
               }

               // The dword is read into a long, so the cast is needed: 0xFFFFFFFF is read as
               // 4294967295, and as an int it becomes -1, which ends the chain.
               while( ( int ) file_pos != -1 ) {
                  ApplicationDim.skip( 8 );     // Skip 8 bytes per entry

                  if( ( file_pos = ApplicationDim.readDword() ) == -1 ) {
                     ElsaVo.log_write( "Error reading Application Entries dimension", true );
                     ApplicationDim.close();
                     return( false );
                  }

               }

            }

         }

         ApplicationDim.close();

      }
      catch( FileNotFoundException f_ex ) {	// If no }applicationentries.dim file, continue
         return( true );
      }
      catch( IOException e ) {
         ElsaVo.log_write( "Error reading Application Entries dimension: " + e.getMessage(), true );
         return( false );
      }

      return( true );
   }

   String getEntryName( String node_name ) {
      int         is_app = 0;
      String      app_name;

      if( !m_bInitialized ) {
         initialize();
      }

      if( m_Entries == null ) {
         return( node_name );
      }

      // For example, "}applications/sales/q1" is looked up as "sales/q1" and returned as
      // "}applications/Sales/Q1".
      if( node_name.startsWith( "}applications/" ) ) {
         is_app = 1;
         node_name = node_name.replaceFirst( "}applications/", "" );
      }

      if( ( app_name = m_Entries.get( node_name ) ) != null ) {
         String prefix = "";
         if( is_app == 1 ) {
            prefix = "}applications/";
         }
         return( prefix + app_name );
      }
      else if( is_app == 1 ) {
         return( "}applications/" + node_name );
      }
      else {
         return( node_name );
      }
   }

}

/* EOF */
