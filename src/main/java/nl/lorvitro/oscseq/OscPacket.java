package nl.lorvitro.oscseq;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.Vector;

/**
 * One OSC bundle: a time tag, its messages, and the remote address and port it came from or goes
 * to. Parse problems go to AppUtils.reportError, and the offending part is dropped.
 */
final class OscPacket
{
    byte[] timeTag = new byte[8];
    Vector<OscMessage> messages = null;
    InetAddress address = null;
    int port = 0;
    static byte[] immediateTimeTag;   // OSC time tag with value 1, meaning "immediately"

    static {
	// Big-endian 64-bit value 1: seven zero bytes followed by 1. Every packet meaning
	// "immediately" shares this one array, so it must never be written to.
	immediateTimeTag = new byte[8];
	immediateTimeTag[7] = 1;
    }


    OscPacket()
    {
	// Shares the static array rather than copying it, because timeTagToMillis recognizes
	// "immediately" by this identity.
	timeTag = immediateTimeTag;
	messages = new Vector<OscMessage>();
    }


    /**
     * Address and port are taken before parsing, so they are set even when the payload is
     * rejected. A rejected payload leaves messages with whatever was added before the error.
     */
    OscPacket(DatagramPacket datagramPacket)
    {
	messages = new Vector<OscMessage>();
	timeTag = immediateTimeTag;

	port = datagramPacket.getPort();
	address = datagramPacket.getAddress();
	
	parseDatagram(datagramPacket.getData(), datagramPacket.getLength(), this);
    }

    
    /**
     * Keeps the given array itself as the time tag.
     */
    private OscPacket(byte[] ntpTime, InetAddress address, int port)
    {
	timeTag = ntpTime;
	messages = new Vector<OscMessage>();
	this.address = address;
	this.port = port;
    }


    final void addMessage(OscMessage message)
    {
	messages.addElement(message);
    }

    
    /**
     * Returns an error text instead of XML when address is missing or port is 0. TIME is in Java
     * milliseconds, and 0 for an immediate tag.
     */
    private String toXml()
    {
	if (address == null) {
	    AppUtils.reportError("ERROR: No address set");
	    return "ERROR: No address set";
	}

	if (port == 0) {
	    AppUtils.reportError("ERROR: No port set");
	    return "ERROR: No port set";
	}

	String xml = "";
	xml += "<OSCPACKET";
	xml += " ADDRESS=\"";
	xml += address.getHostAddress();
	xml += "\"";
	xml += " PORT=\"";
	xml += port;
	xml += "\"";
	xml += " TIME=\"";
	xml += timeTagToMillis(timeTag);
	xml += "\"";
	xml += ">";

	for (OscMessage message:messages) {
	    xml += message.toXml();
	}

	xml += "</OSCPACKET>";
	return xml;
    }
    
    
    /**
     * Output is always a bundle, even for zero or one message. "#bundle", a zero byte and the
     * 8-byte tag make the 16-byte header that parseDatagram requires.
     */
    final byte[] toBytes()
	throws IOException
    {
	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	DataOutputStream stream = new DataOutputStream(baos);

	baos.write("#bundle".getBytes());
	baos.write(0);
	// DataOutputStream writes straight through to baos with no buffer of its own, so mixing writes
	// on both streams keeps byte order.
	stream.write(timeTag);

	for (OscMessage message:messages) {
	    byte[] byteArray = message.toBytes();
	    // Each element is preceded by its length as a 4-byte big-endian int, the form
	    // parseDatagram reads back.
	    stream.writeInt(byteArray.length);
	    baos.write(byteArray); 
	}
	
	return baos.toByteArray();
    }


    @Override
    public final String toString()
    {
	String temp = new String();

	temp += "__OSC Packet__\n";

	if (address != null) {
	    temp += "Address: ";
	    temp += address.toString();
	    temp += "\n";
	} else {
	    temp += "Address not set\n";
	}

	temp += "Port: ";
	temp += port;
	temp += "\n";

	temp += "Time: ";
	temp += AppUtils.formatTime(timeTagToMillis(timeTag));
	temp += "\n";

	for (int i=0; i<messages.size(); i++) {
	    temp += "__Message ";
	    temp += i;
	    temp += "__\n";
	    temp += messages.elementAt(i).toString();
	}

	return temp;
    }


    /**
     * Same as value & 0xFF. For example, -125 (0x83) becomes 128 + 3 = 131.
     */
    private static short unsignedByteValue(byte value)
    {
	/* Converts a signed byte to its unsigned value */
	if ((value&0x80) == 0x80) {
	    return (short)((0b10000000) + (value&0b01111111));
	} else {
	    return (short) value;
	}
    }


