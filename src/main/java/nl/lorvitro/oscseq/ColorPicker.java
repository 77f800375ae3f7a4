package nl.lorvitro.oscseq;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Colour dialog for the cursor event or the selected events. Each pick is applied at once through
 * Main.setColor (repeated picks form one undo step); OK and Enter apply the picked colour, Cancel and
 * Escape close without applying, like the live changes of the sibling dialogs.
 */
final class ColorPicker implements ActionListener, ChangeListener, KeyListener
{
	JFrame frame;

	private JColorChooser chooser;
	private Color startColor = Color.black;

	private final class WindowCloseListener extends WindowAdapter
	{
		@Override
		public final void windowClosing(final WindowEvent e)
		{
			Main.closeColorPicker(chooser.getColor(), true);
		}
	}

	/**
	 * The frame is built later on the Swing event thread, like the other dialogs.
	 */
	ColorPicker()
	{
		Session content = SequenceEditor2.getContent();
		if (content.cursorEvent != null && content.cursorEvent.color != null) startColor = content.cursorEvent.color;
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public final void run()
			{
				buildFrame();
			}
		});
	}

	private void buildFrame()
	{
		frame = new JFrame();
		updateTitle();
		frame.setLocation(Main.window.frame.getX()+30, Main.window.frame.getY()+30);
		frame.setIconImage(AppConstants.iconImage);
		frame.addWindowListener(new WindowCloseListener());
		frame.addKeyListener(this);

		chooser = new JColorChooser(startColor);
		chooser.getSelectionModel().addChangeListener(this);

		JPanel buttons = new JPanel();
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(this);
		cancel.addKeyListener(this);
		buttons.add(cancel);
		JButton ok = new JButton("OK");
		ok.addActionListener(this);
		ok.addKeyListener(this);
		buttons.add(ok);

		JPanel contentPanel = new JPanel(new BorderLayout());
		contentPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
		contentPanel.add(chooser, BorderLayout.CENTER);
		contentPanel.add(buttons, BorderLayout.SOUTH);
		frame.add(contentPanel);
		// Like the sibling dialogs, every control carries the key listener, so Enter, Escape and
		// shortcut+W work whichever part of the chooser has focus.
		listenForKeys(chooser);
		frame.pack();
		frame.setVisible(true);
	}

	private void listenForKeys(final Container container)
	{
		for (Component child : container.getComponents())
		{
			child.addKeyListener(this);
			if (child instanceof Container) listenForKeys((Container) child);
		}
	}

	public final void stateChanged(final ChangeEvent e)
	{
		Main.setColor(chooser.getColor());
	}

	public final void actionPerformed(final ActionEvent e)
	{
		if (e.getActionCommand().equals("OK"))
			Main.closeColorPicker(chooser.getColor(), true);
		else
			cancel();
	}

	private void cancel()
	{
		Main.closeColorPicker(chooser.getColor(), false);
	}

	public final void keyPressed(final KeyEvent e)
	{
		if (e.getKeyCode() == KeyEvent.VK_ENTER)
			Main.closeColorPicker(chooser.getColor(), true);
		else if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
			cancel();
		else if (e.getKeyCode() == KeyEvent.VK_W && AppUtils.isShortcutModifier(e, Main.osType))
			Main.closeColorPicker(chooser.getColor(), true);
	}

	public final void keyReleased(final KeyEvent e) {}
	public final void keyTyped(final KeyEvent e) {}

	final void updateTitle()
	{
		frame.setTitle(Main.titlePrefix+" - Choose Color");
	}
}
