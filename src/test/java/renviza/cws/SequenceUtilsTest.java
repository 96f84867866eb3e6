package renviza.cws;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SequenceUtilsTest {
	@Test
	public void wordsBecomeTaggedCharactersAndBack() {
		String sentence = "上海 浦东开发区 与 法制建设";
		List<String> chars = SequenceUtils.wordSeq2CharSeq(sentence);
		List<String> labels = SequenceUtils.wordSeq2LabeledSeq(sentence);
		// Two characters give B E, five give B I I I E and one gives S, so twelve labels match
		// twelve characters.
		assertEquals(Arrays.asList("B", "E", "B", "I", "I", "I", "E", "S", "B", "I", "I", "E"), labels);
		assertEquals(chars.size(), labels.size());
		assertEquals(sentence, SequenceUtils.labeledSeq2WordSeq(chars, labels));
	}

	@Test
	public void leadingWhitespaceAddsNoLabels() {
		// The leading space yields no character and so no label, and the rebuilt sentence loses
		// it.
		String sentence = " 上海 与";
		List<String> labels = SequenceUtils.wordSeq2LabeledSeq(sentence);
		assertEquals(Arrays.asList("B", "E", "S"), labels);
		assertEquals("上海 与", SequenceUtils.labeledSeq2WordSeq(SequenceUtils.wordSeq2CharSeq(sentence), labels));
	}
}
