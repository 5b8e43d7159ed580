import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Uploads whole, in chunks, redirected and canceled, and their error paths: through the applet's
 * own buttons to the upload server stand-in (stubs/), which each test starts on a free port with
 * an upload folder of its own.
 */
public class UploadThreadTest {
	/**
	 * Each test gets a fresh root: its uploads folder is handed to the server as UPLOAD_DIR, and
	 * the random input files are written beside it.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File uploads;
	private Process server;
	private String host;

	@Before
	public void startServer() throws Exception {
		uploads = tmp.newFolder("uploads");
		int port = freePort();
		// The base address handed to the applet as its host parameter; the script path is given
		// separately as pathToScript.
		host = "http://127.0.0.1:" + port;
		server = AppletHost.startServer(port, uploads);
	}

	@After
	public void stopServer() {
		// Ends the php process so that the next test's server has its own port and folder.
		server.destroy();
	}

	private static int freePort() throws Exception {
		// Binding port 0 lets the system pick an unused port; the socket is closed on return so
		// the server can bind that port.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private File file(String name, int length) throws Exception {
		byte[] data = new byte[length];
		// Seeding with the length makes the content repeatable, so two files of the same length
		// hold the same bytes.
		new Random(length).nextBytes(data);
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), data);
		return f;
	}

	private static void assertSameBytes(File expected, File actual) throws Exception {
		assertTrue(actual + " is missing", actual.exists());
		assertArrayEquals(Files.readAllBytes(expected.toPath()), Files.readAllBytes(actual.toPath()));
	}

	private static int count(String text, String part) {
		// A limit of -1 keeps trailing empty pieces, so k occurrences give k+1 pieces; for
		// example, "xAyA" split on "A" gives x, y and "", a count of 2. Pattern.quote keeps the
		// dots and slashes of an address literal.
		return text.split(Pattern.quote(part), -1).length - 1;
	}

	@Test
	public void wholeFilesArriveInThePathFolder() throws Exception {
		File a = file("a.bin", 3000), b = file("b.bin", 5000);
		// An uploadMax of 5000 is no smaller than either file, so each file goes as a single post,
		// which the count of three connections below expects.
		AppletHost applet = new AppletHost("host", host, "pathToScript", "/upload.php", "uploadMax", "5000", "path", "docs");
		applet.choose(a, b);
		applet.uploadAndWait();

		assertSameBytes(a, new File(uploads, "docs/a.bin"));
		assertSameBytes(b, new File(uploads, "docs/b.bin"));
		assertEquals("2 file(s) successfully uploaded!", applet.status().getText());
		String list = applet.area.getText();
		// the probe, then one post a file
		assertEquals(3, count(list, "Connecting out to: " + host + "/upload.php"));
		assertTrue(list.contains("Status: 200"));
		assertEquals(5000, applet.bar.getValue());
	}

	@Test
	public void largerFilesArriveJoinedFromChunks() throws Exception {
		// 2500 bytes go as chunks of 1000, 1000 and 500; 2000 bytes, an exact multiple, as 1000, 1000 and
		// an empty last chunk.
		File odd = file("odd.bin", 2500), even = file("even.bin", 2000);
		AppletHost applet = new AppletHost("host", host, "pathToScript", "/upload.php", "uploadMax", "1000", "path", "big");
		applet.choose(odd, even);
		applet.uploadAndWait();

		assertSameBytes(odd, new File(uploads, "big/odd.bin"));
		assertSameBytes(even, new File(uploads, "big/even.bin"));
		String[] stored = new File(uploads, "big").list();
		Arrays.sort(stored);
		assertArrayEquals(new String[] {"even.bin", "odd.bin"}, stored);
		// The chunks were written beside the applet, in its working folder.
		assertArrayEquals(new String[0], new File(".").list((dir, name) -> name.matches("\\.\\[\\d+\\]_(odd|even)\\.bin")));
		assertEquals(applet.bar.getMaximum(), applet.bar.getValue());
	}

	@Test
	public void movedScriptTakesEveryPostOfTheRun() throws Exception {
		File a = file("a.bin", 3000);
		AppletHost applet = new AppletHost("host", host, "pathToScript", "/moved.php", "uploadMax", "5000", "path", "docs");
		applet.choose(a);
		applet.uploadAndWait();

		assertSameBytes(a, new File(uploads, "docs/a.bin"));
		String list = applet.area.getText();
		// moved.php is named once and upload.php twice, so after the first answer the run keeps
		// posting to upload.php instead of asking moved.php again.
		assertEquals(1, count(list, "/moved.php"));
		assertEquals(2, count(list, "Connecting out to: " + host + "/upload.php"));
	}

	@Test
	public void cancelStopsTheUploadBeforeTheFileIsJoined() throws Exception {
		// 100000 bytes in chunks of 1000 make a long run, so the cancel arrives while chunks of
		// many.bin are still going out.
		File many = file("many.bin", 100000), rest = file("rest.bin", 500);
		AppletHost applet = new AppletHost("host", host, "pathToScript", "/upload.php", "uploadMax", "1000", "path", "docs");
		applet.choose(many, rest);
		applet.clickUpload();
		// Waiting for the first Status: 200 makes sure the run is already under way when the
		// second click, now on CANCEL, arrives.
		AppletHost.waitUntil(() -> applet.area.getText().contains("Status: 200"), 30000);
		applet.clickUpload();

		assertEquals("UPLOAD Canceled.", applet.status().getText());
		assertEquals("", applet.area.getText());
		assertFalse(applet.bar.isVisible());
		assertEquals("UPLOAD", applet.upload().getText());
		assertFalse(applet.upload().isEnabled());
		assertTrue(applet.browse().isEnabled());
		// The post being sent is cut off, and the upload thread ends without sending any more.
		Field th = uploadApplet.class.getDeclaredField("th");
		// th is the applet's private upload thread. It is read so the test can wait for the thread
		// to end before checking that neither file was stored.
		th.setAccessible(true);
		Thread upload = (Thread) th.get(applet.applet);
		AppletHost.waitUntil(() -> !upload.isAlive(), 10000);
		assertFalse(new File(uploads, "docs/many.bin").exists());
		assertFalse(new File(uploads, "docs/rest.bin").exists());
	}

	@Test
	public void redirectsToAFullAddressAndOfChunkPostsAreFollowed() throws Exception {
		File a = file("a.bin", 3000), odd = file("odd.bin", 1500);
		AppletHost applet = new AppletHost("host", host, "pathToScript", "/moved.php?full", "uploadMax", "5000", "path", "docs");
		applet.choose(a);
		applet.uploadAndWait();
		assertSameBytes(a, new File(uploads, "docs/a.bin"));

		// A chunk post answered with a redirect is sent there, and the rest of the file follows.
		UploadThread thread = new UploadThread(new JTextArea(), host, "/upload.php", new JProgressBar(), new JButton(), new JButton(), new JLabel(), 1000, new File[0], "big");
		thread.putFileChunk(host, "/moved.php?full", odd);
		assertSameBytes(odd, new File(uploads, "big/odd.bin"));
	}

	@Test
	public void errorsShowInTheListAndMissingPathUsesTheRoot() throws Exception {
		File a = file("a.bin", 3000), empty = file("empty.bin", 0);

		AppletHost missing = new AppletHost("host", host, "pathToScript", "/missing.php", "uploadMax", "5000", "path", "docs");
		missing.choose(a);
		missing.uploadAndWait();
		assertTrue(missing.area.getText().contains("Method failed: HTTP/1.1 404 Not Found"));
		assertEquals("0 file(s) successfully uploaded!", missing.status().getText());

		// A port found free and then left unbound, so the connection itself fails.
		AppletHost noServer = new AppletHost("host", "http://127.0.0.1:" + freePort(), "pathToScript", "/upload.php", "uploadMax", "5000", "path", "docs");
		noServer.choose(a);
		noServer.uploadAndWait();
		assertTrue(noServer.area.getText().contains("Fatal transport error: "));
		assertEquals("0 file(s) successfully uploaded!", noServer.status().getText());

		// Without uploadMax the click fails straight away and no run finishes, so only the list's
		// Exception line is checked, without waiting.
		AppletHost noMax = new AppletHost("host", host, "pathToScript", "/upload.php", "path", "docs");
		noMax.choose(a);
		noMax.clickUpload();
		assertTrue(noMax.area.getText().contains("Exception: "));

		// Without a path parameter the files land directly in the uploads root, and the empty file
		// is stored as zero bytes.
		AppletHost noPath = new AppletHost("host", host, "pathToScript", "/upload.php", "uploadMax", "5000");
		noPath.choose(a, empty);
		noPath.uploadAndWait();
		assertSameBytes(a, new File(uploads, "a.bin"));
		assertSameBytes(empty, new File(uploads, "empty.bin"));
	}
}
