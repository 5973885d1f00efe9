/*
 * Browses for one DNS-SD service type, resolves each matching service it finds, and keeps a list
 * of Device records that have a non-link-local address. startDetecting opens the browse;
 * serviceFound starts a resolve for each match and stores its name, type and domain keyed by the
 * resolve handle; serviceResolved uses those to build the full name and to add or update a Device,
 * then tells the listener how many resolves are still outstanding. serviceLost removes the Device
 * whose full name matches, and stopDetecting stops every handle and clears all state. getDevices
 * hands out copies of the records.
 */
package nl.lorvitro.osc;

import com.apple.dnssd.BrowseListener;
import com.apple.dnssd.DNSSD;
import com.apple.dnssd.DNSSDException;
import com.apple.dnssd.DNSSDService;
import com.apple.dnssd.ResolveListener;
import com.apple.dnssd.TXTRecord;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Vector;

public class DeviceFinder implements BrowseListener, ResolveListener {

	/**
	 * Resolved devices, matched by fullName; getDevices reads this list under its own lock, and
	 * the callbacks change it while holding both this finder and that lock.
	 */
	Vector<Device> devices = new Vector<Device>(0, 1);
	/**
	 * Holds the browse handle and every resolve handle, so stopDetecting can stop all of them.
	 */
	Vector<DNSSDService> activeServices = new Vector<DNSSDService>(0, 1);

	/**
	 * Together with the next two maps, this keys the browsed name, type and domain by resolve
	 * handle, so serviceResolved can rebuild the full name and pick the display name.
	 */
	HashMap<DNSSDService, String> oscNameMap = new HashMap<DNSSDService, String>();
	HashMap<DNSSDService, String> oscRegTypeMap = new HashMap<DNSSDService, String>();
	HashMap<DNSSDService, String> oscDomainMap = new HashMap<DNSSDService, String>();

	private boolean detecting = false;
	/**
	 * Goes up when a resolve starts, and goes down when a resolve fails to start or when a resolve
	 * adds a new device; stopDetecting sets it back to 0.
	 */
	int resolvesPending = 0;
	DeviceFinderListener listener = null;
	String type = "";

	public DeviceFinder(DeviceFinderListener listenerIn, String typeIn) {
		listener = listenerIn;
		type = typeIn;
	}

	/**
	 * detecting is set only after the browse has started, so after a failed browse it stays false
	 * and a later call can try again.
	 */
	public void startDetecting() {
		if (detecting) {
			listener
					.errorFound("Start detecting called but already detecting");
			return;
		}

		try {
			activeServices.add(DNSSD.browse(type, this));
		} catch (DNSSDException e) {
			listener.errorFound("Problem browsing for new devices");
			e.printStackTrace();
			return;
		}

		detecting = true;
	}

	public void stopDetecting() {
		if (!detecting) {
			listener.errorFound("Stop detecting called but wasn't detecting");
			return;
		}

		for (DNSSDService service : activeServices)
			service.stop();
		detecting = false;
		// Stopped handles report nothing more, so they and their pending resolves are dropped.
		synchronized (this) {
			activeServices.removeAllElements();
			oscNameMap.clear();
			oscRegTypeMap.clear();
			oscDomainMap.clear();
			resolvesPending = 0;
		}
		synchronized (devices) {
			devices.removeAllElements();
		}
	}

	public void operationFailed(DNSSDService service, int errorCode) {
		listener.errorFound("Operation failed: " + service + ", " + errorCode);

	}

	// Browse and resolve replies may each come on a thread of their own, so the three callbacks
	// take turns on this finder.
	public synchronized void serviceFound(DNSSDService browser, int flags,
			int ifIndex, String serviceName, String regType, String domain) {
		// Only replies whose type equals the browsed type plus a trailing dot are resolved, e.g.
		// type "_osc._udp" matches "_osc._udp.".
		if (regType.equals(type + ".")) {
			// Counted before the resolve starts and taken back in the catch if it cannot start.
			resolvesPending++;

			try {
				DNSSDService service = DNSSD.resolve(flags,
						ifIndex, serviceName, regType, domain, this);
				oscNameMap.put(service, serviceName);
				oscRegTypeMap.put(service, regType);
				oscDomainMap.put(service, domain);
				activeServices.add(service);
			} catch (DNSSDException e) {
				resolvesPending--;
				listener.errorFound("Problem starting resolve of device "
						+ serviceName);
				e.printStackTrace();
			}
		}
	}

