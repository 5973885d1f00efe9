package nl.lorvitro.osc;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Vector;

/**This class holds a completely unpacked OSC packet including:<br>
 * - a Vector (messages) with OSC messages<br>
 * - address and port of the OSC packet<br>
 * - time to process the OSC packet as an array of 8 bytes holding an NTP time tag*/
public class OscPacket {

	/**
	 * OSC time tag value 1, meaning "immediately". The array is shared by every packet without its
	 * own time tag, so it must not be modified in place.
	 */
	public static final byte[] timeZeroBytes = { 0, 0, 0, 0, 0, 0, 0, 1 };
	/** Time to process this packet as an NTP time tag */
	public byte[] ntpTimeTag = new byte[8];
	/** All the messages in this packet */
	public Vector<OscMessage> messages = null;
	/** Host address of the OscPacket */
	public InetAddress address = null;
	/** Port of the OSC packet */
	public int port = 0;

	/**Construct a new OscPacket, the time bytes will automatically be set to
	 * {@link #timeZeroBytes} */
	public OscPacket() {
		ntpTimeTag = timeZeroBytes;
		messages = new Vector<OscMessage>();
	}

	/**Constructor to create an OSCPacket out of a DatagramPacket. This also
	 * parses the packet to get all the messages and the time to process the packet.
	 * @param dp The DataGram packet that needs to be converted.*/
	public OscPacket(DatagramPacket dp) {
		messages = new Vector<OscMessage>();

		ntpTimeTag = timeZeroBytes;
		port = dp.getPort();
		address = dp.getAddress();
		// The parse result string is discarded; a malformed datagram leaves the packet with fewer
		// or no messages.
		parseOscPacket(dp.getData(), dp.getLength(), this);
	}

	/**Add a message to the packet
	 * @param message OSC message to be added to the packet.*/
	public void addMessage(OscMessage message) {
		messages.addElement(message);
	}

	/** Convert the OSC packet to a byte array.
	 * @return Byte array representation of the OSC packet. */
	public byte [] getByteArray() throws IOException  {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream(baos);
		// "#bundle" plus a zero byte fill 8 bytes. Then comes the 8-byte time tag, then each
		// message after its length as a 4-byte int. Writes to baos and stream stay in order
		// because DataOutputStream passes each write straight through.
		baos.write("#bundle".getBytes());
		baos.write(0);		
		stream.write(ntpTimeTag);
		for (OscMessage m : messages) {
			byte[] b = m.getByteArray();
			stream.writeInt(b.length);
			baos.write(b);
		}
		return baos.toByteArray();
	}

	/**Returns the contents of an OSC packet in a String. */
	public String toString() {
		String temp = new String();

		temp += "__OSC Packet__\n";
		if (address != null)
			temp += "Address: " + address.toString() + "\n";
		else
			temp += "Address not set\n";
		temp += "Port: " + port + "\n";
		temp += "Time: " + timeFormat(timestampToMs(ntpTimeTag))
				+ "\n";
		for (int i = 0; i < messages.size(); i++) {
			temp += "__Message " + i + "__\n"
					+ messages.elementAt(i).toString();
		}
		return temp;
	}

	/** Conversion of an unsigned byte (java does not support this) to a short.
	 @param b The byte that has to be converted.
	 @return The converted byte to a short value. */
	static short unsignedByteToShort(byte b) {
		// Maps -128..-1 to 128..255. Byte 0xFF (-1) gives 128 + 127 = 255.
		if ((b & 0x80) == 0x80)
			return (short) (128 + (b & 0x7f));
		else
			return (short) b;
	}

	/**Converts 8 bytes representing an NTP time tag into time in milliseconds
	 * @param timestamp array of of 8 bytes with the NTP time tag
	 * @return time in milliseconds*/
	public static long timestampToMs(byte[] timestamp) {
		// Array equals compares identity, so only the shared timeZeroBytes array itself takes this
		// path.
		if (timestamp.equals(timeZeroBytes))
			return 0;
		else {
			double time = 0.0;
			for (int i = 0; i < 8; i++) {
				// Byte i weighs 2^((3-i)*8): bytes 0-3 are whole seconds and bytes 4-7 the
				// fraction. Byte 3 = 1 adds 1 s; byte 4 = 128 adds 0.5 s.
				double factor = Math.pow(2.0, (3 - i) * 8);
				time += unsignedByteToShort(timestamp[i]) * factor;
			}

			if (time == 0.0)
				return 0;
			else {
				// Seconds between the NTP epoch and the Unix epoch.
				time -= 2208988800.0;
				time *= 1000.0;

				return (long) time;
			}
		}
	}
	
