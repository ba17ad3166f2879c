/*
 * Small string helpers used by the file and HTTP tools: reading a stream into text, random names,
 * hex encoding, and formatting phone numbers and discounts for display.
 */
package com.mivibex.utility.tool;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

public class DoString {

	public static String getStringFromInputStream(InputStream in) {
		// The platform default charset is used; lines are joined by "\n" with the final one
		// removed, and the stream is closed at the end.
		BufferedReader br = new BufferedReader(new InputStreamReader(in));
		String line = "";
		StringBuffer retBuf = new StringBuffer();
		try {
			while ((line = br.readLine()) != null) {
				retBuf.append(line).append("\n");
			}
			if (retBuf.length() > 0)
				retBuf.deleteCharAt(retBuf.length() - 1);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return retBuf.toString();
	}

	// generate random string under lowercase
	public static String getRandomString(int length) {
		Random random = new Random();
		StringBuffer sb = new StringBuffer();
		String dict = "abcdefghijklmnopqrstuvwxyz0123456789";
		for (int i = 0; i < length; i++) {
			// Picks uniformly from 36 characters (lowercase letters and digits), e.g. length 5
			// might give "k3x9a".
			sb.append(dict.charAt(random.nextInt(dict.length())));
		}
		return sb.toString();
	}

	// convert bytes to hex
	public static String bytesToHex(byte[] bytes) {
		StringBuilder builder = new StringBuilder(bytes.length << 1);
		for (int i = 0; i < bytes.length; ++i) {
			// Masking with 0xFF maps negative bytes to 0–255, and one-digit results are
			// zero-padded, so -1 gives "ff" and 10 gives "0a".
			String hex = Integer.toHexString(0xFF & bytes[i]);
			if (hex.length() == 1) {
				builder.append('0');
			}
			builder.append(hex);
		}
		return builder.toString();
	}

	// format mobile number    for example,
	// 136*****543
	public static String mosaicMobile(long mobile) {
		StringBuilder sb = new StringBuilder(11 + 4);
		double value = mobile;
		// 13612345543 / 1e8 = 136.12… truncates to 136, and the last three digits 543 are
		// zero-padded, giving "136*****543".
		sb.append((int) (value / 1E8));
		sb.append("*****");
		sb.append(String.format(java.util.Locale.ROOT, "%03d", mobile % 1000));
		return sb.toString();
	}
	
	// get discount string to display
	public static String getDiscountString(float discount){
		StringBuilder sb = new StringBuilder();
		// 0.85 rounds to 85, giving "8.5"; 0.8 gives 80, and the zero tenth is dropped, giving
		// "8".
		int percent = Math.round(discount * 100);
		sb.append(""+(percent / 10));
		int minValue = percent % 10;
		if (minValue != 0)
			sb.append("." + minValue);
		return sb.toString();
	}

}
