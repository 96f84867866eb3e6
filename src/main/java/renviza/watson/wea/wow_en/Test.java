/*
 * Prints a sample string with a newline, quotes, backslash and brackets, raw and after
 * escapeForJson.
 */
package renviza.watson.wea.wow_en;

import renviza.util.StrUtils;

public class Test {
	public static void main(String[] args) {
		String line = "a\nbc\"def\"\\{[]}";
		System.out.println(line);
		System.out.println(StrUtils.escapeForJson(line));
	}
}
