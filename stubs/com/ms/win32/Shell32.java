// Stand-in for the Microsoft VM's com.ms.win32.Shell32: SHFileOperation with FO_DELETE really
// deletes the listed paths (there is no Recycle Bin here); it answers 0 when all are gone.
package com.ms.win32;

import com.ms.dll.DllLib;
import java.io.File;
import java.util.StringTokenizer;

public class Shell32 {
    public static final int FO_DELETE = 3;

    public static int SHFileOperation(SHFILEOPSTRUCT op) {
        if ( op.wFunc != FO_DELETE ) {
            return 1;
        }
        int failed = 0;
        StringTokenizer names = new StringTokenizer(DllLib.ptrToString(op.pFrom), "\0");
        while ( names.hasMoreTokens() ) {
            if ( !delete(new File(names.nextToken())) ) {
                failed++;
            }
        }
        return failed;
    }

    private static boolean delete(File file) {
        File[] children = file.listFiles();
        for ( int i = 0; children != null && i < children.length; i++ ) {
            delete(children[i]);
        }
        return file.delete() || !file.exists();
    }
}
