/*
 * Converts between bytes and Base64 text using the JDK codecs, in the standard form with padding
 * or the URL-safe form without it, and tells whether a character belongs to either alphabet. The
 * static block fills two 256-entry reverse tables from the alphabets, and inAlphabet reads only
 * those tables.
 */
package com.valrino.software.qflex.mule.policies.common;

import java.util.Arrays;
import java.util.Base64;

public class Base64Helper {

	private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
	private static final char[] ALPHABET_URL = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();
	/**
	 * Indexed by character code: a digit value from 0 to 63 for an alphabet character, -1 for any
	 * other character.
	 */
	private static final int[] IALPHABET = new int[256];
	private static final int[] IALPHABET_URL = new int[256];

	static {
		Arrays.fill(IALPHABET, -1);
		Arrays.fill(IALPHABET_URL, -1);
		int alphabetSize = ALPHABET.length;
		for (int i = 0; i < alphabetSize; i++) {
			IALPHABET[ALPHABET[i]] = i;
			IALPHABET_URL[ALPHABET_URL[i]] = i;
		}
		// Padding maps to 0 so inAlphabet accepts '=' in both alphabets.
		IALPHABET['='] = 0;
		IALPHABET_URL['='] = 0;
	}

	/**
	 * The symbol must be below 256, because a higher code indexes past the table and throws; '+'
	 * passes only when urlsafe is false, and '-' only when it is true.
	 */
	public static boolean inAlphabet(char symbol, boolean urlsafe) {
		int[] ialphabet = urlsafe? IALPHABET_URL: IALPHABET;
		return ialphabet[symbol] >= 0;
	}
	
	public static String encode(byte[] byteArr){
		return new String(Base64.getEncoder().encode(byteArr));
	}
	
	public static byte[] decode(String src){
		return Base64.getDecoder().decode(src);
	}
	
	public static String encodeUrl(byte[] byteArr){
		// Output has no '=' padding; the JDK URL decoder used by decodeUrl accepts such unpadded
		// input.
		return new String(Base64.getUrlEncoder().withoutPadding().encode(byteArr));
	}
	
	public static byte[] decodeUrl(String src){
		return Base64.getUrlDecoder().decode(src);
	}
}
