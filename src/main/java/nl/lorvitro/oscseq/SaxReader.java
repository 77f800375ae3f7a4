/*
 * Loads a saved sequence file into a Session by running a SAX parse with this object as content
 * handler. startElement dispatches on each element's local name: sequence attributes go to global
 * playback and view state in Timing, Flags, Main and SelectionEditor, the tracks and devices
 * elements reset their containers, and each track, event, atom and device is built from its
 * attributes. currentTrack and currentEvent hold the open parent element so nested events join
 * their track and atoms join their event, and endElement clears them. At the end of the document
 * the filled session is handed to Main.finishParsing. Parse errors stop the load through
 * SaxErrorHandler, and readXmlData then returns false.
 */
package nl.lorvitro.oscseq;

import java.awt.Color;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Object for reading a sequence xml file from a specified path
 */
public class SaxReader extends DefaultHandler 
{
	private static String schemaLanguageProperty =
        "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
    private static String xmlSchemaNamespace =
        "http://www.w3.org/2001/XMLSchema";
    private static String schemaSourceProperty =
        "http://java.sun.com/xml/jaxp/properties/schemaSource";
	
	/**
	 * Set by readXmlData and read by every callback, so one reader instance must not parse two
	 * files at once.
	 */
	private Session sequence;
	
	/**
	 * Non-null only while a track element is open; startElement relies on it to attach events.
	 */
	private Track currentTrack;
	private Event currentEvent;
	
	public SaxReader()
	{
		
	}
	
	/**
	 * Returns true only when the whole parse completes, and endDocument, and with it
	 * Main.finishParsing, has then already run inside parse. Any exception, including errors
	 * raised by SaxErrorHandler or number-format failures thrown by the handlers, is reported and
	 * gives false, which may leave the session partly filled.
	 */
	public boolean readXmlData(Session sequence, String path) 
	{
		this.sequence = sequence;
		
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// Namespace awareness is needed because every match here is on local names, which a parser
		// that is not namespace-aware may leave empty.
		spf.setNamespaceAware(true);
		spf.setValidating(false);
		
		try
		{
			// do not resolve external entities from loaded files
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			xr.setContentHandler(this);
			xr.setErrorHandler(new SaxErrorHandler(System.err));
			// XMLReader.parse(String) expects a system id, so the path is converted to a file URI
			// first.
			xr.parse(new File(path).toURI().toString());
			return true;
		}
		catch (Exception ex) 
		{
			AppUtils.reportError("Failed to load file "+path);
			return false;
		}
	}

	@Override
	public void startDocument() throws SAXException {} 
    
	@Override
	public void startElement(String namespaceURI,String localName,String qName,Attributes atts) throws SAXException 
	{
		if (localName.equals("sequence"))
		{
			loadSequenceAttributes(sequence,atts);
		}
		if (localName.equals("tracks"))
		{
			initTracks(sequence);
		}
	
		if (localName.equals("track"))
		{
			currentTrack = parseTrack(sequence,atts);
		}
		
		if (localName.equals("event"))
		{
			// An event outside any track is reported and skipped; atoms inside it are then
			// reported too, because currentEvent stays null.
			if (currentTrack!=null)
			{
				currentEvent = parseEvent(sequence,currentTrack,atts);
			}
			else
			{
				AppUtils.reportError("Unable to pair events to a track while loading song file");
			}
		}
		
		if (localName.equals("atom"))
		{
			if (currentEvent!=null)
			{
				parseAtom(currentEvent,atts);
			}
			else
			{
				AppUtils.reportError("Unable to pair atoms to an event while loading song file");
			}
		}
		
		if (localName.equals("devices"))
		{
			initDevices(sequence);
		}
		
		if (localName.equals("device"))
		{
			parseDevice(sequence,atts);
		}
		
	}

	@Override
	public void endElement(String uri, String localName, String qName) 
	{
		// Clearing the open parent on its end tag keeps a later event or atom from attaching to an
		// element that is already closed.
		if (localName.equals("track"))
		{
			currentTrack = null;
		}
		
		if (localName.equals("event"))
		{
			currentEvent = null;
		}
	}
	
	@Override
	public void endDocument() throws SAXException
	{
		Main.finishParsing(sequence);
	}
    
	private static final class SaxErrorHandler implements ErrorHandler 
	{
		private PrintStream out;
		
