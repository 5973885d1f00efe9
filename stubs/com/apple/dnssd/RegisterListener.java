/*
 * Stand-in for Apple's Bonjour Java API (com.apple.dnssd) and the mDNS daemon behind it: an
 * in-process registry of services, shared by every caller in this JVM, that sends nothing on the
 * network. Only what this library calls is here.
 */
package com.apple.dnssd;

/** Told the name under which a service was registered. */
public interface RegisterListener {
	public void serviceRegistered(DNSSDRegistration registration, int flags, String serviceName,
			String regType, String domain);

	public void operationFailed(DNSSDService service, int errorCode);
}
