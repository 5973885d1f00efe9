/*
 * Tests how OSC arguments become Max atoms and turn back into arguments, and that the task Max's
 * scheduler runs hands its packet and time to a PacketOutputter.
 */
package nl.lorvitro.osc;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.util.Arrays;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import com.cycling74.max.Atom;

/** OSC arguments as Max atoms (job 6) and the task that Max's scheduler runs (job 7). */
class MaxTest {

	@Test
	void argumentsBecomeAtomsAndAColourFiveAtomsThatTurnBack() {
		Color color = new Color(255, 128, 0, 64);
		OscMessage message = new OscMessage("/atoms");
		message.addArg('h', 7L);
		message.addArg('i', 42);
		message.addArg('f', 0.5f);
		message.addArg('s', "sine");
		message.addArg('d', 2.5);
		message.addArg('r', color);

		Vector<Atom> atoms = message.argsToAtoms();

		String kinds = "";
		for (Atom atom : atoms)
			kinds += atom.isInt() ? "i" : atom.isFloat() ? "f" : atom.isString() ? "s" : "?";
		// Six arguments give ten atoms: the long and int become ints, the float and double become
		// floats, the string stays a string, and the colour becomes a marker string followed by
		// four ints.
		assertEquals("iifsfsiiii", kinds);
		assertEquals(7, atoms.get(0).getInt());
		assertEquals(42, atoms.get(1).getInt());
		assertEquals(0.5f, atoms.get(2).getFloat());
		assertEquals("sine", atoms.get(3).getString());
		// Atom.newAtom(double) cuts 2.5 to a float, which holds it exactly.
		assertEquals(2.5f, atoms.get(4).getFloat());
		assertEquals("[OSC_COLOR]", atoms.get(5).getString());
		// The four ints are red, green, blue and alpha, in that order.
		assertEquals(Arrays.asList(255, 128, 0, 64), Arrays.asList(atoms.get(6).getInt(),
				atoms.get(7).getInt(), atoms.get(8).getInt(), atoms.get(9).getInt()));

		OscMessage colour = new OscMessage("/colour");
		// Atoms 5 to 9 are the marker and its four ints, so they fold back into one 'r' argument
		// equal to the original colour.
		colour.atomsToArgs(atoms.subList(5, 10).toArray(new Atom[0]));
		assertEquals(Arrays.asList('r'), colour.types);
		assertEquals(Arrays.asList(color), colour.arguments);

		// Four atoms after the colour marker are no colour: each is its own argument.
		OscMessage mix = new OscMessage("/mix");
		mix.atomsToArgs(new Atom[] { Atom.newAtom("[OSC_COLOR]"), Atom.newAtom(440),
				Atom.newAtom(0.5), Atom.newAtom("sine") });
		assertEquals(Arrays.asList('s', 'i', 'f', 's'), mix.types);
		// The marker is followed by an int, a float and a string rather than four ints, so it
		// stays an 's'; the double atom 0.5 arrives as the float 0.5f.
		assertEquals(Arrays.asList("[OSC_COLOR]", 440, 0.5f, "sine"), mix.arguments);
	}

	@Test
	void scheduledTaskHandsItsPacketAndReceiveTimeOn() {
		OscPacket packet = new OscPacket();
		final Object[] output = new Object[2];
		PacketOutputter outputter = new PacketOutputter() {
			public void outputPacket(OscPacket newPacket, long msecsInTheFuture) {
				output[0] = newPacket;
				output[1] = msecsInTheFuture;
			}
		};

		// The assertions run right after execute returns, so the outputter is expected to be
		// called on this thread; assertSame checks that the same packet object arrives.
		new EventScheduler(packet, outputter, 1234L).execute();

		assertSame(packet, output[0]);
		assertEquals(1234L, output[1]);
	}
}
