/*
 * Starts the sequencer and serves as its static hub. The constructor picks the platform, sets the
 * look and feel, resolves the log and settings paths and registers the Mac menu handlers. It then
 * builds the editor state, the window, networking, the timing thread and optional device
 * detection, in that order. Incoming OSC packets reach handlePacket, which turns /oscseq addresses
 * into transport, tempo and track-clear actions and records other messages onto armed tracks as
 * queued events. Finished edits come back through deployContent, which installs the new Session
 * under Flags.renderLock and refreshes sorting, undo history, titles and menus. The remaining
 * methods keep at most one instance of each dialog in static fields and handle loading, saving and
 * shutdown.
 */
package nl.lorvitro.oscseq;

import com.apple.eawt.AboutHandler;
import com.apple.eawt.AppEvent;
import com.apple.eawt.Application;
import com.apple.eawt.PreferencesHandler;
import com.apple.eawt.QuitHandler;
import com.apple.eawt.QuitResponse;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.KeyboardFocusManager;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * All state is static, so the one instance made in main is never used after the constructor
 * returns.
 */
class Main {
    /**
     * handlePacket logs a warning when a packet's time tag is more than this many milliseconds
     * before or after the local clock. A time tag that converts to 0 skips the check.
     */
    private static final int DRIFT_LIMIT_MS = 1000;

    /**
     * deployContent, updateTitle and closeApplication dereference this field, so the constructor
     * must set it before edits are deployed.
     */
    static Window window = null; // global for the GUI
    /**
     * Non-null only while the connections dialog is open. showConnectionsDialog creates it and
     * closeConnectionsDialog disposes it and sets it back to null, so the field doubles as the
     * open flag.
     */
    static ConnectionsDialog devicesDialog = null;
    /**
     * Like devicesDialog, each of these fields is non-null only while its window is open, which
     * keeps at most one window of each kind.
     */
    private static TrackSettingsWindow trackSettings = null;
    private static ColorPicker colorPicker = null;
    private static PreferencesDialog preferences = null;
    private static AboutWindow aboutWindow = null;
    /**
     * 0 for other systems, 1 for Windows, 2 for Mac OS X. The settings path, the Mac handlers, the
     * device-detection check and the file-name split in closeApplication all branch on it.
     */
    static int osType = 0;
    private static String lastPath;
    /**
     * Starts every window title. setServiceName replaces it and re-titles the windows on the Swing
     * thread.
     */
    static String titlePrefix = AppConstants.appName; 
    static double stepScale = 1.0;

    /**
     * Set once by the constructor. The same flag gates starting DeviceFinder at startup and
     * stopping it in closeApplication, so stopDetecting runs only if detecting was started.
     */
    static boolean bonjourAvailable = false;

    /**
     * The two relative paths below are fallbacks. The constructor replaces them with files in the
     * per-user settings directory when that directory exists or can be created.
     */
    public static boolean logEnabled = true;
    public static String logPath = "localLog.txt";
    public static String settingsPath =  "localSettings.xml";

    /**
     * Counts deployments only up to 3. Just the first three deployContent calls log their way
     * through the render lock, and then the counter stops rising.
     */
    private static int deployCount = 0; // used for logging

    private Main instance;
    
    /**
     * Constructing Main performs the whole startup.
     */
    public static void main(String[] args) {
        new Main();
    }
    
