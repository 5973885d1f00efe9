/*
 * Defers delivery of a packet: when execute runs, the stored packet and its receive time go to the
 * outputter's outputPacket.
 */
package nl.lorvitro.osc;

import com.cycling74.max.Executable;

public class EventScheduler implements Executable{

	OscPacket packet;
	PacketOutputter outputObject;
	long receiveTime;
	
	public EventScheduler(OscPacket packetIn, PacketOutputter objectIn, long receiveTimeIn){
		packet = packetIn;
		outputObject = objectIn;
		receiveTime = receiveTimeIn;
	}
	
	public void execute(){		
		outputObject.outputPacket(packet, receiveTime);	
	}
	
}
