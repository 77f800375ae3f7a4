/*
 * Turns mouse, wheel and key input into edits of the current session and keeps three inline text
 * editors (event value, group name, info control) in step with that input. Key presses are matched
 * against binding lists built by initActions, and the list is chosen by which text field sent the
 * event; a match becomes an ActionType that doUserAction handles in one switch. Press, drag and
 * release share static state (drag anchor and end, armed transport button, armed mute or record
 * group, loop marker flags, the dragged event copy), so a release only completes what its press
 * began. Most changes are queued on SequenceEditor2 or handed to SelectionEditor, and the need to
 * repaint is signalled by setting Flags fields. Opening an editor stores its target in a field
 * that closing reads and clears, and closeOpenEditors submits any visible editor before a new
 * gesture or action proceeds.
 */
package nl.lorvitro.oscseq;

import java.awt.Color;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import nl.lorvitro.oscseq.Window.Zone;

/**
 * Every member is static, so the application has one shared input state.
 */
class Controller {
	enum UserAction {
		NOACTION, TOGGLEPLAY, BACK, RECORD, TOGGLELOOP, LEFT, UP, RIGHT, DOWN, PAGEUP, PAGEDOWN, HOME, END, SELLEFT, SELUP, SELRIGHT, SELDOWN, SELPAGEUP, SELPAGEDOWN, SELHOME, SELEND, SELALL, ZOOMTOSEL, ZOOMIN, ZOOMOUT, CUT, COPY, PASTE, CLEAR, DELETE, INSERT, DISCARDVALUEBOX, SUBMITVALUEBOX, DISCARDGROUPBOX, SUBMITGROUPBOX, DISCARDINFOCONTROLBOX, SUBMITINFOCONTROLBOX, OPENVALUEBOX, UP_FROMVALUEBOX, DOWN_FROMVALUEBOX, LEFTVALUEBOX, RIGHTVALUEBOX, PREVVALUEBOX, NEXTVALUEBOX, MOVETRACKLEFT, MOVETRACKRIGHT, COLLAPSE, NEWTRACK, DUPLICATETRACKS, DELETETRACKS, TEMPOUP, TEMPODOWN, OCTAVEDOWN, OCTAVEUP, EVENTVALUEUP, EVENTVALUEDOWN, EVENTVALUEUP2, EVENTVALUEDOWN2, INTERPOLATE, REDUCEDATA, QUANTIZE, QUANTIZEOFFS, REMOVEOFFS, SAVEASMIDI, SAVEFILE, SAVEFILEAS, NEWFILE, OPENFILE, LOOPTOSEL, PRINTCONTENTS, UNDO, REDO, SETCOLOR, OPENCONNECTIONS, OPENPREFERENCES, OPENTRACKSETTINGS, OPENHELP, QUIT, DOPLAY, DOSTOP, TOGGLEDISPLAYMODE, CLEARTRACK
	}
	
	/**
	 * Transport buttons in index order back, play, record, loop. handleMouseRelease and
	 * updateControlStates choose behaviour by index, so the order of additions in
	 * initTransportButtons fixes what each button does.
	 */
	static Vector<ScreenControl> transportButtons = new Vector<ScreenControl>(0, 1);
	/**
	 * Event open in the value editor. It is null when the editor will create a new event at the
	 * selection start.
	 */
	private static Event editedEvent = null;
	/**
	 * Holds {track position, beat} of the cell under the value editor. null means no value edit is
	 * open, and closeValueEditor then only refocuses the window.
	 */
	private static double[] editedValueCoords = null;
	/**
	 * Drag anchor in snapped grid coordinates: index 0 of Flags.snapPoint is used as a track
	 * position and index 1 as a beat. It is set only by an unshifted press on empty grid, so a
	 * Shift press keeps the old anchor.
	 */
	private static double dragStartX;
	private static double dragStartY;
	/**
	 * Latest snapped pointer position of a selection drag, updated on drag and release.
	 */
	private static double dragEndX;
	private static double dragEndY;
	/**
	 * True from a press on an empty grid cell until the matching release.
	 */
	private static boolean dragActive = false;
	/**
	 * Set by a press on a loop marker in the INDEX zone; handleMouseDrag then moves that end of
	 * Timing.loopRange until release clears it.
	 */
	static boolean loopStartDragging = false;
	static boolean loopEndDragging = false;
	/**
	 * Read once at class load and refreshed on every key press by checkCapsLockChanged. While on,
	 * unmodified grid keys that map to a note add note events instead of starting to type.
	 */
	static boolean capsLockOn = Toolkit.getDefaultToolkit().getLockingKeyState(KeyEvent.VK_CAPS_LOCK);

	/**
	 * Title group whose mute or record button received the press; a release toggles only when it
	 * lands on the button of this same group.
	 */
	private static TitleGroup mutePressedGroup = null;
	private static TitleGroup recordPressedGroup = null;

	/**
	 * Set when a grid key press matched no binding, so the following key-typed event may open the
	 * value editor seeded with that character.
	 */
	private static boolean typingPending = false;
	/**
	 * Key code of the last press. handleKeyTyped opens the editor only when it is above 31.
	 */
	private static int lastKeyCode = -1;
	/**
	 * Index of the transport button armed by the last press, or -1. A release fires a button only
	 * if it equals this index.
	 */
	private static int pressedButtonIndex = -1;
	
	/**
	 * Semitones added to notes played from the keyboard. It moves in steps of 12 and the octave
	 * info control sets it as (octave - 4) * 12.
	 */
	static int octaveOffset = 0;
	
	private static TitleGroup editedGroup; // stores the group being edited
	/**
	 * -1 means no info control is being edited; closeInfoControlEditor reports an error if it is
	 * called in that state.
	 */
	private static int editedInfoControl = -1; // set by openInfoControlEditor


	/**
	 * Binding lists for each input context. handleKeyPress walks one list in order and the first
	 * match wins.
	 */
	private static Vector<ActionBinding> gridActions;
	/**
	 * Menu entries, each with an action, an accelerator KeyStroke or null, and a slash-separated
	 * menu path. Package-visible so other classes can build the menu from it.
	 */
	static Vector<ActionBinding> menuActions;
	private static Vector<ActionBinding> valueBoxActions;
	private static Vector<ActionBinding> groupBoxActions;
	private static Vector<ActionBinding> infoBoxActions;
	static HashMap<JMenuItem, ActionBinding.ActionType> menuItemActions = new HashMap<JMenuItem, ActionBinding.ActionType>();
	
	/**
	 * Set when a single press lands in the ADDTRACK zone; the release there opens the address menu
	 * only if it is set.
	 */
	private static boolean addTrackPending = false;
	
