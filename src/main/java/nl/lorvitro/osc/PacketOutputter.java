package nl.lorvitro.osc;

/**
 *	This interface allows users to make classes that accept OSC messages and send them out over some medium.
 */
public interface PacketOutputter {
	/**
	 * msecsInTheFuture gives how far ahead of now the packet should go out.
	 */
	public void outputPacket(OscPacket newPacket, long msecsInTheFuture);
}
