package renviza.watson.chinese;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import renviza.util.IOUtils;
import renviza.watson.chinese.pinyin.PinyinExample;

/**
 * The Chinese treebank tools: the character vocabulary with one image per character id, the
 * acoustic (pinyin) table of the words, and the pinyin example's four lines.
 */
public class ChineseToolsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void pinyinExamplePrintsFourLines() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true, "UTF-8"));
		try {
			PinyinExample.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals(Arrays.asList("nǐ,hǎo,shì,jiè, ,A,B,C,0,1,2", "ni3,hao3,shi4,jie4, ,A,B,C,0,1,2",
				"ni,hao,shi,jie, ,A,B,C,0,1,2", "nhsj ABC012"), Arrays.asList(buffer.toString("UTF-8").split("\r?\n")));
	}

	@Test
	public void treebankVocabularyImagesAndAcousticTable() throws Exception {
		File dir = tmp.getRoot();
		Files.write(new File(dir, "dev.seg").toPath(), "你好 世界\n".getBytes("UTF-8"));
		Files.write(new File(dir, "test.seg").toPath(), "中国\n".getBytes("UTF-8"));
		Files.write(new File(dir, "train.seg").toPath(), "你好\n".getBytes("UTF-8"));

		ProcessTreebank.collectCharVocab(dir.getPath());
		assertEquals(Arrays.asList("世\t0", "中\t1", "你\t2", "国\t3", "好\t4", "界\t5"),
				IOUtils.readLines(dir + "/char.vocab"));
		BufferedImage zhong = ImageIO.read(new File(dir, "images/1.jpg"));
		BufferedImage guo = ImageIO.read(new File(dir, "images/3.jpg"));
		assertEquals(20, zhong.getWidth());
		// Each id's image shows its own glyph (a font without the characters would draw the
		// same empty box for all of them).
		assertFalse(Arrays.equals(zhong.getRGB(0, 0, 20, 20, null, 0, 20), guo.getRGB(0, 0, 20, 20, null, 0, 20)));

		ProcessTreebank.generateAcousticTable(dir.getPath());
		assertEquals(Arrays.asList("世界\tshì,jiè\tshi4,jie4\tshi,jie", "中国\tzhōng,guó\tzhong1,guo2\tzhong,guo",
				"你好\tnǐ,hǎo\tni3,hao3\tni,hao"), IOUtils.readLines(dir + "/acoustic.vocab"));
	}
}
