/*
 * Computes MD5 digests as 32 lower-case hex characters. Strings are hashed as their UTF-8 bytes,
 * and files are streamed in 8 KB blocks rather than read whole. Exceptions that a standard JVM
 * cannot raise become IllegalStateException, while file errors reach the caller.
 */
package com.alterio.sdk.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Lower-case hex MD5 of a string (UTF-8) or of a file.
 */
public class UtilMD5 {

	public static String getMD5(String text) {
		MessageDigest md = newDigest();
		try {
			md.update(text.getBytes("UTF-8"));
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return toHex(md.digest());
	}

	public static String getFileMD5String(File file) throws IOException {
		MessageDigest md = newDigest();
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				md.update(buffer, 0, len);
			}
		} finally {
			in.close();
		}
		return toHex(md.digest());
	}

	private static MessageDigest newDigest() {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Masking with 0xff turns a negative byte such as -1 into 255, printed as ff, and %02x
			// pads 15 to 0f.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