	/**
	 * Must run before any key press is handled, because handleKeyPress iterates these lists
	 * without null checks. getMenuShortcutKeyMask gives the platform shortcut modifier (Command on
	 * macOS, Control elsewhere). When Main.osType is 2, Backspace and Delete swap roles for clear
	 * and delete-tracks, redo uses Shift plus Z, and the Preferences and Exit entries are left
	 * out.
	 */
	static void initActions() {
		int osMainModifierMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
		
		infoBoxActions = new Vector<ActionBinding>(0, 1);
		groupBoxActions = new Vector<ActionBinding>(0, 1);
		valueBoxActions = new Vector<ActionBinding>(0, 1);
		gridActions = new Vector<ActionBinding>(0, 1);
		menuActions = new Vector<ActionBinding>(0, 1);
		
		// A KeyBinding holds key code, modifier mask and key location. The location lets numpad
		// keys be bound apart from the standard keys, as with numpad Enter for ZOOMTOSEL against
		// standard Enter for OPENVALUEBOX.
		infoBoxActions.add(new ActionBinding(ActionBinding.ActionType.DISCARDINFOCONTROLBOX, new KeyBinding(KeyEvent.VK_ESCAPE, 0, KeyEvent.KEY_LOCATION_STANDARD)));
		infoBoxActions.add(new ActionBinding(ActionBinding.ActionType.SUBMITINFOCONTROLBOX, new KeyBinding(KeyEvent.VK_ENTER, 0, KeyEvent.KEY_LOCATION_STANDARD)));
		
		groupBoxActions.add(new ActionBinding(ActionBinding.ActionType.DISCARDGROUPBOX, new KeyBinding(KeyEvent.VK_ESCAPE, 0, KeyEvent.KEY_LOCATION_STANDARD)));
		groupBoxActions.add(new ActionBinding(ActionBinding.ActionType.SUBMITGROUPBOX, new KeyBinding(KeyEvent.VK_ENTER, 0, KeyEvent.KEY_LOCATION_STANDARD)));
		
		valueBoxActions.add(new ActionBinding(ActionBinding.ActionType.DISCARDVALUEBOX, new KeyBinding(KeyEvent.VK_ESCAPE, 0, KeyEvent.KEY_LOCATION_STANDARD)));
		valueBoxActions.add(new ActionBinding(ActionBinding.ActionType.SUBMITVALUEBOX, new KeyBinding(KeyEvent.VK_ENTER, 0, KeyEvent.KEY_LOCATION_STANDARD)));
		// In the value box plain Up and Down submit the edit and move one step, while the same
		// keys with the shortcut modifier map to PREVVALUEBOX and NEXTVALUEBOX.
		valueBoxActions.add(new ActionBinding(ActionBinding.ActionType.UP_FROMVALUEBOX, new KeyBinding(KeyEvent.VK_UP, 0, KeyEvent.KEY_LOCATION_STANDARD)));
		valueBoxActions.add(new ActionBinding(ActionBinding.ActionType.DOWN_FROMVALUEBOX, new KeyBinding(KeyEvent.VK_DOWN, 0, KeyEvent.KEY_LOCATION_STANDARD)));
		valueBoxActions.add(new ActionBinding(ActionBinding.ActionType.PREVVALUEBOX, new KeyBinding(KeyEvent.VK_UP, osMainModifierMask, KeyEvent.KEY_LOCATION_STANDARD)));
		valueBoxActions.add(new ActionBinding(ActionBinding.ActionType.NEXTVALUEBOX, new KeyBinding(KeyEvent.VK_DOWN, osMainModifierMask, KeyEvent.KEY_LOCATION_STANDARD)));
		// Page keys keep scrolling while the value box has focus; doUserAction commits the open
		// edit first for these actions.
		valueBoxActions.add(new ActionBinding(ActionBinding.ActionType.PAGEDOWN, new KeyBinding(KeyEvent.VK_PAGE_DOWN, 0, KeyEvent.KEY_LOCATION_STANDARD)));
		valueBoxActions.add(new ActionBinding(ActionBinding.ActionType.PAGEUP, new KeyBinding(KeyEvent.VK_PAGE_UP, 0, KeyEvent.KEY_LOCATION_STANDARD)));
		
		
		// Unshifted navigation moves the selection; the Shift variants below map to the SEL
		// actions, which extend it.
		gridActions.add(new ActionBinding(ActionBinding.ActionType.PAGEUP, new KeyBinding(KeyEvent.VK_PAGE_UP, 0, KeyEvent.KEY_LOCATION_STANDARD)));
		gridActions.add(new ActionBinding(ActionBinding.ActionType.PAGEDOWN, new KeyBinding(KeyEvent.VK_PAGE_DOWN, 0, KeyEvent.KEY_LOCATION_STANDARD)));
		gridActions.add(new ActionBinding(ActionBinding.ActionType.HOME, new KeyBinding(KeyEvent.VK_HOME, 0, KeyEvent.KEY_LOCATION_STANDARD)));
		gridActions.add(new ActionBinding(ActionBinding.ActionType.END, new KeyBinding(KeyEvent.VK_END, 0, KeyEvent.KEY_LOCATION_STANDARD)));
		gridActions.add(new ActionBinding(ActionBinding.ActionType.LEFT, new KeyBinding(KeyEvent.VK_LEFT, 0, KeyEvent.KEY_LOCATION_STANDARD)));
		gridActions.add(new ActionBinding(ActionBinding.ActionType.UP, new KeyBinding(KeyEvent.VK_UP, 0, KeyEvent.KEY_LOCATION_STANDARD)));
		gridActions.add(new ActionBinding(ActionBinding.ActionType.RIGHT, new KeyBinding(KeyEvent.VK_RIGHT, 0, KeyEvent.KEY_LOCATION_STANDARD)));
		gridActions.add(new ActionBinding(ActionBinding.ActionType.DOWN, new KeyBinding(KeyEvent.VK_DOWN, 0, KeyEvent.KEY_LOCATION_STANDARD)));
		gridActions.add(new ActionBinding(ActionBinding.ActionType.TOGGLEPLAY, new KeyBinding(KeyEvent.VK_SPACE, 0, KeyEvent.KEY_LOCATION_STANDARD)));
		
		gridActions.add(new ActionBinding(ActionBinding.ActionType.SELPAGEUP, new KeyBinding(KeyEvent.VK_PAGE_UP, KeyEvent.SHIFT_MASK, KeyEvent.KEY_LOCATION_STANDARD)));
		gridActions.add(new ActionBinding(ActionBinding.ActionType.SELPAGEDOWN, new KeyBinding(KeyEvent.VK_PAGE_DOWN, KeyEvent.SHIFT_MASK, KeyEvent.KEY_LOCATION_STANDARD)));
		gridActions.add(new ActionBinding(ActionBinding.ActionType.SELHOME, new KeyBinding(KeyEvent.VK_HOME, KeyEvent.SHIFT_MASK, KeyEvent.KEY_LOCATION_STANDARD)));
		gridActions.add(new ActionBinding(ActionBinding.ActionType.SELEND, new KeyBinding(KeyEvent.VK_END, KeyEvent.SHIFT_MASK, KeyEvent.KEY_LOCATION_STANDARD)));
		gridActions.add(new ActionBinding(ActionBinding.ActionType.SELLEFT, new KeyBinding(KeyEvent.VK_LEFT, KeyEvent.SHIFT_MASK, KeyEvent.KEY_LOCATION_STANDARD)));
		gridActions.add(new ActionBinding(ActionBinding.ActionType.SELUP, new KeyBinding(KeyEvent.VK_UP, KeyEvent.SHIFT_MASK, KeyEvent.KEY_LOCATION_STANDARD)));
		gridActions.add(new ActionBinding(ActionBinding.ActionType.SELRIGHT, new KeyBinding(KeyEvent.VK_RIGHT, KeyEvent.SHIFT_MASK, KeyEvent.KEY_LOCATION_STANDARD)));
		gridActions.add(new ActionBinding(ActionBinding.ActionType.SELDOWN, new KeyBinding(KeyEvent.VK_DOWN, KeyEvent.SHIFT_MASK, KeyEvent.KEY_LOCATION_STANDARD)));
		
		// The grid list gets the shortcut-modified A as well because key presses are matched here
		// and not through the menu.
		gridActions.add(new ActionBinding(ActionBinding.ActionType.SELALL, new KeyBinding(KeyEvent.VK_A, osMainModifierMask, KeyEvent.KEY_LOCATION_STANDARD)));
		gridActions.add(new ActionBinding(ActionBinding.ActionType.OPENVALUEBOX, new KeyBinding(KeyEvent.VK_ENTER, 0, KeyEvent.KEY_LOCATION_STANDARD)));
		
		// Numpad plus and minus zoom, numpad divide and multiply shift the octave, all bound to
		// KEY_LOCATION_NUMPAD only.
		gridActions.add(new ActionBinding(ActionBinding.ActionType.ZOOMIN, new KeyBinding(KeyEvent.VK_ADD, 0, KeyEvent.KEY_LOCATION_NUMPAD)));
		gridActions.add(new ActionBinding(ActionBinding.ActionType.ZOOMOUT, new KeyBinding(KeyEvent.VK_SUBTRACT, 0, KeyEvent.KEY_LOCATION_NUMPAD)));
		
		gridActions.add(new ActionBinding(ActionBinding.ActionType.ZOOMTOSEL, new KeyBinding(KeyEvent.VK_ENTER, 0, KeyEvent.KEY_LOCATION_NUMPAD)));
		gridActions.add(new ActionBinding(ActionBinding.ActionType.OCTAVEDOWN, new KeyBinding(KeyEvent.VK_DIVIDE, 0, KeyEvent.KEY_LOCATION_NUMPAD)));
		gridActions.add(new ActionBinding(ActionBinding.ActionType.OCTAVEUP, new KeyBinding(KeyEvent.VK_MULTIPLY, 0, KeyEvent.KEY_LOCATION_NUMPAD)));
		
		// VK_HELP alone inserts time; with the shortcut modifier it is the New Track menu
		// accelerator.
		gridActions.add(new ActionBinding(ActionBinding.ActionType.INSERT, new KeyBinding(KeyEvent.VK_HELP, 0, KeyEvent.KEY_LOCATION_STANDARD)));
		
		// Menu accelerators live apart from the grid bindings, so one key can appear in both
		// lists.
		menuActions.add(new ActionBinding(ActionBinding.ActionType.NEWFILE, KeyStroke.getKeyStroke(KeyEvent.VK_N, osMainModifierMask), "/File/New"));
		menuActions.add(new ActionBinding(ActionBinding.ActionType.OPENFILE, KeyStroke.getKeyStroke(KeyEvent.VK_O, osMainModifierMask), "/File/Open"));
		menuActions.add(new ActionBinding(ActionBinding.ActionType.SAVEFILE, KeyStroke.getKeyStroke(KeyEvent.VK_S, osMainModifierMask), "/File/Save"));
		menuActions.add(new ActionBinding(ActionBinding.ActionType.SAVEFILEAS, KeyStroke.getKeyStroke(KeyEvent.VK_S, osMainModifierMask|KeyEvent.SHIFT_MASK), "/File/Save As"));
		menuActions.add(new ActionBinding(ActionBinding.ActionType.OPENCONNECTIONS, null, "/File/OSC Connections", 2));
		if (Main.osType != 2) menuActions.add(new ActionBinding(ActionBinding.ActionType.OPENPREFERENCES, null, "/File/Preferences"));
		if (Main.osType != 2) menuActions.add(new ActionBinding(ActionBinding.ActionType.QUIT, null, "/File/Exit", 2));
		
		menuActions.add(new ActionBinding(ActionBinding.ActionType.UNDO, KeyStroke.getKeyStroke(KeyEvent.VK_Z, osMainModifierMask), "/Edit/Undo"));
		if (Main.osType == 2) menuActions.add(new ActionBinding(ActionBinding.ActionType.REDO, KeyStroke.getKeyStroke(KeyEvent.VK_Z, osMainModifierMask|KeyEvent.SHIFT_MASK), "/Edit/Redo"));
		else menuActions.add(new ActionBinding(ActionBinding.ActionType.REDO, KeyStroke.getKeyStroke(KeyEvent.VK_Y, osMainModifierMask), "/Edit/Redo"));
		menuActions.add(new ActionBinding(ActionBinding.ActionType.CUT, KeyStroke.getKeyStroke(KeyEvent.VK_X, osMainModifierMask), "/Edit/Cut", 2));
		menuActions.add(new ActionBinding(ActionBinding.ActionType.COPY, KeyStroke.getKeyStroke(KeyEvent.VK_C, osMainModifierMask), "/Edit/Copy"));
		menuActions.add(new ActionBinding(ActionBinding.ActionType.PASTE, KeyStroke.getKeyStroke(KeyEvent.VK_V, osMainModifierMask), "/Edit/Paste"));
		// Per-platform choice of the clear key; the other key of the pair goes to the grid list,
		// so both keys clear.
		if (Main.osType == 2) {
			menuActions.add(new ActionBinding(ActionBinding.ActionType.CLEAR, KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), "/Edit/Clear"));
			gridActions.add(new ActionBinding(ActionBinding.ActionType.CLEAR, new KeyBinding(KeyEvent.VK_DELETE, 0, KeyEvent.KEY_LOCATION_STANDARD)));
		}
		else {
			menuActions.add(new ActionBinding(ActionBinding.ActionType.CLEAR, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "/Edit/Clear"));
			gridActions.add(new ActionBinding(ActionBinding.ActionType.CLEAR, new KeyBinding(KeyEvent.VK_BACK_SPACE, 0, KeyEvent.KEY_LOCATION_STANDARD)));
		}
		menuActions.add(new ActionBinding(ActionBinding.ActionType.DELETE, KeyStroke.getKeyStroke(KeyEvent.VK_K, osMainModifierMask), "/Edit/Delete", 2));
		menuActions.add(new ActionBinding(ActionBinding.ActionType.INSERT, KeyStroke.getKeyStroke(KeyEvent.VK_L, osMainModifierMask), "/Edit/Insert"));
		menuActions.add(new ActionBinding(ActionBinding.ActionType.EVENTVALUEUP, KeyStroke.getKeyStroke(KeyEvent.VK_0, osMainModifierMask), "/Edit/Modify/Event Value Up"));
		menuActions.add(new ActionBinding(ActionBinding.ActionType.EVENTVALUEDOWN, KeyStroke.getKeyStroke(KeyEvent.VK_9, osMainModifierMask), "/Edit/Modify/Event Value Down"));
		menuActions.add(new ActionBinding(ActionBinding.ActionType.EVENTVALUEUP2, KeyStroke.getKeyStroke(KeyEvent.VK_0, osMainModifierMask|KeyEvent.SHIFT_MASK), "/Edit/Modify/Event Value Up Large"));
		menuActions.add(new ActionBinding(ActionBinding.ActionType.EVENTVALUEDOWN2, KeyStroke.getKeyStroke(KeyEvent.VK_9, osMainModifierMask|KeyEvent.SHIFT_MASK), "/Edit/Modify/Event Value Down Large"));
		menuActions.add(new ActionBinding(ActionBinding.ActionType.INTERPOLATE, KeyStroke.getKeyStroke(KeyEvent.VK_8, osMainModifierMask|KeyEvent.SHIFT_MASK), "/Edit/Modify/Interpolate"));
		menuActions.add(new ActionBinding(ActionBinding.ActionType.REMOVEOFFS, KeyStroke.getKeyStroke(KeyEvent.VK_B, osMainModifierMask|KeyEvent.SHIFT_MASK), "/Edit/Modify/Remove Zero's"));
		menuActions.add(new ActionBinding(ActionBinding.ActionType.REDUCEDATA, KeyStroke.getKeyStroke(KeyEvent.VK_7, osMainModifierMask|KeyEvent.SHIFT_MASK), "/Edit/Modify/Reduce Data"));
		menuActions.add(new ActionBinding(ActionBinding.ActionType.QUANTIZEOFFS, KeyStroke.getKeyStroke(KeyEvent.VK_6, osMainModifierMask|KeyEvent.SHIFT_MASK), "/Edit/Modify/Quantize"));
		menuActions.add(new ActionBinding(ActionBinding.ActionType.SETCOLOR, KeyStroke.getKeyStroke(KeyEvent.VK_T, osMainModifierMask), "/Edit/Choose Color", 2));
		
