package com.ms.security;

/**
 * Stand-in for the Microsoft VM's security classes (not on this machine): a permission that code
 * may assert.
 */
public class PermissionID {
	public static final PermissionID SYSTEM = new PermissionID();
}
