package renviza.dataprocess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Word2VecTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void binaryModelIsReadScaledAndSearched() throws Exception {
		File bin = tmp.newFile("vectors.bin");
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(bin))) {
			out.write("4 2\n".getBytes(StandardCharsets.UTF_8));
			String[] words = {"king", "queen", "apple", "königin"};
			float[][] vectors = {{3, 4}, {4, 3}, {-1, 0}, {0, 2}};
			for (int i = 0; i < words.length; i++) {
				out.write((words[i] + " ").getBytes(StandardCharsets.UTF_8));
				for (float v : vectors[i])
					out.writeInt(Integer.reverseBytes(Float.floatToIntBits(v)));
				out.write('\n');
			}
		}
		Word2Vec vec = new Word2Vec(bin.getPath());
		assertArrayEquals(new float[] {0.6f, 0.8f}, vec.getWordVector("king"), 1e-6f);
		assertArrayEquals(new float[] {0f, 1f}, vec.getWordVector("königin"), 1e-6f);
		assertFalse(vec.containWord("pear"));
		assertNull(vec.distance("pear"));
		vec.setTopNSize(2);
		List<String> names = new ArrayList<String>();
		for (Word2Vec.WordEntry entry : vec.distance("king"))
			names.add(entry.getName() + " " + entry.getScore());
		assertEquals("[queen 0.96, königin 0.8]", names.toString());
	}

	@Test
	public void gloveTextModelIsReadRawFromGzip() throws Exception {
		File gz = tmp.newFile("glove.txt.gz");
		try (Writer out = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(gz)), StandardCharsets.UTF_8)) {
			out.write("the 0.5 -2 3\n, 1 1 1\n");
		}
		Word2Vec vec = new Word2Vec(gz.getPath(), "glove");
		assertArrayEquals(new float[] {0.5f, -2f, 3f}, vec.getWordVector("the"), 0f);
		assertArrayEquals(new float[] {1f, 1f, 1f}, vec.getWordVector(","), 0f);
	}
}