    /*
     timeTag is fractional seconds since Jan 1, 1900 (NTP time)
     we get milliseconds since Jan 1, 1970 (java time)
     so to convert from java time to NTP time (or reverse), add the difference 
    */
    static long timeTagToMillis(byte[] timestamp)
    {
	// Arrays compare by identity here, so only the shared immediateTimeTag instance is caught. An
	// equal copy goes through the loop below.
	if (timestamp.equals(immediateTimeTag)) {
	    return 0;
	}


	double value = 0;
	// (3-i)<<3 runs 24, 16, 8, 0, -8, -16, -24, -32. Bytes 0-3 are therefore whole seconds and
	// bytes 4-7 the fraction, down to units of 2^-32 s.
	for (int i=0; i<8; i++) {

	    /*
	     NTP timestamps are stored big endian, most significant byte first
	    */
	    double base = Math.pow(2, (3-i)<<3);
	    value += unsignedByteValue(timestamp[i]) * base;
	}

	if (value == 0) { // means execute immediately , so return zero as alias
	    return 0;
	}
	
	// Seconds from 1900 to 1970: (70 * 365 + 17 leap days) * 86400 = 2208988800.
	final long diff = 2208988800L;

	// multiply by thousand to go from seconds to milliseconds
	return (long)((value - diff) * 1000);
    }


    /**
     * Time 0 returns the shared immediate tag itself. Example: 1000 ms gives 2208988801 seconds,
     * whose top byte is 131 (131 * 2^24 = 2197815296).
     */
    static byte[] millisToTimeTag(long time)
    {
	if (time == 0) {
	    return immediateTimeTag;
	}

	final long diff = 2208988800L;
	double ntpTime;

	byte[] array = new byte[8];

	// Divide by thousand to go from milliseconds to seconds
	ntpTime = time / 1000d + diff;
	
	// Peels off one byte at a time from the most significant end. The cast keeps the low 8 bits,
	// so 131 is stored as -125, and unsignedByteValue turns it back to 131 before it is
	// subtracted.
	for (int i=0; i<8; i++) {
	    double base = Math.pow(2, (3-i)<<3);
	    array[i] = (byte)(ntpTime/base);
	    ntpTime -= (unsignedByteValue(array[i]) * base);
	}

	// The lowest fraction byte (units of 2^-32 s) is replaced by a value from 0 to 254, which
	// shifts the tag by under 60 ns. A double near 2.2e9 keeps only about 21 fraction bits
	// (roughly 0.5 µs), so this byte held only rounding anyway.
	array[7] = (byte)(Math.random() * 255);
	return array;
    }


    /**
     * Takes nanoseconds since 1970, because the same 1900-to-1970 offset is added after dividing
     * by 1e9. An input of 0 returns the shared immediate tag.
     */
    static byte[] nanosToTimeTag(long nanoTime)
    {
	if (nanoTime == 0) {
	    return immediateTimeTag;
	}

	final long diff = 2208988800L;
	double ntpTime;

	byte[] array = new byte[8];

	// Divide by a billion to go from nanoseconds to seconds
	ntpTime = nanoTime / 1000000000d + diff;
	
	for (int i=0; i<8; i++) {
	    double base = Math.pow(2, (3-i)<<3);
	    array[i] = (byte)(ntpTime/base);
	    ntpTime -= (unsignedByteValue(array[i]) * base);
	}

	// No random last byte here: messages due at the same time must get equal tags, which
	// OscNetwork.queueMessage groups into one packet.
	return array;
    }
    

