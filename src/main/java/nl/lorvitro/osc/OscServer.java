package nl.lorvitro.osc;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Vector;

/**
 *	This class handles incoming OSC packets, be they bundles or messages.  Every incoming packet
 *  is parsed and handed to all listeners registered with this server.  Right now this class manages 
 *	incoming messages with no time-awareness, i.e. all messages and bundles are dispatched immediately
 *  upon receipt.
 */
public class OscServer implements Runnable {
	
	static void doError(String err) {
		System.out.println("Error in OSC Server: " + err);
	}
	
	/**
	 * Shared across all servers so that listeners asking for the same port share one socket and
	 * one receive thread. Changed only under the class lock, as a receive thread whose socket failed
	 * takes its own server out.
	 */
	static Vector<OscServer> inputServers = new Vector<OscServer>(0, 1);
	
	/**
	 * Reuses an existing server when one already holds this port; otherwise opens a new one and
	 * starts its thread. The returned server's receivePort is always the requested port, even when
	 * the socket ended up bound to a later one.
	 */
	static synchronized public OscServer registerListener(int port, OscServerListener listener) {
		for (OscServer existingServer : inputServers)
			if (existingServer.receivePort == port) {
				existingServer.listeners.add(listener);
				return existingServer;
			}
		
		OscServer newServer = new OscServer(port);
		newServer.listeners.add(listener);
		inputServers.add(newServer);
		newServer.beginThread();
			
		return newServer;
	} 
	
	/**
	 * Unregisters the listener from the OSC server. If this was the only listener on the OSC server,
	 * then the OSC server will be shut down.
	 * @param listener the listener to remove
	 */
	static synchronized public void unregisterListener(OscServerListener listener) {
		// Stops after the first server that becomes empty, because removing from the vector while
		// iterating would break the loop.
		for (OscServer svr : inputServers) {
			int listenerIdx = svr.listeners.indexOf(listener);
			if (listenerIdx == -1) continue;
			
			svr.listeners.remove(listenerIdx);
			
			// A server with no listeners left closes its socket so the port is released.
			if (svr.listeners.size() == 0) {
				svr.close();
				inputServers.remove(svr);
				break;
			}
		}
	}
	
	/**
	 * Gets the IP address of the local host.
	 * @return the local host address, or null if it couldn't be resolved
	 */
	public static InetAddress getLocalIpAddress() {
		InetAddress localTry = null;
		try {
			localTry = InetAddress.getLocalHost();
		} catch(UnknownHostException e) {
			OscServer.doError("Couldn't resolve local host.");
		}
		return localTry;
	}
	
	DatagramSocket oscReceiveSocket = null;
	boolean running = false;
	public int receivePort;
	Vector<OscServerListener> listeners = new Vector<OscServerListener>(0, 1);
	InetAddress localIpAddress;
	
	static final int MAX_PACKET_BYTES = 1024;
	
	/**
	 * Constructor for the OscServer. Tries to listen on a given port for incoming OSC packets.
	 * If that port is taken, up to 10 following ports are tried.
	 */
	public OscServer(int port) {
		// May be null when the local host name can't be resolved.
		localIpAddress = getLocalIpAddress();
		
		// check if the port number is valid (and not a privileged port)
		if (port > 1024) {
			int try_port = port;
			int tries = 0;
			boolean portFound = false;
			// At most 10 ports are tried, counting both failed binds and ports skipped because
			// another server here already knows them.
			while (!portFound && tries < 10) {
				// attempt connection
				try {
					oscReceiveSocket = new DatagramSocket(try_port);
					System.out.println("New UDP server listening at " + try_port);
					portFound = true;
				} 
				catch(SocketException se) {
					// handle failed connection
					doError("Problem connecting to port " + try_port + ": " + se.getMessage());
					try_port++;
					tries++;
					// make sure that we are not planning to open a socket on a port
					// that is already registered with this program's input servers
					while (isAlreadyKnown(try_port) && tries < 10) {
						try_port++;
						tries++;
					}
				}
			}
			if (!portFound) {
				doError("Free port close to " + port + " not found after 10 tries");
			}
		} else {
			doError("Invalid input port");
		}
		// Stores the requested port, not try_port, so registerListener and isAlreadyKnown match on
		// the number callers asked for.
		receivePort = port;
	}
	
	/**
	 * Checks if an input server is already registered to receive OSC messages at a certain port.
	 *
	 * @param port the port to check
	 * @return true iff there is a server already registered to receive OSC messages at
	 * the given port
	 */
	public boolean isAlreadyKnown(int port) {
		for (OscServer svr : inputServers) {
			if (svr.receivePort == port) return true;
		}
		return false;
	}
	
	void beginThread() {
		Thread t = new Thread(this);
		// Lowest priority so packet handling does not compete with the program's main work.
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}
	
	
	/**
	 * The body of the receiving thread.
	 *
	 */
	public void run() {
		if (oscReceiveSocket == null) {
			reportError("Thread started before proper initialization.");
			synchronized (OscServer.class) {
				inputServers.remove(this);
			}
			return;
		}
		// run loop
		DatagramPacket incomingPacket;
		long timeReceived = 0;
		running = true;
		// Each loop allocates a fresh buffer, because listeners keep the parsed packet, which is
		// built from this datagram. Datagrams longer than MAX_PACKET_BYTES are cut off.
		while(running) { 
			// receive loop
			try {
				byte[] rBuffer = new byte[MAX_PACKET_BYTES];
				incomingPacket = new DatagramPacket(rBuffer, rBuffer.length);
				oscReceiveSocket.receive(incomingPacket);
				timeReceived = System.currentTimeMillis();
			} catch (IOException e) {
				// close() sets running to false before closing the socket, so the exception a
				// deliberate close causes ends the thread without reporting an error.
				if (running) {
					reportError("Server receiving error...Stopping UDP server.");
					killServer();
					synchronized (OscServer.class) {
						inputServers.remove(this);
					}
				}
				return;
			}
			
			OscPacket parsedPacket = parsePacket(incomingPacket, timeReceived);
			// Listeners are called on the receive thread, one after another, in the order they
			// registered. A copy is walked, so a listener may unregister meanwhile.
			for (OscServerListener listener : new Vector<OscServerListener>(listeners))
				listener.incomingOscPacket(parsedPacket);
		}
	}
	
	/**
	 * Reports an error of the receiving thread on the console and to every listener. A copy is
	 * walked, so a listener may unregister meanwhile.
	 */
	void reportError(String err) {
		doError(err);
		for (OscServerListener listener : new Vector<OscServerListener>(listeners))
			listener.errorFound(err);
	}
	
	/**
	 * Parses an incoming Osc packet.
	 *
	 * @param packet the packet that came in from socket.receive()
	 * @param receivedTime time at which the packet was received
	 */
	OscPacket parsePacket(DatagramPacket packet, long receivedTime) {
		OscPacket newPacket = new OscPacket(packet);
		int currentMessage = 0;
		while (currentMessage < newPacket.messages.size()) {
			currentMessage++;
		}
		return newPacket;
	}
	
	void close() {
		// Must be cleared before killServer so run() treats the resulting receive exception as a
		// normal shutdown.
		running = false;
		killServer();
	}
	
	/**
	 * 	Closes the listening UDP socket of this server.  This method is called
	 *  when the server is closed or in case of a receiving error.
	 */
	void killServer() {
		if ((oscReceiveSocket != null) && (!oscReceiveSocket.isClosed())) {
			oscReceiveSocket.close();
			System.out.println("UDP server on port " + receivePort + " stopped.");
		} else {
			doError("Error closing UDP socket: UDP socket was already closed.");
		}
	}
}
