import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.cycling74.max.Atom;

import nl.lorvitro.osc.*;

/**
 * Does what a Max external does with the library, and Max's part: receives OSC on PORT, publishes
 * PORT over Bonjour, finds it again and sends it the words as one OSC message from Max's scheduler.
 * Run after the build: java -cp target/classes example/OscExample.java PORT /address word...
 */
public class OscExample implements OscServerListener, ServicePublisherListener,
		DeviceFinderListener, PacketOutputter {

	/**
	 * The service type has to match the one published in main, or the finder never reports this
	 * program's own port.
	 */
	DeviceFinder finder = new DeviceFinder(this, "_osc._udp");
	Device device = null;
	/**
	 * main waits on these two latches while the callbacks count them down on other threads.
	 */
	CountDownLatch found = new CountDownLatch(1);
	CountDownLatch received = new CountDownLatch(1);

	public static void main(String[] args) throws Exception {
		// At least PORT and an address are needed. With only the port, the atom array below throws
		// after the listener and service are already set up.
		int port = Integer.parseInt(args[0]);
		OscExample example = new OscExample();
		OscServer.registerListener(port, example);
		ServicePublisher publisher = new ServicePublisher("_osc._udp", example);
		publisher.doRegistration("OscExample", port);
		example.finder.startDetecting();

		// The words as Max parses a message: an int, else a float, else a string.
		Atom[] atoms = new Atom[args.length - 2];
		// Int is tried before double, so "3" gives an int atom, "3.5" a float atom and "sine" a
		// string atom.
		for (int i = 2; i < args.length; i++) {
			try {
				atoms[i - 2] = Atom.newAtom(Integer.parseInt(args[i]));
			} catch (NumberFormatException notInt) {
				try {
					atoms[i - 2] = Atom.newAtom(Double.parseDouble(args[i]));
				} catch (NumberFormatException notFloat) {
					atoms[i - 2] = Atom.newAtom(args[i]);
				}
			}
		}
		OscMessage message = new OscMessage(args[1]);
		message.atomsToArgs(atoms);
		OscPacket packet = new OscPacket();
		packet.addMessage(message);

		// outputPacket sends to device, so nothing is scheduled until devicesUpdated has set it.
		if (example.found.await(5, TimeUnit.SECONDS)) {
			// Giving the current time as the receive time passes the packet on straight away.
			new EventScheduler(packet, example, System.currentTimeMillis()).execute();
			if (!example.received.await(5, TimeUnit.SECONDS))
				System.out.println("Nothing arrived");
		} else
			System.out.println("No device found");

		// Both the found and the not-found path reach these three calls.
		OscServer.unregisterListener(example);
		example.finder.stopDetecting();
		publisher.stop();
	}

	public void incomingOscPacket(OscPacket newPacket) {
		System.out.print("Received " + newPacket);
		String text = "Atoms:";
		// Only the first message is shown. A packet with no messages makes firstElement throw, and
		// received is then never counted down.
		for (Atom atom : newPacket.messages.firstElement().argsToAtoms())
			text += " " + (atom.isInt() ? "" + atom.getInt()
					: atom.isFloat() ? "" + atom.getFloat() : atom.getString());
		System.out.println(text);
		received.countDown();
	}

	public void registerDone(String newName, int newPort) {
		System.out.println("Published " + newName + " on port " + newPort);
	}

	public void devicesUpdated(int resolvesPending) {
		Vector<Device> devices = finder.getDevices();
		// Keeps the first device seen. Later updates neither replace it nor count the latch down
		// again.
		if (device == null && !devices.isEmpty()) {
			device = devices.firstElement();
			System.out.println("Found " + device.deviceName + " at " + device.address + " port "
					+ device.port);
			found.countDown();
		}
	}

	public void errorFound(String theError) {
		System.out.println("Error: " + theError);
	}

	/** Sends the packet to the device found. */
	public void outputPacket(OscPacket newPacket, long receiveTime) {
		try {
			byte[] bytes = newPacket.getByteArray();
			DatagramSocket socket = new DatagramSocket();
			socket.send(new DatagramPacket(bytes, bytes.length, device.address, device.port));
			socket.close();
		} catch (IOException e) {
			System.out.println("Error: " + e);
		}
	}
}
