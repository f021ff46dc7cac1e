// Stand-in for the Microsoft VM's com.ms.win32.SHFILEOPSTRUCT: the fields of a shell file
// operation that the code sets.
package com.ms.win32;

public class SHFILEOPSTRUCT {
    public int wFunc;
    public int pFrom;
    public short fFlags;
}
