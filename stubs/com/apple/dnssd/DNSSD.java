/*
 * Stand-in for Apple's Bonjour Java API (com.apple.dnssd) and the mDNS daemon behind it: an
 * in-process registry of services, shared by every caller in this JVM, that sends nothing on the
 * network. Only what this library calls is here.
 */
package com.apple.dnssd;

import java.util.Vector;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Registers, browses and resolves services. Every callback comes later on one thread of its own, in
 * the order of the changes, as the daemon's replies do; none comes after its service was stopped.
 */
public class DNSSD {

	static final String DOMAIN = "local.";
	/** Services run on this machine, so a resolve gives a host name that reaches it over loopback. */
	static final String HOST_NAME = "localhost";
	/** The error code for a resolve of a service that is not registered. */
	static final int NO_SUCH_NAME = -65538;

	static Vector<Handle> services = new Vector<Handle>();
	static Vector<Handle> browsers = new Vector<Handle>();

	static Executor replies = Executors.newSingleThreadExecutor(task -> {
		Thread thread = new Thread(task, "DNSSD replies");
		thread.setDaemon(true);
		return thread;
	});

	/** A registered service or a browse or resolve in progress. */
	static class Handle implements DNSSDRegistration {
		String name;
		String type;
		int port;
		BrowseListener browseListener;
		volatile boolean stopped = false;

		public void stop() {
			synchronized (DNSSD.class) {
				if (stopped)
					return;
				stopped = true;
				browsers.remove(this);
				if (services.remove(this))
					for (Handle browser : browsers)
						if (browser.type.equals(type))
							reply(browser, () -> browser.browseListener.serviceLost(browser, 0, 0,
									name, type + ".", DOMAIN));
			}
		}
	}

	/** Runs the callback on the reply thread unless the handle is stopped by then. */
	static void reply(Handle handle, Runnable callback) {
		replies.execute(() -> {
			if (!handle.stopped)
				callback.run();
		});
	}

	/** The type without the trailing dot that Bonjour's replies put on it. */
	static String typeOf(String regType) {
		return regType.endsWith(".") ? regType.substring(0, regType.length() - 1) : regType;
	}

	static synchronized Handle find(String name, String type) {
		for (Handle service : services)
			if (service.name.equals(name) && service.type.equals(type))
				return service;
		return null;
	}

	static void tellFound(Handle browser, Handle service) {
		reply(browser, () -> browser.browseListener.serviceFound(browser, 0, 0, service.name,
				service.type + ".", DOMAIN));
	}

	public static synchronized DNSSDRegistration register(String serviceName, String regType,
			int port, RegisterListener listener) throws DNSSDException {
		Handle service = new Handle();
		service.type = typeOf(regType);
		service.port = port;
		service.name = serviceName;
		// A name already taken for this type is numbered, as the daemon keeps names unique.
		for (int n = 2; find(service.name, service.type) != null; n++)
			service.name = serviceName + " (" + n + ")";
		services.add(service);
		reply(service, () -> listener.serviceRegistered(service, 0, service.name,
				service.type + ".", DOMAIN));
		for (Handle browser : browsers)
			if (browser.type.equals(service.type))
				tellFound(browser, service);
		return service;
	}

	public static synchronized DNSSDService browse(String regType, BrowseListener listener)
			throws DNSSDException {
		Handle browser = new Handle();
		browser.type = typeOf(regType);
		browser.browseListener = listener;
		browsers.add(browser);
		for (Handle service : services)
			if (service.type.equals(browser.type))
				tellFound(browser, service);
		return browser;
	}

	/**
	 * Looks the service up when the reply is due, so a service stopped before that fails. Waits for
	 * a browse to queue all its services first.
	 */
	public static synchronized DNSSDService resolve(int flags, int ifIndex, String serviceName,
			String regType, String domain, ResolveListener listener) throws DNSSDException {
		Handle resolver = new Handle();
		reply(resolver, () -> {
			// The host name is always "localhost" and the TXT record empty here, unlike Bonjour,
			// which gives the service's own host name and TXT record.
			Handle service = find(serviceName, typeOf(regType));
			if (service == null)
				listener.operationFailed(resolver, NO_SUCH_NAME);
			else
				listener.serviceResolved(resolver, 0, ifIndex,
						fullName(serviceName, regType, domain), HOST_NAME, service.port,
						new TXTRecord());
		});
		return resolver;
	}

	/** One name for one service, whether or not regType ends in a dot. */
	public static String constructFullName(String serviceName, String regType, String domain)
			throws DNSSDException {
		return fullName(serviceName, regType, domain);
	}

	static String fullName(String serviceName, String regType, String domain) {
		// Dots and backslashes in the service name are not escaped here, unlike Bonjour's full
		// names.
		return serviceName + "." + typeOf(regType) + "." + domain;
	}
}
