/*
 * Stand-in for Apple's Bonjour Java API (com.apple.dnssd) and the mDNS daemon behind it: an
 * in-process registry of services, shared by every caller in this JVM, that sends nothing on the
 * network. Only what this library calls is here.
 */
package com.apple.dnssd;

/** A service registered with DNSSD.register. */
public interface DNSSDRegistration extends DNSSDService {
}
