/*
 * Settings, file I/O and messaging helpers shared across the application, all held in static
 * state. Global settings are written as a small XML file at Main.settingsPath and read back
 * through XmlNode, and their values go into Timing.latencyMs, OscNetwork.echoEnabled and the
 * OscNetwork port. Error messages are queued and shown one dialog at a time on the Swing event
 * thread; each one is also written to a log file whose write rate is throttled. The remaining
 * helpers name note numbers and map keys to notes, load and tint images through one shared
 * MediaTracker, and decode big-endian numbers through one shared 8-byte buffer.
 */
package nl.lorvitro.oscseq;

import java.awt.BufferCapabilities;
import java.awt.Color;
import java.awt.DisplayMode;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.ImageCapabilities;
import java.awt.Label;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.ColorModel;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.RGBImageFilter;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

class AppUtils2 {

	/**
	 * Minimum gap between log writes once logging has run for 20 seconds; writes closer together
	 * than this are counted in skippedLogCount and reported by the next write that goes through.
	 */
	private static final int LOG_THROTTLE_MS = 200;
	
	
	/**
	 * Absolute path of the working directory at class load time.
	 */
	private static String lastPath = new File("").getAbsolutePath();
	
	private static Toolkit toolkit = Toolkit.getDefaultToolkit();
	
	/**
	 * MediaTracker needs a Component, so a bare Label serves. loadImage and tintImage both
	 * register their images under ID 0, so waiting on ID 0 covers all of them.
	 */
	static MediaTracker mediaTracker = new MediaTracker(new Label());
	
	/**
	 * Indexed by key number modulo 12, with C at index 0; noteName appends the octave after the
	 * name.
	 */
	private static final String[] NOTE_NAMES= { "C-", "C#", "D-", "D#", "E-", "F-", "F#", "G-", "G#", "A-", "A#", "B-" };
	
	/**
	 * Both times start at class load. writeLog only throttles once 20 seconds have passed since
	 * logStartTime, and it compares each write against lastLogTime.
	 */
	private static Date lastLogTime = new Date();
	private static Date logStartTime = new Date();
	
	/**
	 * Set after a log write fails; from then on writeLog and clearLog return at once, so the
	 * failure dialog appears only once.
	 */
	private static boolean logBroken=false;
	
	/**
	 * FIFO of messages waiting for a dialog: reportError appends to it, and the runnable in
	 * showNextError pops from it.
	 */
	static LinkedList<String> pendingErrors = new LinkedList<String>();
	/**
	 * True from the moment a dialog is scheduled until it is dismissed, so at most one error
	 * dialog is queued or open at a time.
	 */
	private static boolean errorDialogShowing=false;
	
	private static int skippedLogCount = 0;
	
	/**
	 * Writes the session's name as the startup file, together with the latency, echo flag and
	 * input port, to Main.settingsPath. Any failure is reported through reportError and nothing is
	 * thrown.
	 */
	static void saveGlobalSettings(Session thisDoc) {
		FileWriter thisWriter;
		
		// createXmlWriter has already reported its own failure when it returns null, so a null
		// result simply skips the write.
		if ((thisWriter = createXmlWriter(Main.settingsPath)) != null) {
			
			try (thisWriter) {
				writeGlobalSettings(thisDoc, thisWriter);
				thisWriter.close();
			} 
			catch (IOException e) {
				AppUtils2.reportError("Error writing to file");
				e.printStackTrace();
			}
		}
			
	}
	
	

	/**
	 * Each setting is one element with one attribute. applySettingsNode picks them out by element
	 * name and attribute name, so renaming either here breaks loading.
	 */
	private static void writeGlobalSettings(Session thisDoc, FileWriter thisWriter) throws IOException {
			
		String startUp = thisDoc.name;
		thisWriter.write ("<?xml version='1.0' encoding='UTF-8'?>");
		thisWriter.write ("<global>\n");
		// An empty startup path writes the element with no attribute, which loads back as a new
		// document. The path's XML characters are written as entities, which XmlNode turns back.
		if (!startUp.equals("")) thisWriter.write("	<startupfile path=\"" + SequenceEditor2.xmlText(startUp) + "\"></startupfile>\n");
		else thisWriter.write("	<startupfile></startupfile>\n");
		
		thisWriter.write("	<predelay ms=\"" + Timing.latencyMs + "\"></predelay>\n");
		
		thisWriter.write ("	<oscthrough state=\"" + OscNetwork.echoEnabled + "\"></oscthrough>\n");
		
		// A port of 0 writes the element with no attribute. On load, readback then sets the port
		// to 0, not to the 11015 default, because the element is present but has no number.
		if (OscNetwork.getPort() !=0) thisWriter.write ("	<inputserverport number=\"" + OscNetwork.getPort() + "\"></inputserverport>\n");
		else thisWriter.write ("	<inputserverport></inputserverport>\n");
		
		thisWriter.write ("</global>");
	}



