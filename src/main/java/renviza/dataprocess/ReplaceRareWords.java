/*
 * Builds the placeholder class string for a word too rare to keep, from its case, digits, dashes
 * and ending.
 */
package renviza.dataprocess;

public class ReplaceRareWords {

	/**
	 * The class a rare word is replaced with: "UNK" followed by its shape (capitals, digits,
	 * dash) and a telling suffix, so "Running" gives "UNK-INITC-ing" and "1,000" gives "UNK-NUM".
	 */
	public static String getSignature(String word) {
		StringBuilder sb = new StringBuilder("UNK");
		int numCaps = 0;
		boolean hasDigit = false, hasDash = false, hasLower = false;
		for (int i = 0; i < word.length(); i++) {
			char ch = word.charAt(i);
			if (Character.isDigit(ch))
				hasDigit = true;
			else if (ch == '-')
				hasDash = true;
			else if (Character.isLetter(ch)) {
				if (Character.isLowerCase(ch))
					hasLower = true;
				else
					numCaps++;
			}
		}
		String lowered = word.toLowerCase();
		// The case tag comes from the first letter and the capital count; a word with no letters,
		// such as "1,000", gets none.
		if (word.length() > 0 && Character.isUpperCase(word.charAt(0))) {
			sb.append(numCaps == 1 ? "-INITC" : "-CAPS");
		} else if (numCaps > 0) {
			sb.append("-CAPS");
		} else if (hasLower) {
			sb.append("-LC");
		}
		if (hasDigit)
			sb.append("-NUM");
		if (hasDash)
			sb.append("-DASH");
		// A final s adds "-s" unless the s follows s, i or u, as in "class"; a word ending in s
		// never tries the other suffixes.
		if (lowered.endsWith("s") && lowered.length() >= 3) {
			char ch2 = lowered.charAt(lowered.length() - 2);
			if (ch2 != 's' && ch2 != 'i' && ch2 != 'u')
				sb.append("-s");
		} else if (lowered.length() >= 5 && !hasDash && !(hasDigit && numCaps > 0)) {
			// The first match in list order wins, so "ability" gets "-ity" rather than "-y".
			for (String suffix : new String[] {"ed", "ing", "ion", "er", "est", "ly", "ity", "y", "al"}) {
				if (lowered.endsWith(suffix)) {
					sb.append("-" + suffix);
					break;
				}
			}
		}
		return sb.toString();
	}
}
