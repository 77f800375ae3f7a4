/*
 * A track is an output destination: an address kept as path segments, a draw type, an id, and
 * flags for collapsing, muting, recording and input filtering. Playback builds messages with
 * addressString, skips muted tracks and stamps lastOutputTime. Two tracks are equal when their ids
 * are equal, whatever else differs.
 */
package nl.lorvitro.oscseq;

import java.util.Vector;

final class Track {
	int id;
	Vector<String> address = null;
	Event.DrawType drawType;
	Event lastEvent = null;
	/**
	 * Only inputFilter has an initializer here; each constructor sets the other three flags.
	 */
	boolean collapsed, muted, recording, inputFilter = true;
	int position;
	
	public double lastOutputTime = 0; // wall-clock seconds at which the track last played an event
	public double lastInputTime = 0;
	public boolean dirty = false;

	Track() {
		id = -1;
		
		collapsed = false;
		muted = false;
		recording = true;
		
		address = new Vector<String>(0, 1);
		address.add("none");
		
		drawType = Event.DrawType.CONTROLLER;
	}

	Track(int id, String address, boolean collapsed, boolean muted, boolean recording, Event.DrawType drawType, boolean inputFilter) {
		this.collapsed = collapsed;
		this.muted = muted;
		this.recording = recording;

		this.id = id;
		this.address = splitAddress(address);
		this.drawType = drawType;
		this.inputFilter = inputFilter;
	}

	Track(int id, Vector<String> address, boolean collapsed, boolean muted, boolean recording, Event.DrawType drawType,
	    boolean inputFilter) {
		
		this.collapsed = collapsed;
		this.recording = recording;
		this.muted = muted;

		this.id = id;
		// The caller's vector is kept, not copied, so changes to it change this track's address.
		this.address = address;
		this.drawType = drawType;
		this.inputFilter = inputFilter;
	}

	
	/**
	 * Splits on "/" and drops the first piece, which assumes a leading slash: "/synth/freq" gives
	 * [synth, freq], but "synth/freq" gives only [freq]. String.split also drops trailing empty
	 * pieces.
	 */
	static Vector<String> splitAddress(String address) {

		Vector<String> newAddress = new Vector<String>(0, 1);
		
		String[] addressElements = address.split("/");
		for (int i = 1; i < addressElements.length; i++) { // first is always empty (leading slash)
			newAddress.add(addressElements[i]);
		}
		
		return newAddress;
	}
	
	/**
	 * Rebuilds the slash form, e.g. [synth, freq] becomes "/synth/freq"; an empty vector gives an
	 * empty string.
	 */
	final String addressString() {
		
		String addressString = "";
		for (int i = 0; i < address.size(); i++) {
			addressString += "/" + address.get(i);
		}
		return addressString;
	}

	public final String toString() {
		return "Track " + id + ", pos: " + position + ", message: " + addressString();
	}

	public final Track copy() {
		// lastEvent, lastOutputTime, lastInputTime and dirty are not carried over. The address vector is
		// cloned, so editing it does not touch the original.
		Track newTrack = new Track();
		newTrack.collapsed = this.collapsed;
		newTrack.recording = this.recording;
		newTrack.muted = this.muted;
		newTrack.id = this.id;
		newTrack.address = (Vector<String>) this.address.clone();
		newTrack.drawType = this.drawType;
		newTrack.position = this.position;
		newTrack.inputFilter = this.inputFilter;
		return newTrack; 
  }

	public final boolean equals(final Object other) {
		// The unchecked cast throws on anything that is not a Track, and null throws as well.
		Track otherTrack = (Track) other;

		if (otherTrack.id == this.id) {
			return true;
		}
		
		return false;
	}

	public final Object clone() throws CloneNotSupportedException {
		return copy();
  }
}