    /**
     * Order matters. osType is set first because the settings path, the Mac handlers and the
     * device check all read it. The log file is cleared only after logPath has its final value.
     */
    public Main() {
        // determine OS before doing anything else.
        if (System.getProperty("os.name").startsWith("Windows"))
            osType = 1;
        else if (System.getProperty("os.name").startsWith("Mac OS X"))
            osType = 2;
        
        // set default Look and Feel
        try {
            // A failure here is reported but is not fatal, and Swing keeps its default look and
            // feel.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (ClassNotFoundException ex) {
            AppUtils.reportError ("Failed to set native look and feel");
            ex.printStackTrace();
        } catch (InstantiationException ex) {
            AppUtils.reportError ("Failed to set native look and feel");
            ex.printStackTrace();
        } catch (IllegalAccessException ex) {
            AppUtils.reportError ("Failed to set native look and feel");
            ex.printStackTrace();
        } catch (UnsupportedLookAndFeelException ex) {
            AppUtils.reportError ("Failed to set native look and feel");
            ex.printStackTrace();
        }
        
        // initialize Log and Settings file paths.
        String settingsDir = "";
        // Windows uses a folder under APPDATA and Mac one under Application Support. Other systems
        // leave settingsDir empty, so the relative defaults stay in use.
        if (osType == 1) { // windows
            settingsDir = System.getenv("APPDATA") + "\\OSCseq\\";
        } else if (osType == 2) { // mac
            settingsDir = System.getProperty("user.home") +"/Library/Application Support/OSCseq";
        }
        
        // When the directory can't be made, including on systems with no settings dir, the
        // relative defaults localLog.txt and localSettings.xml stay in use; only a settings dir
        // that fails is reported.
        if (!(new File(settingsDir)).isDirectory()) {
            if (!(new File(settingsDir)).mkdirs()) {
                if (!settingsDir.equals(""))
                    AppUtils.showErrorDialog ("Failed to create directory " + settingsDir);
            } else {
                logPath = settingsDir + "/log.txt";
                settingsPath = settingsDir + "/settings.xml";
            }
        } else {
            logPath = settingsDir + "/log.txt";
            settingsPath = settingsDir + "/settings.xml";
        }

        // Clearing happens after the path is resolved, so it acts on the same file the following
        // log calls write to.
        AppUtils.clearLogFile();
        AppUtils.log("Using log file path " + logPath);
        AppUtils.log("Using settings file path " + settingsPath);
        
        // log platform information
        AppUtils.log ("Running on " + System.getProperty("os.name") + " " + System.getProperty("os.version") + ", " + System.getProperty("os.arch") + " architechure");
        // Kept for the Bonjour version check further down.
        String osVersion = System.getProperty("os.version");
        AppUtils.log("OS Version = " + osVersion);
        String prop;
        prop = System.getProperty("java.version");
        AppUtils.log("Java Version = " + prop);
        prop = System.getProperty("java.class.path");
        AppUtils.log("Classpath = " + prop);
        prop = System.getProperty("java.ext.dirs");
        AppUtils.log("Ext dirs = " + prop);

        // The screen-menu-bar property is set here, before Window is created later in this
        // constructor. The handlers route the application menu's About, Preferences and Quit items
        // to showAbout, showPreferences and closeApplication.
        if (osType == 2) {
            System.setProperty("apple.laf.useScreenMenuBar", "true");
            try {
                Application app = Application.getApplication();
                app.setAboutHandler(new AboutHandler() {
                    @Override
                    public final void handleAbout(AppEvent.AboutEvent event) {
                        Main.showAbout();
                    }
                });
                app.setPreferencesHandler(new PreferencesHandler() {
                    @Override
                    public final void handlePreferences(AppEvent.PreferencesEvent event) {
                        Main.showPreferences();
                    }
                });
                app.setQuitHandler(new QuitHandler() {
                    @Override
                    public final void handleQuitRequestWith(AppEvent.QuitEvent event, QuitResponse reponse) {
                        // closeApplication ends in System.exit(0) when it runs to completion.
                        // Reaching the next line therefore means the user cancelled or the save
                        // failed, so the quit is cancelled and the program keeps running.
                        Main.closeApplication();
                        // after successful quit, the application should have terminated
                        AppUtils.reportError("Quit request failed to quit program");
                        reponse.cancelQuit();
                    }
                } );
            } catch (Exception ex) {
                // Any exception from the Apple-specific API is reported, and startup continues
                // without these handlers.
                AppUtils.reportError("Failed applying Mac OS specific methods.");
            }

        }

        
        // check if we can run Bonjour
        if (isBonjourAvailable(osType, osVersion)) {
            bonjourAvailable = true;
        } else {
            AppUtils.log("Bonjour not available on this Mac OS version. Use 10.6 or later");
        }

        // initialize the core
        SequenceEditor2.undoStack.add(SequenceEditor2.getContent());
        SequenceEditor2.initImageCache();

        // initialize the GUI
        window = new Window();
        Controller.initTransportButtons();
        Controller.initActions();

        AppUtils.loadGlobalSettings();
        AppUtils.log("Settings loaded.");

        OscNetwork.start();
        OscNetwork.startPingTimer();
        
        Timing.startThread();
        
        // Device detection starts last, and only if the platform check passed.
        if (bonjourAvailable) {
            DeviceFinder.startDetecting();
        }
    }

    /**
     * Windows always qualifies. Mac qualifies when the second dot-separated part of os.version is
     * at least 6: "10.6.8" splits into 10, 6 and 8, and 6 passes, while "10.5" fails. A
     * non-numeric second part, a version without a dot, or any other system returns false.
     */
    private static boolean isBonjourAvailable(int os, String version) {
        // check if we can run the DeviceFinder
        if (os == 2) { // only in Mac OS 10.6 or later
            String versionComponents[] = version.split("\\.");
            if (versionComponents.length >= 2) {
                try {
                    int secondVersionInt = Integer.parseInt(versionComponents[1]);
                    if (secondVersionInt >= 6) {
                        return true;
                    }
                } catch (NumberFormatException ex) {
                    // not available
                }
            }
        } else if (os == 1) { // windows
            return true;
        }
        return false;
    }


    // ***** Handling incoming messages *****

