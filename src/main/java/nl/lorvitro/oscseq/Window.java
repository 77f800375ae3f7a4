package nl.lorvitro.oscseq;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;

/**
 * The main window class. Contains the paintComponent() method to paint the
 * entire window. Also overlays the value editor TextField and keeps a reference
 * to the menu bar.
 */

@SuppressWarnings("serial")
final class Window extends JPanel implements ActionListener, Runnable {

    /** Label for the reset item in the add track menu. */
    private static final String RESET_LABEL = "<reset>";

    /** Label for the add track menu item that adds an untitled track. */
    private static final String NEW_TRACK_LABEL = "New track..";

    /** Global flag for whether the initial set-up has been done. */
    private boolean built = false;

    /** Repaint scheduler based on Swing Timer. */
    final Timer repaintTimer = new Timer(AppConstants.rowHeight, this);

    /** The base frame that contains the JPanel. */
    JFrame frame;

    /** Note: the menu bar is needed for calculating offsets. */
    private JMenuBar menuBar;

    /** Master seq scroll bar. */
    JScrollBar scrollBar;

    private Insets scrollInsets;

    /**
     * True only between a press and a release on the scroll bar.
     */
    boolean scrolling = false;

    /**
     * The view start in beats when the current drag began.
     */
    double scrollStartBeat = 0;

    private double beatsPerPixel;

    /** The scroll bar value when the user started dragging it. */
    int scrollStartValue = -1;

    /** Flag for whether frames are counted for the FPS meter. */
    boolean playing = false;

    /** Start time of current FPS window, in milliseconds. */
    private long fpsWindowStart = 0;

    /** Frame counter for FPS meter, resets each window. */
    private int frameCount = 0;

    /** Pending window size change. */
    private Dimension pendingSize = null;

    /** Add track menu. */
    private JPopupMenu popupMenu = null;

    /** Menu item reference for dynamic menu switching. */
    JMenuItem undoItem = null;

    /** Menu item reference for dynamic menu switching. */
    JMenuItem redoItem = null;

    /** Used for debug logging. */
    private boolean firstPaint = true;

    /** A textfield used for editing group names. */
    JTextField groupField;

    /** A textfield that appears over a beat column when editing the value. */
    JTextField valueField;

    /** A third editing textfield. */
    JTextField infoControlField;

    /** Vector for storing detected incoming OSC address messages. */
    private Vector<String> detectedAddresses = new Vector<String>(0, 1);

    /** Menu listener for clicks on add track menu items. */
    private AddTrackMenuListener addTrackListener = new AddTrackMenuListener();

    /** Single listener for all input events on the main panel. */
    private WindowInputListener inputListener = new WindowInputListener();

    /**
     * Main window constructor. The building of the GUI is done later in
     * run().
     */
    Window() {
        // Double-buffered panel.
        super(true);

    }

