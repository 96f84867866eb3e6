package renviza.watson.chinese.pinyin;

/**
 * Chooses how tones appear in the converted pinyin. Each constant's comment shows an example.
 */
public enum PinyinFormat {
	WITH_TONE_MARK,   	// e.g. nǐhǎo
	WITHOUT_TONE,		// e.g. nihao
	WITH_TONE_NUMBER; 	// e.g. ni3hao3
}
