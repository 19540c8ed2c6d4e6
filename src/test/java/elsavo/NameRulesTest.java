/*
 * Checks how ObjectNameRetriever and ApplicationOrganizer give a lower-cased file name under a
 * temp base folder its stored case. The stored name comes from a name line in a text object, a
 * footer entry in a cube, a fixed spelling for control objects, U+XXXX notation or an application
 * entry path. Each case writes small files, binary ones through SampleData, and compares the name
 * that comes back.
 */
package elsavo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules by which packing gives a lower-cased file name its stored case back. */
class NameRulesTest {
   @TempDir
   Path base;

   /**
    * The retriever gets the file and the base path, and getInformation runs before any of its
    * results are read.
    */
   private ObjectNameRetriever retrieve(String name) {
      ObjectNameRetriever retriever = new ObjectNameRetriever(base.resolve(name).toFile(), base.toString());
      retriever.getInformation();
      return retriever;
   }

   @Test
   void textObjectsReadTheirOwnVersionAndNameTags() throws Exception {
      // plan.pro starts with a byte-order mark and uses CRLF line ends, and its name must still be
      // found.
      Files.writeString(base.resolve("plan.pro"), "\uFEFF601,100\r\n602,\"Plan\"\r\n");
      Files.writeString(base.resolve("nightly.cho"), "534,9\r\n535,\"Nightly\"\r\n");
      Files.writeString(base.resolve("top.sub"), "283,100\r\n284,\"Top\"\r\n");
      Files.writeString(base.resolve("all.vue"), "389,99\r\n390,\"All\"\r\n");
      Files.writeString(base.resolve("old.blob"), "FILE_FORMAT = 99\r\n");
      for (String name : new String[] { "Plan.pro", "Nightly.cho", "Top.sub" }) {
         ObjectNameRetriever retriever = retrieve(name.toLowerCase());
         assertEquals(name, retriever.getName());
         assertTrue(retriever.foundName() && retriever.isCurrentVersion(), name);
      }
      // all.vue still gets its name back but is expected not to count as current, and so is
      // old.blob, which has no name line at all.
      assertEquals("All.vue", retrieve("all.vue").getName());
      assertFalse(retrieve("all.vue").isCurrentVersion());
      assertFalse(retrieve("old.blob").isCurrentVersion());
   }

   @Test
   void cubeNameIsTheFooterEntry101() throws Exception {
      // The footer after 0xffff holds two strings, abc after 100 and Sales after 101, and only
      // Sales is expected as the name.
      Files.write(base.resolve("sales.cub"), SampleData.binary(1400, 0xffff, 100, "abc", 101, "Sales", 16, 0xfefe));
      Files.write(base.resolve("}cellsecurity_sales.cub"), SampleData.binary(1400, 0xffff));
      assertEquals("Sales.cub", retrieve("sales.cub").getName());
      // A cube with no footer entries keeps its lower-case name, except for the }CellSecurity_
      // prefix, which gets its fixed case.
      assertEquals("}CellSecurity_sales.cub", retrieve("}cellsecurity_sales.cub").getName());
   }

   @Test
   void portableNotationIsReadBackAsItsCharacter() {
      // Each U+XXXX becomes its character, so U+00E9, U+0024 and U+005C give é, $ and a backslash;
      // the file itself is never written.
      assertEquals("caf\u00e9$\\.txt", retrieve("cafU+00E9U+0024U+005C.txt").getName());
   }

   @Test
   void onlyTheCaseChanges() throws Exception {
      Files.writeString(base.resolve("a.pro"), "");
      ObjectNameRetriever retriever = retrieve("a.pro");
      // The last part's base name gets the stored case only where the two match ignoring case, so
      // Other leaves the path as it was.
      assertEquals("sub/Sales.cub", retriever.substitute("sub/sales.cub", "Sales"));
      assertEquals("sub/sales.cub", retriever.substitute("sub/sales.cub", "Other"));
      // V1 matches the start of the folder v1.2 ignoring case, yet nothing changes, so folder
      // parts are not rewritten.
      assertEquals("v1.2/readme", retriever.substitute("v1.2/readme", "V1"));
      // Known control object names get their fixed case in any folder; the unknown }mine and
      // cubes.dim, which has no brace, stay as they are.
      assertEquals("sub/}Cubes.dim", retriever.fixControlObjectCase("sub/}cubes.dim"));
      assertEquals("}PickList_x.cub", retriever.fixControlObjectCase("}picklist_x.cub"));
      assertEquals("}mine.cub", retriever.fixControlObjectCase("}mine.cub"));
      assertEquals("cubes.dim", retriever.fixControlObjectCase("cubes.dim"));
   }

   @Test
   void applicationEntriesSkipTheirChainsAndNeedTheNewFormat() throws Exception {
      // Extra bytes sit between the two entry names, among them a 99 byte, a dword 5 and a
      // 0xffffffff dword, and both Reports and Reports\Q1 must still be found past them.
      Files.write(base.resolve("}applicationentries.dim"), SampleData.join(SampleData.binary(2700, 2L), new byte[12],
            SampleData.binary("Reports"), new byte[12], new byte[] { 99 }, SampleData.binary(5L), new byte[8],
            SampleData.binary(0xffffffffL, "Reports\\Q1"), new byte[13]));
      ApplicationOrganizer organizer = new ApplicationOrganizer(base.toFile());
      // A path under }applications takes the case of the entry Reports\Q1, with the backslash read
      // as a separator, and a bare name matches the top-level entry; other matches no entry and
      // keeps its case.
      assertEquals("}applications/Reports/Q1", organizer.getEntryName("}applications/reports/q1"));
      assertEquals("Reports", organizer.getEntryName("reports"));
      assertEquals("}applications/other", organizer.getEntryName("}applications/other"));

      // Written with 2000 as its first word in place of 2700, the file yields no case change for
      // the same Reports entry.
      Files.write(base.resolve("}applicationentries.dim"), SampleData.join(SampleData.binary(2000, 1L), new byte[12],
            SampleData.binary("Reports"), new byte[13]));
      assertEquals("}applications/reports", new ApplicationOrganizer(base.toFile()).getEntryName("}applications/reports"));
   }
}
