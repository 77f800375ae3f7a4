/*
 * Shows a small preferences window with the local address, the OSC input port, the playback
 * anticipation time and the OSC thru switch, each filled from the current values in OscNetwork and
 * Timing. The constructor only queues the window build on the Swing event thread, so the frame and
 * fields exist only after that task has run. Enter, the shortcut-W key and closing the window ask
 * Main.closePreferences to accept, while Escape asks it to discard. applyPreferences parses the
 * text fields and writes the values back to OscNetwork and Timing, marking Settings as changed for
 * each value that parses.
 */
package nl.lorvitro.oscseq;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

final class PreferencesDialog implements KeyListener
{
	/**
	 * Assigned only inside buildFrame on the event thread, so it stays null until that queued task
	 * runs; updateTitle relies on it.
	 */
	JFrame frame;
	
	private JCheckBox oscThruBox;
	private JTextField delayField;
	private JTextField portField;
	
    /**
     * Treats closing the window from its title bar as acceptance, passing true just as Enter does.
     */
    private final class WindowCloseListener extends WindowAdapter
    {
    	private PreferencesDialog owner;
    	
    	private WindowCloseListener()
    	{
    		this.owner = PreferencesDialog.this;
    	}
    	
    	@Override
        public final void windowClosing(final WindowEvent e) 
        {
        	Main.closePreferences(true);
        }        
    }
    
    /**
     * Returns before any component exists, because invokeLater only queues buildFrame for the
     * event thread.
     */
    PreferencesDialog()
    {    	
    	// all stuff to be in the Swing Thread
    	SwingUtilities.invokeLater(new Runnable()
	    {
	        @Override
	        public final void run()
	        { 
	        	buildFrame();
	        }
	    });
    }
    
    // builds and shows the preferences frame
    private void buildFrame()
    {
		frame = new JFrame();
	    updateTitle();
	    frame.setResizable(false);
	    // Places the dialog 30 pixels right of and below the main window, so Main.window.frame
	    // must already be built.
	    frame.setLocation(Main.window.frame.getX()+30, Main.window.frame.getY()+30);
	    
	    frame.setBackground(AppConstants.whiteColor);
	    frame.setIconImage(AppConstants.iconImage);
	    frame.addWindowListener(new WindowCloseListener());
	    
	    // The frame and each input component get this listener, so the keys in keyPressed work
	    // whichever of them has focus.
	    frame.addKeyListener(this);
	    
	    try 
	    {
	        // Only components created after this call use the system look and feel; a failure is
	        // printed and the build carries on with the current look and feel.
	        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
	    } 
	    catch (ClassNotFoundException error) 
        {        	
        	error.printStackTrace();
        } 
	    catch (InstantiationException error) 
	    {			
	    	error.printStackTrace();
	    } 
	    catch (IllegalAccessException error) 
	    {			
	    	error.printStackTrace();
	    }
	    catch (UnsupportedLookAndFeelException error) 
	    {			
	    	error.printStackTrace();
	    }
	    
// panel with Swing components
	    JPanel contentPanel = new JPanel();
	    contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.X_AXIS));
	    contentPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));

