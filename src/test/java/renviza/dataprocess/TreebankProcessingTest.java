/*
 * Covers treebank preprocessing: extracting trees from a tagged treebank file, deriving tagged,
 * segmented and raw text, replacing rare bracketings with the most frequent one, and annotating
 * labels. Input comes through a Reader or files in a TemporaryFolder, and results are read back
 * with IOUtils.readLines.
 */
package renviza.dataprocess;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import renviza.util.IOUtils;

public class TreebankProcessingTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void treebankFileGivesOneNormalisedTreePerLineAndItsPosSegRawFiles() throws Exception {
		// Each tree sits between <S ID=..> tags and may span several lines. The extractor joins it
		// into one line, drops the -SBJ function tag and returns the number of trees.
		String ctb = "<S ID=1>\n( (IP (NP-SBJ (NR 中国))\n      (VP (VV 发展) (NP (NN 经济)))\n      (PU 。)) )\n</S>\n"
				+ "<S ID=2>\n( (IP (NP (PN 他)) (VP (VV 去))) )\n</S>\n";
		StringWriter trees = new StringWriter();
		BufferedWriter out = new BufferedWriter(trees);
		assertEquals(2, ExtractTreesFromTreebank.extractTreesFromOneFile(new BufferedReader(new StringReader(ctb)), out));
		// Closing the BufferedWriter flushes it into the StringWriter before its text is checked.
		out.close();
		assertEquals("( (IP (NP (NR 中国)) (VP (VV 发展) (NP (NN 经济))) (PU 。)) )\n( (IP (NP (PN 他)) (VP (VV 去))) )\n",
				trees.toString());

		File treeFile = tmp.newFile("x.tree");
		Files.write(treeFile.toPath(), trees.toString().getBytes("UTF-8"));
		// Writes .pos (word_TAG), .seg (spaced words) and .raw (words joined without spaces) next
		// to the tree file, one sentence per line.
		ExtractTreesFromTreebank.extractPOSSegFile(treeFile.getPath());
		assertEquals(Arrays.asList("中国_NR 发展_VV 经济_NN 。_PU", "他_PN 去_VV"), IOUtils.readLines(treeFile + ".pos"));
		assertEquals(Arrays.asList("中国 发展 经济 。", "他 去"), IOUtils.readLines(treeFile + ".seg"));
		assertEquals(Arrays.asList("中国发展经济。", "他去"), IOUtils.readLines(treeFile + ".raw"));
	}

	@Test
	public void rareBracketingIsReplacedByTheMostFrequentOneAndLogged() throws Exception {
		File a = tmp.newFile("a.ibm"), b = tmp.newFile("b.ibm"), fof = tmp.newFile("fof");
		String common = "[S [NP the_DT big_JJ dog_NN NP] [VP barks_VBZ VP] ._. S]";
		// The flat NP bracketing occurs three times in a.ibm. In b.ibm the same words carry an
		// inner ADJP, seen once.
		Files.write(a.toPath(), Arrays.asList(common, common, common));
		Files.write(b.toPath(), Arrays.asList("[S [NP the_DT [ADJP big_JJ dog_NN ADJP] NP] [VP sleeps_VBZ VP] ._. S]"));
		Files.write(fof.toPath(), Arrays.asList(a.getPath(), b.getPath()));
		String outDir = tmp.newFolder("out").getPath();
		// With these options the once-seen bracketing in b.ibm is rewritten to the three-times
		// form. a.ibm, already in the frequent form, comes back unchanged.
		ReplaceSubtreeWithHighestFrequencySubtree.main(new String[] {"-fof", fof.getPath(), "-numThreads", "2",
				"-out", outDir, "-threshold", "1", "-isRecursive"});
		assertEquals(Arrays.asList("[S [NP the_DT big_JJ dog_NN NP] [VP sleeps_VBZ VP] ._. S]"),
				IOUtils.readLines(outDir + "/b.ibm.xformsubtree"));
		assertEquals(Arrays.asList(common, common, common), IOUtils.readLines(outDir + "/a.ibm.xformsubtree"));
		// The log's second line records the change with its counts: old form (1) -> new form (3).
		assertEquals("[NP the_DT [ADJP big_JJ dog_NN ADJP] NP] (1) ->[NP the_DT big_JJ dog_NN NP] (3)",
				IOUtils.readLines(outDir + "/b.ibm.xformsubtree.log").get(1));
	}

	@Test
	public void annotationMarksLengthsAndRepeatedTags() {
		// A two-slot array that annotateOneTree fills in alongside the string it returns.
		int[] count = new int[2];
		// Phrase labels gain a suffix word such as THREE or FIVE, and the two NNP tags of John
		// Smith become NNPB and NNPE.
		assertEquals("[STEN [NPTHREE the_DT big_JJ dog_NN NPTHREE] [VPFIVE barks_VBZ [NPFIVE [NPTHREE three_CD small_JJ cats_NNS NPTHREE]"
				+ " and_CC [NPTWO John_NNPB Smith_NNPE NPTWO] NPFIVE] VPFIVE] ._. STEN]",
				TreeAnnotation.annotateOneTree("[S [NP the_DT big_JJ dog_NN NP] [VP barks_VBZ [NP [NP three_CD small_JJ cats_NNS NP]"
						+ " and_CC [NP John_NNP Smith_NNP NP] NP] VP] ._. S]", "IBM", count));
		assertEquals(2, count[0]);
		assertEquals(11, count[1]);
	}
}
