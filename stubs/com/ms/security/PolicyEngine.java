// Stand-in for the Microsoft VM's com.ms.security.PolicyEngine. This JDK has no such policy:
// assertPermission lets every call through.
package com.ms.security;

public class PolicyEngine {
    public static void assertPermission(PermissionID permission) {
    }
}