    /**
     * Recursive. Bundle elements are parsed into the same packet, so messages from nested bundles
     * end up in one flat list, and a nested non-immediate time tag replaces the outer one. Bytes
     * of datagram past length are ignored.
     */
    private static void parseDatagram(byte[] datagram, int length, OscPacket packet)
    {
	if (length < 0 || length > datagram.length) {
	    AppUtils.reportError("OSC packet size (" + length + ") out of range, dropped it.");
	    return;
	}

	if (length%4 != 0) {
	    AppUtils.reportError("OSC packet size (" + length + ") not a multiple of 4 bytes, dropped it.");
	    return;
	}

	/*
	 Handle special case messages
	 */
	String dataString = new String(datagram, 0, Math.min(length, 8));
	// A "#time" datagram is only logged, and nothing is added to the packet.
	if ( (length >= 8 && dataString.startsWith("#time"))) {
	    AppUtils.log("Received time sync request.");
	    return;
	}

	/*
	 Parse actual message bundle
	 */
	if (length >= 8 && dataString.startsWith("#bundle")) {

	    // 8 bytes of "#bundle" plus its zero byte, then 8 bytes of time tag.
	    if (length < 16) {
		AppUtils.reportError("Bundle message too small (" + length + " bytes) for time tag, dropped it.");
		return;
	    }

	    long timeTagValue = AppUtils.bytesToLong(AppUtils.copyBytes(datagram, 8, 8));
	    // Keeping the shared instance lets timeTagToMillis recognize it by identity.
	    if (timeTagValue == 0x0000000000000001) {
		// Keep the immediate time tag
	    } else {	    
		packet.timeTag = extractTimeTag(datagram, 8);
	    }

	    // Elements start at byte 16, each a 4-byte size followed by that many bytes. Since length
	    // and every size are multiples of 4, i stays aligned and a size field always fits. For
	    // example, with length 48 and i at 16, size may be at most 28.
	    for (int i=16; i<length; ) {

		int size  = AppUtils.bytesToInt(AppUtils.copyBytes(datagram, i, 4));
		if (size % 4 != 0) {
		    AppUtils.reportError("Bad size count" + size + "in bundle (not a multiple of 4)");
		    return;
		}

		if (size < 0) {
		    AppUtils.reportError("Bad size count" + size + "in bundle (negative)");
		    return;
		}

		if (size > length - i - 4) {
		    AppUtils.reportError("Bad size count" + size + "in bundle(only" + (length - i - 4) + "bytes left in entire bundle)");
		    return;
		}

		// The copy runs to the end of datagram, but the recursive call reads only the first size
		// bytes. A size of 0 is reported by getStringAndData and skipped, and the loop moves on 4
		// bytes.
		byte[] element = AppUtils.copyBytes(datagram, i + 4, datagram.length - (i + 4));
		parseDatagram(element, size, packet);
		i += (4 + size);
	    }
	} else {

	    String name;
	    byte[] data;

	    // Plain message: the address string comes first, and data is everything after its padding.
	    Vector<Object> nameAndData = getStringAndData(datagram, length);
	    if (nameAndData.size() != 3) {
		return;
	    }
	    name = (String)nameAndData.firstElement();
	    data = (byte[])nameAndData.lastElement();

	    OscMessage message = new OscMessage(name);

	    // That method tests length only for 0; the type tags are bounded by data itself.
	    Vector[] typesAndArgs = parseTypeTagsAndArgs(data, length);
	    if (typesAndArgs == null) {
		return;
	    }
	    message.typeTags = typesAndArgs[0];
	    message.arguments = typesAndArgs[1];
	    packet.addMessage(message);
	}
    }


    /**
     * Always copies bytes 8 to 15 of array, where the time tag sits after "#bundle" and its zero
     * byte.
     */
    private static byte[] extractTimeTag(byte[] array, int pointer)
    {
	byte[] timestamp = new byte[8];
	for (int i=0; i<8; i++) {
	    timestamp[i] = array[i+8];
	}

	return timestamp;
    }


    /*
     Splits a block into its leading null-terminated string (padded to a
     4-byte boundary), the offset right after the padding, and the data
     that follows.
    */
    private static Vector<Object> getStringAndData(byte[] block, int length)
    {
	// Success gives three elements: the string, the Integer offset of the first byte after the
	// padding, and a copy of block from that offset to length. Failure gives fewer, which callers
	// check with size() != 3.
	Vector<Object> result = new Vector<Object>();

	if (length % 4 != 0) {
	    AppUtils.reportError("getStringAndData: bad boundary\t");
	    return result;
	}

	// Our strings are null terminated, and padded to 4-byte boundaries
	boolean stringEndFound = false;
	int index;
	for (index=0; index<length && block[index]!=0; index++) {
	    stringEndFound = true;
	}
	if (stringEndFound == false && index >= length) {
	    AppUtils.reportError("getStringAndData: Unreasonably long string");
	    return result;
	}
	// Bytes decode with the platform default charset.
	result.addElement(new String(AppUtils.copyBytes(block,0,index)));

	// Advance past 00 chars to get to first new byte again
	do {
	    // After the terminator, index moves to the next multiple of 4, and every byte passed on
	    // the way must be zero. "abc" ends at offset 4, "abcd" at 8 (bytes 5 to 7 checked), and an
	    // empty string at 4.
	    index++;
	    if (index%4 == 0) {
		result.addElement(new Integer(index));
		result.addElement(AppUtils.copyBytes(block, index, length-index));
		return result;
	    }
	    if (index >= length) {
		// ran past the end without reaching a 4-byte boundary
		AppUtils.reportError("getStringAndData: Unreasonably long string");
		return result;
	    }
	} while (block[index]==0);
	AppUtils.reportError("getStringAndData: Incorrectly padded string.");
	return result;
    }