    /**
     * Perform initial set-up of app window and panels and build the menu bar
     * on the first run; repaint on later runs.
     */
    public final void run() {

        if (!this.built) {

            String docName = "Untitled";
            Session c;
            if (!(c = SequenceEditor2.getContent()).name.equals(""))
                docName = c.name;

            this.frame = new JFrame(Main.titlePrefix + " " + (AppConstants.showTrialBanner
                    ? AppConstants.editionName : "") + " - " + docName);
            this.frame.addComponentListener(new ResizeHandler());
            // Closing goes through CloseHandler and Main.closeApplication() instead of Swing disposing the
            // frame.
            this.frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE); // Parent
            // frame
            // handles
            // close events.
            this.frame.setLocationRelativeTo(null); // Positions the window
            // centred.
            this.frame.setBackground(AppConstants.whiteColor);
            this.frame.setIconImage(AppConstants.iconImage);
            this.frame.setJMenuBar(buildMenuBar());
            this.frame.setLocation(50, 50);
            this.frame.addWindowListener(new CloseHandler());

            // Add mouse and key listeners to the main panel.
            addKeyListener(this.inputListener);
            addMouseListener(this.inputListener);
            addMouseMotionListener(this.inputListener);
            addMouseWheelListener(this.inputListener);

            // Load values for window dimensions and set the size.
            setPreferredSize(new Dimension(AppConstants.windowWidth,
                    AppConstants.windowHeight));
            // With no layout manager, the editor fields and scroll bar appear only at the bounds
            // set on them explicitly.
            setLayout(null);
            this.frame.add(this);
            this.popupMenu = new JPopupMenu();

            // Create the value editor fields.
            createEditors();

            this.frame.pack();
            this.frame.setVisible(true);

            // Add a scroll bar.
            this.scrollBar = new JScrollBar(Scrollbar.VERTICAL, 30, 40, 0, 300);

            this.scrollBar
                    .addAdjustmentListener(new ScrollBarAdjustmentListener());
            this.scrollBar.addMouseListener(new ScrollBarMouseListener());
            this.scrollBar.setUnitIncrement(1);
            this.scrollBar.setBlockIncrement(1);

            this.scrollInsets = this.scrollBar.getInsets();
            // A 15 px strip on the right edge, running from the grid top to the bottom of the
            // panel.
            this.scrollBar.setBounds(getWidth() - 15 - this.scrollInsets.left,
                    Flags.gridTop - this.scrollInsets.top, 15,
                    getHeight() - Flags.gridTop - this.scrollInsets.bottom
                            - this.scrollInsets.top);

            add(this.scrollBar);

            // Stop TAB key behaviour from switching focus around. TAB is now
            // passed as a KeyEvent instead, so we can handle it ourselves.
            addFocusListener(new FocusHandler());
            // The panel needs focus to receive KeyListener events.
            requestFocusInWindow();

            // Set before the timer starts. Later calls to run(), such as the
            // invokeLater(Main.window) after menu actions, only repaint.
            this.built = true;

            this.repaintTimer.start();

            AppUtils.log("------- " + AppConstants.appName + " started -------");

        } else {
            repaint();
        }
    }

    /**
     * Callback from repaint timer. Load values from the data model. Will not
     * execute repaint if no change has been detected.
     * 
     * @param e
     *            The source event.
     */
    public final void actionPerformed(ActionEvent e) {

        // Frames are counted only while playing, so currentFps() reads 0 when stopped.
        if (this.playing)
            this.frameCount++;

        Session contentToRender = SequenceEditor2.getContent();
        if (contentToRender != null) {
            // Advances state before checking the caret and playhead, so they see this tick's
            // values. Repainting only when Flags reports a change keeps idle ticks cheap.
            Flags.advance(contentToRender);
            Flags.updateCaret(); // Check for a caret.
            Flags.updatePlayhead(); // Update the playhead.

            if (Flags.needsRepaint())
                repaint();
        }
    }

    /**
     * Paint the window. Applies a pending size change first, then paints the
     * current content, if any.
     * 
     * @param g
     *            Graphics instance from the superclass method.
     */
    protected final void paintComponent(Graphics g) {

        if (this.firstPaint) {
            AppUtils.log("First window painting.");
            this.firstPaint = false;
        }

        // Resize was run before the window was ready to scale.
        if (this.pendingSize != null) {
            setPreferredSize(this.pendingSize);
            this.frame.pack();
            this.pendingSize = null;
        }

        // With no content, nothing is painted, not even the background.
        if (SequenceEditor2.getContent() == null)
            return;

        super.paintComponent(g);

        Flags.paint(g);
    }

    /**
     * Tests run in order and the first match wins. All bounds are exclusive, so points exactly on
     * an edge fall through to later zones or OTHER.
     */
    final Zone zoneAt(Session c, int x, int y) {

        Zone zone;
        int gridTop = Flags.gridTop;

        if (x > AppConstants.gridLeft
                && x < AppConstants.gridLeft + Flags.measureTracks(c, 0) && y > gridTop
                && y < getHeight()) {

            zone = Zone.GRID;

        } else if (x > AppConstants.indexColumnLeft
                && x < AppConstants.indexColumnLeft + AppConstants.indexColumnWidth && y > gridTop
                && y < getHeight()) {

            zone = Zone.INDEX;

        } else if (x > AppConstants.indexColumnLeft
                && x < AppConstants.indexColumnLeft + AppConstants.indexColumnWidth
                && y > AppConstants.infoBarHeight && y < gridTop) {

            zone = Zone.ADDTRACK;

        } else if (x > AppConstants.gridLeft
                && x < AppConstants.gridLeft + Flags.measureTracks(c, 0)
                && y > AppConstants.infoBarHeight && y < gridTop) {

            zone = Zone.TITLES;

        } else if (x > getWidth() - 4 - AppConstants.inputOnImage.getWidth(null)
                && x < getWidth() && y > 0 && y < 24) {

            zone = Zone.CONNECTIONS;
        }

        else if (x > AppConstants.indexColumnLeft + 120 && x < this.frame.getWidth() && y > 0
                && y < AppConstants.infoBarHeight) {

            zone = Zone.INFOCONTROLS;

        } else {
            zone = Zone.OTHER;
        }

        return zone;
    }

    /**
     * Integer division. With infoBarHeight 40 and lineHeight 16, y = 72 gives row 2. Any y
     * less than one line above the header also truncates to 0.
     */
    public static int titleLevelAt(int y) {

        return (y - AppConstants.infoBarHeight) / AppConstants.lineHeight;
    }

    /**
     * Hit-tests the info bar from left to right using cumulative text widths. Each control is its
     * text width plus infoControlPadding on both sides. If infoControlPadding is 4 and the BPM text is 30 px
     * wide, control 0 ends at 133 + 30 + 4 = 167. Returns -1 past the last control.
     */
    static int infoControlAt(Session c, int x) {

        FontMetrics fontMetrics = Main.window.frame
                .getFontMetrics(AppConstants.boldCaptionFont);

        String statusString = Timing.bpm + "";
        int segWidth = fontMetrics.stringWidth(statusString);
        int ctlWidth = 133 + segWidth + AppConstants.infoControlPadding;

        if (x < ctlWidth)
            return 0;

        ctlWidth += AppConstants.infoControlPadding;
        segWidth = fontMetrics.stringWidth(Flags.gridSizeText());
        ctlWidth += segWidth + AppConstants.infoControlPadding;

        if (x < ctlWidth)
            return 1;

        ctlWidth += AppConstants.infoControlPadding;
        segWidth = fontMetrics.stringWidth(formatElapsed(c));
        ctlWidth += segWidth + AppConstants.infoControlPadding;

        if (x < ctlWidth)
            return 2;

        ctlWidth += AppConstants.infoControlPadding;
        segWidth = fontMetrics
                .stringWidth("Q = C" + (4 + Controller.octaveOffset / 12));
        ctlWidth += segWidth + AppConstants.infoControlPadding;

        if (x < ctlWidth)
            return 3;

        return -1;
    }

    private static String formatElapsed(Session c) {

        // Content without a selection shows zero elapsed time.
        if (c.selection == null)
            return "0:0.000";

        // Beats to seconds: (end - start) / bpm * 60, rounded to whole milliseconds below. Ten
        // beats at 120 BPM give 5 s, shown as "0:5.000". 61.5 s is shown as "1:1.500".
        double real = (c.selection[3] - c.selection[1]) / Timing.bpm * 60;
        double realDec = Math.round(real * 1000) / 1000.0;

        String elapsedTime = ((int) (realDec / 60)) + ":"
                + ((int) (realDec % 60.0)) + ".";

        if (realDec % 1.0 > 0)
            elapsedTime += String.format("%03d", Math.round(realDec % 1.0 * 1000));
        else
            elapsedTime += "000";

        return elapsedTime;

    }

    /**
     * Same left-to-right layout as infoControlAt(), but each box is text width + 2 * infoControlPadding
     * wide. The layout starts at AppConstants.maxValue, AppConstants.infoControlTop. An unknown index gets a
     * fixed 100x20 box at the origin.
     */
    static Rectangle infoControlBounds(Session c, int control) {

        FontMetrics fontMetrics = Main.window.frame
                .getFontMetrics(AppConstants.boldCaptionFont);

        int controlStart = AppConstants.maxValue;
        int controlTop = AppConstants.infoControlTop;
        int controlHeight = AppConstants.boldCaptionFont.getSize();

        String statusString = Timing.bpm + "";
        int segWidth = fontMetrics.stringWidth(statusString);

        if (control == 0)
            return new Rectangle(controlStart,
                    controlTop,
                    segWidth + (AppConstants.infoControlPadding << 1),
                    controlHeight);

        controlStart += segWidth + (AppConstants.infoControlPadding << 1);
        segWidth = fontMetrics.stringWidth(Flags.gridSizeText());

        if (control == 1)
            return new Rectangle(controlStart,
                    controlTop,
                    segWidth + (AppConstants.infoControlPadding << 1),
                    controlHeight);

        controlStart += segWidth + (AppConstants.infoControlPadding << 1);
        segWidth = fontMetrics.stringWidth(formatElapsed(c));

        if (control == 2)
            return new Rectangle(controlStart,
                    controlTop,
                    segWidth + (AppConstants.infoControlPadding << 1),
                    controlHeight);

        controlStart += segWidth + (AppConstants.infoControlPadding << 1);
        segWidth = fontMetrics
                .stringWidth("Q = C" + (4 + Controller.octaveOffset / 12));

        if (control == 3)
            return new Rectangle(controlStart,
                    controlTop,
                    segWidth + (AppConstants.infoControlPadding << 1),
                    controlHeight);

        return new Rectangle(0, 0, 100, 20);
    }

    static String infoControlText(Session c, int controlIndex) {

        switch (controlIndex) {

        case 0:
            return Timing.bpm + "";

        case 1:
            return Flags.gridSizeText();

        case 2:
            return formatElapsed(c);

        case 3:
            // Integer division truncates toward zero. An offset of 12 gives C5, 11 gives C4, and
            // -12 gives C3.
            int octave = 4 + Controller.octaveOffset / 12;
            return "Q = C" + octave;

        default:
            return "not a control";
        }
    }

    /**
     * Matches infoControlText() except that control 3 yields only the octave number ("5" rather
     * than "Q = C5").
     */
    static String infoControlValue(Session c, int controlIndex) {

        switch (controlIndex) {

        case 0:
            return Timing.bpm + "";

        case 1:
            return Flags.gridSizeText();

        case 2:
            return formatElapsed(c);

        case 3:
            int octave = 4 + Controller.octaveOffset / 12;
            return octave + "";

        default:
            return "not a control";
        }
    }

    /**
     * Construct the main application menu bar. Menu items are loaded from the
     * menuActions vector in Controller.
     * 
     * @return A Swing JMenuBar object instance.
     */
    private JMenuBar buildMenuBar() {

        // Define actions, each action handles one type of modification.
        Vector<ActionBinding> actions = Controller.menuActions;

        // Create menu bar.
        this.menuBar = new JMenuBar();
        this.menuBar.setFont(new Font(null, Font.PLAIN, 11));

        // Construct the menus and add all menu items to the built menu.
        for (ActionBinding action : actions) {

            // menuLocation has the form "/Category/Item" or "/Category/Submenu/Item". The leading
            // slash yields an empty first element, so the split gives 3 or 4 parts.
            String[] menuTree = action.menuLocation.split("/");

            // Create the category menu in the menu bar.
            if (menuTree.length == 3) {

                JMenu menuToAddTo = null;

                // Look for the menu in the menu bar.
                for (int i = 0; i < this.menuBar.getMenuCount(); i++) {
                    JMenu menu = this.menuBar.getMenu(i);
                    if (menu.getText().equals(menuTree[1])) {
                        menuToAddTo = menu;
                        break;
                    }
                }

                // If it does not exist, create the menu in the menu bar.
                if (menuToAddTo == null) {
                    menuToAddTo = new JMenu(menuTree[1]);
                    this.menuBar.add(menuToAddTo);
                }

                // Separator 2 goes before the item and separator 1 after it.
                if (action.separator == 2)
                    menuToAddTo.addSeparator();

                // Create an item to add to the menu.
                JMenuItem newItem = new JMenuItem(menuTree[2]);

                if (action.keyStroke != null)
                    newItem.setAccelerator(action.keyStroke);

                newItem.addActionListener(this.inputListener);

                menuToAddTo.add(newItem);

                // Undo/redo items need a reference for menu switching.
                if (newItem.getText().equals("Undo"))
                    this.undoItem = newItem;

                if (newItem.getText().equals("Redo"))
                    this.redoItem = newItem;

                if (action.separator == 1)
                    menuToAddTo.addSeparator();

                // Map the menu item click to an action.
                Controller.menuItemActions.put(newItem, action.type);

            }

            // Create a submenu within a category.
            else if (menuTree.length == 4) {

                // Look for the selected category in the menu bar.
                JMenu menuToAddTo = null;
                for (int i = 0; i < this.menuBar.getMenuCount(); i++) {
                    JMenu menu = this.menuBar.getMenu(i);
                    if (menu.getText().equals(menuTree[1])) {
                        menuToAddTo = menu;
                        break;
                    }
                }

                // If it does not exist, create the category in the menu bar.
                if (menuToAddTo == null) {
                    menuToAddTo = new JMenu(menuTree[1]);
                    this.menuBar.add(menuToAddTo);
                }

                // Look for the selected submenu in the category menu.
                JMenu submenuToAddTo = null;
                for (int i = 0; i < menuToAddTo.getItemCount(); i++) {
                    // Separators come back as null from getItem(). Only exact JMenu instances
                    // count as submenus.
                    if (menuToAddTo.getItem(i) == null
                            || !menuToAddTo.getItem(i).getClass()
                                    .equals(JMenu.class))
                        continue;

                    JMenu menu = (JMenu) menuToAddTo.getItem(i);
                    if (menu.getText().equals(menuTree[2])) {
                        submenuToAddTo = menu;
                        break;
                    }
                }

                // If it does not exist, create the submenu in the category.
                if (submenuToAddTo == null) {
                    submenuToAddTo = new JMenu(menuTree[2]);
                    menuToAddTo.add(submenuToAddTo);
                }

                if (action.separator == 2)
                    submenuToAddTo.addSeparator();

                // Create an item to add to the menu/submenu.
                JMenuItem newItem = new JMenuItem(menuTree[3]);
                if (action.keyStroke != null)
                    newItem.setAccelerator(action.keyStroke);
                newItem.addActionListener(this.inputListener);

                // Add the item to menu/submenu and map to action.
                submenuToAddTo.add(newItem);

                if (action.separator == 1)
                    submenuToAddTo.addSeparator();

                Controller.menuItemActions.put(newItem, action.type);
            } else {
                AppUtils.log("menu location error: " + action.menuLocation);
            }
        }

        // A settings menu is created but not added to the menu bar.
        new JMenu("Settings");

        // Create the help menu.
        JMenu helpMenu = new JMenu("Help");
        JMenuItem helpItem;

        // These items are not in menuItemActions. WindowInputListener matches them by label, so
        // both places must use the same text.
        helpItem = new JMenuItem("Online Help");
        helpItem.addActionListener(this.inputListener);
        helpMenu.add(helpItem);

        helpItem = new JMenuItem("Open Log File");
        helpItem.addActionListener(this.inputListener);
        helpMenu.add(helpItem);

        if (Main.osType != 2) {
            helpMenu.addSeparator();
            helpItem = new JMenuItem("About OSCseq");
            helpItem.addActionListener(this.inputListener);
            helpMenu.add(helpItem);
        }

        if (AppConstants.showTrialBanner) {
            helpMenu.addSeparator();
            helpItem = new JMenuItem("Buy OSCseq");
            helpItem.addActionListener(this.inputListener);
            helpMenu.add(helpItem);
        }

        this.menuBar.add(helpMenu);

        return this.menuBar;
    }

    /**
     * Refresh the menu with detected incoming global OSC message addresses.
     * 
     * @param newShow
     *            Whether to show the menu now, can be false to refresh an open
     *            menu, void if menu is hidden.
     */
    final void refreshAddressMenu(boolean newShow) {

        // Guard statements.
        if (this.popupMenu == null)
            return;

        // With newShow false, a hidden menu is left alone, and only an open menu is rebuilt.
        if (!newShow && !this.popupMenu.isShowing())
            return;

        // Request recent incoming addresses from detector.
        this.detectedAddresses = SelectionEditor.getUnknownMessages();

        // Defer menu building and showing.
        SwingUtilities.invokeLater(new Runnable() {
            public final void run() {
                showAddressMenu();
            }
        });
    }

    /**
     * Build and show the add track menu under the Add Track button.
     * <p>
     * Note: menu building is done on the EDT, so it does not need to be
     * thread-safe.
     */
    private void showAddressMenu() {

        // The menu is rebuilt from scratch each time from detectedAddresses.
        this.popupMenu.removeAll();

        // Add detected incoming addresses, if any were found.
        if (this.detectedAddresses.size() > 0) {

            this.popupMenu.add(buildDetectedMenu(this.detectedAddresses));

            // Add menu item for resetting detected addresses.
            JMenuItem menuItem = new JMenuItem(RESET_LABEL);
            menuItem.addActionListener(this.addTrackListener);
            this.popupMenu.add(menuItem);

            this.popupMenu.addSeparator();
        }

        // Add menu item for creating a track with no name.
        JMenuItem newMenuItem = new JMenuItem(NEW_TRACK_LABEL);
        newMenuItem.addActionListener(this.addTrackListener);
        this.popupMenu.add(newMenuItem);

        // Repack an open menu, or show it below the menu bar.
        if (this.popupMenu.isShowing()) {
            this.popupMenu.pack();
        } else {
            // Coordinates are relative to the frame, which includes the menu bar, so its height is
            // added.
            this.popupMenu.show(this.frame, 4, AppConstants.infoBarHeight
                    + this.menuBar.getHeight());
        }
    }

    /**
     * Builds a Swing JMenu item containing sub menu items representing the
     * tree-structure of addresses found in the supplied addresses structure.
     * 
     * @param addresses
     *            Vector of address strings, each with '/' separating
     *            sub-addresses.
     * @return An instantiated JMenu instance with items built from the supplied
     *         addresses.
     */
    private JMenu buildDetectedMenu(Vector<String> addresses) {

        // The root label "Detected" is also where AddTrackMenuListener stops walking upward.
        JMenu newRootItem = new JMenu("Detected");

        for (String subAddress : addresses) {

            // Addresses are expected to begin with '/'. The empty first element is dropped, so
            // "/a/b/c" gives [a, b, c].
            String[] addressNodes = subAddress.split("/");
            String[] newAddressNodes = new String[addressNodes.length - 1];
            for (int i = 0; i < newAddressNodes.length; i++) {
                newAddressNodes[i] = addressNodes[i + 1];
            }

            addAddressNodes(newAddressNodes, newRootItem);
        }

        return newRootItem;
    }

    /**
     * Recursively adds leaves and branches of supplied address string array to
     * a submenu of the supplied parent menu.
     * 
     * @param addressNodes
     *            String array of sub-address nodes.
     * @param menuToAddTo
     *            Next menu object in the tree to add connections to, passed in
     *            on each recursive call.
     */
    private void addAddressNodes(String[] addressNodes, JMenu menuToAddTo) {

        JMenuItem toAdd = null;

        for (int i = 0; i < menuToAddTo.getItemCount(); i++) {

            JMenuItem itemToCheck = menuToAddTo.getItem(i);
            // An item with a matching name is reused. A JMenu is preferred, because only a branch
            // can take children.
            if (itemToCheck.getText().equals(addressNodes[0])) {
                toAdd = itemToCheck;
                if (itemToCheck.getClass().equals(JMenu.class))
                    break;
            }
        }

        if (addressNodes.length > 1) {

            if (toAdd == null) {
                toAdd = new JMenu(addressNodes[0]);
                menuToAddTo.add(toAdd);
            } else if (!toAdd.getClass().equals(JMenu.class)) {
                toAdd = new JMenu(addressNodes[0]);
                menuToAddTo.add(toAdd);
            }

            // Recursively build sub folders with remaining nodes.
            String[] newAddressNodes = new String[addressNodes.length - 1];
            for (int i = 0; i < newAddressNodes.length; i++)
                newAddressNodes[i] = addressNodes[i + 1];
            addAddressNodes(newAddressNodes, (JMenu) toAdd);

        } else if (addressNodes.length == 1) {

            if (toAdd == null) {
                toAdd = new JMenuItem(addressNodes[0]);
                toAdd.addActionListener(this.addTrackListener); // Only add
                // menu
                // listener to
                // leaves, not
                // branches.
            }

            // An existing leaf is added again rather than duplicated.
            menuToAddTo.add(toAdd);
        }
    }

    /**
     * Measure and return the current frame rate.
     * 
     * @return The current FPS.
     */
    final int currentFps() {

        long now = System.currentTimeMillis();

        // Frames over elapsed seconds in the current window. 15 frames in 500 ms give 30.
        int fps = (int) (this.frameCount / ((float) (now - this.fpsWindowStart) / 1000.0f));

        // The count restarts once a window has run longer than 500 ms.
        if (now > this.fpsWindowStart + 500) {
            this.frameCount = 0;
            this.fpsWindowStart = now;
        }

        return fps;
    }

    /**
     * Requests a repaint of the main window, e.g. after the devices changed.
     */
    final void refresh() {
        Flags.redrawNeeded = true;
        repaint();
    }

    /**
     * Stop the repaint timer and dispose of the frame.
     */
    final void closeWindow() {

        // Stopped before dispose so that no tick runs against a disposed frame.
        this.repaintTimer.stop();
        this.frame.dispose();
    }

    /**
     * Safely updates the size of the window at a point when it's ready to
     * resize, i.e. the following paint call.
     */
    final void setPendingSize(int width, int height) {

        // Applied in the next paintComponent(). The scroll bar is updated now using the current
        // panel size.
        this.pendingSize = new Dimension(width, height);

        updateScrollBar();
    }

    /**
     * Create and configure the three value fields used over the paint area
     * and add them to the window.
     */
    private void createEditors() {

        // Create and configure the value editing TextField.
        this.valueField = new JTextField("-none-");
        this.valueField.setVisible(false);
        this.valueField.addActionListener(this.inputListener);
        this.valueField.addKeyListener(this.inputListener);
        this.valueField.addFocusListener(this.inputListener);
        this.valueField.setFont(AppConstants.titleFont);
        add(this.valueField);

        // Create and configure the group editing TextField.
        this.groupField = new JTextField("-none-");
        this.groupField.setVisible(false);
        this.groupField.addActionListener(this.inputListener);
        this.groupField.addKeyListener(this.inputListener);
        this.groupField.addFocusListener(this.inputListener);
        this.groupField.setFont(AppConstants.boldFont);
        add(this.groupField);

        // Create and configure the info control editing TextField.
        this.infoControlField = new JTextField("-none-");
        this.infoControlField.setVisible(false);
        this.infoControlField.addActionListener(this.inputListener);
        this.infoControlField.addKeyListener(this.inputListener);
        this.infoControlField.addFocusListener(this.inputListener);
        this.infoControlField.setFont(AppConstants.tinyFont);
        add(this.infoControlField);
    }

    /**
     * Update the scroll bar range, visibility and bounds from the current
     * content and view.
     */
    final void updateScrollBar() {

        if (this.scrollBar == null)
            return;

        boolean scrollBarNeeded = false;

        double min, max;

        // Get start and end values.
        Session c;
        if ((c = SequenceEditor2.getContent()) != null
                && c.events.size() != 0) {

            // The events are taken to be sorted by beat, so the first and last elements give the
            // earliest and latest beats.
            double eventMin = c.events.firstElement().beat;
            double eventMax = c.events.lastElement().beat;

            // Pads two scroll units past the outermost event or loop point, so the ends can be
            // scrolled slightly beyond the content.
            min = Math.min(eventMin, Timing.loopRange[0]) - Main.stepScale * 2;
            max = Math.max(eventMax, Timing.loopRange[1]) + Main.stepScale * 2;

        } else {
            min = Timing.loopRange[0];
            max = Timing.loopRange[1];
        }

        // Keep minimum scroll start equal to current start range.
        final double minScroll = Math.min(min, Flags.displayBounds[1]);
        final double maxScroll = Math.max(max, Flags.displayBounds[3]);

        double[] limits = { minScroll, maxScroll };

        if (limits[0] < Flags.displayBounds[1] || limits[1] > Flags.displayBounds[3])
            scrollBarNeeded = true;

        // The bar is shown only when the range reaches past the view, i.e. there is something to
        // scroll to.
        this.scrollBar.setVisible(scrollBarNeeded);

        // Beats map to scroll bar units as beat / stepScale * 100. With a stepScale of 0.25,
        // beat 4 becomes 1600. The cast truncates toward zero.
        this.scrollBar.setMinimum((int) (limits[0] / Main.stepScale * 100));
        this.scrollBar.setMaximum((int) (limits[1] / Main.stepScale * 100));
        this.scrollBar.setVisibleAmount((int) ((Flags.displayBounds[3]
                - Flags.displayBounds[1]) / Main.stepScale * 100));
        this.scrollBar.setValue((int) (Flags.displayBounds[1] / Main.stepScale * 100));

        int scrollBarRange = getHeight() - Flags.gridTop
                - this.scrollInsets.bottom - this.scrollInsets.top;

        this.scrollBar.setBounds(getWidth() - 15 - this.scrollInsets.left,
                Flags.gridTop - this.scrollInsets.top, 15, scrollBarRange);
    }

    private static double[] computeScrollLimits() {

        double scrollBarMin, scrollBarMax;

        Session c;
        if ((c = SequenceEditor2.getContent()) != null
                && c.events.size() != 0) {

            double minVal = c.events.firstElement().beat;
            double maxVal = c.events.lastElement().beat;

            scrollBarMin = Math.min(minVal, Timing.loopRange[0])
                    - Main.stepScale * 2;
            scrollBarMax = Math.max(maxVal, Timing.loopRange[1])
                    + Main.stepScale * 2;

        } else {
            scrollBarMin = Timing.loopRange[0];
            scrollBarMax = Timing.loopRange[1];
        }

        // Keep minimum scroll start equal to current start range.
        double min = Math.min(scrollBarMin, Flags.displayBounds[1]);
        double max = Math.max(scrollBarMax, Flags.displayBounds[3]);

        return new double[] { min, max };
    }

    public class AddTrackMenuListener implements ActionListener {

        private Window owner;

        /**
         * When a menu item in the add track menu is clicked, adds a new track
         * with the name of the item clicked as address name prefix.
         */
        public void actionPerformed(ActionEvent e) {

            // The fixed labels are checked before address items.
            if (e.getActionCommand().equals(RESET_LABEL)) {
                SelectionEditor.clearUnknownMessages();
                return;
            } else if (e.getActionCommand().equals(NEW_TRACK_LABEL)) {
                SequenceEditor2.queueAddTrack(0, "/New");
                return;
            }

            Vector<String> address = new Vector<String>(0, 1);

            // Add the title of the clicked menu item.
            JMenuItem toAdd = (JMenuItem) e.getSource();
            address.add(0, toAdd.getText());

            // Iterate up the menu item parents to traverse address root and
            // add all names to a Vector.
            while (toAdd.getParent().getClass().equals(JPopupMenu.class)) {
                toAdd = (JMenu) ((JPopupMenu) toAdd.getParent()).getInvoker();
                if (toAdd.getText().equals("Detected"))
                    break;
                address.add(0, toAdd.getText());
            }

            // Add a track with the sequence.
            SequenceEditor2.queueAddTrack(0, address);
        }
    }

    private final class ResizeHandler extends ComponentAdapter {

        private Window owner;

        private ResizeHandler() {
            this.owner = Window.this;
        }

        @Override
        public final void componentResized(ComponentEvent e) {
            super.componentResized(e);

            Session c = SequenceEditor2.getContent();
            // The viewport is updated only after run() has started the timer and content exists.
            // The scroll bar and layout are refreshed on every resize.
            if (this.owner.repaintTimer.isRunning() && c != null) {
                Flags.updateViewport(c);
            }

            this.owner.updateScrollBar();

            Flags.layoutDirty = true;
        }
    }

    public class ScrollBarAdjustmentListener implements AdjustmentListener {

        private Window owner;

        public ScrollBarAdjustmentListener() {
            this.owner = Window.this;
        }

        public void adjustmentValueChanged(AdjustmentEvent e) {

            // Only drags started on the bar count. The setValue() calls in updateScrollBar() also
            // fire adjustment events, and this guard keeps them from moving the view.
            if (!this.owner.scrolling)
                return;

            int offset = this.owner.scrollBar.getValue()
                    - this.owner.scrollStartValue;

            // Scroll bar units are hundredths of Main.stepScale, matching updateScrollBar(). With
            // a stepScale of 0.25, a drag of 200 units moves the view by 0.5 beats.
            double scrolledBeats = offset * Main.stepScale / 100.0;

            Flags.displayBounds[1] = this.owner.scrollStartBeat + scrolledBeats;
            // The end is recomputed from the new start, so a drag moves the view without changing
            // its width.
            Flags.displayBounds[3] = Flags.displayBounds[1] + Flags.getGridHeight()
                    * Main.stepScale;

            Flags.scrollDirty = true;
        }
    }

    public class ScrollBarMouseListener implements MouseListener {

        private Window owner;

        public ScrollBarMouseListener() {
            this.owner = Window.this;
        }

        public void mouseClicked(MouseEvent arg0) {
        }

        public void mouseEntered(MouseEvent arg0) {
        }

        public void mouseExited(MouseEvent arg0) {
        }

        public void mousePressed(MouseEvent arg0) {

            // Records the bar value and view start at press time. The drag is applied as an offset
            // from these values.
            this.owner.scrollStartValue = this.owner.scrollBar.getValue();
            this.owner.scrollStartBeat = Flags.displayBounds[1];
            this.owner.scrolling = true;
        }

        public void mouseReleased(MouseEvent arg0) {

            this.owner.scrolling = false;
            this.owner.scrollStartBeat = 0;
            // Resyncs the range and thumb with the view after a drag.
            this.owner.updateScrollBar();
        }
    }

    private final class FocusHandler implements FocusListener {

        private Window owner;

        @Override
        public final void focusGained(FocusEvent e) {
            // Disables focus traversal on whichever component gained focus, so TAB arrives as a
            // KeyEvent.
            e.getComponent().setFocusTraversalKeysEnabled(false);
        }

        @Override
        public final void focusLost(FocusEvent e) {

            // No implementation.
        }
    }

    public class WindowInputListener implements ActionListener, FocusListener,
            KeyListener, MouseListener, MouseMotionListener, MouseWheelListener {

        private Window owner;

        public WindowInputListener() {
            this.owner = Window.this;
        }

        public void actionPerformed(ActionEvent e) {

            // Exact class match. Enter in the group or value field commits the edit.
            if (e.getSource().getClass().equals(JTextField.class)) {

                if (e.getSource().equals(this.owner.groupField)) {

                    Controller.closeGroupEditor(true);

                } else if (e.getSource().equals(this.owner.valueField)) {

                    Session c = SequenceEditor2.getContent();
                    Controller.closeValueEditor(c, true);
                }
            }

            else if (e.getSource().getClass().equals(JMenuItem.class)) {

                JMenuItem item = (JMenuItem) e.getSource();

                ActionBinding.ActionType type;
                // Mapped menu actions take precedence over label matching.
                if ((type = Controller.menuItemActions.get(item)) != null) {
                    Controller.doUserAction(type);
                } else if (e.getActionCommand().equals("Online Help")) {
                    Main.openManual();
                } else if (e.getActionCommand().equals("Open Log File")) {
                    Main.openLogFile();
                } else if (e.getActionCommand().equals("Buy OSCseq")) {
                    Main.buyPrompt();
                } else if (e.getActionCommand().equals("About OSCseq")) {
                    Main.showAbout();
                }

                // Run a delayed window repaint, because some menu actions may
                // have changed values pending repaint.
                SwingUtilities.invokeLater(Main.window);
            }
        }

        public void focusGained(FocusEvent e) {

            if (e.getSource().equals(this.owner.valueField))
                Controller.updateValueBoxCaret();
        }

        public void mouseClicked(MouseEvent e) {
            Controller.handleMouseClick(e);
        }

        public void mousePressed(MouseEvent e) {
            Controller.handleMousePress(e);
        }

        public void mouseReleased(MouseEvent e) {
            Controller.handleMouseRelease(e);
        }

        public void mouseEntered(MouseEvent e) {
        }

        public void mouseExited(MouseEvent e) {
        }

        public void mouseWheelMoved(MouseWheelEvent e) {
            Controller.handleMouseWheel(e);
        }

        public void mouseDragged(MouseEvent e) {
            Controller.handleMouseDrag(e);
        }

        public void mouseMoved(MouseEvent e) {

            // No implementation.
        }

        public void keyPressed(KeyEvent e) {
            Controller.handleKeyPress(e);
        }

        public void keyReleased(KeyEvent e) {
            // Any key release cancels typing.
            Controller.cancelTyping();
        }

        public void keyTyped(KeyEvent e) {
            Controller.handleKeyTyped(e);
        }

        public void focusLost(FocusEvent e) {

            // No implementation.
        }
    }

    private final class CloseHandler extends WindowAdapter {

        private Window owner;

        @Override
        public final void windowClosing(WindowEvent e) {
            AppUtils.log("Close request from window handler.");
            Main.closeApplication();
        }
    }

    enum Zone {
        GRID, INDEX, TITLES, ADDTRACK, OTHER, INFOCONTROLS, CONNECTIONS
    }
}
