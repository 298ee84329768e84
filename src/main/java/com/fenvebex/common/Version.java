package com.fenvebex.common;

/**
 * A dotted version number such as "3.6.0", compared part by part. Missing parts count as 0, and
 * a part is read up to its first non-digit ("4b" is 4).
 */
public class Version implements Comparable<Version> {

	private final int[] _Parts;

	public Version(String version) {
		String[] parts = (version == null ? "" : version.trim()).split("\\.");
		_Parts = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			String digits = parts[i].replaceAll("^(\\d*).*$", "$1");
			_Parts[i] = digits.length() > 0 ? Integer.parseInt(digits) : 0;
		}
	}

	@Override
	public int compareTo(Version other) {
		int length = Math.max(_Parts.length, other._Parts.length);
		for (int i = 0; i < length; i++) {
			int a = i < _Parts.length ? _Parts[i] : 0;
			int b = i < other._Parts.length ? other._Parts[i] : 0;
			if (a != b)
				return a < b ? -1 : 1;
		}
		return 0;
	}
}
