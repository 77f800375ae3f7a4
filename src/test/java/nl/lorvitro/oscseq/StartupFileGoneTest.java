/*
 * Saves global settings that name a deleted sequence file, then starts the program and expects the
 * file to be reported and the window to open with a new, untitled sequence.
 */
package nl.lorvitro.oscseq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.AfterClass;
import org.junit.Test;

public class StartupFileGoneTest
{
	@AfterClass
	public static void removeSettings()
	{
		// Deletes the settings file written here, so later starts do not try to open the gone file
		// again.
		new File(Main.settingsPath).delete();
	}

	@Test
	public void aStartupFileThatIsGoneIsReportedAndTheWindowOpensWithANewSequence() throws Exception
	{
		File gone = SequenceFileTest.tempFile(".xml");
		gone.delete();
		Session open = new Session();
		open.name = gone.getPath();
		AppUtils.saveGlobalSettings(open);

		TestSupport.startProgram();
		TestSupport.settle();

		TestSupport.waitFor(() -> TestSupport.dialogs.contains("Error: Failed to load file " + gone.getPath()));
		assertEquals("", SequenceEditor2.getContent().name);
		assertTrue(Main.window.frame.getTitle().endsWith(" - Untitled"));
	}
}