    /*
     Return type:
     A vector of two vectors, the first contains objects representing type tags, 
     the second contains objects representing the actual values
     */
    private static Vector<Object>[] parseTypeTagsAndArgs(byte[] block, int length)
    {
	Vector[] result;

	// Gives two null slots, not empty vectors.
	if (length == 0)
	    return new Vector[2];

	// The tag string must start with ','. ",," is rejected as well.
	if (block.length < 2 || block[0] != ',') {
	    return reportNoTypeTags();
	}

	if (block[1] == ',') {
	    return reportNoTypeTags();
	}

	Vector typeVector = new Vector();
	Vector argVector = new Vector();
	int pos = 0;

	Vector paddedVector = getStringAndData(block, block.length);
	if (paddedVector.size() != 3) {
	    return null;
	}
	byte[] args = (byte[])paddedVector.lastElement();

	// argVector gets a value only for tags that carry data. T, F, [, ], N and unknown tags leave
	// it unchanged, so its indexes need not match typeVector.
	for (int tagIndex=1; tagIndex < block.length && block[tagIndex] != 0; tagIndex++) {
	    switch (block[tagIndex]) {
	    case 'i':
	    // 'c' and 'm' are read as 4-byte ints and recorded as 'i'. Likewise 't' below is recorded
	    // as 'h', and 'S' as 's'.
	    case 'c':
	    case 'm':
		if (argsTooShort(args, pos, 4)) {
		    return null;
		}
		typeVector.addElement(new Character('i'));
		argVector.addElement(new Integer(AppUtils.bytesToInt(AppUtils.copyBytes(args, pos, 4))));
		pos += 4;
		break;
	    case 'f':
		if (argsTooShort(args, pos, 4)) {
		    return null;
		}
		typeVector.addElement(new Character('f'));
		argVector.addElement(new Float(AppUtils.bytesToFloat(AppUtils.copyBytes(args, pos, 4))));
		pos += 4;
		break;
	    case 'd':
		if (argsTooShort(args, pos, 8)) {
		    return null;
		}
		typeVector.addElement(new Character('d'));
		argVector.addElement(new Double(AppUtils.bytesToDouble(AppUtils.copyBytes(args, pos, 8))));
		pos += 8;
		break;
	    case 'h':
	    case 't':
		if (argsTooShort(args, pos, 8)) {
		    return null;
		}
		typeVector.addElement(new Character('h'));
		argVector.addElement(new Long(AppUtils.bytesToLong(AppUtils.copyBytes(args, pos, 8))));
		pos += 8;
		break;
	    case 's':
	    case 'S':
		typeVector.addElement(new Character('s'));
		byte[] remaining = AppUtils.copyBytes(args, pos, args.length-pos);
		Vector strParts = getStringAndData(remaining, remaining.length);
		AppUtils.log(String.valueOf(strParts.size()));
		// The returned offset includes padding, so pos lands on the next 4-byte boundary. If the
		// split fails, the 's' tag stays without a value and pos does not move.
		if (strParts.size() == 3) {
		    argVector.addElement(strParts.firstElement());
		    pos += ((Integer)strParts.elementAt(1)).intValue();
		}
		break;
	    case 'r':
		if (argsTooShort(args, pos, 4)) {
		    return null;
		}
		typeVector.addElement(new Character('r'));
		byte[] colorBytes = AppUtils.copyBytes(args, pos, 4);
		// Masking with 0xFF gives 0-255, the range Color accepts. Byte order is red, green, blue,
		// alpha.
		int red = colorBytes[0]&0xFF;
		int green = colorBytes[1]&0xFF;
		int blue = colorBytes[2]&0xFF;
		int alpha = colorBytes[3]&0xFF;
		argVector.addElement(new Color(red, green, blue, alpha));
		pos += 4;
		break;
	    case 'T':
		typeVector.addElement(new Character('T'));
		break;
	    case 'F':  
		typeVector.addElement(new Character('F'));
		break;
	    case '[':
		typeVector.addElement(new Character('['));
		break;
	    case ']':
		typeVector.addElement(new Character(']'));
		break;
	    case 'N':
		typeVector.addElement(new Character('N'));
		break;
	    case 'b':
		// A blob is not read, but its 4-byte size and its data, padded to 4 bytes, are skipped so
		// the arguments after it are read from their own offsets; it is then reported as unknown.
		if (argsTooShort(args, pos, 4)) {
		    return null;
		}
		int blobSize = AppUtils.bytesToInt(AppUtils.copyBytes(args, pos, 4));
		if (argsTooShort(args, pos + 4, blobSize)) {
		    return null;
		}
		pos += 4 + (blobSize + 3) / 4 * 4;
	    default:
		AppUtils.reportError("[Unrecognized type tag " + block[tagIndex] + "]");
		break;
	    }
	}

	result = new Vector[2];
	result[0] = typeVector;
	result[1] = argVector;
	return result;
    }


