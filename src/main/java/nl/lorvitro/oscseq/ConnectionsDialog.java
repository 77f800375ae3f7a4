/*
 * Builds and runs a Swing window for choosing which OSC devices the current session sends to. On
 * construction it copies the session's device list and asks DeviceFinder for unused detected
 * devices, then builds the window on the event dispatch thread. Each device row's checkboxes and
 * Remove button sit in vectors whose positions match the devices list, so the listeners map a
 * clicked control to a device by index. Every change is passed back to the session through
 * saveDevicesToSession, and the whole panel is rebuilt after adds and removals to keep those
 * indexes aligned.
 */
package nl.lorvitro.oscseq;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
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
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

final class ConnectionsDialog implements ActionListener, ItemListener, KeyListener {
  
  /**
   * Items are the prompt at index 0, then detectedDevices in order at 1 to n, then "Manual" last;
   * a new box replaces it on every rebuild.
   */
  private JComboBox deviceChoice;
  JFrame frame;
  
  private JButton addButton;
  
  /**
   * Filled by addDeviceRows in the order of devices, so position i in each of these three vectors
   * belongs to devices.get(i); they are cleared and refilled on every rebuild.
   */
  private Vector<JCheckBox> enableChecks = new Vector<JCheckBox>(0,1);
  private Vector<JCheckBox> sendSystemChecks = new Vector<JCheckBox>(0,1);
  private Vector<JButton> removeButtons = new Vector<JButton>(0,1);
  
  /**
   * Working copies of the session's devices; edits change these and reach the session only through
   * saveDevicesToSession. Access is guarded by synchronizing on this vector.
   */
  private Vector<OscDevice> devices = new Vector<OscDevice>(0,1);
  /**
   * Its order matches combo items 1 to n; loadDevices replaces the whole vector rather than
   * editing it.
   */
  private Vector<DetectedDevice> detectedDevices = new Vector<DetectedDevice>(0,1);
  
  private JTextField ipField;
  private JTextField portField;
  /**
   * Holds the IP and port fields and is shown only while the "Manual" item is selected.
   */
  private JPanel manualPanel;
  private JPanel boxPanel;
  
  /**
   * Treats closing the window the same way as pressing Enter.
   */
  private final class WindowCloseListener extends WindowAdapter {
    
    private ConnectionsDialog owner = null;
    
    private WindowCloseListener(){
      owner = ConnectionsDialog.this;
    }
    
    public final void windowClosing(WindowEvent e) {
      closeAndApply();
    }
  }	
  
  
  /**
   * Work is deferred to the event dispatch thread, and loadDevices must run first because
   * createMainPanel reads both device lists.
   */
  ConnectionsDialog() {
    SwingUtilities.invokeLater (
      new Runnable() {
        public final void run() {
          loadDevices();
          createWindow();
        }
      }
    );
  }
  
  private void createWindow() {
    
    frame = new JFrame();
    
    // updateTitle uses frame, so it can only run after the frame is created.
    updateTitle();
    
    frame.setResizable(false);
    // Places the dialog 30 pixels right of and below the main window's corner; for example, a main
    // window at (100, 50) puts the dialog at (130, 80).
    frame.setLocation(Main.window.frame.getX() + 30, Main.window.frame.getY() + 30 );
    frame.setBackground(AppConstants.whiteColor);
    frame.setIconImage(AppConstants.iconImage);
    frame.addWindowListener(new WindowCloseListener());
    frame.addKeyListener(this);
    
    // A look-and-feel failure is only printed, leaving the current look in place; it is set before
    // any panel is built so the new components use it.
    try {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    } catch (ClassNotFoundException e1) {
      e1.printStackTrace();
    } catch (InstantiationException e1) {
      e1.printStackTrace();
    } catch (IllegalAccessException e1) {
      e1.printStackTrace();
    } catch (UnsupportedLookAndFeelException e1) {
      e1.printStackTrace();
    }
    
    boxPanel = new JPanel();
    boxPanel.setLayout  ( new BoxLayout ( boxPanel, BoxLayout.X_AXIS ) );
    boxPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    
    boxPanel.add(createMainPanel());
    
    Container cp = frame.getContentPane();
    cp.add(boxPanel);
    frame.pack();
    frame.setVisible(true);
  }
  
