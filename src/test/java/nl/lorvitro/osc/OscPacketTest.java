/*
 * Tests OscPacket encoding and decoding, conversion between milliseconds and NTP time tags,
 * rejection of malformed bytes with a reason, bundles nested in bundles, and the text that
 * toString gives.
 */
package nl.lorvitro.osc;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.net.DatagramPacket;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** Encoding, decoding, time tags and text of OSC packets (jobs 1, 2, 4 and 5). */
class OscPacketTest {

	static OscPacket decode(byte[] bytes) {
		// Decodes the way received data arrives, through a DatagramPacket that wraps the whole
		// array.
		return new OscPacket(new DatagramPacket(bytes, bytes.length));
	}

	/** The reason parseOscPacket gives for the bytes; the packet it fills must stay empty. */
	static String dropReason(byte[] bytes) {
		OscPacket packet = new OscPacket();
		String reason = OscPacket.parseOscPacket(bytes, bytes.length, packet);
		// A rejected packet must add no messages to the packet passed in, not even the ones parsed
		// before the error.
		assertEquals(0, packet.messages.size(), reason);
		return reason;
	}

	@Test
	void encodedPacketDecodesToTheSameMessageAndTime() throws Exception {
		OscMessage message = new OscMessage("/synth/voice");
		message.addArg('i', 42);
		message.addArg('f', 0.5f);
		message.addArg('s', "sine");
		message.addArg('d', 2.25);
		// 1L << 40 does not fit in 32 bits, so this checks that an 'h' argument keeps all 64 bits.
		message.addArg('h', 1L << 40);
		message.addArg('r', new Color(10, 20, 30, 40));
		long time = System.currentTimeMillis() + 60000;
		OscPacket packet = new OscPacket();
		packet.ntpTimeTag = OscPacket.msToTimestamp(time);
		packet.addMessage(message);

		OscPacket decoded = decode(packet.getByteArray());

		assertEquals(1, decoded.messages.size());
		OscMessage got = decoded.messages.firstElement();
		assertEquals("/synth/voice", got.address);
		assertEquals(message.types, got.types);
		assertEquals(message.arguments, got.arguments);
		// The time is set one minute ahead and compared with 1 ms of slack, allowing for rounding
		// when milliseconds are converted to a time tag and back.
		assertEquals(time, OscPacket.timestampToMs(decoded.ntpTimeTag), 1);
	}

	@Test
	void malformedDataIsDroppedWithAReasonAndArglessTagsAddOnlyTypes() throws Exception {
		OscMessage message = new OscMessage("/a");
		message.addArg('i', 5);
		byte[] bytes = message.getByteArray();

		// The message "/a" with one int is 12 bytes; two extra bytes make 14, which is not a
		// multiple of 4.
		assertTrue(dropReason(Arrays.copyOf(bytes, bytes.length + 2)).contains("multiple of 4"));
		assertTrue(dropReason(new byte[] { '/', 'a', 0, 0, 0, 0, 0, 1 }).contains("arguments"));
		// Cutting the last 4 bytes keeps the 'i' tag but removes the int it announces.
		assertTrue(dropReason(Arrays.copyOf(bytes, bytes.length - 4)).contains("arguments"));
		OscPacket bundle = new OscPacket();
		bundle.addMessage(message);
		byte[] bundleBytes = bundle.getByteArray();
		// A bundle begins with 8 bytes of "#bundle" and 8 bytes of time tag, so offset 16 holds
		// the first element's size. That element is 12 bytes, and claiming 64 overruns the 32-byte
		// bundle.
		ByteBuffer.wrap(bundleBytes).putInt(16, 64);
		assertTrue(dropReason(bundleBytes).startsWith("Bad size count"));

		OscPacket flags = decode(new byte[] { '/', 'a', 0, 0, ',', 'T', 'F', 'N', 'I', 0, 0, 0 });
		assertEquals(Arrays.asList('T', 'F', 'N', 'I'), flags.messages.firstElement().types);
		assertTrue(flags.messages.firstElement().arguments.isEmpty());
	}

	@Test
	void bundleInsideABundleDeliversAllItsMessages() throws Exception {
		OscPacket inner = new OscPacket();
		inner.addMessage(new OscMessage("/inner/one"));
		inner.addMessage(new OscMessage("/inner/two"));
		byte[] innerBytes = inner.getByteArray();
		OscPacket outer = new OscPacket();
		outer.addMessage(new OscMessage("/outer"));
		byte[] outerBytes = outer.getByteArray();

		// Builds a nested bundle by hand: the outer 16-byte header, the inner bundle's size and
		// bytes, then the outer bundle's own size-prefixed "/outer" element.
		ByteBuffer nested = ByteBuffer.allocate(outerBytes.length + 4 + innerBytes.length);
		nested.put(outerBytes, 0, 16).putInt(innerBytes.length).put(innerBytes);
		nested.put(outerBytes, 16, outerBytes.length - 16);
		OscPacket decoded = decode(nested.array());

		// Messages come out in byte order, with the inner bundle flattened into the same list
		// ahead of "/outer".
		assertEquals(3, decoded.messages.size());
		assertEquals("/inner/one", decoded.messages.get(0).address);
		assertEquals("/inner/two", decoded.messages.get(1).address);
		assertEquals("/outer", decoded.messages.get(2).address);
	}

	@Test
	void untimedPacketShowsImmediateAndEachArgument() {
		OscMessage message = new OscMessage("/show");
		message.addArg('i', 7);
		message.addArg('s', "word");
		OscPacket packet = new OscPacket();
		packet.addMessage(message);

		String text = packet.toString();

		// No time tag was set on this packet, and it is shown as "-immediate-".
		assertTrue(text.contains("Time: -immediate-"), text);
		assertTrue(text.contains("Name: /show"), text);
		assertTrue(text.contains("Type i, Arg 7"), text);
		assertTrue(text.contains("Type s, Arg word"), text);
	}
}
