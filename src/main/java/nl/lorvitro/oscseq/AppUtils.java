/*
 * Loads and saves the global settings as a small XML file, copying them into the static fields of
 * Timing and OscNetwork and opening either the startup sequence or a new one. It also saves
 * sequences, shows file and question dialogs, and queues error messages so that only one error
 * dialog is open at a time. Other helpers keep a throttled log file, name notes, map keys to
 * notes, convert byte arrays to numbers through one shared 8-byte buffer, and tint images. State
 * shared across calls includes the error queue and its flag, the log timestamps and skip counter,
 * byteBuffer and mediaTracker.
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
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

class AppUtils {
	/**
	 * Writes to Main.settingsPath, with ".xml" added by createXmlWriter if missing. Failures are
	 * reported through the error queue, so the caller gets no result.
	 */
	static void saveGlobalSettings(Session content) {
		FileWriter fileWriter;
		if((fileWriter = createXmlWriter(Main.settingsPath)) != null) {
			try (fileWriter) {
				writeGlobalXml(content, fileWriter);
				fileWriter.close();
			}
			catch (IOException ex) {
				reportError("Error writing to file");
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * An empty session name is written as an empty startupfile element, which readStartupPath
	 * turns back into null. A port of 0 is written as an empty element, which readInputPort reads
	 * back as 0. The path's XML characters are written as entities, which XmlNode turns back.
	 */
	private static void writeGlobalXml(Session content, FileWriter fileWriter) throws IOException {
		String startupPath = content.name;
		fileWriter.write("<?xml version='1.0' encoding='UTF-8'?>");
		fileWriter.write("<global>\n");
		if(!startupPath.equals("")) {
			fileWriter.write("\t<startupfile path=\"" + SequenceEditor2.xmlText(startupPath) + "\"></startupfile>\n");
		} else {
			fileWriter.write("\t<startupfile></startupfile>\n");
		}
		fileWriter.write("\t<predelay ms=\"" + Timing.latencyMs + "\"></predelay>\n");
		fileWriter.write("\t<oscthrough state=\"" + OscNetwork.echoEnabled + "\"></oscthrough>\n");
		if(OscNetwork.getPort() != 0) fileWriter.write("\t<inputserverport number=\"" + OscNetwork.getPort() + "\"></inputserverport>\n");
		else fileWriter.write("\t<inputserverport></inputserverport>\n");
		fileWriter.write("</global>");
	}
	
	/**
	 * Returns null for a zero-length file, and also for a missing one because File.length gives 0
	 * then. loadGlobalSettings treats either case as "Problem accessing".
	 */
	private static BufferedReader openReader(String path) {
		File file = new File(path);
		if(file.length() == 0) return null;
		BufferedReader reader;
		try {
			reader = new BufferedReader(new FileReader(path, StandardCharsets.UTF_8));
		} catch(IOException e) {
			reportError("unable to create bufferedreader" + e.toString());
			return null;
		}
		return reader;
	}
	
	/**
	 * A missing file means defaults. An empty, unreadable or element-less file is reported and
	 * opens a new sequence, leaving Timing and OscNetwork as they were. Only a file with at least
	 * one element reaches applyGlobalSettings.
	 */
	static void loadGlobalSettings() {
		File file = new File(Main.settingsPath);
		if(file.exists()) {
			BufferedReader reader;
			if((reader = openReader(Main.settingsPath)) != null) {
				XmlNode xmlRoot = new XmlNode(reader);
				if(xmlRoot.subnodes.size() == 0) {
					reportError("Global settings file appears corrupt.");
					Main.newSequence();
					return;
				}
				applyGlobalSettings(xmlRoot);
			} else {
				reportError("Problem accessing global settings file.");
				Main.newSequence();
				return;
			}
		}
		else {
			applyDefaultSettings();
			return;
		}
	}
	
	/**
	 * The initial values cover elements that are absent. An element that is present but has no
	 * attribute still overrides its default: an empty inputserverport element makes readInputPort
	 * return 0, so setPort(0) is called instead of setPort(11015). A repeated element overrides
	 * the earlier one.
	 */
	private static void applyGlobalSettings(XmlNode nodeIn) {
		String startupfile = null;
		int predelay = 10;
		boolean oscthrough = false;
		int inputServerPort = 11015;
		
		for(XmlNode thisSubNode : nodeIn.subnodes) {
			if(thisSubNode.name.equals("startupfile")) {
				startupfile = readStartupPath(thisSubNode);
			}
			if(thisSubNode.name.equals("predelay")) {
				predelay = readPredelay(thisSubNode);
			}
			if(thisSubNode.name.equals("oscthrough")) {
				oscthrough = readOscThrough(thisSubNode);
			}
			if(thisSubNode.name.equals("inputserverport")) {
				inputServerPort = readInputPort(thisSubNode);
			}
		}

		// A startup file that is gone or does not parse was reported; a new sequence opens instead.
		if(startupfile == null || !Main.loadSequence(startupfile)) Main.newSequence();

		Timing.latencyMs = predelay;
		OscNetwork.echoEnabled = oscthrough;
		OscNetwork.setPort(inputServerPort);
	}
	

	private static void applyDefaultSettings() {
		Main.newSequence();
		OscNetwork.echoEnabled = false;
		Timing.latencyMs = 10;
		OscNetwork.setPort(11015);
	}
	
	/**
	 * The last "path" attribute wins. An empty or absent path gives null, which makes
	 * applyGlobalSettings open a new sequence.
	 */
	private static String readStartupPath(XmlNode nodeIn) {
		String path = "";
		Vector<String> arguments = nodeIn.argNames;
		Vector<String> contents = nodeIn.argValues;
		for(int i=0; i < arguments.size(); i++) {
			String argument = arguments.get(i);
			String value = contents.get(i);
			if(argument.equals("path")) path = value;
		}
		if(!path.equals("")) return(path);
		else return(null);
	}
	
	/**
	 * Integer.decode also accepts hex and octal, so "0x10" gives 16 and "010" gives 8. Non-numeric
	 * text throws NumberFormatException, which is not caught here, in applyGlobalSettings or in
	 * loadGlobalSettings.
	 */
	private static int readPredelay(XmlNode nodeIn) {
		int delay = 10;
		Vector<String> arguments = nodeIn.argNames;
		Vector<String> contents = nodeIn.argValues;
		for(int i=0; i < arguments.size(); i++) {
			String argument = arguments.get(i);
			String value = contents.get(i);
			if(argument.equals("ms")) {
				delay = Integer.decode(value);
			}
		}
		return(delay);
	}
	
	/**
	 * parseBoolean gives true only for "true" in any letter case. Any other value, or a missing
	 * state attribute, gives false.
	 */
	private static boolean readOscThrough(XmlNode nodeIn) {
		boolean through = false;
		Vector<String> arguments = nodeIn.argNames;
		Vector<String> contents = nodeIn.argValues;
		for(int i=0; i < arguments.size(); i++) {
			String argument = arguments.get(i);
			String value = contents.get(i);
			if(argument.equals("state")) {
				through = Boolean.parseBoolean(value);
			}
		}
		return(through);		
	}
	
	/**
	 * Returns 0 when there is no number attribute, which matches how writeGlobalXml writes a port
	 * of 0.
	 */
	private static int readInputPort(XmlNode nodeIn) {
		int port = 0;
		Vector<String> arguments = nodeIn.argNames;
		Vector<String> contents = nodeIn.argValues;
		for(int i=0; i < arguments.size(); i++) {
			String argument = arguments.get(i);
			String value = contents.get(i);
			if(argument.equals("number")) {
				port = Integer.decode(value);
			}
		}
		return(port);		
	}
	
	/**
	 * The ".xml" test ignores case, so "a.XML" is kept as is and "a" becomes "a.xml".
	 * createNewFile only creates a missing file, and the FileWriter then truncates any existing
	 * content. Returns null after reporting the error.
	 */
	private static FileWriter createXmlWriter(String path) {
		File newFile;
		FileWriter fileWriter;
		if(!path.toLowerCase().endsWith(".xml")) path += ".xml";
		log("Writing to " + path);
		newFile = new File(path);
		try{
			newFile.createNewFile();
		} catch(Exception e) {
			reportError("Error creating file");
			return(null);
		}		// This is for creating an unexisting file.
		try {
			fileWriter = new FileWriter(newFile, StandardCharsets.UTF_8);
		} catch (IOException e1) {
			reportError("Error creating fileWriter");
			e1.printStackTrace();
			return(null);
		}
		return(fileWriter);
	}

	
	/**
	 * Returns false when the writer cannot be created or a write fails; a write error is reported
	 * through the error dialog.
	 */
	static boolean saveSequence(Session content, String path) {
		FileWriter fileWriter;
		if((fileWriter = createXmlWriter(path)) != null) {
			try (fileWriter) {
				// try-with-resources closes the writer even when writeSequence throws.
				SequenceEditor2.writeSequence(content, fileWriter);
				fileWriter.close();
			}
			catch (IOException ex) {
				reportError("Error writing to file");
				ex.printStackTrace();
				return(false);
			}
		}
		else return(false);
		return(true);
	}
	

	/**
	 * type is FileDialog.LOAD or FileDialog.SAVE and also picks the title. The dialog is modal, so
	 * setVisible returns only after the user picks or cancels. Cancelling gives null. A name
	 * without ".xml" gets it, so "song" becomes "song.xml".
	 */
	static String chooseFile(Frame parentFrame, int type) {
		FileDialog fd;
		fd = new FileDialog(parentFrame, type == FileDialog.LOAD ? "Open" : "Save As", type);
		fd.setVisible(true);
				
		if(fd.getDirectory() == null || fd.getFile() == null) {
			return(null);
		} 
		
		String file = fd.getFile();
		if(!(file.toLowerCase()).endsWith(".xml")) file += ".xml";
		return(fd.getDirectory() + file);
	}
	
	private static String chooseColor(Frame parentFrame) {
		JDialog cd;      // Colorchooser Dialog
		cd = new JDialog(parentFrame, "Choose color", true);
		cd.setVisible(true);
		return(null);
	}

	
	/**
	 * The default button is "No". Closing the dialog returns -1, which also gives false.
	 */
	static boolean askYesNo(String title, String message) {
		String[] options = new String[]{"Yes", "No"};
		int choice = JOptionPane.showOptionDialog(
				null,
				message,
				title,
				JOptionPane.YES_NO_OPTION,
				JOptionPane.WARNING_MESSAGE, null, options, options[1]
		);
		if(choice == 0) {
			return(true);
		}
		else {
			return(false);
		}		
	}
	
	/**
	 * The default button is "Buy". Closing the dialog gives false.
	 */
	static boolean askBuyOrCancel(String title, String message) {
		String[] options = new String[]{"Buy", "Cancel"};
		int choice = JOptionPane.showOptionDialog(
				null,
				message,
				title,
				JOptionPane.YES_NO_OPTION,
				JOptionPane.WARNING_MESSAGE, null, options, options[0]
		);
		if(choice == 0) {
			return(true);
		}
		else {
			return(false);
		}		
	}

	
	/**
	 * Closing the dialog without choosing returns -1, which is neither Cancel, No nor Yes.
	 */
	static int askCancelNoYes(String title, String message) {
		String[] options = new String[]{"Cancel", "No", "Yes"};
		int choice = JOptionPane.showOptionDialog(
			null,
			message,
			title,
			JOptionPane.YES_NO_CANCEL_OPTION,
			JOptionPane.WARNING_MESSAGE, null, options, options[2]
		);
		return(choice);	// 0 = Cancel, 1 = No, 2 = Yes;
	}

	
	private static void logSelection(String prefix, double[] selection) {
		log(prefix + "L " + selection[0] + ", T " + selection[1] + ", R " + selection[2] + ", B " + selection[3]);
	}
	
	/**
	 * The selection must hold 4 values, in the order left, top, right, bottom. The assert only
	 * checks this when assertions are enabled.
	 */
	private static String formatSelection(double[] selection) {
		assert(selection.length == 4); 
		return(				   "L " + selection[0] + ", T " + selection[1] + ", R " + selection[2] + ", B " + selection[3]);
	}
	
	
	private static void logDisplayBounds(double[] displayBounds) {
		log("displayBounds: L " + displayBounds[0] + ", T " + displayBounds[1] + ", R " + displayBounds[2] + ", B " + displayBounds[3]);
	}

	/**
	 * Prints the bounds, buffer and image capabilities and display modes of every screen device to
	 * standard output, not to the log file.
	 */
	private static void logGraphicsDevices() {
		GraphicsEnvironment env;
		env = GraphicsEnvironment.getLocalGraphicsEnvironment();
		
		GraphicsDevice devices[] = env.getScreenDevices();

		for(int j=0; j < devices.length; j++) {
			GraphicsDevice gd = devices[j];
			
			System.out.println("*** Graphics device " + j + " ***");
			System.out.println("ID string: " + gd.getIDstring());
			System.out.println("Type: " + gd.getType());
			System.out.println("Display change supported: " + gd.isDisplayChangeSupported());
			System.out.println("Fullscreen supported: " + gd.isFullScreenSupported());
			GraphicsConfiguration[] gc = gd.getConfigurations();
			System.out.println(
				    gc.length + " available graphics configurations." );
				for (int i = 0; i < gc.length; i++) {
					GraphicsConfiguration thisGc = gc[i];
					System.out.println("Graphics configuration " + i + "): ");
					System.out.println("       - bounds: " + thisGc.getBounds().toString());
					BufferCapabilities bc = thisGc.getBufferCapabilities();
					System.out.println("       * buffer capabilities:");
					ImageCapabilities backbufcap = bc.getBackBufferCapabilities();
					System.out.println("            - backbuffer: accelerated = " + backbufcap.isAccelerated() + ", true volatile = " + backbufcap.isTrueVolatile());
					ImageCapabilities frontbufcap = bc.getFrontBufferCapabilities();
					System.out.println("            - frontbuffer: accelerated = " + frontbufcap.isAccelerated() + ", true volatile = " + frontbufcap.isTrueVolatile());
					System.out.println("            - flip contents: " + bc.getFlipContents().toString());
					System.out.println("            - fullscreen required: " + bc.isFullScreenRequired());
					System.out.println("            - multibuffer available: " + bc.isMultiBufferAvailable());
					System.out.println("            - uses page flipping: " + bc.isPageFlipping());
					ImageCapabilities imagecap = thisGc.getImageCapabilities();
					System.out.println("       - image capabilities: accelerated = " + imagecap.isAccelerated() + ", true volatile = " + imagecap.isTrueVolatile());
					System.out.println("       - color model: " + thisGc.getColorModel().toString());
				}
				DisplayMode[] displayModes = gd.getDisplayModes();
				System.out.println(displayModes.length + " available displaymodes:");
				for(int i = 0; i < displayModes.length; i++) {
					DisplayMode dm = displayModes[i];
					System.out.println("    " + i + ") bitdepth = " + dm.getBitDepth() + ", width = " + dm.getWidth() + ", height = " + dm.getHeight() + ", refresh rate = " + dm.getRefreshRate());
				}
				
		}
	}
	

	/**
	 * Any thread may queue a message; the dialog itself is shown later on the Swing event thread.
	 */
	static void reportError(String message) {
		pendingErrors.offer(message);
		showNextError();
	}
	
	static LinkedList<String> pendingErrors = new LinkedList<String>();
	/**
	 * Set while a dialog is scheduled or open, so later reports only queue and do not open a
	 * second dialog.
	 */
	private static boolean errorDialogShowing = false;
	static void showNextError() {
		if(!errorDialogShowing && pendingErrors.size() > 0) {
			errorDialogShowing = true;
			// showMessageDialog blocks until the user dismisses it, after which the flag is
			// cleared and showNextError shows the next queued message. Only identical messages
			// directly after the head are merged. For example, the queue A, A, A, B shows "A" with
			// "(skipped 2 similar messages)", then shows B.
			SwingUtilities.invokeLater(new Runnable() {public final void run() {
				String nextMessage = pendingErrors.pop();
				int skippedCounter = 0;
				/* Remove any identical messages in this batch */
				while(pendingErrors.size() > 0 && (nextMessage.equals(pendingErrors.getFirst()))) 
				{
					nextMessage = pendingErrors.pop();
					skippedCounter++;
				}
				if(skippedCounter > 0) nextMessage += ("\n(skipped " + skippedCounter + " similar message" + (skippedCounter > 1 ? "s" : "") + ")");
				writeLog("ERROR: " + nextMessage);
				System.out.println("Something bad: " + nextMessage + "focussed window: " + Main.focusedWindow());
				JOptionPane.showMessageDialog(Main.focusedWindow(), nextMessage, "Error", JOptionPane.ERROR_MESSAGE);
				errorDialogShowing = false;
				showNextError();
			}});
		}
	}
	
	/**
	 * Shows the dialog at once without using the queue or writeLog, so the log code can report its
	 * own failures without calling back into writeLog.
	 */
	static void showErrorDialog(String message) {
		JOptionPane.showMessageDialog(Main.focusedWindow(), message, "Error", JOptionPane.ERROR_MESSAGE);
	}
	
	
	/* Loads a TrueType font from a file, or returns null on failure. */
	private static Font loadFont(String fileName) {
        // Catches every exception, including a font-format error, reports it and returns null.
        try (FileInputStream fontStream = new FileInputStream(fileName)){
            return Font.createFont(Font.TRUETYPE_FONT, fontStream);
        }catch (Exception e){
            reportError(e.toString());
            return null;
        }

	}
	
	static private Toolkit toolkit = Toolkit.getDefaultToolkit();
	
	/**
	 * The Label only gives MediaTracker a component. Images added here and in tintImage all use
	 * tracking ID 0.
	 */
	static MediaTracker mediaTracker = new MediaTracker(new Label()); 
	
	static Image loadImage(String fileName) {
		Image image;
		// The path is relative to the working directory, under "images/". Loading starts later and
		// is followed through mediaTracker.
		image = toolkit.createImage("images/" + fileName);
		if(image == null) {
			reportError("Image not found");
		}
		else {
			mediaTracker.addImage(image, 0);
		}
		return(image);
	}

	
	/**
	 * Each name is padded to two characters, with '-' marking a natural note.
	 */
	private static final String[] NOTE_NAMES = { "C-", "C#", "D-", "D#", "E-", "F-", "F#", "G-", "G#", "A-", "A#", "B-" };
	
	/**
	 * Octave is key/12 − 1. For example, 60 gives "C-4", 61 gives "C#4", 1 gives "C#-1", 0 gives
	 * "OFF", -60 gives "*C-4", and 128 gives "err".
	 */
	static String noteName(int nKeyNumber)
	{
		int nNote;
		int nOctave;
		
		if(nKeyNumber > 127 || nKeyNumber < -127) return("err");
		else if(nKeyNumber == 0) return("OFF");
		else if(nKeyNumber >= 0) {
    		nNote = nKeyNumber % 12;
    		nOctave = nKeyNumber / 12;
    		return (NOTE_NAMES[nNote] + (nOctave-1)); }
		else                    {
			// negative key numbers are shown with a leading '*'
			nNote = (-nKeyNumber) % 12;
    		nOctave = (-nKeyNumber) / 12;
			return ("*" + NOTE_NAMES[nNote] + (nOctave-1)); }
	}

	/* Translates a keyboard key code to a note number; 128 if the key is not mapped. */
	static int keyToNote(int key) {
		// 128 lies outside the note range 0..127 and marks an unmapped key. Z through M plus
		// comma, period and semicolon cover 48..63, with sharps on the row above (S is 49, D is
		// 51). Q through P cover 60..76, with sharps on the digit row. Comma, Q and 1 all give 60.
		int note = 128;
		switch(key) {
			case KeyEvent.VK_COMMA : note = 60; break;
			case KeyEvent.VK_PERIOD : note = 62; break;
			case KeyEvent.VK_1 : note = 60; break;
			case KeyEvent.VK_2 : note = 61; break;
			case KeyEvent.VK_3 : note = 63; break;
			case KeyEvent.VK_5 : note = 66; break;
			case KeyEvent.VK_6 : note = 68; break;
			case KeyEvent.VK_7 : note = 70; break;
			case KeyEvent.VK_9 : note = 73; break;
			case KeyEvent.VK_0 : note = 75; break;
			case KeyEvent.VK_SEMICOLON : note = 63; break;
			case KeyEvent.VK_B : note = 55; break;
			case KeyEvent.VK_C : note = 52; break;
			case KeyEvent.VK_D : note = 51; break;
			case KeyEvent.VK_E : note = 64; break;
			case KeyEvent.VK_G : note = 54; break;
			case KeyEvent.VK_H : note = 56; break;
			case KeyEvent.VK_I : note = 72; break;
			case KeyEvent.VK_J : note = 58; break;
			case KeyEvent.VK_L : note = 61; break;
			case KeyEvent.VK_M : note = 59; break;
			case KeyEvent.VK_N : note = 57; break;
			case KeyEvent.VK_O : note = 74; break;
			case KeyEvent.VK_P : note = 76; break;
			case KeyEvent.VK_Q : note = 60; break;
			case KeyEvent.VK_R : note = 65; break;
			case KeyEvent.VK_S : note = 49; break;
			case KeyEvent.VK_T : note = 67; break;
			case KeyEvent.VK_U : note = 71; break;
			case KeyEvent.VK_V : note = 53; break;
			case KeyEvent.VK_W : note = 62; break;
			case KeyEvent.VK_X : note = 50; break;
			case KeyEvent.VK_Y : note = 69; break;
			case KeyEvent.VK_Z : note = 48; break;
		}
		return(note);
	}
	
	
	/**
	 * osType 1 uses Ctrl and any other value uses Meta. The modifiers must match exactly, so
	 * Ctrl+Shift returns false.
	 */
	static boolean isShortcutModifier(InputEvent event, int osType) {
		if(osType == 1) {
			if(event.getModifiers() == InputEvent.CTRL_MASK) return(true);
			else return(false);
		}
		else {
			if(event.getModifiers() == InputEvent.META_MASK) return(true);
			else return(false);
		}
	}

	
	private static final int SKIP_WINDOW_MS = 200;
	private static Date lastLogTime = new Date();
	private static Date logStartTime = new Date();
	/**
	 * Opening the file without append truncates it, and a single space is written.
	 */
	public static void clearLogFile() {
		if (logDisabled)return;
		
		try (FileOutputStream w = new FileOutputStream(Main.logPath)) {
			w.write(' ');
			w.close();
		} catch (IOException ex) {
			showErrorDialog("Error clearing log file");
		}
	}
	
	private static boolean logDisabled = false;
	private static int skippedLogCount =0;
	/**
	 * Once throttling is active, a message arriving within SKIP_WINDOW_MS of the last written
	 * message is only counted. lastLogTime moves only when a message is written. For example,
	 * writes at 0 ms, attempts at 100 and 150 ms are skipped, and the write at 250 ms is preceded
	 * by "Skipped 2 messages". This method does not check Main.logEnabled. After one write
	 * failure, logDisabled stays true and logging stops.
	 */
	public static void writeLog(String message) {
		if (logDisabled) {
			return;
		}
		
		Date now = new Date();
		// Throttling starts only 20 s after class initialisation, because logStartTime is set
		// only there. Before that, every message is written.
		if (now.getTime() - logStartTime.getTime() > 20*1000) {
		
			if (now.getTime() - lastLogTime.getTime() < SKIP_WINDOW_MS) {
				//-- it's too soon after last log message, skip this request
				skippedLogCount++;
				return;
			}
		}
		
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
		String now_date = formatter.format(now);
		
		try (FileWriter w = new FileWriter(Main.logPath, true)) {
			if (skippedLogCount > 0) {
				w.write("Skipped "+skippedLogCount+" messages in the past "+
						SKIP_WINDOW_MS+" ms.\r\n");
				skippedLogCount = 0;
			}

			w.write(now_date+" "+message+"\r\n");
			w.flush();
			w.close();
		} catch (IOException ex) {
			showErrorDialog("Error writing to log");
			logDisabled = true;	// just don't write to log
		}
		lastLogTime = now;
	}


	/**
	 * All four converters share byteBuffer, which is big-endian by default, and read from the
	 * start of the buffer. Input over 8 bytes throws BufferOverflowException. With 8 bytes only
	 * the first 4 are used here. For example, {0,0,1,0} gives 256.
	 */
	static int bytesToInt(byte[] bytes) {
		byteBuffer.clear();
		byteBuffer.put(bytes);
		byteBuffer.position(0);
		return byteBuffer.getInt();
	} 
	
	
	/**
	 * Needs at least 8 bytes, since getLong reads positions 0..7.
	 */
	static long bytesToLong(byte[] bytes) {
		byteBuffer.clear();
		byteBuffer.put(bytes);
		byteBuffer.position(0);
		return byteBuffer.getLong();
	} 
	
	static float bytesToFloat(byte[] bytes) {
		byteBuffer.clear();
		byteBuffer.put(bytes);
		byteBuffer.position(0);
		return byteBuffer.getFloat();
	} 
	
	static double bytesToDouble(byte[] bytes) {
		byteBuffer.clear();
		byteBuffer.put(bytes);
		byteBuffer.position(0);
		return byteBuffer.getDouble();
	} 
	
	
	/**
	 * System.arraycopy throws IndexOutOfBoundsException when pos+length runs past the source.
	 */
	static byte[] copyBytes(byte[] source, int pos, int length) {
		byte[] newBytes = new byte[length];
		System.arraycopy(source, pos, newBytes, 0, length);
		return(newBytes);
	}
	
	
	/**
	 * Always prints to standard output, and writes to the log file only when Main.logEnabled is
	 * set.
	 */
	static void log(String message) {
		if(Main.logEnabled) writeLog(message);
		System.out.println(message);
	}
		
	private static void dumpBytes(byte[] byteArray) {
		
		// contentLength becomes the length up to the last non-zero byte, rounded up to a multiple
		// of 4 but not past the array's end. For example, a last non-zero byte at index 5 prints
		// indices 0..7. An all-zero array prints nothing.
		int contentLength = 0;													// disregard zeros at end
	    for(int i = 0; i < byteArray.length; i++) {
	    	if(byteArray[i] != 0) contentLength = i + 1;
	    }
		if(contentLength % 4 != 0) contentLength = Math.min(contentLength + 4 - (contentLength % 4), byteArray.length);
		
		for(int i = 0; i < contentLength; i++) {
			char toPrint;
			// A zero byte prints as '*'. Other bytes are cast to char, so a negative byte prints
			// as a high character.
			if(byteArray[i] != 0) toPrint = (char) byteArray[i]; else toPrint = "*".charAt(0); 
			System.out.print(byteArray[i] + " (" + toPrint + ")  ");
			if((i+1) % 4 == 0) System.out.print("\n");
		}
	}
	
	
	/**
	 * time is in milliseconds since the epoch and is formatted in the local time zone. 0 is
	 * treated as "send now" and shown as "-immediate-".
	 */
	static String formatTime(long time) {
		if(time == 0) return("-immediate-");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd - HH:mm:ss:SSS");
		String result = sdf.format(time);
		return(result);
	}
	
	private static String formatTimeDouble(double time) {
		if(time == 0) return("-immediate-");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd - HH:mm:ss:SSS");
		// DateFormat.format accepts the boxed Double as a Number, and its fraction of a
		// millisecond is dropped.
		String result = sdf.format(time);
		return(result);
	}
	
	/**
	 * The tinted image is built lazily from the source through ColorFilter and is tracked under ID
	 * 0 like loaded images.
	 */
	static Image tintImage(Image source, Color color) {
		ImageFilter filter = new ColorFilter(color);
		FilteredImageSource filteredSrc = new FilteredImageSource(source.getSource(), filter);
		Image filteredImage = Toolkit.getDefaultToolkit().createImage(filteredSrc);
		mediaTracker.addImage(filteredImage, 0);
		return(filteredImage);
	}
	
	static private String lastStatus;
	/**
	 * 8 bytes fit a long or a double, the widest types the converters read.
	 */
	private static ByteBuffer byteBuffer = ByteBuffer.allocate(8);
	
} // End class



final class ColorFilter extends RGBImageFilter {
	 private Color tint = Color.pink;

	 ColorFilter(Color color) {
		 this.tint = color;
	 }

	 /**
	  * XOR with 0xFFFFFF inverts the colour channels and keeps alpha. The AND with the tint then
	  * limits each channel, and alpha, to the tint's value. For a red tint 0xFFFF0000, a black
	  * pixel 0xFF000000 becomes 0xFFFF0000, and a white pixel becomes 0xFF000000, which is black.
	  */
	 public final int filterRGB(int x, int y, int rgb) {
		 int inverted = rgb ^ 0xFFFFFF;
		 int result = inverted & tint.getRGB();
		 return(result);
	 }
}
