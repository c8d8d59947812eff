/*
 * Drives XmlDBUp end to end against a StandInServer on a free local port. Each test writes a
 * spreadsheet and its DocId-Image and DocId-Audio files into a temporary data folder, uploads them
 * through main, the window or the upload method, and compares what the server stored under
 * stored/Detections/DocId byte for byte with what was sent. startServer and stop give every test
 * its own server and folders. Console output is captured by swapping System.out, and window text
 * by walking the component tree.
 */
package edu.ucsd.cetus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The upload jobs, run through XmlDBUp against the stand-in server in stubs/
 */
public class XmlDBUpTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File data;
	private File stored;
	private StandInServer server;
	private String url;

	@Before
	public void startServer() throws IOException {
		data = tmp.newFolder("data");
		stored = tmp.newFolder("stored");
		// Port 0 takes any free port, and the real port is read back into url, so these tests
		// never need 9779.
		server = new StandInServer(stored, 0, false);
		url = "http://localhost:" + server.webServer.getPort();
	}

	@After
	public void stop() {
		server.webServer.shutdown();
		// Disposed frames are no longer visible, so uploadInWindow, which picks a visible frame by
		// title, finds only the window its own test opened.
		for (Frame f : Frame.getFrames()) {
			f.dispose();
		}
	}

	/** Writes DocId.xls, with a Detections sheet of Image and Audio columns (null: a blank row) */
	private File sheet(String docId, String[]... rows) throws IOException {
		HSSFWorkbook wb = new HSSFWorkbook();
		HSSFSheet s = wb.createSheet("Detections");
		HSSFRow header = s.createRow(0);
		header.createCell(0).setCellValue("Image");
		header.createCell(1).setCellValue("Audio");
		// Data row r goes to sheet row r+1 under the header. A null entry leaves that row
		// uncreated, which is how rowsAfterBlankRowAreRead gets a blank row between data rows.
		for (int r = 0; r < rows.length; r++) {
			if (rows[r] != null) {
				HSSFRow row = s.createRow(r + 1);
				row.createCell(0).setCellValue(rows[r][0]);
				row.createCell(1).setCellValue(rows[r][1]);
			}
		}
		File xls = new File(data, docId + ".xls");
		try (OutputStream o = new FileOutputStream(xls)) {
			wb.write(o);
		}
		return xls;
	}

	/** Writes a file into DocId-Image or DocId-Audio */
	private void av(String docId, String type, String name) throws IOException {
		File dir = new File(data, docId + "-" + type);
		dir.mkdirs();
		// The content is the name plus " content", so no two files are equal and a byte comparison
		// can't pass by matching the wrong file.
		Files.write(new File(dir, name).toPath(), (name + " content").getBytes());
	}

	private static void assertSameContent(File sent, File kept) throws IOException {
		assertTrue(kept + " stored", kept.isFile());
		assertArrayEquals(Files.readAllBytes(sent.toPath()), Files.readAllBytes(kept.toPath()));
	}

	/** Asserts that the spreadsheet and the named files of docId were stored as they were sent */
	private void assertStored(String docId, String... relative) throws IOException {
		// The relative paths, such as "D1-Image/a.jpg", are the same under data and under the
		// stored document folder, so one path names both the sent and the kept file.
		File doc = new File(new File(stored, "Detections"), docId);
		assertSameContent(new File(data, docId + ".xls"), new File(doc, docId + ".xls"));
		for (String r : relative) {
			assertSameContent(new File(data, r), new File(doc, r));
		}
	}

	private static String runMain(String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// The real stream is restored in finally even if main throws, so later tests print to the
		// console again.
		System.setOut(new PrintStream(buffer, true));
		try {
			XmlDBUp.main(args);
		} finally {
			System.setOut(out);
		}
		return buffer.toString();
	}

	/**
	 * Depth first, in component order. uploadInWindow relies on that order when it takes the
	 * second text field and the first text area.
	 */
	private static <T> List<T> find(Container c, Class<T> type, List<T> found) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Container) {
				find((Container) child, type, found);
			}
		}
		return found;
	}

	@Test
	public void commandLineUploadSendsSpreadsheetImageAndAudio() throws Exception {
		// The second row names the audio "none" and no such file is written, yet the upload is
		// expected to succeed and store just three files.
		File xls = sheet("D1", new String[] { "a.jpg", "a.wav" }, new String[] { "b.jpg", "none" });
		av("D1", "Image", "a.jpg");
		av("D1", "Image", "b.jpg");
		av("D1", "Audio", "a.wav");
		String out = runMain(url, "-f", xls.getPath());
		assertStored("D1", "D1-Image/a.jpg", "D1-Image/b.jpg", "D1-Audio/a.wav");
		// (?s) lets the pattern span lines, so the timestamped response may appear anywhere in the
		// output.
		assertTrue(out, out.matches("(?s).*\\d\\d:\\d\\d:\\d\\dZ - Server Response: Stored document D1.*"));
	}

	/** Opens the window, types the file's path, sets the SSL box, clicks Upload: the Event Log */
	private static String uploadInWindow(String serverURL, final File xls, final boolean ssl)
			throws Exception {
		new XmlDBUp(new String[] { serverURL });
		final StringBuilder log = new StringBuilder();
		// All Swing access runs on the event dispatch thread, and invokeAndWait blocks until it is
		// done. doClick runs the Upload action right there, so the Event Log read afterwards
		// already holds the server's answer.
		SwingUtilities.invokeAndWait(() -> {
			Frame frame = null;
			for (Frame f : Frame.getFrames()) {
				if (f.isVisible() && f.getTitle().equals("XML Database Uploader Utility")) {
					frame = f;
				}
			}
			JTextField file = find(frame, JTextField.class, new ArrayList<JTextField>()).get(1);
			file.setText(xls.getPath());
			// Fires the field's action listeners, as pressing Enter would after typing the path.
			file.postActionEvent();
			List<AbstractButton> buttons = find(frame, AbstractButton.class,
					new ArrayList<AbstractButton>());
			for (AbstractButton b : buttons) {
				if (b.getText().equals("Use Secure Socket Layer")) {
					b.setSelected(ssl);
				}
			}
			for (AbstractButton b : buttons) {
				if (b.getText().equals("Upload")) {
					b.doClick();
				}
			}
			log.append(find(frame, JTextArea.class, new ArrayList<JTextArea>()).get(0).getText());
		});
		return log.toString();
	}

	@Test
	public void windowUploadLogsAnswerInEventLog() throws Exception {
		File xls = sheet("W1", new String[] { "a.jpg", "a.wav" });
		av("W1", "Image", "a.jpg");
		av("W1", "Audio", "a.wav");
		String log = uploadInWindow(url, xls, false);
		assertStored("W1", "W1-Image/a.jpg", "W1-Audio/a.wav");
		assertTrue(log, log.contains("Server Response: Stored document W1"));
	}

	@Test
	public void chooserFilterShowsSpreadsheetsAndFolders() {
		DialogFileFilter filter = new DialogFileFilter(new String[] { "xls", "xlsx", "csv" },
				"Spreadsheet/comma separated values");
		// "XLS" matches "xls" because the comparison ignores case. The data folder passes as a
		// directory, and "x/xls" has no dot, so lastIndexOf gives -1 and it is refused, although
		// its name equals an extension.
		assertTrue(filter.accept(new File("x/Log.XLS")));
		assertTrue(filter.accept(data));
		assertFalse(filter.accept(new File("x/a.jpg")));
		assertFalse(filter.accept(new File("x/xls")));
	}

	@Test
	public void singleCallUploadSendsEverythingInOneCall() throws Exception {
		File xls = sheet("S1", new String[] { "a.jpg", "a.wav" });
		av("S1", "Image", "a.jpg");
		av("S1", "Audio", "a.wav");
		StringWriter log = new StringWriter();
		// With false as the fourth argument an existing document is refused, as
		// existingDocumentIsRefusedWithoutOverwrite shows. Here S1 is new.
		new XmlDBUp(new String[] { url }).upload(url, xls, "S1", false, log);
		assertStored("S1", "S1-Image/a.jpg", "S1-Audio/a.wav");
		assertTrue(log.toString(), log.toString().contains("Server Response: Stored document S1"));
	}

	@Test
	public void builtInRunUploadsItsSpreadsheet() throws Exception {
		// The child gets no URL, so the server is restarted on 9779, where the run is expected to
		// connect. Reassigning server lets stop shut this one down, and data now points at sample,
		// so assertStored compares against the files the child read there.
		server.webServer.shutdown();
		server = new StandInServer(stored, 9779, false);
		data = new File("sample");
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java")
				.getPath(), "-cp", System.getProperty("java.class.path"), XmlDBUp.class.getName())
				.directory(data).redirectErrorStream(true).start();
		// The output is read to its end before waitFor, so a full pipe can't block the child while
		// the test waits for it to exit.
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		String doc = "OCNMS08CE_MF_Explosion_ajc";
		assertStored(doc, doc + "-Image/explosion1.jpg", doc + "-Image/explosion2.jpg",
				doc + "-Audio/explosion1.wav");
		assertTrue(out, out.contains("Server Response: Stored document " + doc));
	}

	@Test(expected = IllegalArgumentException.class)
	public void noURLIsRefused() throws Exception {
		new XmlDBUp(new String[] { "-f", "D1.xls" });
	}

	@Test
	public void missingFileStopsUploadAndIsListed() throws Exception {
		File xls = sheet("M1", new String[] { "a.jpg", "a.wav" }, new String[] { "b.jpg", "b.wav" });
		av("M1", "Image", "a.jpg");
		av("M1", "Audio", "a.wav");
		// One relative path per line, images before audio, between the two marker lines.
		String missing = "Missing image/audio:\nM1-Image/b.jpg\nM1-Audio/b.wav\nEnd missing";
		String out = runMain(url, "-f", xls.getPath());
		assertTrue(out, out.contains(missing));
		// No "Finishing job" and no "Uploading" means nothing was sent, which the missing M1
		// folder confirms.
		assertFalse(out, out.contains("Finishing job"));
		StringWriter log = new StringWriter();
		new XmlDBUp(new String[] { url }).upload(url, xls, "M1", false, log);
		assertTrue(log.toString(), log.toString().contains(missing));
		assertFalse(log.toString(), log.toString().contains("Uploading"));
		assertFalse(new File(stored, "Detections/M1").exists());
	}

	@Test
	public void existingDocumentIsRefusedWithoutOverwrite() throws Exception {
		File xls = sheet("O1", new String[] { "none", "none" });
		runMain(url, "-f", xls.getPath());
		// The first run created O1, so StandInServer.submitJob refuses this one and no job id
		// comes back. Only the run with -o overwrites.
		String refused = runMain(url, "-f", xls.getPath());
		assertTrue(refused, refused.contains("Document O1 already exists in Detections"));
		assertTrue(refused, refused.contains("No jobId returned"));
		StringWriter log = new StringWriter();
		new XmlDBUp(new String[] { url }).upload(url, xls, "O1", false, log);
		assertTrue(log.toString(), log.toString().contains("Document O1 already exists"));
		String overwritten = runMain(url, "-f", xls.getPath(), "-o");
		assertTrue(overwritten, overwritten.contains("Server Response: Stored document O1"));
	}

	@Test
	public void rowsAfterBlankRowAreRead() throws Exception {
		// Sheet rows 1 and 3 hold data and row 2 is absent. Both images must still be stored, and
		// the server's count must be 2.
		File xls = sheet("B1", new String[] { "a.jpg", "none" }, null,
				new String[] { "c.jpg", "none" });
		av("B1", "Image", "a.jpg");
		av("B1", "Image", "c.jpg");
		runMain(url, "-f", xls.getPath());
		assertStored("B1", "B1-Image/a.jpg", "B1-Image/c.jpg");
		StringWriter log = new StringWriter();
		new XmlDBUp(new String[] { url }).upload(url, xls, "B1", true, log);
		assertTrue(log.toString(), log.toString().contains("B1.xls, 2 image(s)"));
	}

	@Test
	public void sslOptionReachesHttpsServer() throws Exception {
		File keyStore = new File(tmp.getRoot(), "stub.p12");
		// Makes a self-signed key pair for CN=localhost with a SAN entry for localhost, so the
		// client's host name check matches.
		Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"),
				"bin/keytool").getPath(), "-genkeypair", "-keystore", keyStore.getPath(),
				"-storetype", "PKCS12", "-storepass", "changeit", "-alias", "stub", "-keyalg",
				"RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost").inheritIO().start();
		assertTrue(keytool.waitFor() == 0);
		String[] props = { "javax.net.ssl.keyStore", "javax.net.ssl.trustStore" };
		// One file serves as the server's key store and the client's trust store, so the client
		// trusts the server's own certificate.
		for (String prop : props) {
			System.setProperty(prop, keyStore.getPath());
			System.setProperty(prop + "Password", "changeit");
		}
		StandInServer https = new StandInServer(stored, 0, true);
		try {
			File xls = sheet("L1", new String[] { "none", "none" });
			// The URL says http while the server speaks TLS, so a stored document shows that -s
			// and the checkbox switched the upload to https.
			String httpURL = "http://localhost:" + https.webServer.getPort();
			runMain(httpURL, "-f", xls.getPath(), "-s");
			// No relative paths: only the spreadsheet is compared, since its rows name "none".
			assertStored("L1");
			String log = uploadInWindow(httpURL, sheet("L2", new String[] { "none", "none" }), true);
			assertTrue(log, log.contains("Server Response: Stored document L2"));
		} finally {
			https.webServer.shutdown();
			// The SSL properties are cleared so that code run later in this JVM doesn't pick up
			// this key store.
			for (String prop : props) {
				System.clearProperty(prop);
				System.clearProperty(prop + "Password");
			}
		}
	}
}