    /*
     Return type:
     A vector of two vectors, the first contains objects representing type tags, 
     the second contains objects representing the actual values
     */
    private static Vector<Object>[] parseTypeTags(byte[] block)
    {
	// Same decoding as parseTypeTagsAndArgs, without its zero-length, leading ',' and ",," checks.
	Vector[] returnValue = new Vector[2];

	Vector<Character> typeVector = new Vector<Character>();
	Vector<Object> argVector = new Vector<Object>();
	int pos = 0;

	Vector<Object> paddedVector = getStringAndData(block, block.length);
	if (paddedVector.size() != 3) {
	    return null;
	}
	byte[] args = (byte[])paddedVector.lastElement();

	for (int tagIndex=1; tagIndex < block.length && block[tagIndex] != 0; tagIndex++) {
	    switch (block[tagIndex]) {
	    case 'i':
	    case 'c':
	    case 'm':
		if (argsTooShort(args, pos, 4)) {
		    return null;
		}
		typeVector.addElement(new Character('i'));
		argVector.addElement(new Integer(AppUtils.bytesToInt(AppUtils.copyBytes(args, pos, 4))));
		pos += 4;
		break;
	    case 'f':
		if (argsTooShort(args, pos, 4)) {
		    return null;
		}
		typeVector.addElement(new Character('f'));
		argVector.addElement(new Float(AppUtils.bytesToFloat(AppUtils.copyBytes(args, pos, 4))));
		pos += 4;
		break;
	    case 'd':
		if (argsTooShort(args, pos, 8)) {
		    return null;
		}
		typeVector.addElement(new Character('d'));
		argVector.addElement(new Double(AppUtils.bytesToDouble(AppUtils.copyBytes(args, pos, 8))));
		pos += 8;
		break;
	    case 'h':
	    case 't':
		if (argsTooShort(args, pos, 8)) {
		    return null;
		}
		typeVector.addElement(new Character('h'));
		argVector.addElement(new Long(AppUtils.bytesToLong(AppUtils.copyBytes(args, pos, 8))));
		pos += 8;
		break;
	    case 's':
	    case 'S':
		typeVector.addElement(new Character('s'));
		byte[] remaining = AppUtils.copyBytes(args, pos, args.length-pos);
		Vector<Object> strParts = getStringAndData(remaining, remaining.length);
		AppUtils.log(String.valueOf(strParts.size()));
		if (strParts.size() == 3) {
		    argVector.addElement(strParts.firstElement());
		    pos += ((Integer)strParts.elementAt(1)).intValue();
		}
		break;
	    case 'r':
		if (argsTooShort(args, pos, 4)) {
		    return null;
		}
		typeVector.addElement(new Character('r'));
		byte[] colorBytes = AppUtils.copyBytes(args, pos, 4);
		int red = colorBytes[0]&0xFF;
		int green = colorBytes[1]&0xFF;
		int blue = colorBytes[2]&0xFF;
		int alpha = colorBytes[3]&0xFF;
		argVector.addElement(new Color(red, green, blue, alpha));
		pos += 4;
		break;
	    case 'T':
		typeVector.addElement(new Character('T'));
		break;
	    case 'F':  
		typeVector.addElement(new Character('F'));
		break;
	    case '[':
		typeVector.addElement(new Character('['));
		break;
	    case ']':
		typeVector.addElement(new Character(']'));
		break;
	    case 'N':
		typeVector.addElement(new Character('N'));
		break;
	    default:
		AppUtils.reportError("[Unrecognized type tag " + block[tagIndex] + "]");
		break;
	    }
	}

	returnValue[0] = typeVector;
	returnValue[1] = argVector;
	return returnValue;
    }


    private static boolean argsTooShort(byte[] args, int pos, int count)
    {
	// Comparing count with args.length - pos avoids the int overflow that pos + count could hit. A
	// negative count, as from a blob's size, is too short as well.
	if (pos < 0 || count < 0 || count > args.length - pos) {
	    AppUtils.reportError("Bad OSC packet: argument data too short");
	    return true;
	}
	return false;
    }


    private static Vector<Object>[] reportNoTypeTags()
    {
	// Returns null so callers can return its result directly.
	AppUtils.reportError("Bad OSC packet: No type tags");
	return null;
    }
}
