/*
 * An event pairs a track and a beat with an ordered list of atoms and an optional colour. The
 * format methods turn the atoms into text. describeType and typeForName map draw types to labels
 * and back. differsFrom decides whether a new event is close enough to the previous one to count
 * as the same. During playback, the atoms become the payload of a message sent to the track's
 * address at the event's beat.
 */
package nl.lorvitro.oscseq;

import java.awt.Color;
import java.text.DecimalFormat;
import java.util.Vector;

// watch out with type coercions (check comparison)
// don't let ev type  change from int to float, specify in init?

final class Event {
	
	enum DrawType {
		CONTROLLER, TRIGGER, NEGCONTROLLER, WORD, FREQ, COLOR, NOTE, SEMITONE, ZERO, ERROR
	};

	Track track;
	double beat; 
	Vector<Atom> atoms;
	
	Color color = null;

	Event(){
		track = null;
		beat = 0;
		atoms = new Vector<Atom>();
	}

	Event(Track track, double beat, Atom atom) {
		this.track = track;
	  this.beat = beat;
		atoms = new Vector<Atom>();
		atoms.add(atom); 
		
		color = new Color(0, 0, 0);
  }

	Event(Track track, double beat, Vector<Atom> atoms, Color color) {
		this.track = track;
		this.beat = beat;
	  // The caller's vector is stored as it is, so later changes to it show up in this event;
	  // copy() passes a clone instead.
	  this.atoms = atoms;
	  
	  this.color = color;
  }

	// TODO maybe also use atomdimensions
  final String formatAtomsFrom(int offset) {
		
	  // An offset at or past the end gives an empty string, e.g. two atoms with offset 2.
	  if (atoms.size() <= offset) {
	  	return "";
	  }
	  
	  String returnString = "";
	  for (int i = offset; i < atoms.size(); i++) {
		  Atom displayValue = atoms.get(i);
		  	switch (displayValue.type) {
		  	
		  	case INT:
		  		returnString += displayValue.intValue;
		  		break;
		  	case FLOAT:
		  		DecimalFormat formatter = new DecimalFormat("#0.00");
		  		returnString += formatter.format(displayValue.floatValue);
		  		break;
		  	case STRING:
		  		returnString += "\"" + displayValue.stringValue + "\"";
		  		break;
		  	case COLOR:
		  		returnString += "R" + displayValue.colorValue.getRed() + 
		  						" G" + displayValue.colorValue.getGreen() + 
		  						" B" + displayValue.colorValue.getBlue() + 
		  						" A" + displayValue.colorValue.getAlpha(); 
		  		break;
		  	default:
		  		returnString += "type error";
		  	}
		  	
		  	// The separator goes only between atoms, so an INT 1 and a STRING a give 1 "a" with no
		  	// trailing space.
		  	if (i != atoms.size() - 1) {
		  		returnString += " "; // TODO avoid
		  	}
		  
	  }
	  return returnString; 
  }

	final String formatAtoms() {
		
		// An empty list shows "-none-", while formatAtomsFrom(0) on the same list returns an empty
		// string.
		if (atoms.size() == 0) {
			return "-none-";
		}
		String returnString = "";
	  for (int i = 0; i < atoms.size(); i++) {
		  Atom displayValue = atoms.get(i);
		  	switch (displayValue.type) {
		  	
		  	case INT:
		  		returnString += displayValue.intValue;
		  		break;
		  	case FLOAT:
		  		DecimalFormat formatter = new DecimalFormat("#0.0000");
		  		returnString += formatter.format(displayValue.floatValue);
		  		break;
		  	case STRING:
		  		returnString += "\"" + displayValue.stringValue + "\"";
		  		break;
		  	case COLOR:
		  		returnString += "R" + displayValue.colorValue.getRed() + 
		  						" G" + displayValue.colorValue.getGreen() + 
		  						" B" + displayValue.colorValue.getBlue() + 
		  						" A" + displayValue.colorValue.getAlpha(); 
		  		break;
		  	default:
		  		returnString += "type error";
		  	}
		  	
		  	if (i != atoms.size() - 1) {
		  		returnString += " "; // TODO avoid
		  	}
		  
	  }
	  return returnString; 
  }
	
