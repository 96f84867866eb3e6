package renviza.watson.ngramEmbedding;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GenerateBinaryDependencyDataTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File write(String name, String text) throws Exception {
		File f = tmp.newFile(name);
		try (PrintWriter out = new PrintWriter(f, "UTF-8")) {
			out.print(text);
		}
		return f;
	}

	/**
	 * Dependency files listed in a FOF become "head dependent" pairs (IBMROOT for the root,
	 * "_(...)" marks dropped, markup skipped), which NgramReader then serves one by one.
	 */
	@Test
	public void dependencyFilesBecomeBigrams() throws Exception {
		File dep = write("a.dep", "<doc>\na DT 1 dog_(animal) NN -1\n\nbig JJ 1 cats NNS 2 sleep VBP -1\n</doc>\n");
		String outDir = tmp.newFolder("bin").getPath() + "/";
		GenerateBinaryDependencyData.generateBinaryDependencyForFOFFile(write("dep.fof", dep.getPath() + "\n").getPath(), 1, outDir);
		NgramReader reader = new NgramReader(write("bin.fof", outDir + "a.dep.binary\n").getPath());
		Set<String> bigrams = new HashSet<>();
		while (reader.hasNext())
			bigrams.add(reader.next());
		reader.close();
		assertEquals(new HashSet<>(Arrays.asList("dog a", "IBMROOT dog", "cats big", "sleep cats", "IBMROOT sleep")), bigrams);
	}

	/**
	 * A "_(" with no closing ')' is kept as it stands, and a listed file with no bigrams does not
	 * end the reading: the files after it are still served.
	 */
	@Test
	public void unclosedMarkAndEmptyFileKeepTheRest() throws Exception {
		File dep = write("b.dep", "<doc>\na DT 1 dog_(animal NN -1\n</doc>\n");
		File empty = write("c.dep", "<doc>\n</doc>\n");
		File more = write("d.dep", "big JJ 1 cats NNS -1\n");
		String outDir = tmp.newFolder("bin").getPath() + "/";
		String fof = dep.getPath() + "\n" + empty.getPath() + "\n" + more.getPath() + "\n";
		GenerateBinaryDependencyData.generateBinaryDependencyForFOFFile(write("dep.fof", fof).getPath(), 1, outDir);
		NgramReader reader = new NgramReader(write("bin.fof", outDir + "b.dep.binary\n" + outDir + "c.dep.binary\n" + outDir + "d.dep.binary\n").getPath());
		Set<String> bigrams = new HashSet<>();
		while (reader.hasNext())
			bigrams.add(reader.next());
		reader.close();
		assertEquals(new HashSet<>(Arrays.asList("dog_(animal a", "IBMROOT dog_(animal", "cats big", "IBMROOT cats")), bigrams);
	}
}
