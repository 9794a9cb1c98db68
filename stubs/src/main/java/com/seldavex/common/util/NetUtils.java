// Stand-in for the maker's common library: the host's hardware address and schemes' default ports.
package com.seldavex.common.util;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class NetUtils {

	private NetUtils() {
	}

	/**
	 * The hardware address of this host as upper-case hex pairs joined by '-' (e.g.
	 * "02-FC-00-00-00-01"): of the first non-loopback interface, by name, that has a non-zero one,
	 * preferring interfaces that are up.
	 */
	public static String getMacAddress() throws SocketException {
		List<NetworkInterface> interfaces = new ArrayList<>(Collections.list(NetworkInterface.getNetworkInterfaces()));
		interfaces.sort(Comparator.comparing(NetUtils::isDown).thenComparing(NetworkInterface::getName));
		for (NetworkInterface ni : interfaces) {
			byte[] mac = ni.isLoopback() ? null : ni.getHardwareAddress();
			if (mac == null || mac.length == 0 || allZero(mac))
				continue;
			StringBuilder sb = new StringBuilder();
			for (byte b : mac)
				sb.append(sb.length() == 0 ? "" : "-").append(String.format("%02X", b));
			return sb.toString();
		}
		throw new SocketException("No network interface with a hardware address");
	}

	/**
	 * The well-known port of a URI scheme, or -1 if unknown.
	 */
	public static int findDefaultPort(String scheme) {
		switch (scheme == null ? "" : scheme.toLowerCase()) {
		case "ftp":
			return 21;
		case "sftp":
		case "ssh":
			return 22;
		case "http":
			return 80;
		case "https":
			return 443;
		case "smb":
			return 445;
		default:
			return -1;
		}
	}

	private static boolean isDown(NetworkInterface ni) {
		try {
			return !ni.isUp();
		} catch (SocketException e) {
			return true;
		}
	}

	private static boolean allZero(byte[] bytes) {
		for (byte b : bytes)
			if (b != 0)
				return false;
		return true;
	}
}
