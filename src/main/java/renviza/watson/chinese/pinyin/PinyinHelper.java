package renviza.watson.chinese.pinyin;

/**
 * Converts Chinese text to pinyin through the jpinyin library. Characters without pinyin (ASCII,
 * digits, ...) are kept as they are.
 */
public class PinyinHelper {

	/**
	 * Joins the pinyin of each character with the separator, in the given tone format.
	 */
	public static String convertToPinyinString(String str, String separator, PinyinFormat format) throws PinyinException {
		try {
			return com.github.stuxuhai.jpinyin.PinyinHelper.convertToPinyinString(str, separator,
					com.github.stuxuhai.jpinyin.PinyinFormat.valueOf(format.name()));
		} catch (com.github.stuxuhai.jpinyin.PinyinException e) {
			throw new PinyinException(e.getMessage());
		}
	}

	/**
	 * The first letter of each character's pinyin, e.g. "你好" gives "nh".
	 */
	public static String getShortPinyin(String str) throws PinyinException {
		try {
			return com.github.stuxuhai.jpinyin.PinyinHelper.getShortPinyin(str);
		} catch (com.github.stuxuhai.jpinyin.PinyinException e) {
			throw new PinyinException(e.getMessage());
		}
	}
}