	/** Method to convert long milliseconds to array of 8 bytes containing
	 * an NTP time tag
	 * @param time time in milliseconds to be converted
	 * @return array of 8 bytes containing the NTP time tag*/
	public static byte[] msToTimestamp(long time) {
		if (time == 0) {
			return timeZeroBytes;
		}
		else {
			byte[] rtn = new byte[8];
			// 1500 ms becomes 2208988801.5 s before being split into bytes.
			double seconds = ((double) time / 1000.0) + 2208988800.0;
			
			for (int i = 0; i < 8; i++) {
				double factor = Math.pow(2.0, (3 - i) * 8);
				// The cast keeps the low 8 bits; unsignedByteToShort recovers 0-255, so the
				// subtraction removes exactly the stored amount.
				byte b = (byte) (seconds / factor);
				rtn[i] = b;
				seconds -= unsignedByteToShort(b) * factor;
			}
			
			// Low-order bits are random
			rtn[7] = (byte) (Math.random () * 255.0); 
			
			return rtn;
		}
	}
	
	/** Method to parse an OSC packet */
	static String parseOscPacket(byte[] data, int length, OscPacket currentPacket) {
		
		// An empty return string means success; any other string says why the data was dropped.
		// OSC packets and bundle elements must be a multiple of 4 bytes.
		if ((length % 4) != 0){
			return "SynthControl packet size (" + length + ") not a multiple of 4 bytes, dropped it.";
		}
		else {
			// The whole buffer is decoded only to test its prefix.
			String s = new String(data);  // check the start of the data for #time or #bundle

			if ((length >= 8) && (s.startsWith("#time"))) {
				System.out.println("Received time sync request.");
			} else if ((length >= 8) && (s.startsWith("#bundle"))) {
				if (length >= 16) {  // check for time tag
					// Bytes 8-15 hold the time tag. A value of 1 means immediately, so
					// timeZeroBytes stays in place.
					if (Utils.toLong(Utils.copyBytes(data, 8, 8)) != 1) {
						currentPacket.ntpTimeTag = decodeTimestamp(data, 8);
					}

					// Each element is a 4-byte size followed by that many bytes, and may itself be
					// a bundle.
					int index = 16;  // place the beginning of first embedded message element
					int field = 0;
					while (index < length) {   // process each message element in bundle
						field = Utils.toInt(Utils.copyBytes(data, index, 4));     // get size count of element
						if ((field % 4) != 0) {
							return "Bad size count" + field + "in bundle (not a multiple of 4)";
						}
						else if (field < 0 || field > length - index - 4) {
							return "Bad size count" + field + "in bundle" + "(only" + (length - index - 4) + "bytes left in entire bundle)";
						}
						else {
							// get a byte[] with this message element in it,
							// but start 4 bytes later so we lose the count
							byte[] newArray = 
								Utils.copyBytes(data, index + 4, data.length - (index + 4));
							// Nested messages are appended to the same currentPacket, and a nested
							// bundle's time tag replaces the outer one. The returned string is
							// ignored.
							parseOscPacket(newArray, field, currentPacket);   // call this method recursively
						}
						index += (field + 4);  // point at next message element count
					}
					// bundle was parsed, exit this call
					return "";
				}
				else {
					return "Bundle message too small (" + length + " bytes) for time tag, dropped it.";
				}
			}
			else {
				// get the name and parameters all in a vector of object that we can return
				Vector<Object> v = getStringAndData(data, length);
				if (v.size() < 3) {
					return "Malformed message address, dropped it.";
				}

				String address = (String) v.firstElement();
				OscMessage message = new OscMessage(address);

				// From here data starts at the type tag string that follows the padded address.
				data = (byte[]) v.lastElement();
				Vector<Object>[] args = getTypesAndArgs(data);	
				if (args == null) {
					return "Malformed message arguments, dropped it.";
				}
				// Null entries come from empty argument data; the message is then kept without
				// arguments.
				if (args[0] != null && args[1] != null) {
					message.setTypesAndArgs((Vector<Character>)(Vector<?>)args[0], (Vector<Object>)args[1]);
				}

				currentPacket.addMessage(message);
				
				return "";
			}
		}
		return "";
	}
	