	/**
	 * File.length is 0 both for an empty file and for one that does not exist, so either case
	 * returns null without trying to open it. Reads as UTF-8 to match the writer in
	 * createXmlWriter.
	 */
	private static BufferedReader openReader(String name) {
		
		File thisFile = new File(name);
		if (thisFile.length() == 0) return null;
		
		BufferedReader thisReader = null;
		try {
			thisReader = new BufferedReader(new FileReader(name, StandardCharsets.UTF_8));
		} catch (IOException e) {
			AppUtils2.reportError("unable to create bufferedreader" + e.toString());
			return null;
		}
		
		return thisReader;
		
	}
	
	
	/**
	 * There are three outcomes. A missing file applies the defaults. An empty, unreadable or
	 * element-less file reports an error and opens a new sequence, leaving latency, echo and port
	 * as they were. Otherwise applySettingsNode applies the parsed values.
	 */
	static void loadSettings() {
		BufferedReader thisReader;
		XmlNode xmlRoot;
		File thisFile = new File(Main.settingsPath);
		
		if (thisFile.exists())
		{
			if ((thisReader=openReader(Main.settingsPath)) != null)
			{
				xmlRoot = new XmlNode(thisReader);
				if (xmlRoot.subnodes.size() == 0)
				{
					AppUtils2.reportError("Global settings file appears corrupt.");
					Main.newSequence();
					return;
				}
				
				applySettingsNode(xmlRoot);
				
			} else 
			{
				AppUtils2.reportError("Problem accessing global settings file.");
				Main.newSequence();
				return;
			}
			
		} else 
		{
			applyDefaultSettings();
		}
			
	}

	/**
	 * Starts from the defaults of 10 ms, echo off and port 11015; each recognised element
	 * overwrites its value, and unknown elements are ignored. If an element appears twice, the
	 * later one wins. An element with no matching attribute resets its value to the fallback
	 * inside its block, which is 0 for the port.
	 */
	private static void applySettingsNode(XmlNode xmlRoot) {
		
		String startupfile = null;
		int predelay = 10;
		boolean oscthrough = false;
		int inputserverport = 11015;
		XmlNode thisSubNode;
		
		
		for (Iterator<XmlNode> i=xmlRoot.subnodes.iterator();i.hasNext();) {
			
			thisSubNode = i.next();
			
			
			if (thisSubNode.name.equals("startupfile")) {
				
				String pathName = "";
				String argument, value;
				
				Vector<String> theseArguments, theseValues;
				theseArguments = thisSubNode.argNames;
				theseValues = thisSubNode.argValues;
				
				for (int index = 0; index < theseArguments.size(); index++) {
					argument = theseArguments.get(index);
					value = theseValues.get(index);
					if (argument.equals("path")) pathName = value;
					
				}

				if (!pathName.equals("")) startupfile = pathName;
				else startupfile = null;
				
			}
			
			if (thisSubNode.name.equals("predelay")) {
				
				int thisDelay = 10;
				String argument, value;
				
				Vector<String> theseArguments, theseValues;
				theseArguments = thisSubNode.argNames;
				theseValues = thisSubNode.argValues;
				
				for (int index = 0; index < theseArguments.size(); index++) {
					argument = theseArguments.get(index);
					value = theseValues.get(index);
					// Integer.decode accepts radix prefixes: "10" gives 10, "0x10" gives 16 and
					// "010" gives 8. Text it cannot parse throws NumberFormatException out of this
					// method.
					if (argument.equals("ms")) thisDelay = Integer.decode(value);
				}
				predelay = thisDelay;
			}
			
			
			if (thisSubNode.name.equals("oscthrough")) {
				
				boolean oscPass = false;
				String argument, value;
				
				Vector<String> theseArguments, theseValues;
				theseArguments = thisSubNode.argNames;
				theseValues = thisSubNode.argValues;
				
				for (int index = 0; index < theseArguments.size(); index++) {
					argument = theseArguments.get(index);
					value = theseValues.get(index);
					// Boolean.parseBoolean is true only for "true" in any letter case; every other
					// string gives false.
					if (argument.equals("state")) oscPass = Boolean.parseBoolean(value);
				}
				oscthrough = oscPass;
				
			}
			
			
			if (thisSubNode.name.equals("inputserverport")) {
				
				int portNumber = 0;
				String argument, value;
				
				Vector<String> theseArguments, theseValues;
				theseArguments = thisSubNode.argNames;
				theseValues = thisSubNode.argValues;
				
				for (int index = 0; index < theseArguments.size(); index++) {
					argument = theseArguments.get(index);
					value = theseValues.get(index);
					if (argument.equals("number")) portNumber = Integer.decode(value);
				}
				inputserverport = portNumber;

			}
				
		}
		
		// An empty or missing path attribute leaves startupfile null and opens a new document
		// instead, as does a startup file that is gone or does not parse (it was reported).
		if (startupfile == null || !Main.loadSequence(startupfile)) Main.newSequence();

		Timing.latencyMs = predelay;
		
		OscNetwork.echoEnabled = oscthrough;
		
		OscNetwork.setPort(inputserverport);
		

			
	}



