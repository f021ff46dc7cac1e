// Stand-in for the Microsoft VM's com.ms.security.PermissionID: the permission constants the code
// asserts. This JDK has no such policy engine.
package com.ms.security;

public class PermissionID {
    public static final PermissionID NETIO = new PermissionID();
    public static final PermissionID FILEIO = new PermissionID();
    public static final PermissionID PROPERTY = new PermissionID();
    public static final PermissionID EXEC = new PermissionID();
    public static final PermissionID UI = new PermissionID();
}
