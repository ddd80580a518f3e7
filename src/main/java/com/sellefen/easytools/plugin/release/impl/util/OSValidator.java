/*
 * Classifies the running operating system by substring checks on the lower-cased os.name system
 * property, which is reread on every call.
 */
package com.sellefen.easytools.plugin.release.impl.util;

public class OSValidator {

	private static String os() {
		return System.getProperty("os.name").toLowerCase();
	}

	public static boolean isWindows() {
		return os().contains("win");
	}

	public static boolean isMac() {
		return os().contains("mac");
	}

	public static boolean isUnix() {
		return os().contains("nix") || os().contains("nux") || os().contains("aix");
	}
}