		menuActions.add(new ActionBinding(ActionBinding.ActionType.TOGGLEDISPLAYMODE, KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), "/Control/Toggle Overview"));
		
		menuActions.add(new ActionBinding(ActionBinding.ActionType.BACK, KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), "/Control/Back", 2));
		menuActions.add(new ActionBinding(ActionBinding.ActionType.TOGGLEPLAY, KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0), "/Control/Toggle Play"));
		menuActions.add(new ActionBinding(ActionBinding.ActionType.RECORD, KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0), "/Control/Toggle Record"));
		menuActions.add(new ActionBinding(ActionBinding.ActionType.TOGGLELOOP, KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0), "/Control/Toggle Loop"));
		
		menuActions.add(new ActionBinding(ActionBinding.ActionType.ZOOMIN, KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, osMainModifierMask), "/Control/Zoom In", 2));
		menuActions.add(new ActionBinding(ActionBinding.ActionType.ZOOMOUT, KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, osMainModifierMask), "/Control/Zoom Out"));
		menuActions.add(new ActionBinding(ActionBinding.ActionType.ZOOMTOSEL, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, osMainModifierMask), "/Control/Zoom To Selection"));
		
		menuActions.add(new ActionBinding(ActionBinding.ActionType.TEMPOUP, KeyStroke.getKeyStroke(KeyEvent.VK_CLOSE_BRACKET, osMainModifierMask|KeyEvent.SHIFT_MASK), "/Control/Tempo Up", 2));
		menuActions.add(new ActionBinding(ActionBinding.ActionType.TEMPODOWN, KeyStroke.getKeyStroke(KeyEvent.VK_OPEN_BRACKET, osMainModifierMask|KeyEvent.SHIFT_MASK), "/Control/Tempo Down"));
		
		menuActions.add(new ActionBinding(ActionBinding.ActionType.OCTAVEUP, KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, osMainModifierMask|KeyEvent.SHIFT_MASK), "/Control/Octave Up"));
		menuActions.add(new ActionBinding(ActionBinding.ActionType.OCTAVEDOWN, KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, osMainModifierMask|KeyEvent.SHIFT_MASK), "/Control/Octave Down"));
		
		menuActions.add(new ActionBinding(ActionBinding.ActionType.LOOPTOSEL, KeyStroke.getKeyStroke(KeyEvent.VK_R, osMainModifierMask), "/Control/Set Loop To Selection", 2));
		
		menuActions.add(new ActionBinding(ActionBinding.ActionType.NEWTRACK, KeyStroke.getKeyStroke(KeyEvent.VK_HELP, osMainModifierMask), "/Track/New"));
		menuActions.add(new ActionBinding(ActionBinding.ActionType.DUPLICATETRACKS, KeyStroke.getKeyStroke(KeyEvent.VK_D, osMainModifierMask), "/Track/Duplicate"));
		// Same split for deleting tracks, this time with the shortcut modifier on both keys.
		if (Main.osType == 2) {
			menuActions.add(new ActionBinding(ActionBinding.ActionType.DELETETRACKS, KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, osMainModifierMask), "/Track/Delete"));
			gridActions.add(new ActionBinding(ActionBinding.ActionType.DELETETRACKS, new KeyBinding(KeyEvent.VK_DELETE, osMainModifierMask, KeyEvent.KEY_LOCATION_STANDARD)));
		}
		else {
			menuActions.add(new ActionBinding(ActionBinding.ActionType.DELETETRACKS, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, osMainModifierMask), "/Track/Delete"));
			gridActions.add(new ActionBinding(ActionBinding.ActionType.DELETETRACKS, new KeyBinding(KeyEvent.VK_BACK_SPACE, osMainModifierMask, KeyEvent.KEY_LOCATION_STANDARD)));
		}
		menuActions.add(new ActionBinding(ActionBinding.ActionType.MOVETRACKLEFT, KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, osMainModifierMask), "/Track/Move Left", 2));
		menuActions.add(new ActionBinding(ActionBinding.ActionType.MOVETRACKRIGHT, KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, osMainModifierMask), "/Track/Move Right"));
		menuActions.add(new ActionBinding(ActionBinding.ActionType.COLLAPSE, KeyStroke.getKeyStroke(KeyEvent.VK_SEMICOLON, osMainModifierMask), "/Track/Toggle Collapse", 2));
		menuActions.add(new ActionBinding(ActionBinding.ActionType.OPENTRACKSETTINGS, KeyStroke.getKeyStroke(KeyEvent.VK_QUOTE, osMainModifierMask), "/Track/Settings"));
	}
	/**
	 * Builds four buttons, each 30 by 22 at y 4, at x 4, 35, 66 and 97. Images are added in the
	 * order normal, pressed, on, pressed-on; handlers use state 0 or 2 for off and on and add 1
	 * while a button is held. Back has only its first two images, and updateControlStates keeps it
	 * at 0.
	 */
	static void initTransportButtons() {
		ScreenControl back;
		(back = new ScreenControl(true, 4, 4, 30, 22, 0)).addImage(AppUtils.loadImage("back.png"));
		back.addImage(AppUtils.loadImage("back-down.png"));
		transportButtons.add(back);
		ScreenControl play;
		(play = new ScreenControl(true, 35, 4, 30, 22, 0)).addImage(AppUtils.loadImage("play.png"));
		play.addImage(AppUtils.loadImage("play-down.png"));
		play.addImage(AppUtils.loadImage("play-on.png"));
		play.addImage(AppUtils.loadImage("play-down-on.png"));
		transportButtons.add(play);
		ScreenControl record;
		(record = new ScreenControl(true, 66, 4, 30, 22, 0)).addImage(AppUtils.loadImage("record.png"));
		record.addImage(AppUtils.loadImage("record-down.png"));
		record.addImage(AppUtils.loadImage("record-on.png"));
		record.addImage(AppUtils.loadImage("record-down-on.png"));
		transportButtons.add(record);
		ScreenControl loop;
		(loop = new ScreenControl(true, 97, 4, 30, 22, 0)).addImage(AppUtils.loadImage("loop.png"));
		loop.addImage(AppUtils.loadImage("loop-down.png"));
		loop.addImage(AppUtils.loadImage("loop-on.png"));
		loop.addImage(AppUtils.loadImage("loop-down-on.png"));
		transportButtons.add(loop);
	}

	/**
	 * Single click picks the event under the pointer in any zone and returns. Double click acts by
	 * zone: edits an info control, opens connections, toggles mute or record across all tracks,
	 * renames a title group, or opens the value editor in the grid.
	 */
	public static void handleMouseClick(MouseEvent event) {
		int mouseX = event.getX();
		int mouseY = event.getY();
		Session content = SequenceEditor2.getContent();
		Window.Zone screenArea = Main.window.zoneAt(content, mouseX, mouseY);

		if (event.getClickCount() == 1) {
			int index;
			// The Flags.hitMap pixel under the pointer is turned back into an index into
			// content.events; a negative index means no event there, and the cursor event is
			// cleared.
			if ((index = Flags.indexForColor(new Color(Flags.hitMap.getRGB(mouseX, mouseY)))) >= 0) {
				content.cursorEvent = content.events.get(index);
			} else {
				content.cursorEvent = null;
			}
			// Picking an event drops the range selection, so the cursor event and selection are not
			// both active.
			if (content.cursorEvent != null) {
				content.selection = null;
			}
			Flags.redrawNeeded = true;
			return;
		} else if (event.getClickCount() == 2) {
			// Drops any armed mute or record press so no later release can toggle from it.
			mutePressedGroup = null;
			recordPressedGroup = null;
			if (screenArea == Zone.INFOCONTROLS) {
				int infoControl;
				// Control 2 is not editable; closeInfoControlEditor handles 0 (tempo), 1 (grid
				// size) and 3 (octave).
				if (((infoControl = Window.infoControlAt(content, mouseX)) != -1) && infoControl != 2) {
					openInfoControlEditor(content, infoControl);
					return;
				}
			} else if (screenArea == Zone.CONNECTIONS) {
				Main.showConnectionsDialog();
				return;
			} else if (screenArea == Zone.TITLES) {
				TitleGroup hitGroup;
				if ((hitGroup = SequenceEditor2.getTitleGroupAt(Window.titleLevelAt(mouseY), mouseX)) != null) {
					// Mute is tested first at every caller, so where the two button areas overlap
					// the mute button wins.
					boolean isMute = isOnMuteButton(hitGroup, mouseX, mouseY);
					boolean isRecord = isOnRecordButton(hitGroup, mouseX, mouseY);
					// Double click on mute: if every track is muted all are unmuted, otherwise all
					// are muted and the hit group alone is unmuted. With four tracks of which one
					// is unmuted, the result is the hit group playing and the rest muted.
					if (isMute) {
						boolean allMuted = true;
						for (Track track : content.tracks) {
							if (!track.muted) {
								allMuted = false;
								break;
							}
						}
						if (allMuted) {
							for (Track track : content.tracks)
								track.muted = false;
						} else {
							for (Track track : content.tracks)
								track.muted = true;
							SelectionEditor.setGroupMuted(hitGroup, false);
						}
						// The title groups are rebuilt because group mute and record flags come
						// from the tracks.
						Flags.titleGroupsChanged = true;
						SequenceEditor2.buildTitleGroups(content, Flags.displayBounds);
						return;
					} else if (isRecord) {
						// If no track is recording, recording is enabled on all. Otherwise all are
						// disabled and the hit group is set recording.
						boolean noneRecording = true;
						for (Track track : content.tracks) {
							if (track.recording) {
								noneRecording = false;
								break;
							}
						}
						if (noneRecording) {
							for (Track track : content.tracks)
								track.recording = true;
						} else {
							for (Track track : content.tracks)
								track.recording = false;
							SelectionEditor.setGroupRecording(hitGroup, true);
						}
						Flags.titleGroupsChanged = true;
						SequenceEditor2.buildTitleGroups(content, Flags.displayBounds);
						return;
					} else {
						openGroupEditor(hitGroup);
						return;
					}
				}
			} else if (screenArea == Zone.GRID) {
				// Same path as the Enter key binding.
				doUserAction(ActionBinding.ActionType.OPENVALUEBOX);
			}
		}
	}
	
	/**
	 * Pixel distance between the press point and the y of the dragged event's beat, kept so the
	 * event does not jump to the pointer when the drag starts.
	 */
	private static int dragYOffset = 0;
	
	/**
	 * Submits any open editor first, then clears armed state so a release acts only on what this
	 * press armed. Transport buttons are tested before zones, so a button over a zone always takes
	 * the press.
	 */
	public static void handleMousePress(MouseEvent event) {
		int mouseX = event.getX();
		int mouseY = event.getY();
		Session content = SequenceEditor2.getContent();
		
		closeOpenEditors(content);
		// A release acts only on the button or zone that this press armed.
		pressedButtonIndex = -1;
		addTrackPending = false;
		
		for (int index = 0; index < transportButtons.size(); index++) {
			ScreenControl button;
			// hitTest receives the window size. A hit on a non-clickable button still ends the
			// handler, so the zone under it sees nothing.
			if ((button = transportButtons.elementAt(index)).hitTest(mouseX, mouseY, Main.window.getWidth(), Main.window.getHeight())) {
				if (button.clickable) {
					// Adding 1 shows the pressed look of the current off or on state;
					// updateControlStates restores it on release.
					button.setState(button.state + 1);
					pressedButtonIndex = index;
					Flags.stateChanged = true;
				}
				return;
			}
		}
		
		Window.Zone screenArea;

		// Only arms the add-track action; the release in the same zone performs it.
		if ((screenArea = Main.window.zoneAt(content, mouseX, mouseY)) == Zone.ADDTRACK && event.getClickCount() == 1) {
			addTrackPending = true;
			return;
		}

		else if (screenArea == Zone.TITLES && event.getClickCount() == 1) {
			TitleGroup hitGroup;
			if ((hitGroup = SequenceEditor2.getTitleGroupAt(Window.titleLevelAt(mouseY), mouseX)) != null) {
				boolean isMute = isOnMuteButton(hitGroup, mouseX, mouseY);
				boolean isRecord = isOnRecordButton(hitGroup, mouseX, mouseY);
				if (isMute) {
					mutePressedGroup = hitGroup;
					return;
				} else {
					if (isRecord) {
						recordPressedGroup = hitGroup;
						return;
					}
				}
			}
			// A press elsewhere in the titles zone does nothing.
			return;
		}
		else if (screenArea == Zone.GRID) {
			int index;
			if ((index = Flags.indexForColor(new Color(Flags.hitMap.getRGB(mouseX, mouseY)))) >= 0) {
				content.cursorEvent = content.events.get(index);
				// The drag moves a copy of the event; the original stays in place until release
				// queues an edit to the copy's beat.
				Flags.draggedEvent = content.cursorEvent.copy();
				// With the event drawn at y 200 and the press at y 210, the offset is 10; dragging
				// the pointer to y 300 later sets the copy's beat to yToBeat(290).
				dragYOffset = mouseY-Flags.beatToY(Flags.draggedEvent.beat);
				content.selection = null;
			} else {
				double[] coord = Flags.snapPoint(content, Flags.displayBounds, Main.stepScale, mouseX, mouseY);
				// With Shift held the anchor, selection and cursor event are kept and only
				// dragActive is set, so the drag extends from the previous anchor.
				if (!event.isShiftDown()) {
					dragStartX = coord[0];
					dragStartY = coord[1];
					// selection holds {first track, start beat, end track, end beat} with the end
					// track exclusive. A fresh selection is one track wide and one grid step long.
					// For example, a press at track 2, beat 4.0 with stepScale 0.25 gives {2, 4.0,
					// 3, 4.25}.
					content.selection = new double[] { coord[0], coord[1], coord[0] + 1, coord[1] + Main.stepScale };
					content.cursorEvent = null;
				}
				dragActive = true;
			}
			Flags.redrawNeeded = true;
			return;
		}
		else if (screenArea == Zone.INDEX) {
			// Hit boxes for the loop markers at the right edge of the index column, at the y of
			// each loop beat. The end marker sits above the loop end's y but never higher than
			// Flags.loopEndMinY.
			Rectangle loopStartHit = new Rectangle(AppConstants.indexColumnLeft+AppConstants.indexColumnWidth+1-AppConstants.loopStartImage.getWidth(null),
					Flags.beatToY(Timing.loopRange[0]), AppConstants.loopStartImage.getWidth(null), AppConstants.loopStartImage.getHeight(null));
			Rectangle loopEndHit = new Rectangle(AppConstants.indexColumnLeft+AppConstants.indexColumnWidth+1-AppConstants.loopEndImage.getWidth(null),
					Math.max(Flags.beatToY(Timing.loopRange[1])-AppConstants.loopEndImage.getHeight(null)+1, Flags.loopEndMinY), AppConstants.loopEndImage.getWidth(null), AppConstants.loopEndImage.getHeight(null));
			// Each box grows by 2 pixels on every side, so a 10 by 10 marker image gives a 14 by
			// 14 target.
			loopStartHit.x -= 2;
			loopStartHit.y -= 2;
			loopStartHit.width += 4;
			loopStartHit.height += 4;
			loopEndHit.x -= 2;
			loopEndHit.y -= 2;
			loopEndHit.width += 4;
			loopEndHit.height += 4;
			
			// The start marker is tested first, so it wins where the two boxes overlap.
			if (loopStartHit.contains(new Point(mouseX, mouseY))) {
				loopStartDragging = true;
			}
			else if (loopEndHit.contains(new Point(mouseX, mouseY))) {
				loopEndDragging = true;
			}
			
			Flags.selectionChanged = true;
			return;
		}
	}
	
	/**
	 * A release on a transport button fires it only if the same button was pressed. A release
	 * anywhere else still resyncs button images, so a button pressed and then dragged off drops
	 * its pressed look without firing.
	 */
	public static void handleMouseRelease(MouseEvent event) {
		int mouseX = event.getX();
		int mouseY = event.getY();
		Session content = SequenceEditor2.getContent();

		for (int index = 0; index < transportButtons.size(); index++) {
			ScreenControl button;
			if ((button = transportButtons.elementAt(index)).hitTest(mouseX, mouseY, Main.window.getWidth(), Main.window.getHeight())) {
				if (pressedButtonIndex == index) {
					// Index order matches initTransportButtons: back, play, record, loop.
					switch (index) {
					case 0:
						SelectionEditor.rewind();
						break;
					case 1:
						SelectionEditor.togglePlayback();
						break;
					case 2:
						SelectionEditor.toggleRecording();
						break;
					case 3:
						SelectionEditor.toggleLooping();
						break;
					case 4:
						Main.showConnectionsDialog();
						break;
					}
				}
				// Resets the pressed image to the off or on image matching Timing.
				if (updateControlStates())
					Flags.stateChanged = true;
				return;
			}
		}
		if (updateControlStates()) Flags.stateChanged = true;
		
		Window.Zone screenArea;

		if ((screenArea = Main.window.zoneAt(content, mouseX, mouseY)) == Zone.ADDTRACK && event.getClickCount() == 1) {
			// Fires only if the press that armed it was also in this zone.
			if (addTrackPending) {
				Main.window.refreshAddressMenu(true);
			}
			return;
		}
		else if (screenArea == Zone.TITLES && event.getClickCount() == 1) {
			TitleGroup hitGroup;
			if ((hitGroup = SequenceEditor2.getTitleGroupAt(Window.titleLevelAt(mouseY), mouseX)) != null) {
				boolean isMute = isOnMuteButton(hitGroup, mouseX, mouseY);
				boolean isRecord = isOnRecordButton(hitGroup, mouseX, mouseY);

				if (isMute) {
					// Toggles only when the press armed this same group, so dragging between
					// groups does nothing.
					if (hitGroup.equals(mutePressedGroup)) {
						SelectionEditor.setGroupMuted(hitGroup, !hitGroup.muted);
						SequenceEditor2.buildTitleGroups(content, Flags.displayBounds);
						Flags.titleGroupsChanged = true;
					}
				} else {
					if (isRecord) {
						if (hitGroup.equals(recordPressedGroup)) {
							SelectionEditor.setGroupRecording(hitGroup, !hitGroup.recording);
							SequenceEditor2.buildTitleGroups(content, Flags.displayBounds);
							Flags.titleGroupsChanged = true;
						}
					}
				}
			}
			// Cleared on every titles release whether or not anything toggled.
			mutePressedGroup = null;
			recordPressedGroup = null;
			return;
		}
		
		mutePressedGroup = null;
		recordPressedGroup = null;
		
		// Ends a selection drag: the snapped end point and the anchor go to
		// SelectionEditor.setSelection, which builds the final selection.
		if (dragActive) {
			double[] coord = Flags.snapPoint(content, Flags.displayBounds, Main.stepScale, mouseX, mouseY);
			dragEndX = coord[0];
			dragEndY = coord[1];
			if (content.selection == null || (dragEndX - dragStartX != content.selection[3] - content.selection[1])) {
				Flags.stateChanged = true;
			}
			SelectionEditor.setSelection(content, dragStartX, dragStartY, dragEndX, dragEndY);
			Flags.redrawNeeded = true;
			dragActive = false;
			return;
		}
		else if (loopStartDragging || loopEndDragging) {
			loopStartDragging = false;
			loopEndDragging = false;
			Flags.selectionChanged = true;
			return;
		}
		
		// Commits an event drag: an edit of the cursor event is queued with its own atoms and the
		// copy's beat, so only the position changes.
		if (Flags.draggedEvent != null) {
			SequenceEditor2.queueEditEvent(content.cursorEvent, content.cursorEvent.atoms, Flags.draggedEvent.beat);
			Flags.draggedEvent = null;
			Flags.contentChanged = true;
		}
		
		if (screenArea == Window.Zone.INDEX) {
			// The seek position is snapped down to the grid. With stepScale 0.25 and the mouse at
			// beat 3.6, floor(14.4) = 14 gives beat 3.5.
			Timing.seek(Math.floor(Flags.yToBeat(mouseY) / Main.stepScale) * Main.stepScale);
			// Signals the playhead move so the display can follow it.
			Flags.positionMoved = true;
		}
	}
	
	/**
	 * Only one case acts, in this order: selection drag, loop start, loop end, event drag.
	 */
	public static void handleMouseDrag(MouseEvent event) {
		int mouseX = event.getX();
		int mouseY = event.getY();
		Session content = SequenceEditor2.getContent();
		
		double[] coord;
		
		if (dragActive) {
			// Work is done only when the snapped point changes, so small moves within one cell
			// cause no redraw.
			if ((coord = Flags.snapPoint(content, Flags.displayBounds, Main.stepScale, mouseX, mouseY))[0] != dragEndX
					|| coord[1] != dragEndY) {
				dragEndX = coord[0];
				dragEndY = coord[1];
				if (content.selection == null || dragEndX - dragStartX != content.selection[3] - content.selection[1]) {
					Flags.stateChanged = true;
				}
				SelectionEditor.setSelection(content, dragStartX, dragStartY, dragEndX, dragEndY);
				Flags.redrawNeeded = true;
			}
			return;
		}
		else if (loopStartDragging) {
			coord = Flags.snapPoint(content, Flags.displayBounds, Main.stepScale, mouseX, mouseY);
			// Only the beat of the snapped point is used; the track index is ignored.
			Timing.loopRange[0] = coord[1];
			// Keeps the loop at least one grid step long. With stepScale 0.25 and the end at 4.0,
			// dragging the start to 4.0 pushes the end to 4.25.
			if (Timing.loopRange[1] <= Timing.loopRange[0]+Main.stepScale) Timing.loopRange[1] = Timing.loopRange[0]+Main.stepScale;
			Flags.selectionChanged = true;
			return;
		}
		else if (loopEndDragging) {
			coord = Flags.snapPoint(content, Flags.displayBounds, Main.stepScale, mouseX, mouseY);
			Timing.loopRange[1] = coord[1];
			// Mirrors the start rule. With stepScale 0.25, dragging the end to 2.0 while the start
			// is 1.9 moves the start to 1.75.
			if (Timing.loopRange[0] >= Timing.loopRange[1]-Main.stepScale) Timing.loopRange[0] = Timing.loopRange[1]-Main.stepScale;
			Flags.selectionChanged = true;
			return;
		}
		
		if (Flags.draggedEvent != null) {
			// The dragged beat follows the pointer unsnapped; it is applied as it stands on
			// release.
			Flags.draggedEvent.beat = Flags.yToBeat(mouseY-dragYOffset);
			Flags.redrawNeeded = true;
		}
	}
	
	/**
	 * Submits open editors, then the shortcut modifier zooms by the wheel rotation, a plain wheel
	 * moves the selection vertically and Shift moves it across tracks.
	 */
	public static void handleMouseWheel(MouseWheelEvent event) {
		Session content = SequenceEditor2.getContent();
		
		closeOpenEditors(content);
		
		if (!event.isShiftDown()) {
			if (AppUtils.isShortcutModifier(event, Main.osType)) {
				SelectionEditor.zoomBy(content, event.getWheelRotation());
				Flags.stateChanged = true;
				Flags.contentChanged = true;
			} else {
				// Direction codes are 0 left, 1 up, 2 right, 3 down, as in doUserAction's LEFT,
				// UP, RIGHT and DOWN. Negative rotation (wheel away) moves up by one step per
				// notch.
				int direction = 0;
				if (event.getWheelRotation() < 0) {
					direction = 1;
				} else if (event.getWheelRotation() > 0) {
					direction = 3;
				}
				
				Flags.redrawNeeded = true;
				if (SelectionEditor.nudgeSelection(content, Math.abs(event.getWheelRotation()), direction, false)) {
					Main.window.updateScrollBar();
					Flags.contentChanged = true;
				}
				
			}
		} else {
			int direction = 0;
			if (event.getWheelRotation() < 0) {
				direction = 0;
			} else if (event.getWheelRotation() > 0) {
				direction = 2;
			}
			
			Flags.redrawNeeded = true;
			Flags.selectionChanged = true;
			// Rotation is divided by 4 with integer division, so a rotation of 5 moves one track
			// and anything from -3 to 3 moves none.
			if (SelectionEditor.nudgeSelection(content, Math.abs(event.getWheelRotation()/4), direction, false)) {
				Main.window.updateScrollBar();
				Flags.contentChanged = true;
			}
		}
		
	}
	
	/**
	 * Clears any pending typing, records the key and refreshes caps lock state. Lone Shift,
	 * Control and Alt presses are ignored. The shortcut modifier with W closes the application
	 * from any context; otherwise the binding list is chosen by the source component and the first
	 * match is performed and consumed.
	 */
	public static void handleKeyPress(KeyEvent event) {
		typingPending = false;
		lastKeyCode = event.getKeyCode();
		checkCapsLockChanged();
		
		if (event.getKeyCode() != KeyEvent.VK_SHIFT && event.getKeyCode() != KeyEvent.VK_CONTROL && event.getKeyCode() != KeyEvent.VK_ALT)
		{
			if (event.getKeyCode() == KeyEvent.VK_W && AppUtils.isShortcutModifier(event, Main.osType)) {
				Main.closeApplication();
				return;
			} else {
				// The focused text field decides the context; any other source is treated as the
				// grid.
				if (event.getSource().equals(Main.window.infoControlField)) { //InfoControlBox
					for (ActionBinding action : infoBoxActions) {
						if (action.keyBinding.matches(event.getKeyCode(), event.getModifiers(), event.getKeyLocation())) {
							doUserAction(action.type);
							event.consume();
							return;
						}
					}
				}
				else if (event.getSource().equals(Main.window.groupField)) { //GroupBox
					for (ActionBinding action : groupBoxActions) {
						if (action.keyBinding.matches(event.getKeyCode(), event.getModifiers(), event.getKeyLocation())) {
							doUserAction(action.type);
							event.consume();
							return;
						}
					}
				}
				else if (event.getSource().equals(Main.window.valueField)) { //ValueBox
					for (ActionBinding action : valueBoxActions) {
						if (action.keyBinding.matches(event.getKeyCode(), event.getModifiers(), event.getKeyLocation())) {
							doUserAction(action.type);
							event.consume();
							return;
						}
					}
				} else { //Main grid
					for (ActionBinding action : gridActions) {
						if (action.keyBinding.matches(event.getKeyCode(), event.getModifiers(), event.getKeyLocation())) {
							doUserAction(action.type);
							event.consume();
							return;
						}
					}
					
					// with caps lock on, unmodified keys play notes
					if (capsLockOn && event.getModifiers() == 0) {
						int note;
						if ((note = AppUtils.keyToNote(event.getKeyCode())) != 128) {
							addNoteEvent(SequenceEditor2.getContent(), note);
							event.consume();
							return;
						}
					}
					else typingPending = true;
				}
			}
		}
	}
	
	/**
	 * Acts only after handleKeyPress left typing pending, and only with no modifiers or Shift
	 * alone (getModifiers at most SHIFT_MASK). It opens the value editor seeded with the typed
	 * character, on the cursor event or else on an event found in the selection, or on a new cell
	 * when there is none.
	 */
	public static void handleKeyTyped(KeyEvent event) {
		if (typingPending && event.getModifiers() <= KeyEvent.SHIFT_MASK) {
			Session content = SequenceEditor2.getContent();
			// Skips typing inside the value field itself and key codes below 32.
			if (!event.getSource().equals(Main.window.valueField) && lastKeyCode > 31) {
				Event eventToEdit = content.cursorEvent != null ? content.cursorEvent : SequenceEditor2.findEventInSelection(content);
				openValueEditor(content, "" + event.getKeyChar(), eventToEdit);
			}
			typingPending = false;
		}
	}
	
	/**
	 * Lets other code drop a pending key press so no value editor opens for it.
	 */
	public static void cancelTyping() {
		typingPending = false;
	}
	
	private static void addNoteEvent(Session content, int note) {
		// With no cursor event, this uses the first selected track, so selection must then be
		// non-null. The octave offset is added before the note atom is built.
		Track currentTrack = (content.cursorEvent != null) ? content.cursorEvent.track
				: SequenceEditor2.getTrackAt(content, (int) content.selection[0]);
		note += octaveOffset;
		
		Vector<Atom> values;
		(values = new Vector<Atom>(0, 1)).add(new Atom(note));
		Event newEvent;
		// While stopped the note goes at the cursor event's beat or the selection start; while
		// playing its beat comes from the clock.
		if (!Timing.playing) {
			if (content.cursorEvent != null) {
				newEvent = new Event(currentTrack, content.cursorEvent.beat, values, Color.black);
			} else {
				newEvent = new Event(currentTrack, content.selection[1], values, Color.black);
			}
		} else {
			// currentTimeMillis * 1000 is microseconds and clockOffsetNanos / 1000 is
			// microseconds, so the difference is elapsed microseconds. At 120 bpm (2 beats per
			// second), 3,000,000 microseconds gives beat 6.0.
			double timeDiff = System.currentTimeMillis() * 1000L - Timing.clockOffsetNanos / 1000L;
			double eventBeat = Timing.bpm / 60D * timeDiff / 1000000D;
			newEvent = new Event(currentTrack, eventBeat, values, Color.black);
		}
		// The event is queued, not added at once.
		SequenceEditor2.queueAddEvent(newEvent, false);
	}
	
	/**
	 * True in a strip at the bottom-right corner: more than 9 pixels left of the right edge and
	 * below the last 8 pixels of height. For left 100, width 80, top 20, height 30 that means x
	 * above 171 and y above 42.
	 */
	private static boolean isOnMuteButton(TitleGroup titleGroup, int mouseX, int mouseY) {
		if(titleGroup != null) {
			if (mouseX > (titleGroup.left + titleGroup.width - 9)) {
				if (mouseY > (titleGroup.top + titleGroup.height - 8)) {
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * Same right-edge strip as the mute test, but within the top 10 pixels; for the group above, x
	 * above 171 and y below 30.
	 */
	private static boolean isOnRecordButton(TitleGroup titleGroup, int mouseX, int mouseY) {
		if(titleGroup != null) {
			if (mouseX > (titleGroup.left + titleGroup.width - 9)) {
				if (mouseY < (titleGroup.top + 10)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns true when the lock state flipped since the last read, using XOR of the old and new
	 * state.
	 */
	static boolean checkCapsLockChanged() {
		boolean prevCaps = capsLockOn;
		capsLockOn = Toolkit.getDefaultToolkit().getLockingKeyState(KeyEvent.VK_CAPS_LOCK);
		return prevCaps^capsLockOn;
	}
	
	/**
	 * True when the value editor opened with its text preselected, false when it was seeded with a
	 * typed character; updateValueBoxCaret reads it.
	 */
	private static boolean valueEditing;
	
	private static void openValueEditor(Session content, String initValue, Event event) { // creates from scratch if event is null
		// The editor must be hidden on entry; callers close open editors before reopening.
		assert (!Main.window.valueField.isVisible());

		Rectangle editCell = new Rectangle();
		editedEvent = event;
		// Collapsed tracks get the smaller bold font and the collapsed track width. An existing
		// event's field is centred on the event's beat; a new event's field starts at the
		// selection start beat.
		if (event != null) { // edit existing event
			Main.window.valueField.setFont(event.track.collapsed ? AppConstants.boldSmallFont : AppConstants.titleFont);
			editCell.height = event.track.collapsed ? AppConstants.boldSmallFont.getSize() : AppConstants.titleFont.getSize();
			editCell.width = event.track.collapsed ? AppConstants.collapsedTrackWidth : AppConstants.trackWidth;
			editCell.x = Flags.getTrackLeft(content, event.track.position, (int) Flags.displayBounds[0]);
			editCell.y = Flags.beatToY(event.beat) - editCell.height / 2;
			// Remembers the edited cell so closeValueEditor can tell an open edit from none.
			editedValueCoords = new double[] { event.track.position, event.beat };
		} else { // start from new event
			assert (content.selection != null);

			Track track = SequenceEditor2.getTrackAt(content, (int) content.selection[0]);
			Main.window.valueField.setFont(track.collapsed ? AppConstants.boldSmallFont : AppConstants.titleFont);
			editCell.height = track.collapsed ? AppConstants.boldSmallFont.getSize() : AppConstants.titleFont.getSize();
			editCell.width = track.collapsed ? AppConstants.collapsedTrackWidth : AppConstants.trackWidth;
			editCell.x = Flags.getTrackLeft(content, (int) content.selection[0], (int) Flags.displayBounds[0]);
			editCell.y = Flags.beatToY(content.selection[1]);
			editedValueCoords = new double[] { content.selection[0], content.selection[1] };
		}
		// The field is grown by its own insets so the text area covers the cell. With insets of 2
		// on every side, a cell of 80 by 12 at (100, 50) gives bounds (98, 48, 84, 16).
		Insets insets = Main.window.valueField.getInsets();
		Main.window.valueField.setBounds(editCell.x - insets.left, editCell.y - insets.top,
				editCell.width + insets.left + insets.right, editCell.height + insets.top + insets.bottom);
		// Three seeds: an existing event's formatted atoms, selected; the word new, selected; or a
		// typed character, unselected so further typing follows it.
		if (initValue.equals("") && event != null) {
			Main.window.valueField.setText("" + event.formatAtoms());
			Main.window.valueField.selectAll();
			valueEditing = true;
		} else if (initValue.equals("") && event == null) {
			Main.window.valueField.setText("new");
			Main.window.valueField.selectAll();
			valueEditing = true;
		} else {
			Main.window.valueField.setText(initValue);
			valueEditing = false;
		}
		
		Main.window.valueField.setVisible(true);
		Main.window.valueField.requestFocusInWindow();
	}
	
	/**
	 * Hidden editor or no edited cell: only refocuses the window. Not approved: hides without
	 * change. Approved: the text is parsed into atoms and an existing event is deleted, kept or
	 * edited, or a new event is added at the selection start.
	 */
	static void closeValueEditor(Session content, boolean approve) {
		if (!Main.window.valueField.isVisible() || editedValueCoords == null) {
			Main.window.requestFocus();
			return;
		}
		boolean changed = false;
		String enteredValue = Main.window.valueField.getText();
		if (approve) {
			Vector<Atom> atoms = Atom.parseList(enteredValue);
			if (editedEvent != null) {
				// Text that fails to parse or is empty deletes the edited event.
				if (atoms == null || enteredValue.equals("")) {
					SequenceEditor2.queueDeleteEvent(editedEvent);
					changed = true;
				} else if (atoms == null || enteredValue.equals("") || enteredValue.equals(".")) {
					// a lone dot leaves the event unchanged
				} else {
					// The edit is queued only if the atom count differs or some atom differs by
					// sameValue. Entering 60 100 over atoms [60, 100] queues nothing.
					boolean equal = false;
					Vector<Atom> oldAtoms = editedEvent.atoms;
					// break compare leaves the block with equal still false.
					compare: {
						if (atoms.size() == oldAtoms.size()) {
							for (int index = 0; index < atoms.size(); index++) {
								if (!atoms.get(index).sameValue(oldAtoms.get(index)))
									break compare;
							}
							equal = true;
						}
					}
					if (!equal) {
						SequenceEditor2.queueEditEvent(editedEvent, atoms, editedEvent.beat);
						changed = true;
					}
				}
			} else {
				// For a new event, unparsable, empty or dot text, or no selection, adds nothing.
				if (atoms == null || enteredValue.equals("") || enteredValue.equals(".") || content.selection == null) {

				} else {
					int trackPos = (int) content.selection[0];
					double beat = content.selection[1];
					// The new event goes on the selection's first track at its start beat.
					SequenceEditor2.queueAddEvent(new Event(SequenceEditor2.getTrackAt(content, trackPos), beat, atoms, Color.black), false);
					changed = true;
				}
			}
		}
		// State is cleared on every path past the early return, approved or not.
		editedEvent = null;
		editedValueCoords = null;
		Main.window.valueField.setVisible(false);
		Main.window.requestFocus();
		// contentChanged is set only when an edit was queued.
		if (changed) Flags.contentChanged = true;
	}
	
	/**
	 * editedGroup keeps the clicked group, which is what closeGroupEditor renames. For a
	 * non-collapsed track above level 0, the field's bounds and starting text come from the
	 * level-0 group that holds the clicked group's first track.
	 */
	private static void openGroupEditor(TitleGroup hitGroup) {
		editedGroup = hitGroup;
		if (hitGroup.tracks.get(0).collapsed || hitGroup.level <= 0) { // track name level
		} else { // lane level: widen the box to the track's top level group
			// The first level-0 group containing that track is used.
			for (TitleGroup title : SequenceEditor2.titleGroupLevels.get(0)) {
				if (title.tracks.indexOf(hitGroup.tracks.get(0)) != -1) {
					hitGroup = title;
					break;
				}
			}
		}
		Insets insets = Main.window.groupField.getInsets();
		Main.window.groupField.setBounds(hitGroup.left - insets.left, hitGroup.top - insets.top,
				hitGroup.width + insets.left + insets.right, hitGroup.height + insets.top + insets.bottom);
		Main.window.groupField.setVisible(true);
		Main.window.groupField.requestFocusInWindow();
		Main.window.groupField.setText("" + hitGroup.name);
		Main.window.groupField.selectAll();
	}
	
	/**
	 * Returns false when the field is hidden or no group is recorded, true after closing. On
	 * approval the grouping is queued over the edited group's track span at its level with the
	 * entered name.
	 */
	static boolean closeGroupEditor(boolean approve) {
		if (!Main.window.groupField.isVisible()) {
			Main.window.requestFocus();
			return false;
		}
		if (editedGroup == null) {
			AppUtils.reportError("closeGroupEditBox: groupEdited not set");
			return false;
		}
		if (approve) {
			// Worked example: first track at position 3, expandedCount 0 and collapsedCount 2 give endTrackPos 4.
			int startTrackPos = editedGroup.tracks.get(0).position, endTrackPos = startTrackPos + editedGroup.expandedCount
					+ editedGroup.collapsedCount - 1;
			SequenceEditor2.queueGroupTracks(startTrackPos, endTrackPos, editedGroup.level, Main.window.groupField.getText());
		}
		editedGroup = null;
		Main.window.groupField.setVisible(false);
		Main.window.requestFocus();
		Flags.titleGroupsChanged = true;
		// Main.window is passed as a Runnable to run later on the event dispatch thread.
		SwingUtilities.invokeLater(Main.window);
		
		return true;
	}
	
	/**
	 * Every visible editor is submitted, not discarded, so clicking or acting elsewhere keeps the
	 * typed text.
	 */
	private static void closeOpenEditors(Session content) {
		if (Main.window.groupField.isVisible()) closeGroupEditor(true);
		if (Main.window.valueField.isVisible()) closeValueEditor(content, true);
		if (Main.window.infoControlField.isVisible()) closeInfoControlEditor(content, true);
	}
	
	/**
	 * The field starts 5 pixels right of the control and ends 4 pixels short of its right edge (x
	 * plus 5, width minus 9).
	 */
	private static void openInfoControlEditor(Session content, int infoControl) {
		editedInfoControl = infoControl;
		Rectangle infoControlBounds = Window.infoControlBounds(content, infoControl);
		String infoControlValue = Window.infoControlValue(content, infoControl);
		Insets insets = Main.window.infoControlField.getInsets();
		Main.window.infoControlField.setBounds(infoControlBounds.x - insets.left+5, infoControlBounds.y - insets.top,
				infoControlBounds.width + insets.left + insets.right-9, infoControlBounds.height + insets.top + insets.bottom);
		Main.window.infoControlField.setVisible(true);
		Main.window.infoControlField.requestFocusInWindow();
		Main.window.infoControlField.setText(infoControlValue);
		Main.window.infoControlField.selectAll();
	}
	
	/**
	 * Returns false when the field is hidden or no control is recorded. On approval control 0 sets
	 * and sends the tempo, 1 sets the grid step and 3 sets the octave offset; invalid text is
	 * reported and leaves the value as it was.
	 */
	private static boolean closeInfoControlEditor(Session content, boolean approve) {
		if (!Main.window.infoControlField.isVisible()) {
			Main.window.requestFocus();
			return false;
		}
		if (editedInfoControl == -1) {
			AppUtils.reportError("closeInfoControlBox: infoControlEdited not set");
			return false;
		}
		if (approve) {
			String enteredText = Main.window.infoControlField.getText();
			float value;
			int octave;
			double gridSize;
			switch (editedInfoControl) {
				case 0:
					// -1 is the failure value of parseTempo, so entering -1 is reported as invalid
					// too.
					if ((value = parseTempo(Main.window.infoControlField.getText())) != -1) {
						Timing.setBpm(value);
						OscNetwork.sendTempo(Timing.bpm);
					} else {
						AppUtils.reportError(enteredText + " is not a valid tempo");
					}
					break;
				case 1:
					gridSize = parseGridSize(Main.window.infoControlField.getText());
					AppUtils.log("found stepsize: " + gridSize);
					if (gridSize != -1) {
						// The parsed size is multiplied by 4 before it is stored: 1/16 parses to
						// 0.0625 and 0.25 is passed on.
						SelectionEditor.setStepSize(content, gridSize*4);
						Main.window.updateScrollBar();
					} else {
						AppUtils.reportError(enteredText + " is not a valid grid size");
					}
					
					// These flags are set whether or not parsing succeeded.
					Flags.contentChanged = true;
					Flags.stateChanged = true;
					break;
				case 3:
					if ((octave = parseOctave(Main.window.infoControlField.getText())) != -100) {
						// Octave 4 gives offset 0, 5 gives 12 and 2 gives -24.
						octaveOffset = (octave-4)*12;
					} else {
						AppUtils.reportError(enteredText + " is not a valid octave");
					}
					break;
			}
		}
		editedInfoControl = -1;
		Main.window.infoControlField.setVisible(false);
		Main.window.requestFocus();
		Flags.stateChanged = true;
		SwingUtilities.invokeLater(Main.window);
		
		return true;
	}
	
	/**
	 * Accepts a positive integer or a positive numerator/denominator pair, for example 3/8 gives
	 * 0.375 and 2 gives 2.0. Anything else returns -1 after reporting an error, and the caller
	 * reports its own error as well. Text with two slashes splits into three parts and gets the
	 * format error.
	 */
	private static double parseGridSize(String text) {
		String[] elements = text.split("/");
		double newStepSize = -1;
		if (elements.length == 2) {
			int denominator = -1;
			try {
				denominator = Integer.parseInt(elements[1]);
			}
			catch (NumberFormatException ex) {}
			// A denominator that is not a number stays -1, so bad text, zero and negative values
			// share one message.
			if (denominator <= 0) {
				AppUtils.reportError("Unable to parse denominator of " + Main.window.infoControlField.getText());
			}
			else {
				int numerator = -1;
				try {
					numerator = Integer.parseInt(elements[0]);
				}
				catch (NumberFormatException ex) {}
				if (numerator <= 0) {
					AppUtils.reportError("Unable to parse numerator of " + Main.window.infoControlField.getText());
				}
				else {
					newStepSize = ((double) numerator) / ((double) denominator);
				}
			}
		}
		else if (elements.length == 1) {
			int step = -1;
			try {
				step = Integer.parseInt(elements[0]);
			}
			catch (NumberFormatException ex) {}
			if (step <= 0) {
				AppUtils.reportError("Unable to parse " + Main.window.infoControlField.getText() + " to a valid grid size.");
			}
			else {
				newStepSize = step;
			}
		}
		else {
			AppUtils.reportError(Main.window.infoControlField.getText() + " is not a valid gridsize format.");
		}
		return newStepSize;
	}
	
	// Parse Functions
	
	private static float parseTempo(String text) {
		// Returns -1 for text Float.parseFloat rejects.
		float value;
		try {
			value = Float.parseFloat(text);
		}
		catch (NumberFormatException ex) {
			return -1;
		}
		return value;
	}
	
	/**
	 * Returns -100 for text that is not an integer; the caller treats -100 as failure.
	 */
	private static int parseOctave(String text) {
		int value;
		try {
			value = Integer.parseInt(text);
		}
		catch (NumberFormatException ex) {
			return -100;
		}
		return value;
	}
	
	// update info control states
	
	static boolean updateControlStates() {
		// For each clickable button the target is 2 when the matching Timing flag is on and 0
		// otherwise, with back always 0. Returns true if any button changed state, so callers
		// repaint only when needed.
		boolean stateChanged = false;
		int target = 0;
		// sync the transport button images with the transport state
		for (int index=0; index < transportButtons.size(); index++) {
			ScreenControl button;
			if ((button = transportButtons.elementAt(index)).clickable) {
				switch (index) {
					case 0: target = 0; break;
					case 1: target = Timing.playing ? 2 : 0; break;
					case 2: target = Timing.recording ? 2 : 0; break;
					case 3: target = Timing.looping ? 2 : 0; break;
					case 4: target = 0; break;
				}
				if (button.state != target) {
					button.setState(target);
					stateChanged = true;
				}
			}
		}
		return stateChanged;
	}
	
	/**
	 * true raises the octave by 12 semitones, false lowers it by 12.
	 */
	private static void shiftOctave(boolean direction) {
		if (direction) octaveOffset += 12;
		else octaveOffset -= 12;
	}
	
	private static void setOctave(int newOffset) {
		octaveOffset = newOffset;
	}
	
	/**
	 * Track position for actions that need one, set by doUserActionAt; CLEARTRACK reads it.
	 */
	private static int actionTrackPos = 0;
	
	static void doUserActionAt(ActionBinding.ActionType action, int trackPos) {
		actionTrackPos = trackPos;
		doUserAction(action);
	}
	
	/**
	 * Every action is added to SelectionEditor.actionHistory and logged, and stateChanged is set.
	 * Cases that return handle their own flags; cases that break fall through to the final
	 * contentChanged. For example, UP that moved the selection breaks and marks content changed,
	 * while UP that did not move only requests a redraw.
	 */
	static void doUserAction(ActionBinding.ActionType action) {
		Session content = SequenceEditor2.getContent();
		SelectionEditor.actionHistory.add(action.name());
		Flags.stateChanged = true;
		AppUtils.log("do user action: " + action.name());
		switch (action) {
			// Transport actions clear SequenceEditor2's last action and commit open editors before
			// changing playback, then resync the button images.
			case DOPLAY:
				SequenceEditor2.clearLastAction();
				closeOpenEditors(content);
				SelectionEditor.startPlayback();
				if (updateControlStates()) Flags.stateChanged = true;
				return;
			case DOSTOP:
				SequenceEditor2.clearLastAction();
				closeOpenEditors(content);
				SelectionEditor.stopPlayback();
				if (updateControlStates()) Flags.stateChanged = true;
				return;
			case TOGGLEPLAY:
				SequenceEditor2.clearLastAction();
				closeOpenEditors(content);
				SelectionEditor.togglePlayback();
				if (updateControlStates()) Flags.stateChanged = true;
				return;
			case BACK:
				SelectionEditor.rewind();
				Flags.positionMoved = true;
				if (updateControlStates()) Flags.stateChanged = true;
				return;
			case RECORD:
				SelectionEditor.toggleRecording();
				if (updateControlStates()) Flags.stateChanged = true;
				return;
			case TOGGLELOOP:
				// Looping toggles only when the loop range is non-empty; the buttons are resynced
				// either way.
				if (Timing.loopRange[1] > Timing.loopRange[0]) {
					SelectionEditor.toggleLooping();
				}
				if (updateControlStates()) Flags.stateChanged = true;
				return;
			// Horizontal moves also rebuild the title groups, which depend on the tracks shown.
			case LEFT:
				if (SelectionEditor.nudgeSelection(content, 1, 0, false)) {
					Flags.contentChanged = true;
					SequenceEditor2.buildTitleGroups(content, Flags.displayBounds);
					Flags.titleGroupsChanged = true;
				}
				else Flags.redrawNeeded = true;
				return;
			case UP:
				if (SelectionEditor.nudgeSelection(content, 1, 1, false)) {
					Main.window.updateScrollBar();
					break;
				}
				Flags.redrawNeeded = true;
				return;
			case RIGHT:
				if (SelectionEditor.nudgeSelection(content, 1, 2, false)) {
					Flags.contentChanged = true;
					SequenceEditor2.buildTitleGroups(content, Flags.displayBounds);
					Flags.titleGroupsChanged = true;
				}
				return;
			case DOWN:
				if (SelectionEditor.nudgeSelection(content, 1, 3, false)) {
					Main.window.updateScrollBar();
					break;
				}
				Flags.redrawNeeded = true;
				return;
			// Page keys move 16 steps and commit any open editor first.
			case PAGEUP:closeOpenEditors(content); Flags.stateChanged = true;
				if (SelectionEditor.nudgeSelection(content, 16, 1, false)) {
					Main.window.updateScrollBar();
					break;
				}
				Flags.redrawNeeded = true;
				return;
			case PAGEDOWN:closeOpenEditors(content); Flags.stateChanged = true;
				if (SelectionEditor.nudgeSelection(content, 16, 3, false)) {
					Main.window.updateScrollBar();
					break;
				}
				Flags.redrawNeeded = true;
				return;
			// HOME and END jump the selection to the start or end; a jump that changed the view
			// updates the scroll bar and title groups.
			case HOME:Flags.stateChanged = true;
				if (SelectionEditor.moveSelectionToStart(content)) {
					Main.window.updateScrollBar();
					Flags.contentChanged = true;
					Flags.titleGroupsChanged = true;
				} else Flags.redrawNeeded = true;
				return;
			case END:Flags.stateChanged = true;
				if (SelectionEditor.moveSelectionToEnd(content)) {
					Main.window.updateScrollBar();
					Flags.contentChanged = true;
					Flags.titleGroupsChanged = true;
				} else Flags.redrawNeeded = true;
				return;
			case SELLEFT:Flags.stateChanged = true;
				if (SelectionEditor.extendSelection(content, 1, 0)) {
					Flags.contentChanged = true;
					Flags.titleGroupsChanged = true;
				} else Flags.redrawNeeded = true;
				return;
			case SELRIGHT:Flags.stateChanged = true;
				if (SelectionEditor.extendSelection(content, 1, 2)) {
					Flags.contentChanged = true;
					Flags.titleGroupsChanged = true;
				} else Flags.redrawNeeded = true;
				return;
			case SELUP:Flags.stateChanged = true;
				if (SelectionEditor.extendSelection(content, 1, 1)) {
					break;
				}
				Flags.redrawNeeded = true;
				return;
			case SELDOWN:Flags.stateChanged = true;
				if (SelectionEditor.extendSelection(content, 1, 3)) {
					break;
				}
				Flags.redrawNeeded = true;
				return;
			case SELPAGEUP:Flags.stateChanged = true;
				if (SelectionEditor.extendSelection(content, 16, 1)) {
					break;
				}
				Flags.redrawNeeded = true;
				return;
			case SELPAGEDOWN:Flags.stateChanged = true;
				if (SelectionEditor.extendSelection(content, 16, 3)) {
					Main.window.updateScrollBar();
					break;
				}
				Flags.redrawNeeded = true;
				return;
			// Extends left by selection[0] tracks, which always reaches track 0.
			case SELHOME:Flags.stateChanged = true;
				if (content.selection != null) {
					if (SelectionEditor.extendSelection(content, content.selection[0], 0)) {
						Flags.contentChanged = true;
						Flags.titleGroupsChanged = true;
					}
					Flags.redrawNeeded = true;
				}
				return;
			case SELEND:Flags.stateChanged = true;
				if (content.selection != null) {
					// Extends right by the number of tracks after the selection. With 10 tracks
					// and a selection covering tracks 3 to 4 (selection[2] = 5), that is 5 tracks.
					// SELHOME likewise extends left by selection[0], which reaches track 0.
					if (SelectionEditor.extendSelection(content, content.tracks.size() - content.selection[2], 2)) {
						Flags.contentChanged = true;
						Flags.titleGroupsChanged = true;
					}
					Flags.redrawNeeded = true;
				}
				return;
			case SELALL:
				SelectionEditor.selectAll(content);
				Flags.stateChanged = true;
				Flags.redrawNeeded = true;
				return;
			// Breaks so the final contentChanged is set after the zoom.
			case ZOOMTOSEL:
				SelectionEditor.zoomToFitSelection(content);
				break;
			case ZOOMIN:closeOpenEditors(content);
				SelectionEditor.zoomBy(content, -1);
				Main.window.updateScrollBar();
				Flags.contentChanged = true;
				Flags.stateChanged = true;
				return;
			case ZOOMOUT:closeOpenEditors(content);
				SelectionEditor.zoomBy(content, 1);
				Main.window.updateScrollBar();
				Flags.contentChanged = true;
				Flags.stateChanged = true;
				return;
			case CUT:
				SequenceEditor2.queueCopy(true);
				Flags.redrawNeeded = true;
				return;
			case COPY: closeOpenEditors(content); SequenceEditor2.queueCopy(false);
				Flags.redrawNeeded = true;
				return;
			case PASTE: closeOpenEditors(content); SequenceEditor2.queuePaste(); return;
			// A cursor event is deleted alone; otherwise the whole selection's contents are
			// deleted.
			case CLEAR:closeOpenEditors(content);
				if (content.cursorEvent == null)
					SequenceEditor2.queueDeleteSelection();
				else
					SequenceEditor2.queueDeleteEvent(content.cursorEvent);
				return;
			case DELETE:
				SequenceEditor2.queueDeleteTimeRange();
				return;
			case INSERT: SequenceEditor2.queueInsertTime(); return;
			case DISCARDVALUEBOX:
				closeValueEditor(content, false);
				return;
			case SUBMITVALUEBOX:
				closeValueEditor(content, true);
				return;
			case DISCARDGROUPBOX:
				closeGroupEditor(false);
				return;
			case SUBMITGROUPBOX:
				closeGroupEditor(true);
				return;
			case DISCARDINFOCONTROLBOX:
				closeInfoControlEditor(content, false);
				return;
			case SUBMITINFOCONTROLBOX:
				closeInfoControlEditor(content, true);
				return;
			// Opens with an empty seed, so existing text is shown preselected or new appears for
			// an empty cell.
			case OPENVALUEBOX:
	
				Event eventToEdit = content.cursorEvent != null ? content.cursorEvent : SequenceEditor2.findEventInSelection(content);
				openValueEditor(content, "", eventToEdit);
				if (eventToEdit != null) Flags.redrawNeeded = true;
				return;
			case UP_FROMVALUEBOX:
				// A picked event's cursor moves before its edit is queued, so the edit keeps the move.
				if (content.cursorEvent == null) closeValueEditor(content, true);
				boolean movedUp = SelectionEditor.nudgeSelection(content, 1, 1, true);
				// When the editor was already closed above, this call only refocuses the window.
				closeValueEditor(content, true);
				if (movedUp) {
					Main.window.updateScrollBar();
					break;
				}
				Flags.redrawNeeded = true;
				return;
			case DOWN_FROMVALUEBOX:
				// A picked event's cursor moves before its edit is queued, so the edit keeps the move.
				if (content.cursorEvent == null) closeValueEditor(content, true);
				boolean movedDown = SelectionEditor.nudgeSelection(content, 1, 3, true);
				closeValueEditor(content, true);
				if (movedDown) {
					Main.window.updateScrollBar();
					break;
				}
				Flags.redrawNeeded = true;
				return;
			case LEFTVALUEBOX:
				
				return;
			case RIGHTVALUEBOX:
	
				return;
			case PREVVALUEBOX:
				
				return;
			case NEXTVALUEBOX:
				
				return;
			case MOVETRACKLEFT: closeOpenEditors(content); SequenceEditor2.queueMoveTracks(false); return;
			case MOVETRACKRIGHT: closeOpenEditors(content); SequenceEditor2.queueMoveTracks(true); return;
			case COLLAPSE:
				closeOpenEditors(content);
				boolean oldState;
				if (content.cursorEvent == null) {
					// With neither a cursor event nor a selection there is nothing to collapse.
					if (content.selection == null) return;
					oldState = SequenceEditor2.getTrackAt(content, (int) content.selection[0]).collapsed;
					// The loop stops before selection[2] because the end track is exclusive. Every
					// selected track gets the inverse of the first track's state, so a mixed
					// selection ends up uniform.
					for (int index = (int) content.selection[0]; index < content.selection[2]; index++) {
						SequenceEditor2.getTrackAt(content, index).collapsed = !oldState;
					}
				} else {
					content.cursorEvent.track.collapsed = !content.cursorEvent.track.collapsed;
				}
				// Selection and cursor views are refreshed because collapsing changes track
				// widths.
				Flags.updateSelectionView(content);
				Flags.contentChanged = true;
				Flags.titleGroupsChanged = true;
				SequenceEditor2.buildTitleGroups(content, Flags.displayBounds);
				Flags.updateCursorView(content);
				return;
			case NEWTRACK: closeOpenEditors(content); SequenceEditor2.queueAddNewTrack(); return;
			case DUPLICATETRACKS: closeOpenEditors(content); SequenceEditor2.queueDuplicateTracks(); return;
			case DELETETRACKS: closeOpenEditors(content); SequenceEditor2.queueDeleteTracks(); return;
			case TEMPOUP: closeOpenEditors(content); SelectionEditor.nudgeTempo(false); Flags.stateChanged = true; return;
			case TEMPODOWN: closeOpenEditors(content); SelectionEditor.nudgeTempo(true); Flags.stateChanged = true; return;
			case OCTAVEDOWN: closeOpenEditors(content); shiftOctave(false); Flags.stateChanged = true; return;
			case OCTAVEUP: closeOpenEditors(content); shiftOctave(true); Flags.stateChanged = true; return;
			// Value steps are +1 and -1, and +10 and -10 for the large variants.
			case EVENTVALUEUP: closeOpenEditors(content); SequenceEditor2.queueAdjustValues(1); return;
			case EVENTVALUEDOWN: closeOpenEditors(content); SequenceEditor2.queueAdjustValues(-1); return;
			case EVENTVALUEUP2: closeOpenEditors(content); SequenceEditor2.queueAdjustValues(10); return;
			case EVENTVALUEDOWN2: closeOpenEditors(content); SequenceEditor2.queueAdjustValues(-10); return;
			// The current grid step is passed to each data operation.
			case INTERPOLATE: closeOpenEditors(content); SequenceEditor2.queueInterpolateEvents(Main.stepScale); return;
			case REDUCEDATA: closeOpenEditors(content); SequenceEditor2.queueReduceEvents(); return;
			case QUANTIZE: closeOpenEditors(content); SequenceEditor2.queueSnapEvents(Main.stepScale); return;
			case QUANTIZEOFFS: closeOpenEditors(content); SequenceEditor2.queueSnapSelection(Main.stepScale); return;
			case REMOVEOFFS: closeOpenEditors(content); SequenceEditor2.queueRemoveZeroEvents(Main.stepScale); return;
			case SAVEFILE: closeOpenEditors(content); Main.saveSequence(content, false); return;
			case SAVEFILEAS: closeOpenEditors(content); Main.saveSequence(content, true); return;
			// With unsaved changes a new sequence is started only after the user confirms.
			case NEWFILE:closeOpenEditors(content);
				if (SequenceEditor2.contentDirty) {
					if (AppUtils.askYesNo("Confirm new sequence", "There are unsaved changes.\nAre you sure you want to discard the current sequence?")) Main.newSequence();
				} else Main.newSequence();
				return;
			case OPENFILE: closeOpenEditors(content); Main.openSequence(); return;
			case LOOPTOSEL:closeOpenEditors(content);
				SelectionEditor.setLoopToSelection(content);
				Flags.selectionChanged = true;
				Flags.redrawNeeded = true;
				break;
			case PRINTCONTENTS: content.printSummary(); return;
			case UNDO:
				SequenceEditor2.queueUndo();
				return;
			case REDO:
				SequenceEditor2.queueRedo();
				return;
			case SETCOLOR: Main.showColorPicker(); return;
			case OPENCONNECTIONS: Main.showConnectionsDialog(); return;
			case OPENPREFERENCES: Main.showPreferences(); return;
			case OPENTRACKSETTINGS: closeOpenEditors(content); Main.openTrackSettings(content); return;
			case OPENHELP: Main.openManual(); return;
			case QUIT:Main.closeApplication(); return;
			// Flips overview mode; when the new mode is off the cursor event is cleared. Breaks so
			// contentChanged is set.
			case TOGGLEDISPLAYMODE: if(!(Flags.overviewMode = !Flags.overviewMode)) { content.cursorEvent = null; } break;
			// Uses the track position stored by doUserActionAt.
			case CLEARTRACK: closeOpenEditors(content); SequenceEditor2.queueDeleteTrackEvents(actionTrackPos); return;
			default:
				return;
		}
		// Reached only by cases that end with break.
		Flags.contentChanged = true;
	}
	
	/**
	 * After a typed-character seed, moves the caret to the selection end so it sits after the
	 * character instead of the text being selected.
	 */
	public static void updateValueBoxCaret() {
		if (!valueEditing) Main.window.valueField.setCaretPosition(Main.window.valueField.getSelectionEnd());
	}
}
