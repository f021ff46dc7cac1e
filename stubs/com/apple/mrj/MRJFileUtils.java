// Stand-in for Apple's MRJ toolkit com.apple.mrj.MRJFileUtils: findFolder answers the matching
// folder of this machine.
package com.apple.mrj;

import java.io.File;

public class MRJFileUtils {
    public static final String kSystemFolderType = "macs";
    public static final String kDesktopFolderType = "desk";
    public static final String kTemporaryFolderType = "temp";
    public static final String kTrashFolderType = "trsh";

    public static File findFolder(String folderType) {
        String home = System.getProperty("user.home");
        if ( folderType.equals(kDesktopFolderType) ) {
            return new File(home, "Desktop");
        } else if ( folderType.equals(kTemporaryFolderType) ) {
            return new File(System.getProperty("java.io.tmpdir"));
        } else if ( folderType.equals(kTrashFolderType) ) {
            return new File(home, ".Trash");
        }
        // The system folder type gets the Java home folder here, not the Mac OS System Folder that
        // MRJ finds.
        return new File(System.getProperty("java.home"));
    }
}