		SaxErrorHandler(PrintStream out) 
		{
			this.out = out;
		}
		
		private static String formatParseError(SAXParseException spe) 
		{
			String systemId = spe.getSystemId();
			if (systemId == null) 
			{
				systemId = "null";
			}
			
			String message = "URI=" + systemId + " Line=" + spe.getLineNumber() +": " + spe.getMessage();
			return(message);
		}
		
		@Override
		public final void warning(SAXParseException spe) throws SAXException 
		{
			String message = "Warning: " + formatParseError(spe);
			out.println(message);
		}
		
		@Override
		public final void error(SAXParseException spe) throws SAXException 
		{
			String message = "Error: " + formatParseError(spe);
			// Recoverable errors are escalated to exceptions like fatal ones, so any schema or
			// well-formedness error aborts the load; only warnings are just printed.
			throw new SAXException(message);
		}
		
		@Override
		public final void fatalError(SAXParseException spe) throws SAXException 
		{
			String message = "Fatal Error: " + formatParseError(spe);
			throw new SAXException(message);
		}
	}
	
	/**
	 * Missing attributes keep their defaults, such as 120 bpm, loop 0 to 0 with looping on,
	 * display bounds {0,0,0,4} and selection {0,0,1,1}. A non-numeric value throws and fails the
	 * load. new Boolean yields true only for "true" in any case, and false for any other text.
	 */
	private static void loadSequenceAttributes(Session sequenceOut, Attributes atts)
	{
		AppUtils.log("Loading sequence");
		
		// A file without a version attribute keeps 0 and so always triggers the conflict report
		// below.
		int version = 0;
		float tempo = 120f;
		int width = AppConstants.windowWidth;
		int height = AppConstants.windowHeight;
		double loopin = 0;
		double loopout = 0;
		boolean looping = true;
		double cursorBeat = 0;
		double stepsize = 1;
		double displayBoundsTmp[] = {0,0,0,4};
		double selectionBoundsTmp[] = {0,0,1,1};
		boolean drawEventText = true;
		
		for (int i=0;i<atts.getLength();i++)
		{
			//get attribute values for this sequence
			String name = atts.getLocalName(i);
			String value = atts.getValue(i);

			if ((name.equals("version")))
			{
				version = new Integer(value);
			}
			if ((name.equals("bpm")))
			{
				tempo = new Float(value);
			}
			if ((name.equals("windowwidth")))
			{
				width = new Integer(value);
			}
			if ((name.equals("windowheight")))
			{
				height = new Integer(value);
			}
			if ((name.equals("loopin")))
			{
				loopin = new Double(value);
			}
			if ((name.equals("loopout")))
			{
				loopout = new Double(value);
			}
			if ((name.equals("loopon")))
			{
				looping = new Boolean(value);
			}
			if ((name.equals("cursorpos")))
			{
				cursorBeat = new Double(value);
			}
			if ((name.equals("stepsize")))
			{
				stepsize = new Double(value);
			}
			if ((name.equals("displaybounds_left")))
			{
				displayBoundsTmp[0] = new Double(value);
			}
			if ((name.equals("displaybounds_top")))
			{
				displayBoundsTmp[1] = new Double(value);
			}
			if ((name.equals("displaybounds_right")))
			{
				displayBoundsTmp[2] = new Double(value);
			}
			if ((name.equals("displaybounds_bottom")))
			{
				displayBoundsTmp[3] = new Double(value);
			}
			if ((name.equals("selection_left")))
			{
				selectionBoundsTmp[0] = new Double(value);
			}
			if ((name.equals("selection_top")))
			{
				selectionBoundsTmp[1] = new Double(value);
			}
			if ((name.equals("selection_right")))
			{
				selectionBoundsTmp[2] = new Double(value);
			}
			if ((name.equals("selection_bottom")))
			{
				selectionBoundsTmp[3] = new Double(value);
			}
			if ((name.equals("drawEventText")))
			{
				drawEventText = new Boolean(value);
			}
		}

		// A mismatch is only reported; loading carries on with whatever attributes the file has.
		if (version!=AppConstants.fileVersion)
		{
			AppUtils.reportError("version conflict. File version ("+version+") is different from application version ("+AppConstants.fileVersion+").");
		}
		
		SelectionEditor.setTempo(tempo);
		
		// restore loop settings
		Timing.loopRange = new double[]{loopin,loopout};

		Timing.looping = looping;
		// Runs after loopRange and looping are assigned, so it sees the loaded loop values.
		Controller.updateControlStates();
		Main.stepScale = stepsize;
		Flags.displayBounds = displayBoundsTmp;
		sequenceOut.selection = selectionBoundsTmp;
		Timing.seek(cursorBeat);
		
		// resize the main window
		Main.window.setPendingSize(width, height);
		
		// load other attributes
		Flags.drawEventText  = drawEventText ;
		
	}
	
