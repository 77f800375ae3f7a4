package nl.lorvitro.oscseq;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * One OSC message: an address, its type tags and the raw argument values (Integer, Float, Double,
 * Long, String, Color). Tags without data (T, F, N, [, ]) have no entry in arguments.
 */
final class OscMessage
{
    String address;
    Vector<Character> typeTags = new Vector<Character>();
    Vector<Object> arguments = new Vector<Object>();

    OscMessage(String address)
    {
	this.address = address;
    }

    /**
     * Takes the atoms of an event: INT is sent as 'i', FLOAT as 'f', STRING as 's' and COLOR as
     * 'r'.
     */
    OscMessage(String address, Vector<Atom> atoms)
    {
	this(address);
	for (Atom atom : atoms) {
	    switch (atom.type) {
	    case INT:
		addArgument('i', Integer.valueOf((int) atom.intValue));
		break;
	    case FLOAT:
		addArgument('f', Float.valueOf((float) atom.floatValue));
		break;
	    case STRING:
		addArgument('s', atom.stringValue);
		break;
	    case COLOR:
		addArgument('r', atom.colorValue);
		break;
	    default:
		break;
	    }
	}
    }

    final void addArgument(char type, Object value)
    {
	typeTags.add(type);
	if (value != null) arguments.add(value);
    }

    /**
     * The arguments as atoms: whole numbers become INT, other numbers FLOAT, strings STRING and
     * colours COLOR.
     */
    final Vector<Atom> arguments()
    {
	Vector<Atom> atoms = new Vector<Atom>(0, 1);
	for (Object value : arguments) {
	    if (value instanceof Integer || value instanceof Long) {
		atoms.add(new Atom(((Number) value).longValue()));
	    } else if (value instanceof Number) {
		atoms.add(new Atom(((Number) value).doubleValue()));
	    } else if (value instanceof Color) {
		atoms.add(new Atom((Color) value));
	    } else if (value != null) {
		atoms.add(new Atom(value.toString()));
	    }
	}
	return atoms;
    }

    /**
     * The message in the OSC wire format: the address and the ',' type tag string, each ended by
     * a zero byte and padded to 4 bytes, then the big-endian argument data.
     */
    final byte[] toBytes() throws IOException
    {
	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	DataOutputStream stream = new DataOutputStream(baos);
	writeString(stream, address);
	String tags = ",";
	for (Character tag : typeTags) tags += tag;
	writeString(stream, tags);
	int next = 0;
	for (Character tag : typeTags) {
	    if ("TFN[]".indexOf(tag) >= 0) continue;
	    Object value = arguments.get(next++);
	    switch (tag) {
	    case 'i':
		stream.writeInt(((Number) value).intValue());
		break;
	    case 'f':
		stream.writeFloat(((Number) value).floatValue());
		break;
	    case 'd':
		stream.writeDouble(((Number) value).doubleValue());
		break;
	    case 'h':
		stream.writeLong(((Number) value).longValue());
		break;
	    case 'r':
		Color color = (Color) value;
		stream.write(new byte[] { (byte) color.getRed(), (byte) color.getGreen(), (byte) color.getBlue(), (byte) color.getAlpha() });
		break;
	    default:
		writeString(stream, value.toString());
		break;
	    }
	}
	return baos.toByteArray();
    }

    private static void writeString(DataOutputStream stream, String text) throws IOException
    {
	byte[] bytes = text.getBytes();
	stream.write(bytes);
	for (int i = bytes.length; i % 4 != 3; i++) stream.write(0);
	stream.write(0);
    }

    final String toXml()
    {
	String xml = "<MESSAGE NAME=\"" + address + "\">";
	int next = 0;
	for (Character tag : typeTags) {
	    xml += "<ARGUMENT TYPE=\"" + tag + "\"";
	    if ("TFN[]".indexOf(tag) < 0 && next < arguments.size()) xml += " VALUE=\"" + arguments.get(next++) + "\"";
	    xml += "/>";
	}
	return xml + "</MESSAGE>";
    }

    @Override
    public final String toString()
    {
	return address + " " + typeTags + " " + arguments;
    }
}