	static byte[] decodeTimestamp(byte[] data, int offset) {
		byte[] rtn = new byte[8];
		for (int i = 0; i < 8; i++) {
			rtn[i] = data[offset + i];
		}
		return rtn;
	}
		
	
	/* getStringAndData() -- return a vector of values from the incoming data */
	static Vector<Object> getStringAndData(byte[] data, int length) {
		// Reads one zero-terminated, zero-padded string from the start of data. On success the
		// result holds three elements: the string, the offset past its padding, and a copy of the
		// remaining bytes. Callers treat fewer than three as failure.
		Vector<Object> v = new Vector<Object>();
		
		if ((length % 4) != 0) {
			System.out.println("getStringAndData: bad boundary");
			return v;
		}
		
		if (length > data.length) {
			// A length beyond the buffer is clamped to a multiple of 4 inside it: length 20 with
			// 18 bytes gives 16.
			length = data.length - (data.length % 4);
		}
		
		int i = 0;
		while (i < length && data[i] != 0) { 
			i++;
		}
		if (i >= length) {
			System.out.println("getStringAndData: Unreasonably long string");
			return v;
		}
		
		v.addElement(new String(Utils.copyBytes(data, 0, i)));
		
		// Skip the padding up to the four byte boundary
		i++;            // skip the trailing nul
		// After the terminator, i must reach a multiple of 4 through zero bytes only: "abc" ends
		// at 4, "abcd" at 8.
		while ((i % 4) != 0) {
			if (i >= length) {
				System.out.println("getStringAndData: Unreasonably long string");
				return v;
			}
			if (data[i] != 0) {
				System.out.println("getStringAndData: Incorrectly padded string.");
				return v;
			}
			i++;
		}

		// getTypeTaggedArgs adds this offset to pos to step over a string argument.
		v.addElement(new Integer(i));
		// Cut at length, so bytes past length are not read as arguments.
		v.addElement(Utils.copyBytes(data, i, length - i));
		
		return v;
	}

	/* getTypesAndArgs() -- return a vector of parameters and their values for an OSC message */
	static Vector<Object>[] getTypesAndArgs(byte[] data) {
		int length = data.length;

		Vector<Object>[] rtn = (Vector<Object>[]) new Vector[2];
		// Empty data yields two null entries.
		if (length == 0) {
			return rtn;
		}

		// Data that does not start with ',' or that starts with ",," goes to the untagged path,
		// which returns null and drops the message.
		if (data[0] != ',' || length < 2) {
			rtn = getHeuristicallyTypeGuessedArgs(data);
		} else {
			if (data[1] != ',') {
				rtn = getTypeTaggedArgs(data);
			} else {
				rtn = getHeuristicallyTypeGuessedArgs(data);
			}
		}
		
		return rtn;
	}

