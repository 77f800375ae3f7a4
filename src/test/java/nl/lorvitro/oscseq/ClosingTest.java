/*
 * Checks what closing does while content is unsaved: a sequence named after an empty temporary
 * file is loaded and marked dirty, then Main.closeApplication runs on the Swing thread twice,
 * first answered Cancel and then Yes. TestSupport.answer picks the reply the prompt gets and
 * TestSupport.dialogs keeps the texts shown.
 */
package nl.lorvitro.oscseq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.security.Permission;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Test;

/** Closing with unsaved changes asks Save / No / Cancel; Yes saves, writes the settings and exits. */
public class ClosingTest
{
	@AfterClass
	public static void removeSettings()
	{
		// The Yes path writes this settings file, so it is removed after the class runs.
		new File(Main.settingsPath).delete();
	}

	@Test
	public void closingWithUnsavedChangesAsksCancelKeepsTheProgramOpenYesSavesAndExits() throws Exception
	{
		TestSupport.startProgram();
		File file = SequenceFileTest.tempFile(".xml");
		Session s = SequenceFileTest.makeSequence();
		s.name = file.getPath();
		SequenceEditor2.queueReplaceContent(s);
		TestSupport.settle();
		// Raised only after settle, once the queued content has been put in place.
		SequenceEditor2.contentDirty = true;

		TestSupport.answer = 0; // Cancel
		SwingUtilities.invokeAndWait(Main::closeApplication);
		assertTrue(TestSupport.dialogs.contains("Content has changed: Save changes to " + file.getPath() + " before closing?"));
		assertTrue(Main.window.frame.isShowing());
		// Still zero bytes, so Cancel saved nothing to the sequence file.
		assertEquals(0, file.length());
		assertFalse(new File(Main.settingsPath).exists());

		// Every permission is allowed except exit, which throws with the status in its message, so
		// the test survives System.exit.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) { }

			@Override
			public void checkExit(int status) { throw new SecurityException("exit " + status); }
		});
		TestSupport.answer = 2; // Yes
		try {
			SwingUtilities.invokeAndWait(Main::closeApplication);
			// Reached only if closeApplication returned instead of calling exit.
			fail("the program did not exit");
		} catch (InvocationTargetException e) {
			// invokeAndWait wraps the SecurityException from checkExit, and its message carries
			// exit status 0.
			assertEquals("exit 0", e.getCause().getMessage());
		} finally {
			// Reset in finally so later tests can exit and get the default answer.
			System.setSecurityManager(null);
			TestSupport.answer = JOptionPane.OK_OPTION;
		}
		assertFalse(Main.window.frame.isShowing());
		// The name's ampersand and quotes come out as XML entities in the saved file.
		assertTrue(new String(Files.readAllBytes(file.toPath())).contains("name=\"Stage &amp; &quot;lights&quot;\""));
		String settings = new String(Files.readAllBytes(new File(Main.settingsPath).toPath()));
		assertTrue(settings, settings.contains("<startupfile path=\"" + file.getPath() + "\">"));
		assertTrue(settings, settings.contains("<inputserverport number=\"" + OscNetwork.getPort() + "\">"));
	}
}
