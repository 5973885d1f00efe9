/*
 * Converts byte arrays to Java primitives, read big-endian, through one shared static 8-byte
 * ByteBuffer that each conversion clears, fills from the array and reads back from position zero.
 */
package nl.lorvitro.osc;

import java.nio.ByteBuffer;

class Utils {
	// be sure to create ByteBuffer only once
    static ByteBuffer bb = ByteBuffer.allocate(8);
	
	// conversion utils
	static int toInt(byte[] buffer) {
		bb.clear();
		// An array longer than 8 bytes throws BufferOverflowException here.
		bb.put(buffer);
		bb.position(0);
		return bb.getInt();
	}
	
	static long toLong(byte[] buffer) {
		bb.clear();
		bb.put(buffer);
		bb.position(0);
		return bb.getLong();
	}
	
	static float toFloat(byte[] buffer) {
		bb.clear();
		bb.put(buffer);
		bb.position(0);
		return bb.getFloat();
	}
	
	static double toDouble(byte[] buffer) {
		bb.clear();
		bb.put(buffer);
		bb.position(0);
		return bb.getDouble();
	}
	
	static byte[] copyBytes(byte[] buffer, int startPos, int length) {
		byte[] ret = new byte[length];
		System.arraycopy(buffer, startPos, ret, 0, length);
		return ret;
	}
}