	/**
	 * Replaces both vectors, so the tracks element must open before any track or event, and any
	 * earlier tracks or events are dropped.
	 */
	private static void initTracks(Session sequenceOut)
	{
		sequenceOut.tracks = new Vector<Track>(0,1);
		sequenceOut.events = new Vector<Event>(0,1);
	}
	
	/**
	 * The address is built from the address attribute followed by group and name, and empty parts
	 * are skipped: address "/synth", group "a" and name "cut" give "/synth/a/cut". Without an
	 * address attribute it starts from "/none".
	 */
	private static Track parseTrack(Session sequenceOut, Attributes atts)
	{
		int id = -1;
		int pos = -1;
		String address = "/none";
		String group = "";
		String name = "";
		boolean collapsed = false;
		boolean muted = false;
		boolean recording = true;
		boolean doInputFilter = true;
		Event.DrawType trackType = Event.DrawType.CONTROLLER;
		
		// get track description
		for (int i=0;i<atts.getLength();i++)
		{
			
			String argument = atts.getLocalName(i);
			String value = atts.getValue(i);
			if (argument.equals("id"))
			{
				id = new Integer(value);
			}
			if (argument.equals("pos"))
			{
				pos = new Integer(value);
			}
			if (argument.equals("collapsed"))
			{
				collapsed = new Boolean(value);
			}
			if (argument.equals("muted"))
			{
				muted = new Boolean(value);
			}
			if (argument.equals("recording"))
			{
				recording = new Boolean(value);
			}
			if (argument.equals("group"))
			{
				group = value;
			}
			if (argument.equals("name"))
			{
				name = value;
			}
			if (argument.equals("address"))
			{
				address = value;
			}
			if (argument.equals("doInputFilter"))
			{
				doInputFilter = new Boolean(value);
			}
			if (argument.equals("type"))
			{
				try
				{
					trackType = Event.DrawType.valueOf(value);
				}
				catch (IllegalArgumentException iae)
				{
					// An unknown type is reported and the track keeps the CONTROLLER default.
					AppUtils.reportError("Illegal track type: "+value);
				}
			}
		}
		
		if (!group.equals(""))
		{
			address+="/"+group;
		}
		
		if (!name.equals(""))
		{
			address+="/"+name;
		}
		
		Track newTrack = new Track(id,address,collapsed,muted,recording,trackType, doInputFilter);

		// A missing pos appends the track. A pos past the end grows the vector and leaves null
		// gaps: size 2 with pos 5 gives size 6, with slots 2 to 4 null until other tracks fill
		// them. A pos that is already taken overwrites that track.
		if (pos==-1)
		{
			pos = sequenceOut.tracks.size();
		}
		if (pos>sequenceOut.tracks.size()-1)
		{
			sequenceOut.tracks.setSize(pos+1);
		}
		sequenceOut.tracks.set(pos, newTrack);
		
		return(newTrack);
	}
	
	/**
	 * Events go into the session-wide events vector and point back to their track through the
	 * track field; beat stays -1 if the attribute is missing.
	 */
	private static Event parseEvent(Session sequenceOut, Track eventTrack, Attributes atts)
	{
		Event newEvent = new Event();
		
		double beat = -1;
		Color color = Color.black;
		boolean selected = false;
		
		for (int i=0;i<atts.getLength();i++)
		{
			String name = atts.getLocalName(i);
			String value = atts.getValue(i);

			if ((name.equals("beat")))
			{
				beat = new Double(value);
			}
			if ((name.equals("selected")))
			{
				selected = new Boolean(value);
			}
			if ((name.equals("color")))
			{
				// color is stored as AARRGGBB hex
				color = new Color(
				Integer.parseInt(value.substring(2, 4),16),
				Integer.parseInt(value.substring(4, 6),16),
				Integer.parseInt(value.substring(6, 8),16),
				Integer.parseInt(value.substring(0, 2),16));
			}
		}
		
		if (eventTrack!=null)
		{		
			newEvent.track = eventTrack;
			newEvent.beat = beat;
			newEvent.color = color;
		}
		else
		{
			AppUtils.reportError("trying to load event with non-existing track: Might be a version conflict");
		}
		
		// The event is added even when no track could be assigned.
		sequenceOut.events.addElement(newEvent);

		if (selected)
		{
			// When several events are marked selected, the last one in file order becomes
			// cursorEvent.
			sequenceOut.cursorEvent = sequenceOut.events.lastElement();
		}
			
		return(newEvent);
	}
	
