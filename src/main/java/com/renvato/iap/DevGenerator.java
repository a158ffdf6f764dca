package com.renvato.iap;

import java.security.SecureRandom;

/**
 * Random alphanumeric strings of a fixed length, used as the developer payload of a purchase.
 */
public class DevGenerator {

	private static final char[] SYMBOLS =
			"0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray();

	private final SecureRandom random = new SecureRandom();
	private final char[] buf;

	public DevGenerator(int length) {
		buf = new char[length];
	}

	public String nextString() {
		for (int i = 0; i < buf.length; i++)
			buf[i] = SYMBOLS[random.nextInt(SYMBOLS.length)];
		return new String(buf);
	}
}
