/*
 * Starts BioMartStub on a loopback port in a daemon thread and points the JVM-wide http proxy
 * properties at it, so Browser's BioMart requests are answered locally. The query tests check the
 * rows that displayBioMartResults returns. The interactive tests run Browser.main on its own
 * thread and answer its dialogs in a fixed order through answer, which waits for each dialog to
 * show, acts on the event thread and then waits for it to close. Output files are read back by
 * suffix from the temporary folder.
 */
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Jobs 1 and 2 against the BioMart stand-in of stubs/, reached as a proxy. */
public class BioMartTest {

	/**
	 * Shared by all tests; its port is the proxy port that the closed-server test puts back.
	 */
	static ServerSocket stub;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startStub() throws Exception {
		// Port 0 lets the system pick a free port, bound to loopback only.
		stub = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		// Errors are dropped because serve ends by exception once the socket closes; being a
		// daemon, the thread does not keep the JVM alive.
		Thread t = new Thread(() -> { try { BioMartStub.serve(stub); } catch (Exception ex) { } });
		t.setDaemon(true);
		t.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(stub.getLocalPort()));
	}

	@Test
	public void queryPutsEachValueInItsSlot() {
		// Index 1 holds the TP53 row, with cells in the order Ensembl, gene ID, UniProt and
		// Affymetrix.
		List<String[]> human = new Browser().displayBioMartResults("TP53", "hsapiens", "hgnc", "affy_hg_u133_plus_2");
		assertEquals(2, human.size());
		assertArrayEquals(new String[] {"ENSG00000141510", "HGNC:11998", "P04637", "211300_s_at"}, human.get(1));
		List<String[]> mouse = new Browser().displayBioMartResults("Actb", "mmusculus", "mgi", "affy_mogene_1_0_st_v1");
		// The mouse row has no UniProt value, so an empty cell must keep its slot rather than
		// shift the probe ID left.
		assertArrayEquals(new String[] {"ENSMUSG00000029580", "MGI:87904", "", "10535292"}, mouse.get(1));
		assertTrue(new Browser().displayBioMartResults("KRAS", "hsapiens", "hgnc", "affy_hg_u133_plus_2").isEmpty());
	}

	@Test
	public void queryOnClosedServerGivesEmptyList() throws Exception {
		// Binding and then closing gives a port nothing listens on, so the proxy connection is
		// refused.
		ServerSocket closed = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		closed.close();
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		try {
			assertTrue(new Browser().displayBioMartResults("TP53", "hsapiens", "hgnc", "affy_hg_u133_plus_2").isEmpty());
		} finally {
			// Proxy properties are global, so the port is restored even if the assertion fails.
			System.setProperty("http.proxyPort", String.valueOf(stub.getLocalPort()));
		}
	}

	/**
	 * The timeout stops the test if an expected dialog never appears, since answer polls without
	 * limit.
	 */
	@Test(timeout = 60000)
	public void interactiveRunWritesAllFourFiles() throws Exception {
		// Count 0 and choice 0 are expected to write all three genes of the sample file to all
		// four files.
		File out = run("0", "0");
		assertEquals(Arrays.asList("ENSG00000012048\tBRCA1", "ENSG00000146648\tEGFR", "ENSG00000141510\tTP53"), lines(out, "_EnsemblID"));
		assertEquals(Arrays.asList("HGNC:1100\tBRCA1", "HGNC:3236\tEGFR", "HGNC:11998\tTP53"), lines(out, "_GeneID"));
		assertEquals(Arrays.asList("P38398\tBRCA1", "P00533\tEGFR", "P04637\tTP53"), lines(out, "_UniProtSwissProtID"));
		// The probe file holds one line per probe, so three genes give seven lines.
		assertEquals(Arrays.asList("204531_s_at\tBRCA1", "211851_x_at\tBRCA1", "201983_s_at\tEGFR", "201984_s_at\tEGFR",
			"211550_at\tEGFR", "201746_at\tTP53", "211300_s_at\tTP53"), lines(out, "_SymbolAffymetrixa"));
	}

	@Test(timeout = 60000)
	public void interactiveRunWritesTheChosenFileForTheFirstGenes() throws Exception {
		// Count 2 keeps BRCA1 and EGFR only, and choice 1 writes only the Ensembl file, so the
		// folder holds one entry.
		File out = run("2", "1");
		assertEquals(Arrays.asList("ENSG00000012048\tBRCA1", "ENSG00000146648\tEGFR"), lines(out, "_EnsemblID"));
		assertEquals(1, tmp.getRoot().list().length);
	}

	@Test(timeout = 60000)
	public void interactiveRunWithAChoiceOutsideTheListWritesNoFileAndEnds() throws Exception {
		run("1", "7");
		assertEquals(0, tmp.getRoot().list().length);
	}

	/** Runs Browser.main on the human sample file, answering its dialogs, and gives the output base name. */
	private File run(String count, String choice) throws Exception {
		// A base name: each output file is this path plus a suffix and ".txt".
		File out = new File(tmp.getRoot(), "out");
		// Browser.main blocks on modal dialogs, so it runs off the test thread.
		Thread main = new Thread(() -> { try { Browser.main(new String[0]); } catch (Exception ex) { } });
		main.start();
		// Dialogs arrive in order: species, a message, input file, gene count, a message, output
		// file, file choice and the closing message.
		answer(d -> { find(d, JComboBox.class).setSelectedItem("Homo sapiens (Human)"); ok(d); });
		answer(d -> ok(d));
		answer(d -> choose(d, new File("stubs/human.gaf")));
		answer(d -> { find(d, JTextComponent.class).setText(count); ok(d); });
		answer(d -> ok(d));
		answer(d -> choose(d, out));
		answer(d -> { find(d, JTextComponent.class).setText(choice); ok(d); });
		answer(d -> { assertEquals("Zakończenie działania programu.", find(d, JOptionPane.class).getMessage()); ok(d); });
		main.join();
		return out;
	}

	private static List<String> lines(File out, String suffix) throws Exception {
		return Files.readAllLines(new File(out.getPath() + suffix + ".txt").toPath());
	}

	/** Waits for the next dialog, answers it on the event thread and waits until it is closed. */
	private static void answer(Consumer<JDialog> answer) throws Exception {
		// Polls every 50 ms; if several dialogs show at once, the last one in the window list is
		// taken.
		JDialog dialog = null;
		while (dialog == null) {
			Thread.sleep(50);
			for (Window w : Window.getWindows()) if (w instanceof JDialog && w.isShowing()) dialog = (JDialog) w;
		}
		JDialog shown = dialog;
		// Swing components are changed on the event thread, and invokeAndWait returns only after
		// the answer has run there.
		SwingUtilities.invokeAndWait(() -> answer.accept(shown));
		while (shown.isShowing()) Thread.sleep(50);
	}

	private static void ok(JDialog d) {
		// The label comes from UIManager with the dialog's locale, so it matches the OK button in
		// any locale.
		String ok = UIManager.getString("OptionPane.okButtonText", d.getLocale());
		find(d, JButton.class, ok).doClick();
	}

	private static void choose(JDialog d, File file) {
		JFileChooser chooser = find(d, JFileChooser.class);
		chooser.setSelectedFile(file.getAbsoluteFile());
		// Approving closes the chooser dialog as if its approve button were pressed.
		chooser.approveSelection();
	}

	private static <T extends Component> T find(Container c, Class<T> type) {
		return find(c, type, null);
	}

	private static <T extends Component> T find(Container c, Class<T> type, String text) {
		for (Component k : c.getComponents()) {
			// Depth-first search returning the first match or null; text is given only with
			// JButton, so the cast holds.
			if (type.isInstance(k) && (text == null || text.equals(((JButton) k).getText()))) return type.cast(k);
			T inner = k instanceof Container ? find((Container) k, type, text) : null;
			if (inner != null) return inner;
		}
		return null;
	}
}