	private static void parseAtom(Event onEvent, Attributes atts)
	{
		// The value attribute is parsed with the type set at that moment, so a type attribute
		// listed after value has no effect on how the value is read.
		Atom newValue = new Atom(1L);
		
		for (int i=0;i<atts.getLength();i++)
		{
			String name = atts.getLocalName(i);
			String value = atts.getValue(i);

			if ((name.equals("type")))
			{
				// type may be stored as ordinal or as constant name
				try
				{
					// A numeric type is read as an enum ordinal, and one out of range throws.
					// Otherwise the constant name is used, and an unknown name throws
					// IllegalArgumentException; either aborts the load.
					Integer typeTest = Integer.parseInt(value);
					Atom.AtomType[] types = Atom.AtomType.values();
					newValue.type = types[typeTest];
				}
				catch(NumberFormatException nfe)
				{
					newValue.type = Atom.AtomType.valueOf(value);
				}
			}
			if ((name.equals("value")))
			{
				switch(newValue.type)
				{
					case INT:
						newValue.intValue = new Integer(value);
						break;
					case FLOAT:
						newValue.floatValue = new Double(value);
						break;
					case STRING:
						newValue.stringValue = value;
						break;
					case COLOR:
						// The integer is read as packed ARGB with alpha kept: -16776961, which is
						// 0xFF0000FF, gives opaque blue.
						newValue.colorValue = new Color(new Integer(value), true);
						break;
					default:
						AppUtils.reportError("No valid value type");
				}
			}
		}
		onEvent.atoms.add(newValue);
	}
	
	private static void initDevices(Session sequenceOut) 
	{
		sequenceOut.devices = new Vector<OscDevice>(0,1);
	}

	/**
	 * Manual devices need an ip that resolves and a nonzero port, or they are reported and left
	 * out; getByName may perform a DNS lookup for a host name. Other devices are created from name
	 * and flags only.
	 */
	private static void parseDevice(Session sequenceOut, Attributes atts)
	{
		String deviceName = "no name found";
		boolean deviceSelected = false;
		boolean deviceSysmsg = false;
		boolean manual = false;
		String ip = "not found";
		int port = 0;
		
		for (int i=0;i<atts.getLength();i++)
		{
			//get attribute values for this device
			String name = atts.getLocalName(i);
			String value = atts.getValue(i);

			if ((name.equals("name")))
			{
				deviceName = value;
			}
			if ((name.equals("ip")))
			{
				ip = value;
			}
			if ((name.equals("port")))
			{
				// A non-numeric port throws NumberFormatException and aborts the whole load.
				port = Integer.parseInt(value);
			}
			if ((name.equals("selected")))
			{
				deviceSelected = new Boolean(value);
			}
			if ((name.equals("sendSystemMessages")))
			{
				deviceSysmsg = new Boolean(value);
			}
			if ((name.equals("manual")))
			{
				manual = new Boolean(value);
			}
		}
		
		if (manual)
		{
			// add manually added device
			InetAddress address = null;
			
			try 
			{
				address = InetAddress.getByName(ip);
			} 
			catch (UnknownHostException e) 
			{
				AppUtils.reportError("Error parsing ip");
			}
			
			if (address!=null && port!=0)
			{
				OscDevice newdevice = new OscDevice(deviceName , address, port,deviceSelected,deviceSysmsg);
				newdevice.manual = true;
				sequenceOut.devices.add(newdevice);
			}
			else
			{
				AppUtils.reportError("Error adding manual device while loading file");
			}
		}
		else
		{
			// add normal device
			sequenceOut.devices.add(new OscDevice(deviceName,deviceSelected,deviceSysmsg));
		}
	}
	
}