  /**
   * Lays out a grid whose rows depend on the device count n: row 0 holds the header, rows 1 to n
   * the devices, then "Add new" at n+1, the choice and Add button at n+2, the manual fields at n+3
   * and the optional Bonjour note at n+4. With two devices the choice lands in row 4; with none,
   * the "No active devices" label takes row 0 and "Add new" sits in row 1.
   */
  private JPanel createMainPanel() {
    JPanel guiPanel = new JPanel();
    guiPanel.setLayout(new GridBagLayout());
    
    // One constraints object is reused for every child, so each add sets again every field that
    // child relies on.
    GridBagConstraints c = new GridBagConstraints();
    
    if (devices.size() == 0) {
      JLabel label = new JLabel("No active devices...");
      label.setFont(AppConstants.regularLabelFont);
      c.fill = GridBagConstraints.NONE;
      c.gridx = 0;
      c.gridy = 0;
      c.gridwidth = 3;
      c.anchor = GridBagConstraints.LINE_START;
      c.insets = new Insets(5,0,0,30);
      guiPanel.add(label, c);
    } else {
      JLabel label = new JLabel("Send to");
      label.setFont(AppConstants.boldLabelFont);
      c.fill = GridBagConstraints.NONE;
      c.gridx = 0;
      c.gridy = 0;
      c.gridwidth = 3;
      c.anchor = GridBagConstraints.FIRST_LINE_START;
      c.insets = new Insets(0,0,0,0);
      guiPanel.add(label, c);
      
      addDeviceRows(guiPanel);
    }
    
    int deviceRowCount = devices.size() + 1;
    
    JLabel alabel = new JLabel("Add new");
    alabel.setFont(AppConstants.boldLabelFont);
    c.fill = GridBagConstraints.NONE;
    c.gridx = 0;
    c.gridy = deviceRowCount;
    c.gridwidth = 3;
    c.anchor = GridBagConstraints.FIRST_LINE_START;
    c.insets = new Insets(10,0,0,0);
    guiPanel.add(alabel, c);
    
    deviceChoice = createDeviceChoice();
    deviceChoice.addKeyListener(this);
    c.fill = GridBagConstraints.NONE;
    c.gridx = 1;
    c.gridy = deviceRowCount + 1;
    c.gridwidth = 1;
    c.anchor = GridBagConstraints.LINE_START;
    c.insets = new Insets(5,0,0,30);
    guiPanel.add(deviceChoice, c);
    
    addButton = new JButton("Add");
    addButton.addKeyListener(this);
    addButton.setFont(AppConstants.regularLabelFont);
    addButton.addActionListener(this);
    c.fill = GridBagConstraints.NONE;
    c.gridx = 2;
    c.gridy = deviceRowCount + 1;
    c.gridwidth = 1;
    c.anchor = GridBagConstraints.LINE_START;
    c.insets = new Insets(5,0,0,0);
    guiPanel.add(addButton, c);
    
    manualPanel = new JPanel();
    manualPanel.setLayout(new GridBagLayout());
    manualPanel.setVisible(false);
    c.fill = GridBagConstraints.HORIZONTAL;
    c.gridx = 1;
    c.gridy = deviceRowCount + 2;
    c.gridwidth = 1;
    c.anchor = GridBagConstraints.FIRST_LINE_START;
    c.insets = new Insets(5,0,0,30);
    
    GridBagConstraints pc = new GridBagConstraints();
    
    // Falls back to the loopback address when OscNetwork has no local address.
    String localHostAddressText = "127.0.0.1";
    if (OscNetwork.localAddress != null) {
      localHostAddressText = OscNetwork.localHostText;
    }
    
    ipField = new JTextField(localHostAddressText);
    ipField.addKeyListener(this);
    ipField.setFont(AppConstants.regularLabelFont);
    pc.fill = GridBagConstraints.HORIZONTAL;
    pc.gridx = 0;
    pc.gridy = 0;
    pc.gridwidth = 1;
    pc.anchor = GridBagConstraints.FIRST_LINE_START;
    pc.insets = new Insets(0,0,0,0);
    pc.weightx = 0.5;
    manualPanel.add(ipField, pc);
    
    portField = new JTextField("1337");
    portField.addKeyListener(this);
    portField.setFont(AppConstants.regularLabelFont);
    portField.setColumns(5);
    pc.fill = GridBagConstraints.NONE;
    pc.gridx = 1;
    pc.gridy = 0;
    pc.gridwidth = 1;
    pc.anchor = GridBagConstraints.FIRST_LINE_START;
    pc.insets = new Insets(0,0,0,0);
    manualPanel.add(portField, pc);
    
    guiPanel.add(manualPanel, c);
    
    if (Main.bonjourAvailable == false) {
      JLabel autoDetectLabel  = new JLabel("<html><i><b>Note:</b> Autodetecting OSC devices (Bonjour) is not <br>available on your operating system.</i></html>");
      autoDetectLabel.setFont(AppConstants.regularLabelFont);
      c.fill = GridBagConstraints.NONE;
      c.gridx = 0;
      c.gridy = deviceRowCount + 3;
      c.gridwidth = 3;
      c.anchor = GridBagConstraints.LINE_START;
      c.insets = new Insets(30,0,0,0);
      guiPanel.add(autoDetectLabel, c);
    }
    
    return guiPanel;
  }
  