	/**
	 * Uses the same values that applySettingsNode starts from when the settings file is absent.
	 */
	private static void applyDefaultSettings() {
		Main.newSequence();
		OscNetwork.echoEnabled = false;
		Timing.latencyMs = 10;
		OscNetwork.setPort(11015);
	}



	/**
	 * Takes the last path attribute of a startupfile node, the same way the loop in
	 * applySettingsNode does; an empty or missing path gives null.
	 */
	private static String readStartupPath(XmlNode thisSubNode) {
		
		String pathName = "";
		String argument, value;
		
		Vector<String> theseArguments, theseValues;
		theseArguments = thisSubNode.argNames;
		theseValues = thisSubNode.argValues;
		
		for (int index = 0; index < theseArguments.size(); index++) {
			argument = theseArguments.get(index);
			value = theseValues.get(index);
			if (argument.equals("path")) pathName = value;
		}
		
		if (!pathName.equals("")) return pathName;
		else return null;
	
	}



	/**
	 * Returns the last ms attribute decoded with Integer.decode, or 10 when there is none.
	 */
	private static int readPredelay(XmlNode thisSubNode) {
		int thisDelay = 10;
		String argument, value;
		
		Vector<String> theseArguments, theseValues;
		theseArguments = thisSubNode.argNames;
		theseValues = thisSubNode.argValues;
		
		for (int index = 0; index < theseArguments.size(); index++) {
			argument = theseArguments.get(index);
			value = theseValues.get(index);
			if (argument.equals("ms")) thisDelay = Integer.decode(value);
		}
		return thisDelay;
	}



	/**
	 * Returns the last state attribute parsed as a boolean, or false when there is none.
	 */
	@SuppressWarnings("unused")
	private static boolean readOscThrough(XmlNode thisSubNode) {
		boolean oscPass = false;
		String argument, value;
		
		Vector<String> theseArguments, theseValues;
		theseArguments = thisSubNode.argNames;
		theseValues = thisSubNode.argValues;
		
		for (int index = 0; index < theseArguments.size(); index++) {
			argument = theseArguments.get(index);
			value = theseValues.get(index);
			if (argument.equals("state")) oscPass = Boolean.parseBoolean(value);
		}
		return oscPass;
	}



	/**
	 * Returns the last number attribute decoded with Integer.decode, or 0 when there is none.
	 */
	@SuppressWarnings("unused")
	private static int readInputPort(XmlNode thisSubNode) {
		int portNumber = 0;
		String argument, value;
		
		Vector<String> theseArguments, theseValues;
		theseArguments = thisSubNode.argNames;
		theseValues = thisSubNode.argValues;
		
		for (int index = 0; index < theseArguments.size(); index++) {
			argument = theseArguments.get(index);
			value = theseValues.get(index);
			if (argument.equals("number")) portNumber = Integer.decode(value);
		}
		
		return portNumber;
	}



