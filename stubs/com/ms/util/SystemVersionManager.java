// Stand-in for the Microsoft VM's com.ms.util.SystemVersionManager. This is not a Microsoft VM:
// getVMVersion throws, which the caller reads as build "0".
package com.ms.util;

import java.util.Properties;

public class SystemVersionManager {
    public static Properties getVMVersion() {
        throw new UnsupportedOperationException("not a Microsoft VM");
    }
}
