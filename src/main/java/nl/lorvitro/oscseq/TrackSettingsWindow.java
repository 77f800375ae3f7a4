/*
 * Shows a small window for one track where the user edits its send address, draw type and input
 * filter flag. The constructor only schedules the window build on the Swing event thread, so frame
 * and the input fields are null until that has run. Choosing a draw type writes it to the track at
 * once and asks for a redraw, while the typed address and the checkbox state are handed on when
 * applySettings queues them with SequenceEditor2. Enter, closing the window and shortcut+W call
 * Main.closeTrackSettings(true); Escape calls it with false.
 */
package nl.lorvitro.oscseq;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import java.util.Vector;

final class TrackSettingsWindow implements ActionListener, ItemListener, KeyListener
{
  /**
   * Null until createWindow runs on the event thread.
   */
  JFrame       frame;
  private JPanel mainPanel;

  private JTextField sendToPanel;
  private JTextField sendToField;
  private JComboBox trackTypeBox;
  private JCheckBox filterCheckBox;

  Track track;

  /**
   * Keeps the track and defers all Swing work to the event thread; callers must not use frame or
   * the fields until that work has run.
   */
  TrackSettingsWindow(Track t)
  {
    track = t;

    SwingUtilities.invokeLater(new Runnable()
                               {
                                 public final void run()
                                 {
                                   createWindow();
                                 }
                               }
                              );

  }
  
  private void createWindow()
  {
    frame = new JFrame();

    updateTitle();
    
    frame.setResizable(false);
    // Opens 30 pixels right of and below the main window's top-left corner.
    frame.setLocation(Main.window.frame.getX() + 30, Main.window.frame.getY() + 30);
    frame.setBackground(AppConstants.whiteColor);
    frame.setIconImage(AppConstants.iconImage);
    frame.addWindowListener(new WindowCloseHandler());
    frame.addKeyListener(this);

    try
    {
      // Set before createPanel so the controls built there take the system look; a failure is only
      // printed, and the window is still built with the current look.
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

    mainPanel = new JPanel();
    mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.X_AXIS));
    mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    mainPanel.add(createPanel());

