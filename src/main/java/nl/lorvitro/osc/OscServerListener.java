package nl.lorvitro.osc;

/**
 * An interface for a listeners to an OscServer.
 * @see nl.lorvitro.osc.OscServer
 */
public interface OscServerListener {
	/**
	 * Called on the server's receive thread for every packet that arrives.
	 */
	public void incomingOscPacket(OscPacket newPacket);
	public void errorFound(String errMsg);
}