  /**
   * Each device gets a sub-panel in column 1 (enable checkbox, label, system-messages checkbox)
   * and a Remove button in column 2, both on grid row index, counting from 1 below the header.
   */
  private void addDeviceRows(JPanel guiPanel) {
    GridBagConstraints c = new GridBagConstraints();
    
    // Clearing first keeps the vectors aligned with devices; otherwise a rebuild would append
    // after the old controls and every index lookup would be shifted.
    enableChecks.clear();
    sendSystemChecks.clear();
    removeButtons.clear();
    
    int index = 1;
    
    // The lock is held for the whole loop so the rows are built from one consistent list.
    synchronized (devices) {
      
      for (Iterator iter = devices.iterator(); iter.hasNext();) {
        OscDevice device = (OscDevice) iter.next();
        
        JPanel jp = new JPanel();
        jp.setLayout(new GridBagLayout());
        
        // column 0 : device enable checkbox
        JCheckBox aenableCheck = new JCheckBox();
        aenableCheck.addKeyListener(this);
        aenableCheck.addItemListener(this);
        // setSelected runs before this checkbox is put into enableChecks, so any item event it
        // fires finds no index in itemStateChanged and writes nothing back.
        aenableCheck.setSelected(device.sendTo);
        c.fill = GridBagConstraints.NONE;
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 1;
        c.anchor = GridBagConstraints.LINE_END;
        c.insets = new Insets(5,0,0,0);
        jp.add(aenableCheck, c);
        enableChecks.add(aenableCheck);
        
        // column 1 : device label
        JLabel alabel = new JLabel();
        String labelText = "";
        
        // a manual entered device
        if (device.manual == true) {
          alabel.setFont(AppConstants.italicFont);
          
          if (device.pingValid) {
            if (device.disabled == true) {
              alabel.setForeground(new Color(204,128,0));
            } else {
              alabel.setForeground(new Color(0,0,0));
            }
          } else {
            
            if (device.disabled == true) {
              alabel.setForeground(new Color(204,128,0));
            } else {
              alabel.setForeground(new Color(88,0,0));
            }
          }
          
          labelText = "Manual (" + device.address.getHostAddress() + ": " + device.port + ")";
          if (device.disabled == true) {
            labelText += " (encountered twice)";
          }
          
          // device detected (bonjour)
        } else {
          
          alabel.setFont(AppConstants.regularLabelFont);
          
          // A detected device that is not found shows only its name in gray, with no address.
          if (device.found == false) {
            alabel.setForeground(new Color(100,100,100));
            labelText = device.name + " (not found)";
          } else {
            
            if (device.disabled == true) {
              alabel.setForeground(new Color(204,128,0));
            } else {
              alabel.setForeground(new Color(0,0,0));
              
            }
            
            labelText = device.name + 
            " (" + device.address.getHostAddress() +
            ": " + device.port + 
            ")";
            if (device.disabled == true) {
              labelText += " (encountered twice)";
            }
          }
        }
        
        alabel.setText(labelText);
        c.fill = GridBagConstraints.NONE;
        c.gridx = 1;
        c.gridy = 0;
        c.gridwidth = 1;
        c.anchor = GridBagConstraints.LINE_START;
        c.insets = new Insets(5,0,0,30);
        jp.add(alabel, c);
        
        // column 1, row 1 : send system messages checkbox
        JCheckBox sendSystemCheck = new JCheckBox("Send system messages");
        sendSystemCheck.addKeyListener(this);
        sendSystemCheck.setFont(AppConstants.regularLabelFont);
        sendSystemCheck.addItemListener(this);
        // As with the enable box, this initial setting happens before the box joins
        // sendSystemChecks, so its event is ignored.
        sendSystemCheck.setSelected(device.sendSystemMessages);
        c.fill = GridBagConstraints.NONE;
        c.ipady = 0;
        c.gridx = 1;
        c.gridy = 1;
        c.gridwidth = 1;
        c.anchor = GridBagConstraints.LINE_START;
        c.insets = new Insets(0,0,0,0);
        jp.add(sendSystemCheck, c);
        sendSystemChecks.add(sendSystemCheck);
        
        // add sub-panel to the main panel
        c.fill = GridBagConstraints.NONE;
        c.gridx = 1;
        c.gridy = index;
        c.gridwidth = 1;
        c.anchor = GridBagConstraints.FIRST_LINE_START;
        c.insets = new Insets(5, 0, 0, 0);
        guiPanel.add(jp, c);
        
        // remove button
        JButton aremoveButton = new JButton("Remove");
        aremoveButton.addKeyListener(this);
        aremoveButton.setFont(AppConstants.regularLabelFont);
        aremoveButton.addActionListener(this);
        c.fill = GridBagConstraints.NONE;
        c.gridx = 2;
        c.gridy = index;
        c.gridwidth = 1;
        c.anchor = GridBagConstraints.FIRST_LINE_START;
        c.insets = new Insets(5, 0, 0, 0);
        guiPanel.add(aremoveButton, c);
        // Added in device order, so removeButtons.indexOf gives the index of the device to remove.
        removeButtons.add(aremoveButton);
        
        index++;
      }
    } // synch devices
  }
  
