/*
 * Holds the signed-in passport in a static field and names its file under the internal dir; logOut
 * drops the in-memory passport first and then deletes that file.
 */
package as.leap;

import as.leap.utils.FileHandles;

/**
 * The signed-in passport; it is kept in memory and in internal dir/"currentPassport".
 */
public class LASPassport extends LASObject {

    private static LASPassport currentPassport;

    static FileHandles.FileHandle currentPassportFile() {
        return FileHandles.absolute(LASConfig.getInternalDir(), "currentPassport");
    }

    static void clearCurrentPassport() {
        currentPassport = null;
    }

    static void logOut() {
        clearCurrentPassport();
        currentPassportFile().delete();
    }
}
