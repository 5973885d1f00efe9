/*
 * Models one OSC message as an address plus parallel lists of type characters and argument
 * objects. getByteArray writes the wire form: address, padding, a comma-led type tag string,
 * padding, then each argument big-endian in type order. argsToAtoms and atomsToArgs convert
 * between the arguments and Max atoms, carrying a colour as a marker string followed by four ints.
 * The two lists must stay the same length and in step, which addArg keeps.
 */
package nl.lorvitro.osc;

import com.cycling74.max.Atom;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class OscMessage {

	/**
	 * Marker atom placed before the four colour components, so atomsToArgs can tell a colour list
	 * from plain values.
	 */
	private static final String OSC_COLOR_PREFIX = "[OSC_COLOR]";
	
	// Name of the message
	public String address;

	// "i" integer, "f" float, "s" string
	public Vector<Character> types = new Vector<Character>();
	public Vector<Object> arguments = new Vector<Object>();

	public OscMessage(String addressIn) {
		address = addressIn;
	}

	public void addArg(Character type, Object argument) {
		types.addElement(type);
		arguments.addElement(argument);
	}

	/**
	 * Replaces both lists by reference; the caller must pass them already paired.
	 */
	void setTypesAndArgs(Vector<Character> tts, Vector<Object> args) {
		types = tts;
		arguments = args;
	}

	byte[] getByteArray() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream(baos);

		// writeBytes keeps only the low byte of each char.
		stream.writeBytes(address);
		// alignStream always adds 1 to 4 zero bytes, so the address always ends in a zero: "/a" (2
		// bytes) gets 2 zeros, "/abc" (4 bytes) gets 4.
		alignStream(baos);
		stream.writeByte(',');
		Enumeration<Character> typeEnum = types.elements();
		while (typeEnum.hasMoreElements()) {
			char t = typeEnum.nextElement();
			stream.writeByte(t);
		}
		alignStream(baos);
		typeEnum = types.elements();
		Enumeration<Object> argEnum = arguments.elements();
		while (typeEnum.hasMoreElements()) {
			char t = typeEnum.nextElement();
			// A type with no case here, such as 'I' or 'T', writes no data and takes no argument,
			// so the arguments stay in step.
			switch (t) {
			case 'i':
				stream.writeInt(((Integer) argEnum.nextElement()).intValue());
				break;
			case 'f':
				stream.writeFloat(((Float) argEnum.nextElement()).floatValue());
				break;
			case 's':
				stream.writeBytes((String) argEnum.nextElement());
				alignStream(baos);
				break;
			case 'd':
				stream.writeDouble((Double) argEnum.nextElement());
				break;
			case 'r':
				Color color = (Color) argEnum.nextElement();
				// The colour goes out as four bytes R, G, B, A, each 0 to 255 cast to a byte.
				byte[] bytes = { (byte) color.getRed(),
						(byte) color.getGreen(), (byte) color.getBlue(),
						(byte) color.getAlpha() };
				stream.write(bytes);
				break;
			case 'h':
				stream.writeLong(((Long) argEnum.nextElement()).longValue());
			}
		}
		return baos.toByteArray();
	}

	/*
	 * alignStream() -- align an outputStream to a 4-byte boundary by padding
	 * with 0's
	 */
	private void alignStream(ByteArrayOutputStream stream) throws IOException {
		// Padding runs from 1 to 4: size 5 gives 3, size 8 gives 4.
		int padding = 4 - (stream.size() % 4);

		for (int i = 0; i < padding; i++)
			stream.write(0);
	}

	public String toString() {
		String temp = new String();

		temp += "Name: " + address + "\n";

		// Values are printed only when the two lists match in length; a colour prints its type but
		// no value.
		if (types.size() == arguments.size()) {
			for (int i = 0; i < arguments.size(); i++) {
				temp += "Parameter " + i + ": Type "
						+ types.elementAt(i).toString() + ", Arg ";
				switch (types.elementAt(i).charValue()) {
				case 'h':
					temp += ((Long) arguments.elementAt(i)).toString();
					break;
				case 'i':
					temp += ((Integer) arguments.elementAt(i)).toString();
					break;
				case 'f':
					temp += ((Float) arguments.elementAt(i)).toString();
					break;
				case 's':
					temp += ((String) arguments.elementAt(i)).toString();
					break;
				case 'd':
					temp += ((Double) arguments.elementAt(i)).toString();
					break;
				case 'r':
					break;
				}
				temp += "\n";
			}
		} else
			temp += "Amount of types and amount of arguents do not match";

		return temp;
	}

	public Vector<Atom> argsToAtoms() {
		Vector<Atom> atoms = new Vector<Atom>(0, arguments.size());

		for (int i = 0; i < arguments.size(); i++) {
			// A colour adds five atoms and a type without a case adds none, so the atom count can
			// differ from the argument count.
			switch (types.elementAt(i).charValue()) {
			case 'h':
				atoms.add(Atom.newAtom(((Long) arguments.elementAt(i))
						.longValue()));
				break;
			case 'i':
				atoms.add(Atom.newAtom(((Integer) arguments.elementAt(i))
						.longValue()));
				break;
			case 'f':
				atoms
						.add(Atom.newAtom(((Float) arguments.elementAt(i))
								.doubleValue()));
				break;
			case 's':
				atoms.add(Atom.newAtom(((String) arguments.elementAt(i))));
				break;
			case 'd':
				atoms.add(Atom.newAtom(((Double) arguments.elementAt(i))
								.doubleValue()));
				break;
			case 'r':
				Color theColor = (Color)arguments.elementAt(i);
				atoms.add(Atom.newAtom(OSC_COLOR_PREFIX));
				atoms.add(Atom.newAtom(theColor.getRed()));
				atoms.add(Atom.newAtom(theColor.getGreen()));
				atoms.add(Atom.newAtom(theColor.getBlue()));
				atoms.add(Atom.newAtom(theColor.getAlpha()));
				break;
			}
		}

		return atoms;
	}
	
	public void atomsToArgs(Atom[] atoms){
		
		// Exactly five atoms, the marker string first and then four ints, become one colour
		// argument; otherwise each atom becomes an argument of its own kind, and atoms that are
		// not int, float or string are skipped.
		boolean isColor = atoms.length == 5 && atoms[0].isString() && atoms[0].getString().equals(OSC_COLOR_PREFIX) &&
		atoms[1].isInt() && atoms[2].isInt() && atoms[3].isInt() && atoms[4].isInt();
		
		if (!isColor){
			for (Atom atom : atoms ){
				if (atom.isInt())
					addArg('i', new Integer(atom.getInt()));
				else if (atom.isFloat())
					addArg('f', new Float(atom.getFloat()));
				else if (atom.isString())
					addArg('s', atom.getString());
			}
		}
		else{
			// java.awt.Color throws IllegalArgumentException if any of the four ints is outside 0
			// to 255.
			addArg('r', new Color(atoms[1].getInt(), atoms[2].getInt(),
					atoms[3].getInt(), atoms[4].getInt()));
		}
	}
}