	/**
	 * Returns a UTF-8 writer for the path with ".xml" appended if it is missing, or null after
	 * reporting the error. The caller owns the writer and must close it.
	 */
	private static FileWriter createXmlWriter(String thisFile)
	{
		
		// The suffix test is case-insensitive, like chooseFile. createNewFile just returns false
		// for an existing file, and the FileWriter then truncates it.
		if (!thisFile.toLowerCase().endsWith(".xml")) thisFile = thisFile + ".xml";
		AppUtils2.printDebug("Writing to " + thisFile);
		File saveFile = new File (thisFile);
		
		try {
			saveFile.createNewFile();
		} catch (Exception e) {
			AppUtils2.reportError("Error creating file");
			return null;
		}
		
		FileWriter thisWriter;
		
		try {
			thisWriter = new FileWriter(saveFile, StandardCharsets.UTF_8);
		} catch (IOException e) {
			AppUtils2.reportError("Error creating fileWriter");
			e.printStackTrace();
			return null;
		}
		
		return thisWriter;
		
	}

	
	/**
	 * This returns false when the writer could not be created or a write failed.
	 */
	static boolean saveSequence(Session thisContent, String thisFile) {
		FileWriter thisWriter;
		
		if ((thisWriter = createXmlWriter(thisFile)) != null)
		{
			try (thisWriter)
			{
				// The try-with-resources block closes the writer even when writeSequence throws;
				// an IOException is reported and turns into a false result.
				SequenceEditor2.writeSequence(thisContent,thisWriter);
				thisWriter.close();
			} 
			catch (IOException e) {
				AppUtils2.reportError("Error writing to file");
				e.printStackTrace();
				return false;
			}
			
			
			
		} else return false;
		
		return true;
	}
	
	
	/**
	 * Shows a modal FileDialog and blocks until it closes; a mode of FileDialog.LOAD titles it
	 * "Open" and any other mode "Save As". Returns null on cancel, otherwise directory plus file
	 * name with ".xml" added when the name lacks it in any letter case. For example, "song" gives
	 * "song.xml", and "Song.XML" stays as it is.
	 */
	static String chooseFile(Frame thisFrame, int mode) {
		
		
		FileDialog thisDialog = new FileDialog(thisFrame, mode == FileDialog.LOAD?"Open":"Save As" , mode);
		thisDialog.setVisible(true);
		String choice ="";
		
		if (thisDialog.getDirectory() != null && thisDialog.getFile() != null)
			{
				String nameString = thisDialog.getFile();
				if (!nameString.toLowerCase().endsWith(".xml")) nameString = nameString + ".xml";
				choice = thisDialog.getDirectory() + nameString;
			}
		else return null;
		
	
			
		return choice;
	}
	
	private static String chooseColor(Frame thisFrame) {
		JDialog thisDialog = new JDialog (thisFrame, "Choose color", true);
		thisDialog.setVisible(true);
		return null;
	}
	
	/**
	 * The default button is No. Closing the dialog returns CLOSED_OPTION, which is not YES_OPTION,
	 * so it counts as No.
	 */
	static boolean askYesNo (String title, String prompt) {
		
		String[] options = {"Yes", "No"};
		int result = JOptionPane.showOptionDialog(null, prompt, title, 
				JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
				null, options, options[1]);
				
			if (result == JOptionPane.YES_OPTION) return true;
			else return false;
		
	}
	
	/**
	 * "Buy" is button index 0, which equals YES_OPTION, so only that button returns true; it is
	 * also the default.
	 */
	static boolean askBuyOrCancel (String title, String prompt) {
		
		String[] options = {"Buy", "Cancel"};
		int result = JOptionPane.showOptionDialog(null, prompt, title, 
				JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
				null, options, options[0]);
				
		if (result == JOptionPane.YES_OPTION) return true;
		else return false;
		
}
	
	/**
	 * Returns the index of the button pressed: 0 Cancel, 1 No, 2 Yes, or -1 if the dialog is
	 * closed. Because YES_OPTION is 0, comparing the result with JOptionPane constants would treat
	 * Cancel as Yes; callers must compare with these indices.
	 */
	static int askCancelNoYes (String title, String prompt) {
		
		String[] options = {"Cancel", "No", "Yes"};
		int result = JOptionPane.showOptionDialog(null, prompt, title, 
				JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE,
				null, options, options[2]);
				
		return result;
		
	}
	
	/**
	 * Prints the first four entries as left, top, right and bottom through printDebug, with the
	 * name placed directly before "L".
	 */
	private static void logSelection(String thisName, double[] thisSelection)
	{
		printDebug(thisName + "L " + thisSelection[0] +
				", T " + thisSelection[1] +
				", R " + thisSelection[2] +
				", B " + thisSelection[3] );
	}
	
