package renviza.dataprocess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import renviza.constituent.Tree;
import renviza.constituent.TreeReader;

public class PennAndIBMFromatChangeTest {
	static final String IBM = "[S [NP Which_WDT NFL_NNP team_NN NP] [VP represented_VBD [NP [NP the_DT AFC_NNP NP] "
			+ "[PP-LOC at_IN [NP Super_NNP Bowl_NNP 50_CD NP] PP-LOC] NP] VP] ?_. S]";

	@Test
	public void ibmAndPennFormsConvertBothWays() {
		assertEquals("( (S (NP (DT the) (NN dog)) (. ?)) )",
				PennAndIBMFromatChange.change2PennFormat("[S [NP the_DT dog_NN NP] ?_. S]"));
		String penn = PennAndIBMFromatChange.change2PennFormat(IBM);
		Tree<String> tree = TreeReader.parseTreeLine(penn);
		assertEquals("ROOT", tree.getLabel());
		assertEquals("Which NFL team represented the AFC at Super Bowl 50 ?", Tree.getSentence(tree));
		assertEquals(IBM, tree.getChildren().get(0).toIBMString());
		assertEquals(IBM, PennAndIBMFromatChange.change2IBMFormat(penn));
		// a word holding an underscore splits at the last one; a subtree without root wrapper
		assertEquals("[NP a_b_NN NP]", PennAndIBMFromatChange.change2IBMFormat("(NP (NN a_b))"));
	}

	@Test
	public void unbalancedOrUnknownTokensGiveNull() {
		assertNull(PennAndIBMFromatChange.change2PennFormat("[S [NP the_DT dog_NN NP] S] S]"));
		assertNull(PennAndIBMFromatChange.change2PennFormat("[S [NP the_DT dog_NN NP]"));
		assertNull(PennAndIBMFromatChange.change2PennFormat("the dog"));
	}

	@Test
	public void rareWordSignaturesFollowShapeAndSuffix() {
		assertEquals("UNK-INITC-ing", ReplaceRareWords.getSignature("Running"));
		assertEquals("UNK-CAPS", ReplaceRareWords.getSignature("IBM"));
		assertEquals("UNK-NUM", ReplaceRareWords.getSignature("1,000"));
		assertEquals("UNK-LC-DASH", ReplaceRareWords.getSignature("well-known"));
		assertEquals("UNK-LC-s", ReplaceRareWords.getSignature("dogs"));
		assertEquals("UNK-LC", ReplaceRareWords.getSignature("glass"));
	}
}
