/*
 * Checked exception holding only a message; the pinyin example's main declares it.
 */
package renviza.watson.chinese.pinyin;

public class PinyinException extends Exception {
	private static final long serialVersionUID = 1L;

	public PinyinException(String str) {
		super(str);
	}
}