  /**
   * For example, two detected devices give four items: the prompt, the two devices and "Manual". A
   * detected device without an address is shown as "no address".
   */
  private JComboBox createDeviceChoice() {
    JComboBox deviceChoice = new JComboBox();
    deviceChoice.setFont(AppConstants.regularLabelFont);
    deviceChoice.setPreferredSize(new Dimension(300, deviceChoice.getPreferredSize().height));
    deviceChoice.addItem("Choose device to add..");
    
    for (Iterator iter = detectedDevices.iterator(); iter.hasNext();) {
      DetectedDevice detected = (DetectedDevice) iter.next();
      String niceDeviceName = detected.name;
      String remoteHost = "";
      
      if (detected.address == null) {
        remoteHost = "no address";
      } else {
        remoteHost = detected.address.getHostAddress();
      }
      
      niceDeviceName += " (" + remoteHost + ": " + detected.port + ")";
      deviceChoice.addItem(niceDeviceName);
    }
    
    deviceChoice.addItem("Manual");
    // The listener is attached after the items are added, so filling the box sends no events to
    // itemStateChanged.
    deviceChoice.addItemListener(this);
    
    return deviceChoice;
  }
  
  /**
   * Replaces the whole grid, which recreates deviceChoice, the per-row controls and the manual
   * fields; the choice returns to its prompt and the manual fields are hidden again.
   */
  private void rebuildPanel() {
    
    boxPanel.removeAll();
    boxPanel.add(createMainPanel());
    frame.pack();
    deviceChoice.requestFocus();
  }
  