	/* getTypeTaggedArgs() -- convert args based on OSC type tags */
	static Vector<Object>[] getTypeTaggedArgs(byte[] data) {
		Vector<Character> typesVector = new Vector<Character>();
		Vector<Object> argsVector = new Vector<Object>();
		
		int pos = 0;
		// get the type tags in one vector and the arguments in another
		Vector<Object> typesAndArgs = getStringAndData(data, data.length);
		if (typesAndArgs.size() < 3) {
			return null;
		}
		byte[] args = (byte[]) typesAndArgs.lastElement();
		
		// put type tags in type vector
		int i = 1;
		// Tags are read from data starting at index 1 until the zero terminator that
		// getStringAndData already found.
		while (data[i] != 0) {
			switch (data[i]) {
				case 'i':          // OSC 32-bit int
				case 'c':   // read as 32-bit int
				case 'm': { // read as 32-bit int
					// Each fixed-size tag checks the remaining bytes first; too few returns null
					// and drops the whole message.
					if (args.length - pos < 4) {
						return null;
					}
					typesVector.addElement(new Character('i'));
					argsVector.addElement(new Integer(Utils.toInt(Utils.copyBytes(args, pos, 4))));
					pos += 4;
					break;
				}
				// pos stays put and no argument is added for this tag, so types gains an entry
				// that arguments does not.
				case 'I':          // tag without argument data
					typesVector.addElement(new Character('I'));
					break;
				case 'f': { // OSC 32-bit float
					if (args.length - pos < 4) {
						return null;
					}
					typesVector.addElement(new Character('f'));
					argsVector.addElement(new Float(Utils.toFloat(Utils.copyBytes(args, pos, 4))));
					pos += 4;
					break;
				}
				case 'F':   // tag without argument data
					typesVector.addElement(new Character('F'));
					break;
				case 't':   // OSC time tag
				// Both are stored as 'h', a plain long.
				case 'h': { // OSC 64-bit int
					if (args.length - pos < 8) {
						return null;
					}
					typesVector.addElement(new Character('h'));
					argsVector.addElement(new Long(Utils.toLong(Utils.copyBytes(args, pos, 8))));
					pos += 8;
					break;
				}
				case 'T':          // tag without argument data
					typesVector.addElement(new Character('T'));
					break;
				case 'd':           // OSC 64-bit double
					if (args.length - pos < 8) {
						return null;
					}
					typesVector.addElement(new Character('d'));
					argsVector.addElement(new Double(Utils.toDouble(Utils.copyBytes(args, pos, 8))));
					pos += 8;
					break;
				case 'N':           // tag without argument data
					typesVector.addElement(new Character('N'));
					break;
				case 's':           // OSC string
				case 'S': {         // read as string
					if (pos >= args.length) {
						return null;
					}
					// Only the remaining bytes are parsed. Element 1 of the result is the string's
					// padded length, used to advance pos.
					byte[] buf = Utils.copyBytes(args, pos, args.length - pos);
					Vector<Object> stringAndData = getStringAndData(buf, buf.length);
					if (stringAndData.size() < 3) {
						return null;
					}
					typesVector.addElement(new Character('s'));
					argsVector.addElement(stringAndData.firstElement());
					pos += ((Integer) stringAndData.elementAt(1)).intValue();
					break;
				}
				case '[':                    // OSC open array tag
					typesVector.addElement(new Character('['));
					break;
				case ']':                    // OSC close array tag
					typesVector.addElement(new Character(']'));
					break;
				case 'r': {         // 32-bit RGBA color
					if (args.length - pos < 4) {
						return null;
					}
					typesVector.addElement(new Character('r'));
					byte[] buf = Utils.copyBytes(args, pos, 4);
					// & 255 turns each signed byte into 0-255, as Color requires.
					int r = buf[0] & 255;
					int g = buf[1] & 255;
					int b = buf[2] & 255;
					int a = buf[3] & 255;
					Color color = new Color(r,g,b,a);
					argsVector.addElement(color);
					pos += 4;
					break;
				}
				default:  // unknown type tag character in OSC packet
					System.out.println("[Unrecognized type tag " + data[i] + "]");
					break;
			}
			i = i + 1;
		}
		Vector<Object>[] rtn = (Vector<Object>[]) new Vector[2];
		rtn[0] = (Vector<Object>)(Vector<?>) typesVector;
		rtn[1] = argsVector; 
		return rtn;
	}

	/* getHeuristicallyTypeGuessedArgs() - make ints, floats and strings */
	static Vector<Object>[] getHeuristicallyTypeGuessedArgs(byte[] data) {
		System.out.println("Bad OSC packet: No type tags");
		return null;
	}

	static String timeFormat(long time) {
		// 0 stands for the immediate time tag.
		if (time == 0) {
			return "-immediate-";
		}
		else {
			// A new formatter on each call, since SimpleDateFormat is not thread-safe.
			DateFormat sdf = new SimpleDateFormat("yyyyMMdd - HH:mm:ss:SSS");
			return sdf.format(Long.valueOf(time));
		}
	}
}