	static String describeType(DrawType type) {
		
		switch (type) {
		case WORD:
			return "Literal";
			
		case FREQ:
			return "Frequency, Hz (0, 22k exponential)";

		case COLOR:
			return "Color: 3 values (0.0, 1.0)";
			
		case NOTE:
			return "Note (0, 127)";
			
		case NEGCONTROLLER:
			return "Negative (-1.0, 1.0) and (-100, 100)";
			
		case CONTROLLER:
			return "Basic (0.0, 1.0) and (0, 100)";
			
		case TRIGGER:
			return "Basic with lines, triggers";

		case SEMITONE:
			return "Semitone (-12, 12)";
			
		default:
			return "Unknown Event Type";
		}
	}
	
	/**
	 * Scans values() in declaration order; ZERO and ERROR share the default label, so "Unknown
	 * Event Type" gives ZERO, and any other unmatched name gives null.
	 */
	static DrawType typeForName(String name) {
		
		for (DrawType key : DrawType.values()) {
			if (describeType(key) == null) {
				
		  } else if (describeType(key).equals(name)) {
		  	return key;
		  }
		}
		return null;
	}

	// compare values
  private boolean matches(Event event) {
		// The track is compared by reference, the beat by exact double equality and the atoms
		// element by element through Vector.equals.
		if (event.track == this.track
	    && event.beat == this.beat
	    && event.atoms.equals(this.atoms)) {
			return true;
		}
		return false;
  }

	public final String toString() {
		// Needs a non-null track, so an event from the no-argument constructor throws here.
		return "Tr " + track.id
    + " (" + track.addressString() + ")"
		+", bt " + beat +", data " + atoms;
	}

	public final Event copy() {
		// The clone is shallow: the new vector holds the same Atom objects, and track and color
		// are shared.
		return new Event(this.track, this.beat, (Vector<Atom>)this.atoms.clone(), this.color);
	}

	/**
	 * True when either event is null, the tracks differ by reference, the atom counts differ, or
	 * any atom differs in type or value, with floats within 0.1 counting as equal; a matching atom
	 * still differs if the beats are more than 0.25 apart. E.g. FLOAT 0.50 vs 0.55 at beats 1.0
	 * and 1.2 gives false, and at beats 1.0 and 1.3 gives true.
	 */
	static boolean differsFrom(Event lastNewEvent, Event newEvent) {
		
		if (lastNewEvent == null || newEvent == null) {
			return true;
		}
		
		if (lastNewEvent.track != newEvent.track) {
			return true;
		}
		
		if (lastNewEvent.atoms.size() != newEvent.atoms.size()) {
			return true;
		}
		
		int i = 0;
		for (Atom atom : lastNewEvent.atoms) {
			Atom newAtom = newEvent.atoms.get(i);
			
			if (atom.type != newAtom.type) {
				return true;
			}
			
			switch (atom.type) {
			case FLOAT:
				if (Math.abs(atom.floatValue - newAtom.floatValue) > 0.1) {
					return true;
				}
				
				if (Math.abs(lastNewEvent.beat - newEvent.beat) > 0.25) {
					return true;
				}
				break;
			case INT:
				if (atom.intValue != newAtom.intValue) {
					return true;
				}
				
				if (Math.abs(lastNewEvent.beat - newEvent.beat) > 0.25) {
					return true;
				}
				break;
			case STRING:
				if (!atom.stringValue.equals(newAtom.stringValue)) {
					return true;
				}
				
				if (Math.abs(lastNewEvent.beat - newEvent.beat) > 0.25) {
					return true;
				}
				break;
			case COLOR:
				if (!atom.colorValue.equals(newAtom.colorValue)) {
					return true;
				}
				
				if (Math.abs(lastNewEvent.beat - newEvent.beat) > 0.25) {
					return true;
				}
				break;
			default:
				// An unknown type is reported but not counted as a difference, and the scan goes
				// on.
				AppUtils.reportError("Unknown Atom type " + atom.type);
			}
			
			i++;
		}
		
		return false;
	}

	public final Object clone() throws CloneNotSupportedException {
		return copy();
	}
}
