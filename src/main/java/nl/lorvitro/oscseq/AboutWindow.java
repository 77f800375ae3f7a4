/*
 * Shows a fixed-size about window whose inner panel paints a background image with a version line
 * under it, and then either a trial message or a license line. The constructor only schedules
 * buildWindow on the Swing event thread, so frame stays null until that task has run. Enter,
 * Escape, the platform shortcut with W, the close button and an action from a JTextField all call
 * Main.closeAbout, which leaves teardown to Main.
 */
package nl.lorvitro.oscseq;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

final class AboutWindow implements ActionListener, KeyListener
{
	/**
	 * Assigned only inside buildWindow on the event thread; updateTitle dereferences it, so it
	 * must not be called before the window is built.
	 */
	JFrame frame;

	AboutWindow()
	{
		// build the window on the event dispatch thread
		SwingUtilities.invokeLater(new Runnable() 
		{
			@Override
			public final void run()
			{
				buildWindow();
			}
		});
	}
	
	private void buildWindow()
	{
		AboutPanel drawPanel;
		
		frame = new JFrame();
		this.updateTitle();
		frame.setResizable(false);
		// Offsets the window 30 px right and 30 px down from the main window's corner, so
		// Main.window.frame must already exist.
		frame.setLocation((Main.window.frame.getX()+30),(Main.window.frame.getY()+30));
		frame.setMinimumSize(new Dimension(300,100));
		frame.setBackground(AppConstants.whiteColor);
		
		//load icon image
		frame.setIconImage(AppConstants.iconImage);
		
		frame.addWindowListener(new WindowCloseListener());
		frame.addKeyListener(this);
		
		try
		{
	        // Switches the whole application's look and feel to the system one; failures are only
	        // printed, so the window is still built.
	        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
	    }
	    catch (ClassNotFoundException e) { e.printStackTrace();}
	    catch (InstantiationException e) { e.printStackTrace();
	    }
	    catch (IllegalAccessException e) { e.printStackTrace();
	    }
	    catch (UnsupportedLookAndFeelException e) { e.printStackTrace(); }
		
		// The extra 55 px below the image leaves room for the two text lines painted there; a
		// 400x200 image gives a 400x255 panel.
		drawPanel = new AboutPanel(AppConstants.aboutBgImage.getWidth(null),AppConstants.aboutBgImage.getHeight(null)+55);		
	       
		JPanel contentPanel = new JPanel();
		contentPanel.setLayout(new BoxLayout(contentPanel,BoxLayout.Y_AXIS));
		contentPanel.add(drawPanel);
		
		frame.getContentPane().add(contentPanel);
		// pack sizes the frame to the panel's preferred size, and the 300x100 minimum keeps small
		// images from producing a smaller frame.
		frame.pack();
		frame.setVisible(true);
	}
	
	@Override
	public final void actionPerformed(ActionEvent ae) 
	{
		// Compares exact classes, so an event from a subclass of JTextField does not close the
		// window.
		if(ae.getSource().getClass().equals(JTextField.class))
		{
			Main.closeAbout();
		}
	}
	
	@Override
	public final void keyPressed(KeyEvent ke)
	{
		if (ke.getKeyCode()==KeyEvent.VK_ENTER)
		{				
			Main.closeAbout();
			return;
		}
		if (ke.getKeyCode()==KeyEvent.VK_ESCAPE)
		{				
			Main.closeAbout();
			return;
		}
		// Which modifier counts as the shortcut key is decided per platform by
		// AppUtils.isShortcutModifier from Main.osType.
		if (ke.getKeyCode()==KeyEvent.VK_W && AppUtils.isShortcutModifier(ke,Main.osType))
		{	
			Main.closeAbout();
			return;
		}
	}

	@Override
	public final void keyReleased(KeyEvent arg0) {}
	@Override
	public final void keyTyped(KeyEvent arg0) {}
	
	final void updateTitle()
	{
		frame.setTitle(Main.titlePrefix+" - About");
	}
	
	private static void close()
	{
		Main.closeAbout();
	}
	
	final class AboutPanel extends JPanel 
	{
		private AboutWindow owner;
		
		/**
		 * Setting preferred, minimum and maximum to the same size keeps BoxLayout from stretching
		 * or shrinking the panel.
		 */
		AboutPanel(int width,int height) 
		{ 
			Dimension size = new Dimension(width,height);
			this.setPreferredSize(size);
			this.setMinimumSize(size);
			this.setMaximumSize(size);
			this.setSize(size);
			this.setLayout(null);
		}

		@Override
		public final void paintComponent(Graphics g)
		{
			Graphics2D g2 = (Graphics2D)g;
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			
			//clear screen
			g2.clearRect(0,0,this.getWidth(),this.getHeight());
			
			//draw background
			g2.drawImage(AppConstants.aboutBgImage, 0, 0,null);
			
			//draw text
			g2.setColor(new Color(0,0,0));
			g2.setFont(AppConstants.regularLabelFont);
			// drawString takes a baseline y, so adding the font size keeps the text below the
			// image; with a 200 px image and a 12 pt font the baselines fall at 222 and 242.
			g2.drawString("OSCseq version "+AppConstants.versionString+" (build "+AppConstants.buildNumber+")",15,AppConstants.aboutBgImage.getHeight(this)+10+AppConstants.regularLabelFont.getSize());
			if (AppConstants.showTrialBanner)
			{
				g2.drawString(AppConstants.trialMessage,15,AppConstants.aboutBgImage.getHeight(this)+30+AppConstants.regularLabelFont.getSize());
			}
			else
			{
				g2.drawString("This copy of OSCseq is licensed to "+AppConstants.authorName,15,AppConstants.aboutBgImage.getHeight(this)+30+AppConstants.regularLabelFont.getSize());
			}
			
			g2.setColor(new Color(0,0,0));
		}
	}
	
	private final class WindowCloseListener extends WindowAdapter
	{
		private AboutWindow	owner;
		
		private WindowCloseListener() { owner = AboutWindow.this; }
		
		@Override
		public final void windowClosing(WindowEvent e) { close(); }
	}
}
