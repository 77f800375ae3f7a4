/*
 * Checks the OSC wire format in both directions without the network. Messages and bundles written
 * by OscMessage and OscPacket are compared with bytes built by the osc helper, and parsed packets
 * are compared with what was written. Malformed input must be reported in a dialog and dropped.
 * Time tags must map exactly between nanoseconds, milliseconds and NTP form. Any part given to osc
 * that is not a String, Integer or Float must be a byte array, which is copied as it is.
 */
package nl.lorvitro.oscseq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** The OSC wire format: what OscMessage and OscPacket write, and what OscPacket's parser reads and rejects. */
public class OscWireTest
{
	@BeforeClass
	public static void start()
	{
		TestSupport.startProgram();
	}

	/** Hand-written OSC: strings zero-ended and padded to 4 bytes, numbers big-endian. */
	static byte[] osc(Object... parts)
	{
		// Example: "/ab" is 3 bytes plus one zero, 4 in all, while "hello" is 5 bytes plus three
		// zeros, 8 in all.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Object part : parts) {
			if (part instanceof String) {
				byte[] text = ((String) part).getBytes();
				out.write(text, 0, text.length);
				// The loop stops one byte short of a multiple of 4, and the write after it adds
				// the last zero, so a 4-byte string still gets four zeros.
				for (int i = text.length; i % 4 != 3; i++) out.write(0);
				out.write(0);
			} else if (part instanceof Integer) {
				out.write(ByteBuffer.allocate(4).putInt((Integer) part).array(), 0, 4);
			} else if (part instanceof Float) {
				out.write(ByteBuffer.allocate(4).putFloat((Float) part).array(), 0, 4);
			} else {
				byte[] raw = (byte[]) part;
				out.write(raw, 0, raw.length);
			}
		}
		return out.toByteArray();
	}

	/** Parses as UdpReceiver hands a datagram on: in a 1024-byte buffer. */
	static OscPacket parse(byte[] data)
	{
		// The data is copied into 1024 bytes with the real length set, so the parser must stop at
		// the length and not at the end of the buffer.
		return new OscPacket(new DatagramPacket(Arrays.copyOf(data, 1024), data.length));
	}

	@Test
	public void messagesAndBundlesAreWrittenInTheOscWireFormat() throws Exception
	{
		OscMessage message = new OscMessage("/ab");
		message.addArgument('i', -2);
		message.addArgument('f', 0.5f);
		message.addArgument('s', "hello");
		byte[] expected = osc("/ab", ",ifs", -2, 0.5f, "hello");
		assertArrayEquals(expected, message.toBytes());
		// 28 is 4 for /ab, 8 for ,ifs, 4 each for the int and the float, and 8 for hello.
		assertEquals(28, expected.length);

		OscMessage bare = new OscMessage("/abcd");
		// A message with no arguments still carries the lone comma type string.
		assertArrayEquals(osc("/abcd", ","), bare.toBytes());

		OscPacket packet = new OscPacket();
		byte[] tag = { 0, 1, 2, 3, 4, 5, 6, 7 };
		packet.timeTag = tag;
		packet.addMessage(message);
		packet.addMessage(bare);
		// A bundle is #bundle, the 8-byte tag, then each message as its int size followed by its
		// bytes. 12 is the size of /abcd with its comma: 8 plus 4.
		assertArrayEquals(osc("#bundle", tag, expected.length, expected, 12, osc("/abcd", ",")), packet.toBytes());
	}

	@Test
	public void everyArgumentTypeReadsBackAsWritten() throws Exception
	{
		OscMessage message = new OscMessage("/all");
		message.addArgument('i', 7);
		message.addArgument('f', -1.25f);
		message.addArgument('s', "abc");
		message.addArgument('d', 2.5);
		message.addArgument('h', 1L << 40);
		message.addArgument('r', new Color(1, 2, 3, 4));
		// T, F and N carry no data, so they appear in the type tags but not in the argument list.
		message.addArgument('T', null);
		message.addArgument('F', null);
		message.addArgument('N', null);
		OscPacket packet = new OscPacket();
		packet.timeTag = OscPacket.millisToTimeTag(1_700_000_000_000L);
		packet.addMessage(message);
		// Atoms holding a long, a double and a string are written as arguments that read back as
		// Integer 3, Float 0.75 and the string x.
		packet.addMessage(new OscMessage("/second", new java.util.Vector<>(Arrays.asList(new Atom(3L), new Atom(0.75), new Atom("x")))));

		OscPacket back = parse(packet.toBytes());
		assertArrayEquals(packet.timeTag, back.timeTag);
		assertEquals(2, back.messages.size());
		OscMessage first = back.messages.get(0);
		assertEquals("/all", first.address);
		assertEquals(Arrays.asList('i', 'f', 's', 'd', 'h', 'r', 'T', 'F', 'N'), first.typeTags);
		assertEquals(Arrays.asList(7, -1.25f, "abc", 2.5, 1L << 40, new Color(1, 2, 3, 4)), first.arguments);
		assertEquals(Arrays.asList(3, 0.75f, "x"), back.messages.get(1).arguments);

		// A plain message, and the tags that are read as another type.
		OscPacket plain = parse(osc("/p", ",cSt", 65, "str", new byte[] { 0, 0, 0, 0, 0, 0, 0, 9 }));
		// A bare message, not a bundle, gets the immediate time tag.
		assertArrayEquals(OscPacket.immediateTimeTag, plain.timeTag);
		// c is read as i and S as s, and t becomes h, an int64 whose 8 bytes here hold 9.
		assertEquals(Arrays.asList('i', 's', 'h'), plain.messages.get(0).typeTags);
		assertEquals(Arrays.asList(65, "str", 9L), plain.messages.get(0).arguments);
	}

	@Test
	public void malformedPacketsAreReportedAndDropped()
	{
		byte[] message = osc("/m", ",i", 5);
		// Each case pairs bad bytes with part of the expected error. The cases are a length of 10,
		// no type string, too few argument bytes, strings without a terminating zero, a bundle
		// with no room for its tag, and element sizes of 40, past the end, and 6, which does not
		// match the message that follows.
		Object[][] cases = {
				{ Arrays.copyOf(message, 10), "not a multiple of 4 bytes" },
				{ osc("/m"), "No type tags" },
				{ osc("/m", ",ii", 5), "argument data too short" },
				{ osc("/mm", ",s", new byte[] { 'a', 'b', 'c', 'd' }), "Unreasonably long string" },
				{ osc(new byte[] { '/', 'a', 'b', 'c' }), "Unreasonably long string" },
				{ osc("#bundle"), "Bundle message too small" },
				{ osc("#bundle", new byte[8], 40, message), "Bad size count" },
				{ osc("#bundle", new byte[8], 6, message), "Bad size count" },
		};
		for (Object[] c : cases) {
			TestSupport.dialogs.clear();
			OscPacket packet = parse((byte[]) c[0]);
			// Dropped means no message, or a first message holding fewer than the two arguments of
			// ,ii.
			assertTrue(c[1].toString(), packet.messages.isEmpty() || packet.messages.get(0).arguments.size() < 2);
			TestSupport.waitFor(() -> TestSupport.dialogs.toString().contains((String) c[1]));
		}

		// A message short of its data does not read the next bundle element as its argument.
		TestSupport.dialogs.clear();
		byte[] shortOne = osc("/s", ",ii", 5);
		// The short message's declared size ends its element, so /m in the next element stays
		// whole and is the only message kept.
		OscPacket bundle = parse(osc("#bundle", new byte[8], shortOne.length, shortOne, message.length, message));
		assertEquals(1, bundle.messages.size());
		assertEquals("/m", bundle.messages.get(0).address);
		TestSupport.waitFor(() -> TestSupport.dialogs.toString().contains("argument data too short"));

		// An unknown type tag is reported; the rest of the message stays.
		TestSupport.dialogs.clear();
		// The unknown tag x is reported and skipped, and the i after it still reads 3.
		OscPacket unknown = parse(osc("/u", ",xi", 3));
		assertEquals(Arrays.asList(3), unknown.messages.get(0).arguments);
		TestSupport.waitFor(() -> TestSupport.dialogs.toString().contains("Unrecognized type tag"));
	}

	@Test
	public void timeTagsFromTheClockAreExactAndGrowWithTime()
	{
		// Adding 123456789 ns puts a part below one millisecond into the time, so the millisecond
		// round trip is checked within 1 ms.
		long nanos = System.currentTimeMillis() * 1_000_000L + 123_456_789L;
		byte[] tag = OscPacket.nanosToTimeTag(nanos);
		// The same time always gives the same tag, so queueMessage puts messages due together in one packet.
		assertArrayEquals(tag, OscPacket.nanosToTimeTag(nanos));
		assertEquals(nanos / 1_000_000L, OscPacket.timeTagToMillis(tag), 1);
		long previous = 0;
		// Sixteen quarter-second steps over four seconds, so the values cross whole-second
		// boundaries where the fraction starts again.
		for (long step = 0; step < 4_000_000_000L; step += 250_000_000L) {
			long value = ByteBuffer.wrap(OscPacket.nanosToTimeTag(nanos + step)).getLong();
			// The values are compared unsigned because today's seconds since 1900 exceed 2^31,
			// which sets the top bit of the 64-bit value.
			assertTrue(Long.compareUnsigned(value, previous) > 0);
			previous = value;
		}
		// Seconds since 1900 in the upper half, the fraction of a second in the lower half.
		byte[] oneSecond = OscPacket.nanosToTimeTag(1_000_000_000L);
		// One second after 1970 is 2208988800 + 1 seconds since 1900, and the mask reads the int
		// as unsigned.
		assertEquals(2208988801L, ByteBuffer.wrap(oneSecond).getInt() & 0xFFFFFFFFL);
		assertEquals(0, ByteBuffer.wrap(oneSecond).getInt(4));
		long now = System.currentTimeMillis();
		assertEquals(now, OscPacket.timeTagToMillis(OscPacket.millisToTimeTag(now)), 1);
		// The immediate tag maps to 0 ms.
		assertEquals(0, OscPacket.timeTagToMillis(OscPacket.immediateTimeTag));
	}
}
