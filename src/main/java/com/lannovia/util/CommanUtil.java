package com.lannovia.util;

import java.security.MessageDigest;

public class CommanUtil {

	/**
	 * Lower-case hex MD5 of the UTF-8 bytes, or "" when it can't be made.
	 */
	public static String stringToMD5(String string) {
		try {
			byte[] hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : hash) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
