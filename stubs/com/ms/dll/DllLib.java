// Stand-in for the Microsoft VM's com.ms.dll.DllLib: the "native memory" handles are kept in a
// small table of strings.
package com.ms.dll;

import java.util.Hashtable;

public class DllLib {
    private static final Hashtable memory = new Hashtable();
    private static int nextHandle = 1;

    public static synchronized int stringToCoTaskMem(String str) {
        int handle = nextHandle++;
        memory.put(Integer.valueOf(handle), str);
        return handle;
    }

    public static synchronized void freeCoTaskMem(int handle) {
        memory.remove(Integer.valueOf(handle));
    }

    public static synchronized String ptrToString(int handle) {
        Object str = memory.get(Integer.valueOf(handle));
        return str == null ? "shell file operation failed" : (String) str;
    }

    public static int getLastWin32Error() {
        return 0;
    }
}
