package com.ms.security;

/**
 * Stand-in for the Microsoft VM's security classes (not on this machine). This VM has no such
 * policy, so asserting a permission grants nothing more than the code already has.
 */
public class PolicyEngine {
	public static void assertPermission(PermissionID id) {
	}
}
