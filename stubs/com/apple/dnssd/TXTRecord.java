/*
 * Stand-in for Apple's Bonjour Java API (com.apple.dnssd) and the mDNS daemon behind it: an
 * in-process registry of services, shared by every caller in this JVM, that sends nothing on the
 * network. Only what this library calls is here.
 */
package com.apple.dnssd;

/** The TXT record of a resolved service; this library only passes it along. */
public class TXTRecord {
}
