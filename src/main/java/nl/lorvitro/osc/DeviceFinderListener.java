/*
 * Callbacks from DeviceFinder: error text, and device-list changes with the outstanding resolve
 * count.
 */
package nl.lorvitro.osc;

public interface DeviceFinderListener {
	public void errorFound(String theError);
	public void devicesUpdated(int resolvesPending);
}