    static void handlePacket (OscPacket packet) {
        // The session is fetched once, so every message in the packet is matched against the same
        // snapshot of tracks.
        Session content = SequenceEditor2.getContent();

        // compare destination to now, and notify user if wrong, perhaps the timetag is 0 (meaning immediate).
        long packetMs = OscPacket.timeTagToMillis(packet.timeTag);
        Date now = new Date();

        // For example, a packet stamped 1500 ms before now logs "1.5 seconds difference". A
        // negative figure means the stamp lies in the future.
        if (packetMs != 0 && Math.abs(now.getTime() - packetMs) > DRIFT_LIMIT_MS) {
            DateFormat format = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
            AppUtils.log("Warning: packets received with " + ((now.getTime() - packetMs) / 1000.0) + " seconds difference, at " + format.format(now));
        }

        // Each message is handled on its own. A malformed one is reported and skipped, and the
        // rest of the packet is still processed.
        for (OscMessage msg : packet.messages) {

            if (msg.address.startsWith("/") == false) {
                AppUtils.reportError("Received message without preceding '/' : " + msg.address);
                continue;
            }
            // Handle system messages
            if (msg.address.startsWith("/oscseq")) {
                boolean valid = false;
                OscMessage sysMsg = msg;
                // "/oscseq/tempo" splits into "", "oscseq" and "tempo".
                String path[] = msg.address.split("/");

                if (path.length == 3 && path[1].equals("oscseq")) { // there are three path components, the first empty because the address begins with a slash.
                    if (path[2].equals("doplay")) {
                        valid = true;
                        Controller.doUserAction(ActionBinding.ActionType.DOPLAY);
                    }
                    else if (path[2].equals("dostop")) {
                        valid = true;
                        Controller.doUserAction(ActionBinding.ActionType.DOSTOP);
                    }
                    else if (path[2].equals("cleartrack")) {
                        valid = true;
                        // A cleartrack whose argument is missing or not a single Integer is
                        // reported, like the other system messages with a wrong argument.
                        if (sysMsg.arguments.size() == 1 && sysMsg.arguments.get(0) instanceof Integer) {
                            // The Integer's text is parsed again and shifted from 1-based to
                            // 0-based, so argument 1 clears track 0.
                            int track = Integer.parseInt(sysMsg.arguments.get(0).toString()) - 1;
                            Controller.doUserActionAt(ActionBinding.ActionType.CLEARTRACK, track);
                        } else
                            AppUtils.reportError (sysMsg + " is no valid cleartrack system message, 1 int argument expected.");
                    }

                    else if (path[2].equals("back")) {
                        valid = true;
                        Controller.doUserAction(ActionBinding.ActionType.BACK);
                    }
                    else if (path[2].equals("play")) {
                        valid = true;
                        // Only a value above 0.0 starts play. For example, 1 or 0.5 plays, while 0
                        // or -1 stops.
                        Vector<Atom> args = sysMsg.arguments();
                        if (args.size() != 1)
                            AppUtils.reportError (sysMsg + " is no valid play system message, 1 argument expected.");
                        else if (args.get(0).type != Atom.AtomType.FLOAT && args.get(0).type != Atom.AtomType.INT)
                            AppUtils.reportError (sysMsg + " is no valid play system message, int or float argument expected.");
                        else {
                            boolean playing = args.get(0).asDouble() > 0.0;
                            SelectionEditor.setPlayingState(playing);
                            if (Controller.updateControlStates())
                                Flags.redrawNeeded = true;
                        }
                    }
                    else if (path[2].equals("record")) {
                        valid = true;
                        Vector<Atom> args = sysMsg.arguments();
                        if (args.size() != 1)
                            AppUtils.reportError (sysMsg + " is no valid record system message, 1 argument expected.");
                        else if (args.get(0).type != Atom.AtomType.FLOAT && args.get(0).type != Atom.AtomType.INT)
                            AppUtils.reportError (sysMsg + " is no valid record system message, int or float argument expected.");
                        else {
                            // The record message drives the record state.
                            boolean recording = args.get(0).asDouble() > 0.0;
                            // Uses the same threshold as play: any int or float above 0.0 turns
                            // recording on.
                            SelectionEditor.setRecording(recording);
                            if (Controller.updateControlStates())
                                Flags.redrawNeeded = true;
                        }
                    }
                    else if (path[2].equals("tempo")) {
                        valid = true;
                        Vector<Atom> args = sysMsg.arguments();
                        if (args.size() != 1)
                            AppUtils.reportError (sysMsg + " is no valid tempo system message, 1 argument expected.");
                        else if (args.get(0).type != Atom.AtomType.FLOAT && args.get(0).type != Atom.AtomType.INT)
                            AppUtils.reportError (sysMsg + " is no valid tempo system message, int or float argument expected.");
                        else {
                            double bpm = args.get(0).asDouble();
                            // The tempo is cast to float, and the value read back from Timing.bpm
                            // is what gets broadcast.
                            Timing.setBpm((float) bpm);
                            OscNetwork.sendTempo(Timing.bpm);
                        }
                    }
                } else {
                    AppUtils.reportError ("No system message");
                }
                                    
                // valid stays false for an unknown command under /oscseq and for malformed paths.
                // These get this general error, which follows the "No system message" report in
                // the malformed case.
                if (valid == false)
                    AppUtils.reportError (msg + " is no valid system message.");
                // Makes sure system messages never reach track matching or the unknown-message
                // list.
                continue;
            }
            // lookup receiving track here, if it is known.
            // If the track is unknown, add it to the list of unknown messages.

            // Handle playback and recording
            boolean knownTrack = false;
            // Scans every track from last to first without stopping at a match, so several tracks
            // sharing one address all receive the message.
            for (int j = content.tracks.size() - 1; j >= 0; --j) {
                Track thisTrack = SequenceEditor2.getTrackAt(content, j);
                if (thisTrack.addressString().equals(msg.address)) {
                    knownTrack = true;
                    // Stored in seconds with a fraction, for example 1500 ms becomes 1.5.
                    thisTrack.lastInputTime = System.currentTimeMillis() / 1000.0;
                    // A message is recorded only when the track is armed and Timing.recording is set;
                    // otherwise matching just updates lastInputTime.
                    if (thisTrack.recording && Timing.recording) {
                        Vector<Atom> args = msg.arguments();
                        // A message with no arguments marks the track as having input but records
                        // nothing.
                        if (args.size() > 0) {
                            Event e;
                            // While stopped, the event goes to selection[1] if there is a range, else
                            // to the cursor event's beat, else to the clock's current beat, and is
                            // queued as a move rather than an add.
                            if (Timing.playing == false) {
                                // openTrackSettings reads selection[0] as a track index, while
                                // here selection[1] supplies the beat.
                                if (content.selection != null) {
                                    e = new Event(thisTrack, content.selection[1], args, Color.black);
                                    SequenceEditor2.queueMoveEvent(e);
                                } else if (content.cursorEvent != null) {
                                    e = new Event(thisTrack, content.cursorEvent.beat, args, Color.black);
                                    SequenceEditor2.queueMoveEvent(e);
                                } else {
                                    e = new Event(thisTrack, Timing.currentBeat(), args, Color.black);
                                    SequenceEditor2.queueMoveEvent(e);
                                }
                            } else { // derive the beat from the packet time and add the event
                                // This holds milliseconds: the packet time in ms
                                // minus the clock's summed nanosecond offsets converted to ms,
                                // giving the time since the clock's origin. A time tag of 0
                                // (immediately) takes the time the packet is handled.
                                double elapsedMs = (packetMs != 0 ? packetMs : now.getTime()) - (Timing.clockOffsetNanos + Timing.epochOffsetNanos) / 1E06;
                                // Beats are bpm / 60 times the elapsed seconds. For example, 120
                                // bpm and 2500 ms give 2 × 2.5 = 5.0 beats.
                                double beat = Timing.bpm / 60.0 * elapsedMs / 1000.0;

                                double loopStart = Timing.loopRange[0];
                                double loopEnd = Timing.loopRange[1];
                                // Folds the beat into the loop by whole loop lengths. For example,
                                // with a loop from 4 to 8, beat 13 becomes 9 and then 5, and beat
                                // 1 becomes 5. A beat equal to loopEnd stays as it is.
                                if (Timing.looping) { // roll over the beat into the looping range
                                    while(beat < loopStart) beat += loopEnd - loopStart;
                                    while(beat > loopEnd) beat -= loopEnd - loopStart;
                                }

                                e = new Event(thisTrack, beat, args, Color.black);
                                SequenceEditor2.queueAddEvent(e, true);
                            }
                        }
                    }
                }
            }
            // Messages that match no track's address are kept by SelectionEditor. deployContent
            // prunes that list after the content changes.
            if (knownTrack == false) {
                SelectionEditor.addUnknownMessage(msg);
            }
        }
        // Runs once per packet after all messages, so redraw flags set by several messages are
        // flushed together.
        Flags.flushRedraw();
    }

