/*
 * Holds a name string together with the File it belongs to.
 */
package elsavo;

import java.io.File;

class FileInfo {

    String name;
    File pFile;

    FileInfo(String name, File pFile) {
        this.name = name;
        this.pFile = pFile;
    }
}
