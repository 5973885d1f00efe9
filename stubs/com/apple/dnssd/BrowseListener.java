/*
 * Stand-in for Apple's Bonjour Java API (com.apple.dnssd) and the mDNS daemon behind it: an
 * in-process registry of services, shared by every caller in this JVM, that sends nothing on the
 * network. Only what this library calls is here.
 */
package com.apple.dnssd;

/** Told of each service of the browsed type that comes and goes. */
public interface BrowseListener {
	public void serviceFound(DNSSDService browser, int flags, int ifIndex, String serviceName,
			String regType, String domain);

	public void serviceLost(DNSSDService browser, int flags, int ifIndex, String serviceName,
			String regType, String domain);

	public void operationFailed(DNSSDService service, int errorCode);
}