    // handles a reserved message like /oscseq/doplay, and returns true
    private static boolean handleSystemMessage (OscMessage msg) {
        boolean valid = false;
        String path[] = msg.address.split("/");

        if (path.length == 3 && path[1].equals("oscseq")) { // there are three path components, the first empty because the address begins with a slash.
            if (path[2].equals("doplay")) {
                valid = true;
                Controller.doUserAction(ActionBinding.ActionType.DOPLAY);
            }
            else if (path[2].equals("dostop")) {
                valid = true;
                Controller.doUserAction(ActionBinding.ActionType.DOSTOP);
            }
            else if (path[2].equals("cleartrack")) {
                valid = true;
                // Any argument other than a single Integer still counts as valid, but no track is
                // cleared.
                if (msg.arguments.size() == 1 && msg.arguments.get(0) instanceof Integer) {
                    int trackPos = Integer.parseInt(msg.arguments.get(0).toString()) - 1;
                    Controller.doUserActionAt(ActionBinding.ActionType.CLEARTRACK, trackPos);
                }
            }
            else if (path[2].equals("back")) {
                valid = true;
                Controller.doUserAction(ActionBinding.ActionType.BACK);
            }
            else if (path[2].equals("play")) {
                valid = true;
                Vector<Atom> args = msg.arguments();
                if (args.size() != 1)
                    AppUtils.reportError (msg + " is no valid play system message, 1 argument expected.");
                else if (args.get(0).type != Atom.AtomType.FLOAT && args.get(0).type != Atom.AtomType.INT)
                    AppUtils.reportError (msg + " is no valid play system message, int or float argument expected.");
                else {
                    boolean playing = args.get(0).asDouble() > 0.0;
                    SelectionEditor.setPlayingState(playing);
                    if (Controller.updateControlStates())
                        Flags.redrawNeeded = true;
                }
            }
            else if (path[2].equals("record")) {
                valid = true;
                Vector<Atom> args = msg.arguments();
                if (args.size() != 1)
                    AppUtils.reportError (msg + " is no valid record system message, 1 argument expected.");
                else if (args.get(0).type != Atom.AtomType.FLOAT && args.get(0).type != Atom.AtomType.INT)
                    AppUtils.reportError (msg + " is no valid record system message, int or float argument expected.");
                else {
                    boolean recording = args.get(0).asDouble() > 0.0;
                    SelectionEditor.setRecording(recording);
                    if (Controller.updateControlStates())
                        Flags.redrawNeeded = true;
                }
            }
            else if (path[2].equals("tempo")) {
                valid = true;
                Vector<Atom> args = msg.arguments();
                if (args.size() != 1)
                    AppUtils.reportError (msg + " is no valid tempo system message, 1 argument expected.");
                else if (args.get(0).type != Atom.AtomType.FLOAT && args.get(0).type != Atom.AtomType.INT)
                    AppUtils.reportError (msg + " is no valid tempo system message, int or float argument expected.");
                else {
                    double bpm = args.get(0).asDouble();
                    Timing.setBpm((float) bpm);
                    OscNetwork.sendTempo(Timing.bpm);
                }
            }
        } else {
            AppUtils.reportError ("No system message");
        }

        if (valid) return true;
        else {
            return false;
        }
    }

