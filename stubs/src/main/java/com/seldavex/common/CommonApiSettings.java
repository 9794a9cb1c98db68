// Stand-in for the maker's common library: the library's settings (JWT key path, licence files), read from Config.
package com.seldavex.common;

import com.seldavex.common.env.Config;

import java.io.File;

/**
 * Settings of the common library, read from {@link Config}.
 */
public final class CommonApiSettings {

	public static final String JWT_SECRET_KEY_PATH = "com.seldavex.pdf.jwt.encryption.secret.key.path";
	public static final String LICENSE_DIR = "com.seldavex.pdf.license.file.dir";
	static final String LICENSE_FILE = "license.lic";
	static final String LICENSE_SUBKEY_FILE = "license.subkey";

	private CommonApiSettings() {
	}

	public static String jwtSecretKeyPath() {
		return Config.getProperty(JWT_SECRET_KEY_PATH);
	}

	/**
	 * The licence file in the licence directory, or null when no directory is set.
	 */
	public static String licenseFilePath() {
		return inLicenseDir(LICENSE_FILE);
	}

	/**
	 * The subkey (node key) file in the licence directory, or null when no directory is set.
	 */
	public static String licenseSubkeyPath() {
		return inLicenseDir(LICENSE_SUBKEY_FILE);
	}

	private static String inLicenseDir(String name) {
		String dir = Config.getProperty(LICENSE_DIR);
		return dir == null || dir.trim().isEmpty() ? null : new File(dir.trim(), name).getPath();
	}
}
