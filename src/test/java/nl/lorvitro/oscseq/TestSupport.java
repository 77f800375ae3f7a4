package nl.lorvitro.oscseq;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Starts the program as its main method does and answers the dialogs it shows. */
final class TestSupport
{
	/** Title and message of every dialog answered so far. */
	static final List<String> dialogs = Collections.synchronizedList(new ArrayList<String>());
	/** The option index that question dialogs are answered with. */
	static volatile int answer = JOptionPane.OK_OPTION;
	private static Thread answering;
	/** Dialogs seen showing on the last pass: a dialog is answered once it has been up a whole pass. */
	private static final Set<java.awt.Window> seen = Collections.newSetFromMap(new WeakHashMap<java.awt.Window, Boolean>());

	static synchronized void startProgram()
	{
		answerDialogs();
		if (Main.window == null) new Main();
		waitFor(() -> Main.window.frame != null && Main.window.frame.isShowing() && Main.window.getWidth() > 0);
	}

	static synchronized void answerDialogs()
	{
		if (answering != null) return;
		answering = new Thread(() -> {
			while (true) {
				try {
					SwingUtilities.invokeAndWait(TestSupport::answerShowingDialogs);
					Thread.sleep(20);
				} catch (InterruptedException e) {
					return;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		answering.setDaemon(true);
		answering.start();
	}

	private static JOptionPane showingPane(java.awt.Window window)
	{
		return window instanceof JDialog && window.isShowing() ? findPane(window) : null;
	}

	private static void answerShowingDialogs()
	{
		for (java.awt.Window window : java.awt.Window.getWindows()) {
			JOptionPane pane = showingPane(window);
			if (pane == null) continue;
			if (seen.add(window)) continue;
			seen.remove(window);
			dialogs.add(((JDialog) window).getTitle() + ": " + pane.getMessage());
			Object[] options = pane.getOptions();
			pane.setValue(options != null ? options[answer] : Integer.valueOf(answer));
		}
	}

	private static JOptionPane findPane(Component component)
	{
		if (component instanceof JOptionPane) return (JOptionPane) component;
		if (component instanceof Container)
			for (Component child : ((Container) component).getComponents()) {
				JOptionPane pane = findPane(child);
				if (pane != null) return pane;
			}
		return null;
	}

	static void waitFor(BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("condition not met in time");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Waits until the Timing thread has applied every queued command and every reported error is answered. */
	static void settle()
	{
		waitFor(() -> !SequenceEditor2.actionsPending);
		try {
			SwingUtilities.invokeAndWait(() -> { });
			Thread.sleep(50);
		} catch (Exception e) {
			fail(e.toString());
		}
		waitFor(() -> {
			boolean[] idle = { true };
			try {
				SwingUtilities.invokeAndWait(() -> {
					idle[0] = AppUtils.pendingErrors.isEmpty();
					for (java.awt.Window window : java.awt.Window.getWindows())
						if (showingPane(window) != null) idle[0] = false;
				});
			} catch (Exception e) {
				fail(e.toString());
			}
			return idle[0];
		});
	}
}