  /**
   * Refreshes both lists from the session and DeviceFinder on the event thread, as the constructor
   * does; the working list is replaced by fresh copies of the session's devices.
   */
  final void reloadDevices() {
    SwingUtilities.invokeLater (
      new Runnable() {
        public final void run() {
          loadDevices();
          rebuildPanel();
        }
      }
    );
  }
  
  /**
   * Each session device is copied with OscDevice.copy, so toggles in the dialog never change the
   * session's objects directly.
   */
  private void loadDevices() {
    detectedDevices = DeviceFinder.getUnusedDevices();
    Session content = SequenceEditor2.getContent();
    synchronized (devices) {
      devices.removeAllElements();
      for (Iterator iterator = content.devices.iterator(); iterator.hasNext();) {
        OscDevice device = (OscDevice) iterator.next();
        devices.add(device.copy());
      }
    } // synch
  }
  
  /**
   * Enable boxes and system-message boxes are told apart by which vector holds the source; a
   * checkbox in neither, such as one still being set up in addDeviceRows, is ignored.
   */
  public final void itemStateChanged(ItemEvent e) {
    
    int checkIndex = -1;
    if (e.getSource().getClass().equals(JCheckBox.class)) {
      checkIndex = enableChecks.indexOf(e.getSource());
      int sysCheckIndex = sendSystemChecks.indexOf(e.getSource());
      
      if (checkIndex != -1) {
        synchronized (devices)	{
          devices.get(checkIndex).sendTo = ((JCheckBox) e.getSource()).isSelected();
          AppUtils.log("setting device enable to : " + devices.get(checkIndex).sendTo);
        }
        saveDevicesToSession();
      } else if (sysCheckIndex != -1) {
        synchronized (devices) {
          devices.get(sysCheckIndex).sendSystemMessages = ((JCheckBox) e.getSource()).isSelected();
          AppUtils.log("setting device send system messages to : " + devices.get(sysCheckIndex).sendSystemMessages);
        }	
        saveDevicesToSession();
      }
    }
    else if (e.getSource().equals(deviceChoice)) {
      // A combo box fires one event for the deselected item and one for the newly selected item;
      // both read the current selection, so the manual fields end up in the same state either way.
      String deviceName = ((JComboBox) e.getSource()).getSelectedItem().toString();
      
      if (deviceName.equals("Manual")) {
        setManualVisible(true);
      } else {
        setManualVisible(false);
      }
    }
  }
  
