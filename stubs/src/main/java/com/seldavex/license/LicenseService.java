// Stand-in for the maker's licence service: it checks no licence and refuses every one, so the server stays in demo mode.
package com.seldavex.license;

public class LicenseService {

	private final String version;

	private LicenseService(String version) {
		this.version = version;
	}

	public static LicenseService create(String version) {
		return new LicenseService(version);
	}

	/** Always false: no licence is accepted. */
	public boolean isValidLicense(String license) {
		return false;
	}

	/** No licence can be read, so this always throws. */
	public LicenseInfo parseLicense(String license) {
		throw new IllegalArgumentException("Licence refused by the " + version + " licence service.");
	}

	/** No licence is ever active, so none can be deactivated. */
	public String generateDeactivationCode(String license) {
		throw new IllegalArgumentException("Licence refused by the " + version + " licence service.");
	}
}
