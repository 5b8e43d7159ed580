/*
 * Checks the applet as init leaves it and how Browse edits the file list, with no server started.
 * Each test builds an AppletHost with no parameters and reads back the widgets it collected.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The applet as its host starts it, and Browse with its file chooser. */
public class uploadAppletTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void startShowsListBrowseDisabledUploadAndHelp() throws Exception {
		AppletHost host = new AppletHost();
		// 550 by 100 is the size the applet gives itself, since the host's appletResize does
		// nothing.
		assertEquals(550, host.applet.getWidth());
		assertEquals(100, host.applet.getHeight());
		assertEquals("", host.area.getText());
		assertEquals("Browse", host.browse().getText());
		assertTrue(host.browse().isEnabled());
		assertEquals("UPLOAD", host.upload().getText());
		assertFalse(host.upload().isEnabled());
		assertTrue(host.helpText().isVisible());
		assertEquals("* Hold CTRL key to select multiple files", host.helpText().getText());
	}

	@Test
	public void browseAppendsNamesAndCancelClearsTheList() throws Exception {
		AppletHost host = new AppletHost();
		// Each pick appends one name per line, and a later pick adds to the list rather than
		// replacing it.
		host.choose(tmp.newFile("a.txt"), tmp.newFile("b.txt"));
		assertEquals("a.txt\nb.txt\n", host.area.getText());
		assertTrue(host.upload().isEnabled());
		assertFalse(host.helpText().isVisible());

		host.choose(tmp.newFile("c.txt"));
		assertEquals("a.txt\nb.txt\nc.txt\n", host.area.getText());

		// Giving no files presses the chooser's Cancel, which empties the whole list and disables
		// UPLOAD again.
		host.choose();
		assertEquals("", host.area.getText());
		assertFalse(host.upload().isEnabled());
		assertTrue(host.helpText().isVisible());
	}
}
