import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Plays the applet host's part in the tests, and no more: hands uploadApplet its parameters, calls
 * init(), and works its buttons and file chooser as a user would. Also starts the upload server
 * stand-in from stubs/.
 */
class AppletHost implements AppletStub {
	final Map<String, String> params = new HashMap<String, String>();
	final uploadApplet applet = new uploadApplet();
	final List<JButton> buttons = new ArrayList<JButton>();
	final List<JLabel> labels = new ArrayList<JLabel>();
	JTextArea area;
	JProgressBar bar;

	/** Starts the applet with parameters given as name, value, name, value, ... */
	AppletHost(String... nameValues) throws Exception {
		for (int i = 0; i < nameValues.length; i += 2) {
			params.put(nameValues[i], nameValues[i + 1]);
		}
		SwingUtilities.invokeAndWait(() -> {
			applet.setStub(this);
			applet.init();
		});
		collect(applet.getContentPane());
	}

	private void collect(Container parent) {
		for (Component c : parent.getComponents()) {
			if (c instanceof JButton) buttons.add((JButton) c);
			if (c instanceof JLabel) labels.add((JLabel) c);
			if (c instanceof JTextArea) area = (JTextArea) c;
			if (c instanceof JProgressBar) bar = (JProgressBar) c;
			if (c instanceof Container) collect((Container) c);
		}
	}

	JButton browse() { return buttons.get(0); }
	JButton upload() { return buttons.get(1); }
	JLabel status() { return labels.get(0); }
	JLabel helpText() { return labels.get(1); }

	/** Browse, then picks the files in the chooser, or presses its Cancel when none are given. */
	void choose(File... files) throws Exception {
		SwingUtilities.invokeLater(browse()::doClick);
		JFileChooser[] chooser = new JFileChooser[1];
		waitUntil(() -> {
			for (Window w : Window.getWindows()) {
				if (w.isShowing()) {
					chooser[0] = find(w, JFileChooser.class);
				}
			}
			return chooser[0] != null;
		}, 10000);
		SwingUtilities.invokeAndWait(() -> {
			if (files.length == 0) {
				chooser[0].cancelSelection();
			} else {
				chooser[0].setSelectedFiles(files);
				chooser[0].approveSelection();
			}
		});
		// The Browse handler finishes once the chooser's modal loop has ended.
		SwingUtilities.invokeAndWait(() -> { });
	}

	/** Presses UPLOAD (or CANCEL, while an upload runs) as a user would. */
	void clickUpload() throws Exception {
		SwingUtilities.invokeAndWait(upload()::doClick);
	}

	/** Presses UPLOAD and waits until the upload thread has finished its run. */
	void uploadAndWait() throws Exception {
		clickUpload();
		waitUntil(() -> status().getText().endsWith("successfully uploaded!") && browse().isEnabled(), 120000);
	}

	static <T> T find(Container parent, Class<T> type) {
		for (Component c : parent.getComponents()) {
			if (type.isInstance(c)) return type.cast(c);
			if (c instanceof Container) {
				T found = find((Container) c, type);
				if (found != null) return found;
			}
		}
		return null;
	}

	static void waitUntil(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(50);
		}
	}

	/** Starts the stand-in (php -S on stubs/) on the port, storing uploads below uploadDir. */
	static Process startServer(int port, File uploadDir) throws Exception {
		ProcessBuilder pb = new ProcessBuilder("php", "-S", "127.0.0.1:" + port, "-t", "stubs");
		pb.environment().put("UPLOAD_DIR", uploadDir.getPath());
		pb.redirectErrorStream(true).redirectOutput(new File(uploadDir.getParentFile(), "server.log"));
		Process server = pb.start();
		waitUntil(() -> {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return true;
			} catch (Exception e) {
				return false;
			}
		}, 10000);
		return server;
	}

	public boolean isActive() { return true; }
	public URL getDocumentBase() { return null; }
	public URL getCodeBase() { return null; }
	public String getParameter(String name) { return params.get(name); }
	public AppletContext getAppletContext() { return null; }
	public void appletResize(int width, int height) { }
}
