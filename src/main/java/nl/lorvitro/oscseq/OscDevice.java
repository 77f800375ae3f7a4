/*
 * Holds one OSC output target: its name, address and port, plus send flags and status flags used
 * by the connections dialog. The three constructors give sortKey a random value in different
 * ranges, [1,2), [2,3) or [3,4), so the range shows which constructor made the device. copy goes
 * through the no-argument constructor, so a copy always lands in [1,2) whatever the original held.
 * equals treats two devices as the same when their address and port match.
 */
package nl.lorvitro.oscseq;

import java.net.InetAddress;

// an OSC output device
final class OscDevice {
  
  String name = "no name";
  
  boolean sendTo = false;
  boolean sendSystemMessages = false;
  
  int port = 0;
  InetAddress address = null;
  
  boolean pingValid = true; 	// only used for manual ips
  boolean found = false; 		// true if the device was found
  /**
   * Within this class it is only printed by toString.
   */
  private double sortKey = 0.0;
  boolean manual = false;
  boolean disabled = false; 	// set when the device is encountered twice
  
  /**
   * Delegates to copy, so it never throws and does not use Object.clone.
   */
  protected final Object clone() throws CloneNotSupportedException {
    return copy();
  }
  
  OscDevice() {
    sortKey = Math.random() + 1;
  }
  
  // constructor for a found device with address and port
  OscDevice(String name, InetAddress address, int port, boolean sendTo, boolean sendSystemMessages) {
    // Marks the device as found; the caller supplies its address and port.
    sortKey = Math.random() + 2;
    
    this.name = name;
    this.address = address;
    this.port = port;
    this.sendTo =  sendTo;
    this.sendSystemMessages = sendSystemMessages;
    found = true;
  }
  
  OscDevice(String name, boolean sendTo, boolean sendSystemMessages) {
    // Leaves address null and port 0, and marks the device as not found.
    sortKey = Math.random() + 3;
    
    this.name = name;
    this.sendTo =  sendTo;
    this.sendSystemMessages = sendSystemMessages;
    found = false;
  }
  
  protected final OscDevice copy() {
    // Copies every field except sortKey, and the copy refers to the same address object.
    OscDevice copy = new OscDevice();
    copy.name = name;
    copy.address = address;
    copy.port = port;
    copy.sendTo = sendTo;
    copy.sendSystemMessages = sendSystemMessages;
    copy.found = found;
    copy.manual = manual;
    copy.pingValid = pingValid;
    copy.disabled = disabled;
    return copy;
  }
  
  public final boolean equals(Object obj) {
    
    // Name, flags and sortKey are ignored: two devices at the same address and port are equal even
    // with different names, and two with null addresses are equal when their ports match.
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    
    final OscDevice other = (OscDevice) obj;
    if (address == null) {
      
      if (other.address != null) {
        return false;
      }
      
    } else if (!address.equals(other.address)) {
      return false;
    }
    
    if (port != other.port) {
      return false;
    }
  
    return true;
  }
  
  public final String toString() {
    
    // A device without an address prints "no ip" where the host would go.
    String hs = "no ip";
    if (address != null) {
      hs = address.getHostAddress();
    }
    
    return name + ", " +
    sortKey + " - " +
    hs + ":" + port + ", " +
    "sendTo " + sendTo + ", " +
    "sendSystemMessages " + sendSystemMessages + ", " +
    (found ? "found" : "not found") + ", " +
    (manual ? "manual - " + (pingValid ? "ping valid" : "ping invalid") : "bonjour") + ", " +
    "disabled = " + disabled;
    
  }
  
  
}