  public final void actionPerformed(ActionEvent e) {
    
    if (e.getSource().equals(addButton)) {
      
      // Index 0 is the prompt and the last index is "Manual"; any other index i maps to
      // detectedDevices.get(i - 1). With two detected devices, index 3 adds a manual device and
      // index 2 adds the second detected device.
      int selIndex = deviceChoice.getSelectedIndex();
      
      // add device to dialog, create new cause not detected via zeroconf
      if (selIndex == deviceChoice.getItemCount() - 1)  {
        addManualDevice();
      } else if (selIndex == 0) {
        AppUtils.log("no selection");
      } else {
        
        // bonjour discovered device chosen
        
        // get device 
        DetectedDevice detected = detectedDevices.get(deviceChoice.getSelectedIndex() - 1);
        
        // add a device for the detected one
        synchronized (devices) {
          // New detected entries start with sending on and system messages off.
          devices.add(new OscDevice(detected.name, detected.address, detected.port, true, false));
        }
              
        saveDevicesToSession();
      }
      
      // Also runs after the prompt or a rejected manual entry, which resets the choice and hides
      // the manual fields.
      rebuildPanel();
      
      return;
    }
    // if not add, then check for remove button
    else if (e.getSource().getClass().equals(JButton.class)) {
      
      // removeButtons shares its order with devices, so the button's position is the index of the
      // device to remove.
      int clickedRemoveIndex = removeButtons.indexOf(e.getSource());
      
      if (clickedRemoveIndex != -1) {
        synchronized (devices) {
          devices.remove(clickedRemoveIndex);
        }
        
        saveDevicesToSession();
        
        rebuildPanel();
      }
    }
  }
  
  /**
   * This listener is attached to the frame and to each control, so these keys work whichever
   * component has focus.
   */
  public final void keyPressed(KeyEvent e) {
    
    // Enter and shortcut-W pass true to closeConnectionsDialog; Escape passes false.
    if (e.getKeyCode() == KeyEvent.VK_ENTER) {
      closeAndApply();
    }
    else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
      Main.closeConnectionsDialog(false);
    } 
    else if ((e.getKeyCode() == KeyEvent.VK_W) &&
    AppUtils.isShortcutModifier(e, Main.osType)
    ) { 
      closeAndApply();
    } 
    
  }
  
  public final void keyReleased(KeyEvent e) {
  }
  
  public final void keyTyped(KeyEvent e) {
  }
  
  /**
   * On success the device is added with sending on and system messages off, marked manual so its
   * row is shown in italics, and then saved before the panel is rebuilt.
   */
  private void addManualDevice() {
    
    // read address and port from the text fields
    try {
      // Accepts host names as well as literal addresses and may do a name lookup; an unresolved
      // name or a port that is not a number is reported and nothing is added.
      InetAddress remoteHost = InetAddress.getByName(ipField.getText());
      // Spaces around the port are dropped; for example, " 8000 " gives 8000.
      int remotePort = Integer.parseInt(portField.getText().trim());
      
      OscDevice newDevice;
      // saveDevicesToSession and rebuildPanel run while the lock is held; Java monitors are
      // reentrant, so the nested lock in saveDevicesToSession does not block.
      synchronized (devices)  {
        
        // create the manual device
        newDevice = new OscDevice("-manual-", remoteHost, remotePort, true, false);
        newDevice.sendTo = true;
        newDevice.sendSystemMessages = false;
        newDevice.manual = true;
        
        devices.add(newDevice);
        saveDevicesToSession();
        rebuildPanel();
      }
    } catch (UnknownHostException e) {
      AppUtils.reportError("Not a valid IP address");
    } catch (NumberFormatException e) {
      AppUtils.reportError("Not a valid port number");
    }
  }
  
  private void setManualVisible(boolean isVisible) {
    // pack then resizes the window to fit the fields as they appear or disappear.
    manualPanel.setVisible(isVisible);
    frame.pack();
  }
  
  final void saveDevicesToSession() {
    
    // Holds the lock while SequenceEditor2.copyDevices reads the list, so no other change to it
    // can interleave, and hands the result to SequenceEditor2.queueSetDevices.
    synchronized (devices) {
      SequenceEditor2.queueSetDevices(SequenceEditor2.copyDevices(devices));
    }
  }	
  
  /**
   * Needs frame to exist; createWindow calls this right after creating the frame.
   */
  final void updateTitle() {
    
    frame.setTitle(Main.titlePrefix + " - Connections");
  }
  
  /**
   * Shared by window closing, Enter and shortcut-W; it uses no instance state.
   */
  private static void closeAndApply() {
    Main.closeConnectionsDialog(true);
  }
  
}
