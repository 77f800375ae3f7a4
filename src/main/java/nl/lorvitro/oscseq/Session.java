package nl.lorvitro.oscseq;

import java.util.Iterator;
import java.util.Vector;

// class that represents a complete sequence
final class Session  {
  
  Vector<Track> tracks = null;
  Vector<Event> events = null;
  Vector<OscDevice> devices = null;
  Event cursorEvent = null;
  /**
   * Every copy method passes this array by reference, so element writes show in all copies.
   */
  double[] selection = {0,0,1,2};
  
  String name = "";
  
  Session() {
    tracks = new Vector<Track>(0,1);
    events = new Vector<Event>(0,1);
    devices = new Vector<OscDevice>(0,1);
  }
  
  // returns a copy of the session with copied tracks, events and devices
  final Session deepCopy() {
    Session copy = new Session();
    copy.cursorEvent = cursorEvent;
    copy.name = name;
    copy.selection = selection;
    
    for (Iterator iter = tracks.iterator(); iter.hasNext();) {
      Track tempTrack = (Track) iter.next();
      copy.tracks.add(tempTrack.copy());
    }
    
    for(Iterator iter = events.iterator(); iter.hasNext();)	{
      
      Event tempEvent = (Event)iter.next();
      
      // copy event, with copies of its atoms
      Event copyEvent = tempEvent.copy();
      for (int i = 0; i < copyEvent.atoms.size(); i++) copyEvent.atoms.set(i, copyEvent.atoms.get(i).copy());
      if (tempEvent == cursorEvent) copy.cursorEvent = copyEvent;
      
      // If no copied track equals the event's track, the event keeps whatever track Event.copy
      // left on it.
      for (Iterator iterator = copy.tracks.iterator(); iterator.hasNext();) {
        Track tempTrack = (Track) iterator.next();
        
        if (tempTrack.equals(tempEvent.track)) {
          
          // link copied event to linked copied track
          copyEvent.track = tempTrack;
          break;
        } 
      }
      
      // add copied event to event list of the new content
      copy.events.add(copyEvent);
    }
    
    for (Iterator iter = devices.iterator(); iter.hasNext();) {
      OscDevice tempDevice = (OscDevice) iter.next();
      copy.devices.add(tempDevice.copy());
    }
    
    return copy;
  }
  
  // returns a copy of the session with new lists holding the same tracks, events and devices
  final Session shallowCopy() {
    
    Session copy = new Session();
    copy.cursorEvent = cursorEvent;
    copy.name = name;
    copy.selection = selection;
    
    for (Iterator iter = tracks.iterator(); iter.hasNext();) {
      Track track = (Track) iter.next();
      copy.tracks.add(track);
    }
    
    for (Iterator iter = events.iterator(); iter.hasNext();) {
      Event event = (Event) iter.next();
      copy.events.add(event);
    }
    
    for (Iterator iter = devices.iterator(); iter.hasNext();) {
      OscDevice device = (OscDevice) iter.next();
      copy.devices.add(device);
    }
    return copy;
  }
  
  // copies the session with a clone of the event list
  final Session copyWithClonedEvents() {
    
    Session newContent = new Session();
    newContent.cursorEvent = cursorEvent;
    newContent.name = name;
    newContent.selection = selection;
    newContent.tracks = tracks;
    newContent.devices = devices;
    // Vector.clone copies only the list, and the tracks and devices lists stay shared with this
    // session.
    newContent.events = (Vector<Event>)events.clone();
    return newContent;
  }
  
  // copies the session with a clone of the track list
  final Session copyWithClonedTracks() {
    
    Session newContent = new Session();
    newContent.cursorEvent = cursorEvent;
    newContent.name = name;
    newContent.selection = selection;
    newContent.events = events;
    newContent.devices = devices;
    newContent.tracks = (Vector<Track>)tracks.clone();
    return newContent;
  }
  
  // copies the session with a clone of the device list
  private Session copyWithDeviceList() {
    
    Session newContent = new Session();
    newContent.cursorEvent = cursorEvent;
    newContent.name = name;
    newContent.selection = selection;
    newContent.events = events;
    newContent.tracks = tracks;
    newContent.devices = (Vector<OscDevice>)devices.clone();
    return newContent;
  }
  
  // copies the session with copies of the devices
  private Session copyWithCopiedDevices() {
    
    Session newContent = new Session();
    newContent.cursorEvent = cursorEvent;
    newContent.name = name;
    newContent.selection = selection;
    newContent.events = events;
    newContent.tracks = tracks;
    
    for (Iterator iter = devices.iterator(); iter.hasNext();) {
      OscDevice device = (OscDevice)iter.next();
      newContent.devices.add(device.copy());
    }
    return newContent;
  }
  
  // copies the session with copies of the tracks and rebinding the events to the new tracks
  final Session copyRelinkingEvents() {
    
    Session newContent = new Session();
    newContent.cursorEvent = cursorEvent;
    newContent.name = name;
    newContent.selection = selection;
    newContent.devices = devices;
    
    for (Iterator iter = tracks.iterator(); iter.hasNext();) {
      Track currentTrack = (Track) iter.next();
      newContent.tracks.add(currentTrack.copy());
    }
    
    // relink copies of the events; an event on a track not in the list keeps its track
    for (Iterator iter = events.iterator(); iter.hasNext();) {
      Event event = (Event) iter.next();
      Event tempEvent = event.copy();
      int trackIndex = tracks.indexOf(event.track);
      if (trackIndex >= 0) tempEvent.track = newContent.tracks.get(trackIndex);
      if (event == cursorEvent) newContent.cursorEvent = tempEvent;
      newContent.events.add(tempEvent);
    }
    return newContent;
  }
  
  final void printSummary() {
    AppUtils.log("------- Events --------");
    for (Iterator iter = events.iterator(); iter.hasNext();) {
      Event element = (Event) iter.next();
      AppUtils.log(element.toString());
    }
    AppUtils.log("------- Tracks --------");
    for (Iterator iter = tracks.iterator(); iter.hasNext();) {
      Track element = (Track) iter.next();
      AppUtils.log(element.toString());
    }
    AppUtils.log(events.size() + " events in " + tracks.size() + " tracks");
  }
}