	/**
	 * The length check runs only when assertions are enabled; an array shorter than 4 otherwise
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private static String formatSelection (double[] thisSelection) {
		assert (thisSelection.length == 4);
		
		return "L " + thisSelection[0] +
				", T " + thisSelection[1] +
				", R " + thisSelection[2] +
				", B " + thisSelection[3];
	}

	
	
	private static void logDisplayBounds(double[] thisArray) {
		
		printDebug("displayBounds: " + "L " + thisArray[0] +
				", T " + thisArray[1] +
				", R " + thisArray[2] +
				", B " + thisArray[3] );
		
	}


	/**
	 * Prints to standard output only, not to the log. For every screen device it prints its
	 * configurations, with buffer, image and color model details, and then its display modes.
	 */
	private static void logGraphicsDevices() {
		
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice[] detectedDevices = ge.getScreenDevices();
		
		for (int j = 0; j < detectedDevices.length; j++)
		{
			
			GraphicsDevice gd = detectedDevices[j];
			
			System.out.println ("*** Graphics device " + j + " ***");
			System.out.println ("ID string: " + gd.getIDstring());
			System.out.println ("Type: " + gd.getType());
			System.out.println ("Display change supported: " + gd.isDisplayChangeSupported());
			System.out.println ("Fullscreen supported: " + gd.isFullScreenSupported());
			
			
			GraphicsConfiguration[] gc = gd.getConfigurations();
			System.out.println (gc.length + " available graphics configurations.");
			
			for (int i = 0; i < gc.length; i++)
			{
				GraphicsConfiguration thisGc = gc[i];
				System.out.println ("Graphics configuration "+ i + "): ");
				System.out.println ("       - bounds: " + thisGc.getBounds().toString());
				
				
				BufferCapabilities bc= thisGc.getBufferCapabilities();
				
				System.out.println ("       * buffer capabilities:");
				ImageCapabilities backbufcap = bc.getBackBufferCapabilities();
				System.out.println("            - backbuffer: accelerated = " + backbufcap.isAccelerated() +
						", true volatile = " + backbufcap.isTrueVolatile());
				ImageCapabilities frontbufcap = bc.getFrontBufferCapabilities();
				System.out.println("            - frontbuffer: accelerated = " + frontbufcap.isAccelerated() +
						", true volatile = " + frontbufcap.isTrueVolatile());
				System.out.println("            - flip contents: " + bc.getFlipContents().toString());
				System.out.println("            - fullscreen required: " + bc.isFullScreenRequired());
				System.out.println("            - multibuffer available: " + bc.isMultiBufferAvailable());
				System.out.println("            - uses page flipping: " + bc.isPageFlipping());
				
				
				ImageCapabilities imagecap = thisGc.getImageCapabilities();
				System.out.println("       - image capabilities: accelerated = " +
						imagecap.isAccelerated() + ", true volatile = " + 
						imagecap.isTrueVolatile() );
				
				ColorModel thisModel = thisGc.getColorModel();
				System.out.println ("       - color model: " + thisModel.toString());
				
			}
			
			
			
			DisplayMode[] dm = gd.getDisplayModes();
			System.out.println (dm.length + " available displaymodes:");
			
			for (int i = 0; i< dm.length; i++) {
				
				DisplayMode thisMode = dm[i];
				System.out.println ("    " + i + ") bitdepth = " + thisMode.getBitDepth() + ", width = " +
						thisMode.getWidth() + ", height = " + thisMode.getHeight() + ", refresh rate = " + 
							thisMode.getRefreshRate());
			}
			
			
		}
		
	}
	
	
	
	/**
	 * Queues the message and then tries to show it; if a dialog is already pending, the message
	 * waits until earlier ones are dismissed.
	 */
	static void reportError(String errorMessage) {
		
		pendingErrors.offer(errorMessage);
		showNextError();
	}
	
	static void showNextError() {
		
		if (errorDialogShowing == false && pendingErrors.size() > 0)
		{
			errorDialogShowing = true;
			
			// The dialog is built later on the event dispatch thread, which is why
			// errorDialogShowing is set before scheduling, not inside the runnable.
			SwingUtilities.invokeLater(new Runnable() {
	            public final void run() {
	            	String thisError = pendingErrors.pop();
	            	int repetitions = 0;
	            	// Only consecutive identical messages at the head of the queue merge. For
	            	// example, [A, A, A, B] shows A with "(skipped 2 similar messages)" and leaves
	            	// B queued.
	            	while (pendingErrors.size() > 0 && thisError.equals(pendingErrors.getFirst())) {
	            		thisError = pendingErrors.pop();
	            		repetitions++;
	            	}
	            	if (repetitions > 0) thisError = thisError + "\n(skipped " + repetitions + 
	            			" similar message" + (repetitions > 1?"s":"") + ")"; 
	            	
	            	// Calls writeLog directly, so errors reach the log file even when
	            	// Main.logEnabled is false, which printDebug checks.
	            	AppUtils2.writeLog("ERROR: " + thisError);
	            	
	            	System.out.println ("Something bad: " + thisError + "focussed window: " + Main.focusedWindow());
	            	
//	                Swing components must be manipulated on the 
//	                AWT event dispatch thread
	            	
	        		JOptionPane.showMessageDialog(Main.focusedWindow(),
	        			    thisError,
	        			    "Error",
	        			    JOptionPane.ERROR_MESSAGE);
	        		
	        		// showMessageDialog is modal, so this runs only after the user dismisses it;
	        		// the recursive call then schedules the next queued message as a new event.
	        		errorDialogShowing = false;
	        		showNextError();
	        		
	            }
	        });
		}

	}
	
