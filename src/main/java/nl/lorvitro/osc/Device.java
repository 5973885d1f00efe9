/*
 * Record of one found service: name, port, address and matching full name; clone copies these four
 * fields into a new Device.
 */
package nl.lorvitro.osc;

import java.net.InetAddress;

public class Device {
	String fullName = null;
	public String deviceName = "no name";
	public int port = 0;
	public InetAddress address = null;
	
	public Device clone(){
		Device clone = new Device();
		clone.fullName = fullName;
		clone.deviceName = deviceName;
		clone.port = port;
		clone.address = address;
		return clone;	
	}
}
