// Stand-in for the maker's licence service: helpers for the node key.
package com.seldavex.license.util;

public class LicenseUtils {

	/** "AA-BB-CC-DD-EE-FF" or "AA:BB:CC:DD:EE:FF" to its bytes; none for a host without one. */
	public static byte[] convertMacAddressToByteArray(String mac) {
		if (mac == null || mac.trim().isEmpty()) {
			return new byte[0];
		}
		String[] parts = mac.trim().split("[-:]");
		byte[] bytes = new byte[parts.length];
		for (int i = 0; i < parts.length; i++) {
			bytes[i] = (byte) Integer.parseInt(parts[i], 16);
		}
		return bytes;
	}
}
