/*
 * Unit tests for Browser's static row helpers and for its constructor, which reads quoted ID and
 * name pairs from a file.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BrowserTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void reduceUselessShitKeepsFirstOccurrencesInOrder() {
		// Rows equal by content count as duplicates: the first instance is kept by identity and in
		// order, while c differs only in its last cell and stays.
		String[] a = {"ENSG1", "HGNC:1", "P1", "1_at"};
		String[] b = {"ENSG2", "HGNC:2", "P2", "2_at"};
		String[] c = {"ENSG2", "HGNC:2", "P2", "3_at"};
		List<String[]> kept = Browser.reduceUselessShit(Arrays.asList(a, b, a.clone(), c, b.clone()));
		assertEquals(3, kept.size());
		assertSame(a, kept.get(0));
		assertSame(b, kept.get(1));
		assertSame(c, kept.get(2));
	}

	@Test
	public void compareRowArraysTellsOtherLengthAndOtherCell() {
		// Rows match only when they have the same length and equal cells.
		assertTrue(Browser.compareRowArrays(new String[] {"A", "B"}, new String[] {"A", "B"}));
		assertFalse(Browser.compareRowArrays(new String[] {"A", "B"}, new String[] {"A", "B", "C"}));
		assertFalse(Browser.compareRowArrays(new String[] {"A", "B"}, new String[] {"A", "C"}));
	}

	@Test
	public void pairsFileLeavesTheLastPair() throws Exception {
		File pairs = tmp.newFile("pairs.txt");
		Files.write(pairs.toPath(), Arrays.asList("\"ENSG00000141510\" \"TP53\"", "\"ENSG00000012048\" \"BRCA1\""));
		// After reading every line, id and geneName hold the values from the last pair.
		Browser b = new Browser(pairs.getPath());
		assertEquals("ENSG00000012048", b.id);
		assertEquals("BRCA1", b.geneName);
	}

	@Test
	public void missingPairsFileIsReported() {
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream stderr = System.err;
		// System.err is captured so the report can be checked, and it is restored in finally.
		System.setErr(new PrintStream(err, true));
		try {
			assertNull(new Browser(new File(tmp.getRoot(), "none.txt").getPath()).id);
		} finally {
			System.setErr(stderr);
		}
		assertTrue(err.toString().contains("FileNotFoundException"));
	}
}
