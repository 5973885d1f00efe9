/*
 * Stand-in for Apple's Bonjour Java API (com.apple.dnssd) and the mDNS daemon behind it: an
 * in-process registry of services, shared by every caller in this JVM, that sends nothing on the
 * network. Only what this library calls is here.
 */
package com.apple.dnssd;

/** Told the host and port of a resolved service. */
public interface ResolveListener {
	public void serviceResolved(DNSSDService resolver, int flags, int ifIndex, String fullName,
			String hostName, int port, TXTRecord txtRecord);

	public void operationFailed(DNSSDService service, int errorCode);
}