	/**
	 * Shows the dialog at once on the calling thread, without queueing. The logging methods use it
	 * instead of reportError, because the reportError path writes to the log again.
	 */
	static void showErrorDialog(String errorMessage) {
		JOptionPane.showMessageDialog(Main.focusedWindow(),
			    errorMessage,
			    "Error",
			    JOptionPane.ERROR_MESSAGE);
		
	}
	
	
	/**
	 * Reads a TrueType font from the given file path; returns null after reporting if the file
	 * cannot be read or parsed.
	 */
	@SuppressWarnings("unused")
	private static Font loadFont(String fontName) {
		
		Font thisFont;
		try (FileInputStream fontStream = new FileInputStream(fontName)) {
		    thisFont = Font.createFont(Font.TRUETYPE_FONT, fontStream);
		}
		catch (Exception e) {
			AppUtils2.reportError(e.toString());
			return null; 
		}
		return thisFont;
	}
	
	/**
	 * The path is resolved against the working directory under "images/". The image is registered
	 * with mediaTracker under ID 0 so that callers can wait for it to finish loading.
	 */
	static Image loadImage (String imageName) {
		
		Image thisImage = toolkit.createImage("images/"+imageName);
		
		if (thisImage == null) {
			AppUtils2.reportError("Image not found");
		}
		else {
			mediaTracker.addImage(thisImage, 0);
		}
		
		return thisImage;
	}
	
	/**
	 * Accepts -127 to 127, where 0 means "OFF" and anything outside the range gives "err". A
	 * positive key k gives NOTE_NAMES[k % 12] followed by k / 12 - 1: for example 60 gives "C-4",
	 * 61 gives "C#4" and 5 gives "F--1". A negative key is named by its magnitude with a "*"
	 * prefix, so -64 gives "*E-4".
	 */
	static String noteName (int nKeyNumber) {
	    int nNote;
	    int nOctave;

	    if (nKeyNumber>127||nKeyNumber<-127) { 
			return "err";
	    }
	    else if (nKeyNumber==0) {
			return "OFF";
	    } else if (nKeyNumber>=0) {
		nNote = nKeyNumber%12;
		nOctave = nKeyNumber/12;
		return NOTE_NAMES[nNote]+(nOctave-1);
	    } else {
		nNote = (-nKeyNumber)%12;
		nOctave = (-nKeyNumber)/12;
		return "*"+NOTE_NAMES[nNote]+(nOctave-1);
	    }
	}
	
