/*
 * Tests OscServer, which keeps one receiving server per port shared by every listener registered
 * on it. Each listener gets each packet, and the socket closes when the last listener leaves.
 * Listeners may unregister from inside their own callbacks, a taken port falls back to a nearby
 * one, and failures reach listeners through errorFound.
 */
package nl.lorvitro.osc;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Receiving packets over UDP on loopback (job 3) and the local address (job 10). */
class OscServerTest {

	/**
	 * Counts its latch down on either a packet or an error, so a test can wait for whichever
	 * comes. The fields are volatile because the receive thread writes them and the test thread
	 * reads them.
	 */
	static class Listener implements OscServerListener {
		final CountDownLatch done;
		volatile OscPacket packet;
		volatile String error;

		Listener(CountDownLatch doneIn) {
			done = doneIn;
		}

		public void incomingOscPacket(OscPacket newPacket) {
			packet = newPacket;
			done.countDown();
		}

		public void errorFound(String errMsg) {
			error = errMsg;
			done.countDown();
		}
	}

	static int freePort() throws Exception {
		// Port 0 lets the system pick an unused port, which is read and then released for the test
		// to bind.
		DatagramSocket probe = new DatagramSocket(0);
		int port = probe.getLocalPort();
		probe.close();
		return port;
	}

	static void send(OscPacket packet, int port) throws Exception {
		byte[] bytes = packet.getByteArray();
		DatagramSocket sender = new DatagramSocket();
		sender.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName("127.0.0.1"), port));
		sender.close();
	}

	@Test
	void listenersOnOnePortShareAServerAndGetEachPacket() throws Exception {
		assertNotNull(OscServer.getLocalIpAddress());
		int port = freePort();
		// One count per listener, so the wait ends only when both have received the packet.
		CountDownLatch both = new CountDownLatch(2);
		Listener first = new Listener(both);
		Listener second = new Listener(both);
		OscServer server = OscServer.registerListener(port, first);
		// A second registration on the same port returns the same server instead of binding the
		// port again.
		assertSame(server, OscServer.registerListener(port, second));

		OscMessage message = new OscMessage("/synth/freq");
		message.addArg('i', 440);
		OscPacket packet = new OscPacket();
		packet.addMessage(message);
		send(packet, port);

		assertTrue(both.await(10, TimeUnit.SECONDS));
		for (Listener listener : new Listener[] { first, second }) {
			assertEquals("/synth/freq", listener.packet.messages.firstElement().address);
			assertEquals(440, listener.packet.messages.firstElement().arguments.firstElement());
		}
		OscServer.unregisterListener(first);
		// The socket stays open while one listener is left and closes only after the last one
		// unregisters.
		assertFalse(server.oscReceiveSocket.isClosed());
		OscServer.unregisterListener(second);
		assertTrue(server.oscReceiveSocket.isClosed());
	}

	@Test
	void listenerUnregisteringOnAPacketOrAnErrorLeavesTheOthersServed() throws Exception {
		int port = freePort();
		CountDownLatch second = new CountDownLatch(1);
		CountDownLatch secondError = new CountDownLatch(1);
		// Unregisters while the packet is being handed out; the test expects the listener after it
		// to still receive the same packet.
		Listener leaving = new Listener(new CountDownLatch(1)) {
			public void incomingOscPacket(OscPacket newPacket) {
				OscServer.unregisterListener(this);
			}
		};
		Listener leavingOnError = new Listener(new CountDownLatch(1)) {
			public void errorFound(String errMsg) {
				OscServer.unregisterListener(this);
			}
		};
		Listener staying = new Listener(second) {
			public void errorFound(String errMsg) {
				secondError.countDown();
			}
		};
		OscServer server = OscServer.registerListener(port, leaving);
		OscServer.registerListener(port, leavingOnError);
		OscServer.registerListener(port, staying);
		try {
			// Even a packet with no messages is delivered to the listeners.
			send(new OscPacket(), port);
			assertTrue(second.await(10, TimeUnit.SECONDS));
			// A socket that fails under the receive thread.
			server.oscReceiveSocket.close();
			assertTrue(secondError.await(10, TimeUnit.SECONDS));
		} finally {
			// Unregistering the last listener in finally closes the port's server even when an
			// assertion fails.
			OscServer.unregisterListener(staying);
		}
	}

	@Test
	void takenPortFallsBackToAFollowingOne() throws Exception {
		// holder keeps the port bound for the whole test, so the server cannot take it.
		DatagramSocket holder = new DatagramSocket(0);
		int port = holder.getLocalPort();
		Listener listener = new Listener(new CountDownLatch(1));
		try {
			OscServer server = OscServer.registerListener(port, listener);
			int bound = server.oscReceiveSocket.getLocalPort();
			// The test expects the server to try the following ports and bind one of the next ten.
			assertTrue(bound > port && bound <= port + 10, "bound " + bound);
		} finally {
			OscServer.unregisterListener(listener);
			holder.close();
		}
	}

	@Test
	void invalidPortReportsToTheListener() throws Exception {
		CountDownLatch error = new CountDownLatch(1);
		Listener listener = new Listener(error);
		// The test expects registration on port 1024 to fail, with the failure reported later
		// through errorFound and not thrown here.
		OscServer.registerListener(1024, listener);
		try {
			assertTrue(error.await(10, TimeUnit.SECONDS));
			assertNotNull(listener.error);
		} finally {
			OscServer.unregisterListener(listener);
		}
	}
}