    // ***** Playing or recording events *****


    static void deployContent(EditResult info) {
        // A null result is ignored, and the current session stays in place.
        if (info == null) return; // this is mostly an error state.

        Session content = info.content;
        
        // Edits that leave the event list unsorted re-sort it before the clock restarts from the new
        // order.
        if (info.needsSort) {
            SequenceEditor2.sortEvents(content);
            Timing.reset();
        } else {
            // positionMoved shifts the playback index by the number of events inserted or removed
            // before it. For example, index 10 with -2 becomes 8. A result below 0 is reported,
            // and the index stays unchanged.
            if (Timing.nextEventIndex + info.positionMoved < 0) {
                AppUtils.reportError ("Eventlist position gets a negative value after submitting modifications.");
            } else { // adjust the playback position when the user adds or removes events early in the track
                Timing.nextEventIndex += info.positionMoved;
            }
        }


        // Device changes reload the open connections dialog and drop the current selection.
        if (info.devicesChanged) {
            if (Main.devicesDialog != null) {
                Main.devicesDialog.reloadDevices ();
            }
            Flags.resetSelection();
        }
        if (deployCount < 3) AppUtils.log("deployNewContent going into Renderlock, case " + deployCount);

        // Installing the session and changing the flags, the undo stack and the menus all happen
        // while holding Flags.renderLock, so code that synchronizes on the same lock never sees a
        // half-applied deployment.
        synchronized (Flags.renderLock) {

            if (deployCount < 3) AppUtils.log("deployNewContent gone into Renderlock, case " + deployCount);
            
            // Installed first, so the getContent calls that follow, including the undo snapshot on
            // reset, see the new session.
            SequenceEditor2.setContent(content);
            
            // A reset, such as a new or loaded sequence, never marks the content dirty. Any other
            // change of content, selection or state does.
            if ((info.contentChanged || info.selectionChanged || info.stateChanged) && (info.reset == false))
                SequenceEditor2.contentDirty = true;
            
            // A reset cuts the undo history down to the new state alone at position 0, so undo
            // cannot return to the previous sequence.
            if (info.reset == true) {
                Flags.contentReplaced = true;
                // window is a Runnable. When its repaint timer is stopped, it is run once on the
                // Swing thread instead.
                if (!window.repaintTimer.isRunning())
                    SwingUtilities.invokeLater(window);
                
                updateTitle(content);
                
                SequenceEditor2.undoStack.clear();
                SequenceEditor2.undoStack.add(SequenceEditor2.getContent()); // current state
                SequenceEditor2.undoPosition = 0;
            }
            
            if (info.contentChanged) {
                Flags.markContentChanged(content);
                SelectionEditor.clampSelection(content);
                Flags.cursorDirty = true;
                SelectionEditor.pruneUnknownMessages(content);
            }
            
            // Tracks are renumbered before buildTitleGroups below, so the title groups use the new
            // numbering.
            if (info.tracksChanged) {
                SequenceEditor2.renumberTracks(content);
                if (trackSettings != null && trackSettings.frame != null)
                    trackSettings.updateTitle();
            }
            
            if (info.tracksChanged || info.contentChanged) {
                SequenceEditor2.buildTitleGroups(content, Flags.displayBounds);
                SelectionEditor.clampSelection(content);
            }
            
            // Swing components are touched here only through invokeLater, even though this code
            // holds the render lock.
            if (info.redrawNeeded) {
                SelectionEditor.clampSelection(content);
                Flags.commitContent(content);
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public final void run() {
                        window.updateScrollBar();
                    }
                });
                Flags.modified = true;
            }
            