    Container contentPane = frame.getContentPane();
    contentPane.add(mainPanel);
    // pack sizes the frame to its content, and with setResizable(false) that size stays fixed.
    frame.pack();
    frame.setVisible(true);
  }
  
  private JPanel createPanel()
  {
    JPanel guiPanel = new JPanel();
    guiPanel.setLayout(new GridBagLayout());

    // One constraints object is reused for every cell, so each cell sets its fields again before
    // add; any field left unset carries over from the previous cell.
    GridBagConstraints constraints = new GridBagConstraints();

    JLabel label = new JLabel("Sends to: ");
    label.setFont(AppConstants.regularLabelFont);

    constraints.fill = GridBagConstraints.NONE;
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.gridwidth = 1;
    constraints.anchor = GridBagConstraints.LINE_START;
    constraints.insets = new Insets(0, 0, 0, 0);

    guiPanel.add(label, constraints);

    sendToField = new JTextField("" + track.addressString());
    sendToField.setFont(AppConstants.monoFont);
    // 23 columns sets the field's preferred width, which pack then uses.
    sendToField.setColumns(23);
    sendToField.addKeyListener(this);

    constraints.fill = GridBagConstraints.NONE;
    constraints.gridx = 0;
    constraints.gridy = 1;
    constraints.gridwidth = 1;
    constraints.anchor = GridBagConstraints.LINE_START;
    constraints.insets = new Insets(0, 0, 0, 0);

    guiPanel.add(sendToField, constraints);
    
    JLabel label2 = new JLabel("Track type: ");
    label2.setFont(AppConstants.regularLabelFont);
    
    constraints.fill = GridBagConstraints.NONE;
    constraints.gridx = 0;
    constraints.gridy = 2;
    constraints.gridwidth = 1;
    constraints.anchor = GridBagConstraints.LINE_START;
    constraints.insets = new Insets(10, 0, 0, 0);
    
    guiPanel.add(label2, constraints);
    
    trackTypeBox = new JComboBox();
    
    // Lists the description of each draw type that has one, leaving out ZERO and ERROR.
    for (Event.DrawType dt : Event.DrawType.values())
    {
      if (Event.describeType(dt) != null)
      {
        if (dt != Event.DrawType.ZERO && dt != Event.DrawType.ERROR) trackTypeBox.addItem(Event.describeType(dt));
      }
    }
    
    // Selected before the item listener is added, so showing the track's current type does not
    // trigger itemStateChanged or a redraw.
    trackTypeBox.setSelectedItem(Event.describeType(track.drawType));
    trackTypeBox.setFont(AppConstants.monoFont);
    trackTypeBox.addItemListener(this);
    trackTypeBox.addKeyListener(this);
    
    constraints.fill = GridBagConstraints.NONE;
    constraints.gridx = 0;
    constraints.gridy = 3;
    constraints.gridwidth = 1;
    constraints.anchor = GridBagConstraints.LINE_START;
    constraints.insets = new Insets(0, 0, 0, 0);
    
    guiPanel.add(trackTypeBox, constraints);
    
    JPanel filterPanel = new JPanel();
    filterPanel.setLayout(new GridBagLayout());
    
    // Row 4 spans two columns and holds a nested panel, so the checkbox and its label sit side by
    // side in one row.
    constraints.gridx = 0;
    constraints.gridy = 4;
    constraints.gridwidth = 2;
    constraints.anchor = GridBagConstraints.FIRST_LINE_START;
    constraints.insets = new Insets(10, 0, 0, 0);

    GridBagConstraints filterConstraints = new GridBagConstraints();
    
    filterCheckBox = new JCheckBox();
    filterCheckBox.setFont(AppConstants.regularLabelFont);
    filterCheckBox.addKeyListener(this);
    // Starts from the track's current filter flag.
    filterCheckBox.setSelected(track.inputFilter);
    
    filterConstraints.fill = GridBagConstraints.NONE;
    filterConstraints.gridx = 0;
    filterConstraints.gridy = 0;
    filterConstraints.gridwidth = 1;
    filterConstraints.anchor = GridBagConstraints.LINE_START;
    filterConstraints.insets = new Insets(0, 0, 0, 0);
    
    
    filterPanel.add(filterCheckBox, filterConstraints);
    
    JLabel filterLabel = new JLabel("Filter high density input ");
    filterLabel.setFont(AppConstants.regularLabelFont);

    filterConstraints.fill = GridBagConstraints.NONE;
    filterConstraints.gridx = 1;
    filterConstraints.gridy = 0;
    filterConstraints.gridwidth = 1;                                                            
    filterConstraints.anchor = GridBagConstraints.LINE_START;
    filterConstraints.insets = new Insets(0, 0, 0, 0);   
    
    filterPanel.add(filterLabel, filterConstraints);
    
    guiPanel.add(filterPanel, constraints);
    
    return guiPanel;
  }  
  

  private final class WindowCloseHandler extends WindowAdapter
  {
    private TrackSettingsWindow owner;

    private WindowCloseHandler()
    {
      owner = TrackSettingsWindow.this;
    }

    public final void windowClosing(WindowEvent e)
    {
      confirm();
    }
  }

  public final void actionPerformed(ActionEvent e)
  {
    // Only events whose source class is exactly JTextField confirm; subclasses and other
    // components are ignored.
    if (e.getSource().getClass().equals(JTextField.class))
    {
      confirm();
    }
  }



  /**
   * The combo box fires for both the deselected and the newly selected item; each call reads the
   * current selection, so both give the same result.
   */
  public final void itemStateChanged(ItemEvent e)
  {
    if (e.getSource().equals(trackTypeBox))
    {
      String selected = trackTypeBox.getSelectedItem().toString();
      Event.DrawType newType = null;
      
      // Maps the shown text back to the first draw type whose description matches; if none
      // matches, the track is left unchanged.
      for (Event.DrawType dt : Event.DrawType.values())
      {
        if ( (Event.describeType(dt) != null) && Event.describeType(dt).equals(selected) )
        {
          newType = dt;
          break;
        }
      }
      
      if (newType != null)
      {
        track.drawType = newType;
        // Tells the drawing code the track must be repainted with its new type.
        Flags.redrawNeeded = true;
      }

    }
    else if (e.getSource().equals(filterCheckBox))
    {
      track.inputFilter = filterCheckBox.isSelected();
    }
  }

   
  public final void keyPressed(KeyEvent e)
  {
    if (e.getKeyCode() == KeyEvent.VK_ENTER)
    {
      confirm();
      return;
    }
    
    // Escape goes through the same call as confirm but passes false.
    if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
    {
      Main.closeTrackSettings(false);
      return;
    }
    
    if (e.getKeyCode() == KeyEvent.VK_W)
    {
      // W only counts together with the platform's shortcut modifier, as reported by AppUtils for
      // Main.osType.
      if (AppUtils.isShortcutModifier(e, Main.osType)) confirm();
    }
  }
  
  public final void keyTyped(KeyEvent e)
  {
    
  }
  
  public final void keyReleased(KeyEvent e)
  {
    
  }
  
  /**
   * Static because it acts through Main rather than on this window's fields.
   */
  private static void confirm()
  {
    Main.closeTrackSettings(true);
  }
  
  /**
   * Needs createWindow to have run. Surrounding spaces are trimmed before Track.splitAddress, and
   * the draw type passed is whatever the combo box already wrote to the track.
   */
  final void applySettings()
  {
    Vector<String> address = Track.splitAddress(sendToField.getText().trim());
    SequenceEditor2.queueSetTrackAddress(track, address, track.drawType, filterCheckBox.isSelected());
  }
  
  final void updateTitle()
  {
    // position is zero-based, so a track at position 0 is titled Track 1.
    frame.setTitle(Main.titlePrefix + " - Track " + (track.position + 1) );
  }

}
