/*
 * Builds random upper-case tokens. generateUniqueToken draws 36-character-alphabet tokens until
 * one is not present in the user table.
 */
package app.maintenance;

import java.security.SecureRandom;

import app.file.Database;

public class TokenUtils {
	// 토큰 생성용 난수 생성기
	private static final SecureRandom RANDOM = new SecureRandom();

	public static String randomAlphanumeric(int length) {
		String keyword = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			sb.append(keyword.charAt(RANDOM.nextInt(keyword.length())));
		}
		
		return sb.toString();
	}
	
	public static String randomLetters(int length) {
		String keyword = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			// Draws from Math.random, unlike randomAlphanumeric, which uses the shared
			// SecureRandom.
			sb.append(keyword.charAt((int)(Math.random() * keyword.length())));
		}
		
		return sb.toString();
	}

	/**
	 * Gives up after 10000 taken draws and returns "TOKENERR", so callers must check for that
	 * value.
	 */
	public static String generateUniqueToken(Database db, int length) {
		for (int i = 0; i < 10000; i++) {
			String token = randomAlphanumeric(length);
			
			int count = db.queryInt("select count(*) from user where token = ?", token);
			if (count == 0) {
				return token;
			}
		}
		
		return "TOKENERR";
	}
}