            if (info.stateChanged) {
                Flags.modified = true;
            }
            
            if (info.selectionChanged) {
                Flags.modified = true;
            }
            
            // update undo, redo menu items
            if (window.redoItem != null) {
                // An undo position past the last stack index is reported and skips the redo
                // update, but the undo item is still updated below.
                if (SequenceEditor2.undoPosition > SequenceEditor2.undoStack.size() - 1) {
                    AppUtils.reportError ("Error checking the Undo and Redo menu items. Undo position is larger than the current undo stack.");
                } else {
                    // Runs later on the Swing thread and reads undoPosition and the stack size
                    // then, not when posted. Redo is enabled when Redo has a state to go to, two
                    // slots above the position, undo when the position is above 0, e.g. size 4 at
                    // position 1 enables both.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public final void run() {
                            window.redoItem.setEnabled(SequenceEditor2.undoPosition < (SequenceEditor2.undoStack.size() - 2));
                        }
                    });
                }
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public final void run() {
                        window.undoItem.setEnabled(!(SequenceEditor2.undoPosition == 0));
                    }
                });
            }
        }

        // After the third deployment, this logging stops for the rest of the run.
        if (deployCount < 3) {
            AppUtils.log("deployNewContent gone out of Renderlock, case " + deployCount);
            ++deployCount;
        }
    }
            
    // ***** User interfacing, menu actions and such *****

    static void showConnectionsDialog() {
        // Device states are refreshed before a new dialog is built. A second call only raises the
        // dialog that is already open.
        if (devicesDialog == null) {
            DeviceFinder.refreshDeviceStates();
            devicesDialog = new ConnectionsDialog();
        }
        else {
            devicesDialog.frame.toFront();
        }
    }

    /**
     * With apply false the dialog's edits are dropped. Either way the frame is disposed and the
     * field cleared, so the next show builds a fresh dialog.
     */
    static void closeConnectionsDialog(boolean apply) {
        if (devicesDialog != null) {
            if (apply)
                devicesDialog.saveDevicesToSession();
            if (apply) {
                SequenceEditor2.contentDirty = true;
                Flags.modified = true;
            }
            devicesDialog.frame.dispose();
            devicesDialog = null; // eventually garbage collected
        }
    }

    static void openTrackSettings(Session content) {
        AppUtils.log("opening track settings");
        Track track;
        int trackPos = 0;
        if (content.selection != null) {
            // The first selection value is truncated to a track index. Without a selection or a cursor
            // event, track 0 is used.
            trackPos = (int)content.selection[0];
        } else if (content.cursorEvent != null)
            trackPos = content.cursorEvent.track.position;
        // The selection value is truncated, so a first value of 2.7 opens track 2.
        track = SequenceEditor2.getTrackAt(content, trackPos);
        openTrackSettingsFor(content, track);
    }

    /**
     * After closeTrackSettings clears the field, the nested openTrackSettings call reaches the
     * first branch and creates the window, so the recursion goes only one level deep.
     */
    private static void openTrackSettingsFor(Session content, Track track) {
        if (trackSettings == null) {
            trackSettings = new TrackSettingsWindow(track);
        } else {
            // A different track closes the open window with its settings applied and reopens
            // through openTrackSettings, which picks the track again from the selection or the cursor
            // rather than using track.
            if (trackSettings.track != track) {
                closeTrackSettings(true);
                openTrackSettings(content);
            } else {
                trackSettings.frame.toFront();
            }
        }
    }
    /**
     * When applying, the settings are written first and the dirty, modified, cursor and redraw
     * flags are then raised so the change shows. Without apply, the window just closes.
     */
    static void closeTrackSettings(boolean apply) {
        if (trackSettings != null) {
            if (apply) {
                trackSettings.applySettings();
                SequenceEditor2.contentDirty = true;
                Flags.modified = true;
                Flags.cursorDirty = true;
                Flags.redrawNeeded = true;
            }
            trackSettings.frame.dispose();
            trackSettings = null; // eventually garbage collected
        }
    }
    
    /**
     * Same single-instance pattern as the other dialogs: create when absent, otherwise raise the
     * open one.
     */
    static void showPreferences() {
        if (preferences == null) { // open
            preferences = new PreferencesDialog();
        } else { // bring to front
            preferences.frame.toFront();
        }
    }

    /**
     * Closing without apply discards the dialog's changes and requests no redraw.
     */
    static void closePreferences(boolean apply) {
        if (preferences != null) {
            if (apply) {
                preferences.applyPreferences();
                Flags.redrawNeeded = true;
            }
            preferences.frame.dispose();
            preferences = null; // eventually garbage collected
        }
    }

    static void showColorPicker(){
        if (colorPicker == null)
            colorPicker = new ColorPicker();
        else
            colorPicker.frame.toFront();
    }
    
    /**
     * Queues the color straight away, so a choice takes effect while the picker stays open.
     * closeColorPicker can queue a final color as it closes.
     */
    static void setColor(Color newColor) {
        SequenceEditor2.queueSetColor(newColor);
    }
    
    /**
     * Closing a picker that is not open is reported as an error instead of being ignored.
     */
    static void closeColorPicker(Color newColor, boolean apply) {
        if (colorPicker != null) {
            if (apply)
                SequenceEditor2.queueSetColor(newColor);
            
            colorPicker.frame.dispose();
            colorPicker = null;
        } else {
            AppUtils.reportError ("color chooser close called but colorChooser = null");
        }
    }

    /**
     * Opens the online manual in the system's default browser. Browse and URI errors are reported
     * and printed, not rethrown.
     */
    static void openManual() {
        Desktop desktop = Desktop.getDesktop();
        try {
            desktop.browse(new URI("http://www.sequencer.example/manual/"));
        } catch (IOException ex) {
            AppUtils.reportError("Problem navigating to help");
            ex.printStackTrace();
        } catch (URISyntaxException ex) {
            AppUtils.reportError("Problem navigating to help");
            ex.printStackTrace();
        }
        
    }
    /**
     * A second call raises the open About window instead of creating another.
     */
    static void showAbout() {
        if (aboutWindow == null) {
            aboutWindow = new AboutWindow();
        } else {
            aboutWindow.frame.toFront();
        }
    }
    /**
     * Does nothing when the About window is not open.
     */
    static void closeAbout() {
        if (aboutWindow != null) {
            aboutWindow.frame.dispose();
            aboutWindow = null;
        }
    }

    /**
     * The purchase page opens only when the user picks Buy in the dialog. Cancel returns without
     * doing anything.
     */
    static void buyPrompt() {
        if (AppUtils.askBuyOrCancel("Buy OSCseq", "Thank you for trying OSCseq!\n\nPress 'Buy' to purchase your personalized version of OSCseq online.\nPress 'Cancel' to continue evaluating.")) {
            // load the url
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.browse(new URI("http://www.sequencer.example/buy"));
            } catch (IOException ex) {
                AppUtils.reportError("Problem opening web address");
                ex.printStackTrace();
            } catch (URISyntaxException ex) {
                AppUtils.reportError("Problem with URL syntax");
                ex.printStackTrace();
            }
        }
            
        }
        /**
         * Opens the current log file with the desktop's default application for its type. Failures
         * are reported and printed.
         */
        public static void openLogFile() {
        Desktop desktop = Desktop.getDesktop();
        try {
            desktop.open(new File(logPath));
        } catch (IOException ex) {
            AppUtils.reportError("Problem opening log file");
            ex.printStackTrace();
        }
    }

    /**
     * Queues an empty sequence and resets the view bounds, a step scale of 0.25 and looping.
     * contentDirty is cleared directly, so closing right after a new sequence does not prompt to
     * save.
     */
    static void newSequence() {
        AppUtils.log("new sequence");
        SequenceEditor2.queueNewSequence();
        Flags.displayBounds[0] = 0.0;
        Flags.displayBounds[1] = -1.0;
        Flags.displayBounds[2] = 0.0;
        Flags.displayBounds[3] = 0.0;
        stepScale = 0.25;
        SequenceEditor2.contentDirty = false;
        Timing.looping = true;
        Controller.updateControlStates();
    }
    static void openSequence() {
        // A cancelled chooser ends in loadSequence's null-or-empty check, so nothing is loaded.
        String path = AppUtils.chooseFile(window.frame, 0);
        loadSequence(path);
    }
    static boolean loadSequence(String path) {
        // A null or empty path, as from a cancelled chooser, does nothing. The path becomes the
        // session name so a later save writes back to it. Returns whether the file was read.
        if (path != null && !path.equals("")) {
            AppUtils.log ("Loading " + path);
            SaxReader reader = new SaxReader();
            Session newContent = new Session();
            newContent.name = path;
            return reader.readXmlData(newContent, path);
        }
        return false;
    }
    /**
     * The parsed session is not installed directly. It is queued as replacement content and
     * reaches the editor through the edit queue.
     */
    static void finishParsing(Session content) {
        AppUtils.log ("parsing complete");
        SequenceEditor2.queueReplaceContent(content);
    }

    /**
     * Asks for a path on Save As or when the session has no name, and a cancelled chooser returns
     * false. On success the dirty flag is cleared and the title refreshed. closeApplication relies
     * on a false result to stay open.
     */
    static boolean saveSequence(Session content, boolean saveAs) {
        String path;
        
        // saveAs is either true, or when false, there is no filename.
        if (saveAs || (content.name.equals(""))) {
            path = AppUtils.chooseFile(window.frame, 1);
            if (path == null)
                return false;
        }
        else {
            path = content.name;
        }
    
        boolean result = saveSequenceTo(content, path);
        if (result) {
            SequenceEditor2.contentDirty = false;
            updateTitle(content);
            return true;
        }
        return false;
    }
    /**
     * The session name takes the path before the write is attempted, so it is renamed even when
     * AppUtils.saveSequence returns false.
     */
    private static boolean saveSequenceTo(Session content, String path) {
        if (path != null) {
            if (!path.equals("")) {
                content.name = path;
                if (AppUtils.saveSequence(content, path)) {
                    return true;
                }
            } else {
                AppUtils.reportError ("Error saving sequence, path was empty");
            }
        } else {
            AppUtils.reportError ("Error saving sequence, path was null");
        }

        return false;
    }
    

    /**
     * The prefix changes at once, but the titles are rebuilt later on the Swing thread from
     * whichever session is current then.
     */
    static void setServiceName(String newTitlePrefix) {
        titlePrefix = newTitlePrefix;
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public final void run() {
                Session content = SequenceEditor2.getContent();
                updateTitle(content);
            }
        });
    }
    // reflects changes to the title in all windows
    static void updateTitle(Session content) {
        // Returns early while the main frame does not exist yet, which also leaves the dialogs'
        // titles unchanged.
        if (window.frame == null)
            return;

        String titleFilename = "Untitled";
        
        // With prefix P, the banner off and a session named /a/b.xml, the title is "P  -
        // /a/b.xml", with two spaces because the edition part is empty.
        if (content != null && !content.name.equals("")) titleFilename = content.name;
        window.frame.setTitle(titlePrefix + " " + (AppConstants.showTrialBanner? AppConstants.editionName : "") + " - " + titleFilename);
        
        // A dialog whose frame is still being built takes the title when it builds it.
        if (devicesDialog != null && devicesDialog.frame != null) devicesDialog.updateTitle();
        if (preferences != null && preferences.frame != null) preferences.updateTitle();
        if (trackSettings != null && trackSettings.frame != null) trackSettings.updateTitle();
        if (aboutWindow != null && aboutWindow.frame != null) aboutWindow.updateTitle();
        if (colorPicker != null && colorPicker.frame != null) colorPicker.updateTitle();
    }

    /**
     * Closes the dialogs without applying, asks whether to save dirty content, and returns early,
     * leaving the application running, on cancel or a failed save. Otherwise it shuts everything
     * down and exits.
     */
    static void closeApplication() {
        AppUtils.log("Closing application.");
        boolean saveIfDirty = false;
        int selection = 0;
        Session content = SequenceEditor2.getContent();
        
        closeConnectionsDialog(false);
        closeTrackSettings(false);
        
        String filename = content.name;
        if (SequenceEditor2.contentDirty) { // need to ask whether to close anyway
            if (!filename.equals("")) {
                // On Windows, "C:\seq\song.xml" has its last backslash at index 6, so the prompt
                // shows "song.xml". A name without a separator gives -1 + 1 = 0 and shows in full,
                // as does any name on other systems.
                int startFilename = 0;
                if (osType == 1) { // windows
                    startFilename = filename.lastIndexOf("\\") + 1;
                } else if (osType == 2) { // mac
                    startFilename = filename.lastIndexOf("/") + 1;
                }
                
                if (startFilename == -1) startFilename = 0;
                selection = AppUtils.askCancelNoYes("Content has changed",  "Save changes to " + filename.substring(startFilename, filename.length()) + " before closing?");
            }
            else
                selection = AppUtils.askCancelNoYes("Content has changed",  "Save changes before closing?");
            
            // Only 2 (save) and 1 (close without saving) continue. -1 and any other answer abort
            // the close.
            if (selection == -1) // cancel
                return;
            if (selection != 1 && selection != 2)
                return;
            saveIfDirty = selection == 2;
            
        }
        // saveSequence shows a chooser when the session has no name. A cancelled chooser or a
        // failed write aborts the close.
        if (saveIfDirty) {
            if (saveSequence(content, false) == false) // should show a save dialog if no filename set
                return; // don't close.
        }
        
        if (bonjourAvailable)
            DeviceFinder.stopDetecting();

        if (devicesDialog != null) closeConnectionsDialog(true);
        if (trackSettings != null) closeTrackSettings(true);
        
        // Shutdown order: the timing thread stops, then the window closes, the network stops and
        // the flags shut down. Global settings are saved with the final session just before exit.
        Timing.stopThread();
        
        window.closeWindow();

        OscNetwork.stop();

        Flags.shutdown();

        AppUtils.saveGlobalSettings (content);

        System.gc();

        // Exits the JVM even if non-daemon threads are still alive.
        System.exit(0); // ensure close

    }
    
    /**
     * Returns the window that has keyboard focus, or the main window when no window of this
     * application has focus.
     */
    public static Component focusedWindow() {
        KeyboardFocusManager mgr = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        Component w = mgr.getFocusedWindow();
        if (w == null)
            return window;
        else
            return w;
    }
}
