/*
 * Tests publishing a port and finding it through the in-process DNSSD registry shown: a
 * ServicePublisher registers a name and port, and a DeviceFinder browses the same type and turns
 * each resolved service into a Device. The registry is static and shared by the whole JVM, so each
 * test uses its own service type and cannot see another test's services. Tests wait on listener
 * queues because every DNSSD callback arrives later, on its single reply thread.
 */
package nl.lorvitro.osc;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Publishing a port (job 8) and finding devices (job 9) through the Bonjour stand-in. */
class BonjourTest {

	/**
	 * Collects callbacks from the DNSSD reply thread in blocking queues, so the test thread can
	 * wait for them with timed polls.
	 */
	static class Recorder implements ServicePublisherListener, DeviceFinderListener {
		final BlockingQueue<String> registered = new LinkedBlockingQueue<String>();
		final BlockingQueue<Integer> updates = new LinkedBlockingQueue<Integer>();
		final BlockingQueue<String> errors = new LinkedBlockingQueue<String>();

		public void registerDone(String newName, int newPort) {
			registered.add(newName + ":" + newPort);
		}

		public void devicesUpdated(int resolvesPending) {
			updates.add(resolvesPending);
		}

		public void errorFound(String theError) {
			errors.add(theError);
		}

		/**
		 * A poll that times out returns null, so a missing registration fails the assertion after
		 * 10 seconds instead of hanging.
		 */
		String nextRegistered() throws InterruptedException {
			return registered.poll(10, TimeUnit.SECONDS);
		}

		/** Waits for the update that leaves no resolve pending. */
		void awaitSettled() throws InterruptedException {
			// devicesUpdated can arrive several times while resolves are still pending, so updates
			// are read until one reports zero; a 10 second silence fails the test.
			Integer pending;
			do {
				pending = updates.poll(10, TimeUnit.SECONDS);
				assertNotNull(pending, "no devicesUpdated");
			} while (pending != 0);
		}
	}

	@Test
	void publishedPortIsFoundAndGoneAfterStop() throws Exception {
		Recorder recorder = new Recorder();
		ServicePublisher publisher = new ServicePublisher("_find._udp", recorder);
		publisher.doRegistration("Synth", 57120);
		// The reply carries the name actually granted, which equals the requested one here because
		// no other "_find._udp" service holds "Synth".
		assertEquals("Synth:57120", recorder.nextRegistered());

		DeviceFinder finder = new DeviceFinder(recorder, "_find._udp");
		finder.startDetecting();
		recorder.awaitSettled();
		Vector<Device> devices = finder.getDevices();
		assertEquals(1, devices.size());
		assertEquals("Synth", devices.get(0).deviceName);
		assertEquals(57120, devices.get(0).port);
		// DNSSD.resolve always answers with host name localhost, so the device address is loopback
		// and not link-local.
		assertFalse(devices.get(0).address.isLinkLocalAddress());

		// Stopping the registration queues serviceLost for the open browse, and the update that
		// follows must leave the device list empty.
		publisher.stop();
		recorder.awaitSettled();
		assertTrue(finder.getDevices().isEmpty());
		finder.stopDetecting();
		// Errors are checked only at the end, so any error reported during the whole run appears
		// in the failure message.
		assertTrue(recorder.errors.isEmpty(), recorder.errors.toString());
	}

	@Test
	void takenNameIsGrantedAnotherAndARenameInFlightEndsUnderTheNewName() throws Exception {
		Recorder first = new Recorder();
		ServicePublisher one = new ServicePublisher("_names._udp", first);
		one.doRegistration("Synth", 1001);
		assertEquals("Synth:1001", first.nextRegistered());

		Recorder second = new Recorder();
		ServicePublisher two = new ServicePublisher("_names._udp", second);
		// Called back on Bonjour's own thread, so "Old" is still in flight when "Synth" comes.
		Recorder starter = new Recorder() {
			public void registerDone(String newName, int newPort) {
				two.doRegistration("Old", 1002);
				two.doRegistration("Synth", 1003);
			}
		};
		ServicePublisher start = new ServicePublisher("_start._udp", starter);
		start.doRegistration("Start", 1000);
		// "Synth" is already held by the first publisher, so DNSSD.register numbers the second
		// one, for example "Synth (2)". The test expects the first name reported to the second
		// recorder to be for port 1003, so no name may be reported for the superseded "Old".
		String granted = second.nextRegistered();
		assertTrue(granted.endsWith(":1003"), granted);
		assertNotEquals("Synth:1003", granted);

		Recorder finding = new Recorder();
		DeviceFinder finder = new DeviceFinder(finding, "_names._udp");
		finder.startDetecting();
		finding.awaitSettled();
		Vector<String> names = new Vector<String>();
		for (Device device : finder.getDevices())
			names.add(device.deviceName + ":" + device.port);
		// Exactly two devices means the "Old" registration did not stay published.
		assertEquals(2, names.size(), names.toString());
		assertTrue(names.contains("Synth:1001") && names.contains(granted), names.toString());

		finder.stopDetecting();
		one.stop();
		two.stop();
		start.stop();
	}

	@Test
	void secondStartAndStopWithoutStartAreErrors() {
		Recorder recorder = new Recorder();
		DeviceFinder finder = new DeviceFinder(recorder, "_errors._udp");
		finder.stopDetecting();
		// poll() does not wait, so this assertion expects the error to be reported on the calling
		// thread before stopDetecting returns.
		assertEquals("Stop detecting called but wasn't detecting", recorder.errors.poll());
		finder.startDetecting();
		finder.startDetecting();
		assertEquals("Start detecting called but already detecting", recorder.errors.poll());
		finder.stopDetecting();
		// After a real start, stopping once reports nothing.
		assertTrue(recorder.errors.isEmpty());
	}
}