// text fields
	    JPanel fieldsPanel = new JPanel();
	    
	    fieldsPanel.setLayout(new GridBagLayout());
	    // One constraints object is reused for every cell, so each property is set again before
	    // each add; a value left unset would carry over from the previous component.
	    GridBagConstraints c = new GridBagConstraints();

	    JLabel l = new JLabel("IP Address: "); 
	    l.setFont(AppConstants.regularLabelFont);
	    c.fill = GridBagConstraints.NONE;
	    // Labels get 60 pixels of extra width, while the input cells use 0 and take their width
	    // from setColumns(6).
	    c.ipadx = 60;
	    c.gridx = 0;
	    c.gridy = 0;
	    c.gridwidth = 1;
	    c.anchor = GridBagConstraints.LINE_START;
	    c.insets = new Insets(0,0,0,0); 
	    fieldsPanel.add(l, c);  	    

	    l = new JLabel(OscNetwork.localHostText); 
	    l.setFont(AppConstants.regularLabelFont);
	    c.fill = GridBagConstraints.NONE;
	    c.ipadx = 60;
	    c.gridx = 1;
	    c.gridy = 0;
	    c.gridwidth = 1;
	    c.anchor = GridBagConstraints.LINE_START;
	    c.insets = new Insets(0,0,0,0);
	    fieldsPanel.add(l, c);
	    
	    l = new JLabel("Input port: "); 
	    l.setFont(AppConstants.regularLabelFont);
	    c.fill = GridBagConstraints.NONE;
	    c.ipadx = 60;
	    c.gridx = 0;
	    c.gridy = 1;
	    c.gridwidth = 1;
	    c.anchor = GridBagConstraints.LINE_START;
	    // Rows after the first get a 5 pixel top inset, giving the gap between rows; the first row
	    // uses 0.
	    c.insets = new Insets(5,0,0,0);  
	    fieldsPanel.add(l, c);  	    

	    // Shows the current port as decimal text; applyPreferences reads it back with
	    // Integer.decode.
	    portField = new JTextField(""+OscNetwork.getPort());
	    portField.setFont(AppConstants.regularLabelFont);
	    portField.addKeyListener(this);
	    portField.setColumns(6);
	    c.fill = GridBagConstraints.NONE;
	    c.ipadx = 0;
	    c.gridx = 1;
	    c.gridy = 1;
	    c.gridwidth = 1;
	    c.anchor = GridBagConstraints.LINE_START;
	    c.insets = new Insets(5,0,0,0); 
	    fieldsPanel.add(portField, c);

	    l = new JLabel("Playback anticipation time (ms): ");
	    l.setFont(AppConstants.regularLabelFont);
	    c.fill = GridBagConstraints.NONE;
	    c.ipadx = 60;
	    c.gridx = 0;
	    c.gridy = 2;
	    c.gridwidth = 1;
	    c.anchor = GridBagConstraints.LINE_START;
	    c.insets = new Insets(5,0,0,0); 
	    fieldsPanel.add(l, c);

	    delayField = new JTextField(""+Timing.latencyMs);
	    delayField.setFont(AppConstants.regularLabelFont);
	    delayField.addKeyListener(this);
	    delayField.setColumns(6);
	    c.fill = GridBagConstraints.NONE;
	    c.ipadx = 0;
	    c.gridx = 1;
	    c.gridy = 2;
	    c.gridwidth = 1;
	    c.anchor = GridBagConstraints.LINE_START;
	    c.insets = new Insets(5,0,0,0);   
	    fieldsPanel.add(delayField, c);

	    l = new JLabel("OSC thru: "); 
	    l.setFont(AppConstants.regularLabelFont);
	    c.fill = GridBagConstraints.NONE;
	    c.ipadx = 60;
	    c.gridx = 0;
	    c.gridy = 3;
	    c.gridwidth = 1;
	    c.anchor = GridBagConstraints.LINE_START;
	    c.insets = new Insets(5,0,0,0);   
	    fieldsPanel.add(l, c);  	    

	    oscThruBox = new JCheckBox();
	    oscThruBox.setFont(AppConstants.regularLabelFont);
	    oscThruBox.addKeyListener(this);
	    oscThruBox.setSelected(OscNetwork.echoEnabled);
	    c.fill = GridBagConstraints.NONE;
	    c.ipadx = 0;
	    c.gridx = 1;
	    c.gridy = 3;
	    c.gridwidth = 1;
	    // The checkbox cell anchors to FIRST_LINE_START, unlike the LINE_START used by the other
	    // cells.
	    c.anchor = GridBagConstraints.FIRST_LINE_START;
	    c.insets = new Insets(5,0,0,0);   
	    fieldsPanel.add(oscThruBox, c);

	    contentPanel.add(fieldsPanel);
	    
	    frame.getContentPane().add(contentPanel);
	    	    
	    frame.pack();    	
	    frame.setVisible(true);
    }
        
    /**
     * Builds the same four-row grid as buildFrame but only returns the panel; it also reassigns
     * portField, delayField and oscThruBox, so applyPreferences reads whichever set of components
     * was built last.
     */
    private JPanel createPanel()
    {
    	JPanel guiPanel = new JPanel();
    	guiPanel.setLayout(new GridBagLayout());
    	GridBagConstraints c = new GridBagConstraints();

    	JLabel l = new JLabel("IP Address: "); 
    	l.setFont(AppConstants.regularLabelFont);
    	c.fill = GridBagConstraints.NONE;
    	c.ipadx = 60;
    	c.gridx = 0;
    	c.gridy = 0;
    	c.gridwidth = 1;
    	c.anchor = GridBagConstraints.LINE_START;
    	c.insets = new Insets(0,0,0,0);; 
    	guiPanel.add(l, c);  	    

    	l = new JLabel(OscNetwork.localHostText); 
    	l.setFont(AppConstants.regularLabelFont);
    	c.fill = GridBagConstraints.NONE;
    	c.ipadx = 60;
    	c.gridx = 1;
    	c.gridy = 0;
    	c.gridwidth = 1;
    	c.anchor = GridBagConstraints.LINE_START;
    	c.insets = new Insets(0,0,0,0);; 
    	guiPanel.add(l, c);
    	
    	l = new JLabel("Input port: "); 
    	l.setFont(AppConstants.regularLabelFont);
    	c.fill = GridBagConstraints.NONE;
    	c.ipadx = 60;
    	c.gridx = 0;
    	c.gridy = 1;
    	c.gridwidth = 1;
    	c.anchor = GridBagConstraints.LINE_START;
    	c.insets = new Insets(5,0,0,0);  
    	guiPanel.add(l, c);  	    

    	portField = new JTextField(""+OscNetwork.getPort());
    	portField.setFont(AppConstants.regularLabelFont);
    	portField.addKeyListener(this);
    	portField.setColumns(6);
    	c.fill = GridBagConstraints.NONE;
    	c.ipadx = 0;
    	c.gridx = 1;
    	c.gridy = 1;
    	c.gridwidth = 1;
    	c.anchor = GridBagConstraints.LINE_START;
    	c.insets = new Insets(5,0,0,0);;   
    	guiPanel.add(portField, c);

    	l = new JLabel("Playback anticipation time (ms): ");
    	l.setFont(AppConstants.regularLabelFont);
    	c.fill = GridBagConstraints.NONE;
    	c.ipadx = 60;
    	c.gridx = 0;
    	c.gridy = 2;
    	c.gridwidth = 1;
    	c.anchor = GridBagConstraints.LINE_START;
    	c.insets = new Insets(5,0,0,0);; 
    	guiPanel.add(l, c);

    	delayField = new JTextField(""+Timing.latencyMs);
    	delayField.setFont(AppConstants.regularLabelFont);
    	delayField.addKeyListener(this);
    	delayField.setColumns(6);
    	c.fill = GridBagConstraints.NONE;
    	c.ipadx = 0;
    	c.gridx = 1;
    	c.gridy = 2;
    	c.gridwidth = 1;
    	c.anchor = GridBagConstraints.LINE_START;
    	c.insets = new Insets(5,0,0,0);   
    	guiPanel.add(delayField, c);

    	l = new JLabel("OSC thru: "); 
    	l.setFont(AppConstants.regularLabelFont);
    	c.fill = GridBagConstraints.NONE;
    	c.ipadx = 60;
    	c.gridx = 0;
    	c.gridy = 3;
    	c.gridwidth = 1;
    	c.anchor = GridBagConstraints.LINE_START;
    	c.insets = new Insets(5,0,0,0);   
    	guiPanel.add(l, c);  	    

    	oscThruBox = new JCheckBox();
    	oscThruBox.setFont(AppConstants.regularLabelFont);
    	oscThruBox.addKeyListener(this);
    	oscThruBox.setSelected(OscNetwork.echoEnabled);
    	c.fill = GridBagConstraints.NONE;
    	c.ipadx = 0;
    	c.gridx = 1;
    	c.gridy = 3;
    	c.gridwidth = 1;
    	c.anchor = GridBagConstraints.FIRST_LINE_START;
    	c.insets = new Insets(5,0,0,0);   
    	guiPanel.add(oscThruBox, c);
    	
    	return guiPanel;
    }
    
    /**
     * Enter and the platform shortcut with W close with acceptance, Escape closes with discard,
     * and any other key is ignored.
     */
    public final void keyPressed(final KeyEvent e)
	{
		if(e.getKeyCode() == KeyEvent.VK_ENTER)
			Main.closePreferences(true);
		
		else if(e.getKeyCode() == KeyEvent.VK_ESCAPE)
			Main.closePreferences(false);
		
		else if(e.getKeyCode() == KeyEvent.VK_W && AppUtils.isShortcutModifier(e, Main.osType))
			Main.closePreferences(true);
	}
	
	public final void keyReleased(final KeyEvent e) {}
	public final void keyTyped(final KeyEvent e) {}
	
	/**
	 * Parses each text field independently, so a bad port still lets the delay be applied.
	 * Integer.decode accepts hex and octal too: "0x1F90" gives 8080, and "010" gives 8. Empty or
	 * non-numeric text throws NumberFormatException, which is reported and leaves that value
	 * unchanged.
	 */
	final void applyPreferences()
	{
		try
		{
			final int thePort = Integer.decode(portField.getText().trim());
			// No range check is done here; any value that parses as an int, negative included,
			// goes straight to OscNetwork.setPort.
			OscNetwork.setPort(thePort);
			
			// Set only after a value has parsed, so a failing field does not mark the settings as
			// changed.
			Settings.changed = true;
		}
		catch(NumberFormatException e)
		{
			AppUtils.reportError("Incorrect port number input");
		}
		
		try
		{
			final int delay = Integer.decode(delayField.getText().trim());
			// Stored without bounds: "-5" is accepted and written as -5.
			Timing.latencyMs = delay;
			
			Settings.changed = true;
		}
		catch(NumberFormatException e)
		{
			AppUtils.reportError("Incorrect delay time input");
		}
		
		// Applied every time, even when a field failed to parse, and it does not set
		// Settings.changed.
		OscNetwork.echoEnabled = oscThruBox.isSelected();
	}
	
	/**
	 * Needs frame to be non-null, so it only works once buildFrame has run on the event thread.
	 */
	final void updateTitle()
    {
    	frame.setTitle(Main.titlePrefix+" - Preferences");
    }

	/**
	 * Does the same as pressing Enter: closes the dialog with acceptance.
	 */
	private static void accept()
	{
		Main.closePreferences(true);
	}
}