	public synchronized void serviceLost(DNSSDService browser, int flags,
			int ifIndex, String serviceName, String regType, String domain) {
		// Builds the same full name that serviceResolved stored in Device.fullName; if building it
		// fails, index stays -1 and nothing is removed.
		String fullName = null;
		try {
			fullName = DNSSD.constructFullName(serviceName, regType, domain);
		} catch (DNSSDException e) {
			e.printStackTrace();
		}

		int index = -1;
		if (fullName != null) {
			int i = 0;
			for (Device device : devices) {
				if (fullName.equals(device.fullName)) {
					index = i;
					break;
				}
				i++;
			}
		}

		if (index != -1) {
			synchronized (devices) {
				devices.remove(index);
			}
			// The listener hears about a loss only when a device was actually removed.
			listener.devicesUpdated(resolvesPending);
		}
	}

	/** Implementation of the ResolveListener interface*/
	public synchronized void serviceResolved(DNSSDService resolver, int flags,
			int ifIndex, String fullName, String hostName, int port, TXTRecord txtRecord) {
		InetAddress[] addresses = null;
		try {
			addresses = InetAddress.getAllByName(hostName);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}

		// If the host lookup fails, the resolve is dropped without a callback and resolvesPending
		// keeps its value.
		if (addresses == null)
			return;

		InetAddress goodAddress = null;

		// The first non-link-local address wins; if every address is link-local, nothing is
		// recorded.
		for (InetAddress address : addresses) {
			if (!address.isLinkLocalAddress()) {
				goodAddress = address;
				break;
			}
		}

		if (goodAddress != null) {
			String oscName = oscNameMap.get(resolver);
			if (oscName != null) {
				// Falls back to the full name reported by the resolver if rebuilding it from the
				// stored parts throws.
				String goodFullName = fullName;
				try {
					goodFullName = DNSSD.constructFullName(oscName,
							oscRegTypeMap.get(resolver), oscDomainMap
							.get(resolver));
				} catch (DNSSDException e) {
					e.printStackTrace();
				}

				Device updateDevice = null;

				synchronized (devices) {
					for (Device device : devices) {
						if (device.fullName.equals(goodFullName)) {
							updateDevice = device;
							break;
						}
					}

					// An already known device only has its address and port refreshed and leaves
					// the pending count alone; a new device is added and lowers the count by one.
					if (updateDevice != null) {
						updateDevice.address = goodAddress;
						updateDevice.port = port;

					} else {
						// Create a new device

						updateDevice = new Device();
						updateDevice.fullName = goodFullName;
						updateDevice.deviceName = oscName;
						updateDevice.address = goodAddress;
						updateDevice.port = port;
						devices.add(updateDevice);

						resolvesPending--;
					}
				}

				listener.devicesUpdated(resolvesPending);
			}
			else
				listener.errorFound("Resolved an unknown device");
		}
	}

	/**returns a clone of all the devices
	 * @return Vector with clones of all Device objects*/
	public Vector<Device> getDevices() {
		Vector<Device> toReturn = null;
		// The copy is made under the list's lock, so the serviceResolved and serviceLost changes
		// made under that lock cannot interleave with it.
		synchronized (devices) {
			toReturn = cloneDevices(devices);
		}

		return toReturn;
	}

	/** clones devices
	 * @param in vector with object that should be cloned.
	 * @return Vector with clones of all Device objects*/
	Vector<Device> cloneDevices(Vector<Device> in) {
		// Callers iterate in while holding its lock, as getDevices does.
		Vector<Device> newDevices = new Vector<Device>(0, 1);
		for (Device device : in)
			newDevices.add(device.clone());
		return newDevices;
	}
}
