/*
 * Converts one mixed Chinese and Latin sample string to comma-joined pinyin in each of the three
 * tone formats. It then prints the string's short pinyin form, giving four printed lines in all.
 */
package renviza.watson.chinese.pinyin;

public class PinyinExample {
	public static void main(String[] args) throws PinyinException {
		String text = "你好世界 ABC012";
		String output = PinyinHelper.convertToPinyinString(text, ",", PinyinFormat.WITH_TONE_MARK);
		System.out.println(output);
		
		output = PinyinHelper.convertToPinyinString(text, ",", PinyinFormat.WITH_TONE_NUMBER);
		System.out.println(output);
		
		output = PinyinHelper.convertToPinyinString(text, ",", PinyinFormat.WITHOUT_TONE);
		System.out.println(output);
		
		output = PinyinHelper.getShortPinyin(text);
		System.out.println(output);
	}
}