	/**
	 * Maps two keyboard rows to note numbers. The bottom row, Z through semicolon, gives 48 to 63;
	 * the top row, Q through P with the digit keys as sharps, gives 60 to 76. Keys 1 and Q both
	 * give 60. Any other key returns 128, which lies outside 0 to 127.
	 */
	static int keyToNote (int thisKeyCode) {
		
		switch (thisKeyCode) 
		{
			case KeyEvent.VK_Z:   // Z
				return 80-32;
			case KeyEvent.VK_S:	// S
				return 81-32;
			case KeyEvent.VK_X:	// X
				return 82-32;
			case KeyEvent.VK_D:	// D
				return 83-32;
			case KeyEvent.VK_C:	// C
				return 84-32;
			case KeyEvent.VK_V:	// V
				return 85-32;
			case KeyEvent.VK_G:	// G
				return 86-32;
			case KeyEvent.VK_B:	// B
				return 87-32;		
			case KeyEvent.VK_H:	// H
				return 88-32;
			case KeyEvent.VK_N:	// N
				return 89-32;
			case KeyEvent.VK_J:	// J
				return 90-32;
			case KeyEvent.VK_M:	// M
				return 91-32;
			case KeyEvent.VK_COMMA:	// comma
				return 92-32;
			case KeyEvent.VK_L:	// L
				return 93-32;
			case KeyEvent.VK_PERIOD:	// period
				return 94-32;
			case KeyEvent.VK_SEMICOLON:	// semi
				return 95-32;
		
			case KeyEvent.VK_Q:		// Q
				return 60;
			case KeyEvent.VK_2:		// @
				return 61;
			case KeyEvent.VK_W:		// W
				return 62;
			case KeyEvent.VK_3:		// #
				return 63;
			case KeyEvent.VK_E:		// E
				return 64;
			case KeyEvent.VK_R:		// R
				return 65;
			case KeyEvent.VK_5:		// %
				return 66;
			case KeyEvent.VK_T:		// T
				return 67;
			case KeyEvent.VK_6:		// ^
				return 68;
			case KeyEvent.VK_Y:		// Y
				return 69;
			case KeyEvent.VK_7:		// &
				return 70;
			case KeyEvent.VK_U:		// U
				return 71;
			case KeyEvent.VK_I:		// I
				return 72;
			case KeyEvent.VK_9:		// (
				return 73;
			case KeyEvent.VK_O:		// O
				return 74;
			case KeyEvent.VK_P:		// P
				return 76;
			
			case KeyEvent.VK_1:		// !
				return 60;
			case KeyEvent.VK_0:		// )
				return 75;
		}
		
		return 128;
		
	}
	
	/**
	 * Platform 1 tests Ctrl, any other value tests Meta. The modifiers must equal the mask
	 * exactly, so any extra modifier held makes this false.
	 */
	static boolean isShortcutModifier(InputEvent e, int thisPlatform) {
		
		if (thisPlatform == 1) {
			if (e.getModifiers() == InputEvent.CTRL_MASK) return true;
			else return false;
		} else {
			if (e.getModifiers() == InputEvent.META_MASK) return true;
			else return false;
		}

	}
	
	/**
	 * Prints each byte as its value and as a character, four per line, up to the last non-zero
	 * byte.
	 */
	private static void dumpBytes(byte[] thisBuffer) {

		int realLength = 0;
		
		for (int i = 0; i < thisBuffer.length; i++)
		{
			if (thisBuffer[i] != 0) realLength = i + 1;
		}
		
		// realLength is the length up to the last non-zero byte rounded up to a multiple of 4, but
		// not past the buffer's end. For example, a last non-zero byte at index 5 gives 8, so
		// bytes 0..7 print as two rows of four, with zero bytes shown as '*'.
		if (realLength % 4 != 0) realLength = Math.min(realLength + (4 - (realLength % 4)), thisBuffer.length);
		
		for (int i = 0; i < realLength; i++)
		{
			char printChar;
			
			if (thisBuffer[i] != 0) printChar = (char) thisBuffer[i];
			else printChar = "*".charAt(0);
			
			System.out.print(thisBuffer[i] + " (" + printChar + ")  ");
			if ((i+1) % 4 == 0) System.out.print("\n");
		}
	}
	
	/**
	 * Always prints to standard output; it also writes to the log file only when Main.logEnabled
	 * is set.
	 */
	static void printDebug(String debugString) {
		
		if (Main.logEnabled) writeLog(debugString);
		
		
		System.out.println(debugString);
	}
	
	/**
	 * Formats epoch milliseconds in the default time zone, with 0 shown as "-immediate-". A new
	 * SimpleDateFormat is built on each call.
	 */
	static String formatTime(long thisTime)
	{
		if (thisTime == 0) return "-immediate-";
		
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyyMMdd - HH:mm:ss:SSS");
		return formatter.format(thisTime);

	}
	
	/**
	 * DateFormat.format with a Double uses its long value, so fractional milliseconds are dropped
	 * before formatting.
	 */
	@SuppressWarnings("unused")
	private static String formatTimeValue(double thisTime) {
		
		if (thisTime == 0.0) return "-immediate-";
		else
		{
			SimpleDateFormat formatter = new SimpleDateFormat ("yyyyMMdd - HH:mm:ss:SSS");
			return formatter.format(thisTime);
		}
	}
	
	
	
	/**
	 * The filtered image is produced lazily from the source; registering it with mediaTracker
	 * under ID 0 lets callers wait for it.
	 */
	static Image tintImage(Image src, Color color)
	{
		ImageFilter filter = new ColorInvertFilter(color);
		FilteredImageSource filteredSrc = new FilteredImageSource(src.getSource(), filter);
		
		Image destImage = Toolkit.getDefaultToolkit().createImage(filteredSrc);
		mediaTracker.addImage(destImage, 0);
		
		return destImage;
	}
	
