/*
 * Starts the program if it is not running yet, then checks the title of a fresh session, the five
 * menu names in order and the single track of a new sequence.
 */
package nl.lorvitro.oscseq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
	@Test
	public void startBuildsAndShowsTheMainWindowWithItsMenus()
	{
		TestSupport.startProgram();

		assertEquals("OSCseq Demo - Untitled", Main.window.frame.getTitle());
		String menus = "";
		for (int i = 0; i < Main.window.frame.getJMenuBar().getMenuCount(); i++)
			menus += Main.window.frame.getJMenuBar().getMenu(i).getText() + " ";
		assertEquals("File Edit Control Track Help ", menus);
		assertEquals(1, SequenceEditor2.getContent().tracks.size());
		// The absence of a directory-creation error is checked only when Main.osType is 0.
		if (Main.osType == 0)
			assertFalse(TestSupport.dialogs.toString(), TestSupport.dialogs.contains("Error: Failed to create directory "));
	}
}