	/**
	 * Inverts the RGB bits of each pixel, keeps its alpha, then ANDs the result with the tint's
	 * ARGB value. With an opaque red tint (0xFFFF0000), black 0xFF000000 becomes 0xFFFF0000 and
	 * white becomes 0xFF000000. A tint whose alpha is below 255 also masks the pixel's alpha.
	 */
	static final class ColorInvertFilter extends RGBImageFilter {
		
		private Color tintColor = Color.pink;
		
		ColorInvertFilter(Color color) {
			tintColor = color;
		}
		
		public final int filterRGB(int x, int y, int rgb) {
			int result;
			result = rgb ^ 0xFFFFFF;
			return result & tintColor.getRGB();
	    }
	}

	/**
	 * Truncates the log file and writes a single space byte. A failure shows a dialog directly but
	 * does not set logBroken.
	 */
	public static void clearLog() {
		
		if (AppUtils2.logBroken) return;
		try (FileOutputStream eraser = new FileOutputStream (Main.logPath)) {
			
			eraser.write(" ".getBytes()[0]);
			
			eraser.close();
			
			
		} catch (IOException e) 
			{
				AppUtils2.showErrorDialog("Error clearing log file");
				return;
			}
		
		
	}
	
	
	/**
	 * Appends one line, ending in CRLF, with a local timestamp. After the first 20 seconds, calls
	 * within LOG_THROTTLE_MS of the last write are only counted. For example, with writes at 0,
	 * 50, 120 and 250 ms, the 50 and 120 calls are skipped, and the 250 call first writes "Skipped
	 * 2 messages". A write failure sets logBroken.
	 */
	public static void writeLog(String logMessage) {
		
		if (AppUtils2.logBroken) return;

		
		Date now = new Date();
		
		//attempt at throttling log rate...
		if ((now.getTime()-logStartTime.getTime()) > 20000) {
			
			if ((now.getTime()-lastLogTime.getTime()) < LOG_THROTTLE_MS) {
				skippedLogCount++;
				return;
			}
		}
		
		SimpleDateFormat dateFormat = new SimpleDateFormat ("yyyy.MM.dd HH:mm:ss");
		
		String date = dateFormat.format(now);
		
		
		
		try (FileWriter aWriter = new FileWriter (Main.logPath, true)) {
			if (skippedLogCount > 0) {
				
				aWriter.write("Skipped " + skippedLogCount + " messages in the past " +
						LOG_THROTTLE_MS + " ms.\r\n");
				skippedLogCount = 0;
			}
			aWriter.write(date + " " + logMessage + "\r\n");
			aWriter.flush();
			aWriter.close();
			
		} catch (IOException e) {
			
			AppUtils2.showErrorDialog("Error writing to log");

			
			
			AppUtils2.logBroken = true;
		}
		
		// Updated only when a write was attempted, so skipped calls do not extend the throttle
		// window.
		lastLogTime = now;
	}

	
	/**
	 * Shared by the four conversions below and reused on every call. Its order is big-endian, the
	 * ByteBuffer default. Input longer than 8 bytes throws BufferOverflowException on put.
	 */
	private static ByteBuffer byteBuffer = ByteBuffer.allocate(8);

	/**
	 * Reads the first four bytes as a big-endian int; for example, {0, 0, 1, 0} gives 256.
	 */
	static int bytesToInt(byte[] b) {
	    byteBuffer.clear();
	    byteBuffer.put(b);
	    byteBuffer.position(0);
	    return byteBuffer.getInt();
	}
	
	static long bytesToLong(byte[] b) {
		byteBuffer.clear();
	    byteBuffer.put(b);
	    byteBuffer.position(0);
	    return byteBuffer.getLong();
	}

	static float bytesToFloat(byte[] b) {
		byteBuffer.clear();
	    byteBuffer.put(b);
	    byteBuffer.position(0);
	    return byteBuffer.getFloat();
	}
	
	static double bytesToDouble(byte[] b) {
		byteBuffer.clear();
	    byteBuffer.put(b);
	    byteBuffer.position(0);
	    return byteBuffer.getDouble();
	}

	/**
	 * System.arraycopy throws IndexOutOfBoundsException when offset plus length runs past the
	 * source; a negative length fails earlier, when the array is allocated.
	 */
	static byte[] copyBytes(byte[] array, int offset, int length) {
		byte[] newArray = new byte[length];
		
		System.arraycopy(array, offset, newArray, 0, length);
		
		return newArray;
	}
	
}
