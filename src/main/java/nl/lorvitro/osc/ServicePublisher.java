package nl.lorvitro.osc;

import com.apple.dnssd.DNSSD;
import com.apple.dnssd.DNSSDException;
import com.apple.dnssd.DNSSDRegistration;
import com.apple.dnssd.DNSSDService;
import com.apple.dnssd.RegisterListener;

import java.util.Vector;

/**
 * <p>This class handles the naming and publishing of OSC ports over Bonjour (if available).  A 
 * program can use this class to publish to the network that it is running an OSC server at a port.
 * 
 * <p>To use this class, a programmer must make a ServicePublisherListener and pass the listener 
 * to the constructor. Then, to actually publish the service, doRegistration() must be called with 
 * a name for the port and a port number. If another port has already been registered to this 
 * instance of ServicePublisher, that registration will be cancelled.
 * 
 * @see nl.lorvitro.osc.ServicePublisherListener
 */
public class ServicePublisher implements RegisterListener {
	/**
	 * Not read or written anywhere in this library.
	 */
	Vector<DNSSDRegistration> registrationsToStop = new Vector<DNSSDRegistration>(0, 1);
	String name = "no name";
	int port = -1;
	ServicePublisherListener listener = null;
	String type = null;
	/**
	 * Set when a new name or port arrives while a registration is still in flight;
	 * serviceRegistered then drops that result and registers again.
	 */
	boolean registrationPending = false;
	DNSSDRegistration currentRegistration = null;
	DNSSDRegistration startedRegistration = null;
	
	public ServicePublisher(String serviceType, ServicePublisherListener listener) {
		this.type = serviceType;
		this.listener = listener;
	}
	
	/**
	 * If the service is already registered it will be re-registered with the new name and port.
	 * If the service is in the process of being registered it will be re-registered after it is done.
	 * @param name The name to publish
	 * @param port The port to publish
	 */
	public void doRegistration(String name, int port) {
		this.name = name;
		this.port = port;
		
		// Withdraws the finished registration right away; one that is still in flight can only be
		// replaced once its callback arrives.
		if (currentRegistration != null) {
			currentRegistration.stop();
			currentRegistration = null;
		}
		
		if (startedRegistration == null) {
			startedRegistration = startRegistration(name, port);
		} else {
			registrationPending = true;
		}
	}
	
	/**
	 * Returns null when Bonjour is unavailable or registration fails, and reports this through the
	 * listener. A null return lets the next doRegistration start immediately.
	 */
	private DNSSDRegistration startRegistration(String serviceName, int port) {
		try {
			return DNSSD.register(serviceName, type, port, this);
		} catch (DNSSDException e) {
			listener.errorFound("Error registering to DNSSD");
			e.printStackTrace();
		} catch (UnsatisfiedLinkError e) {
			listener.errorFound("Error loading DNSSD");
		} catch (NoClassDefFoundError e) {
			listener.errorFound("Error loading DNSSD");
		}
		return null;
	}


	/* (non-Javadoc)
	 * @see com.apple.dnssd.RegisterListener#serviceRegistered(com.apple.dnssd.DNSSDRegistration, int, java.lang.String, java.lang.String, java.lang.String)
	 */
	public void serviceRegistered(DNSSDRegistration registration,
			int flags,
			String serviceName,
			String regType,
			String domain) {
		
		// The registration that just finished uses outdated values, so it is withdrawn and a new
		// one starts with the latest name and port.
		if (registrationPending) {
			registrationPending = false;
			registration.stop();
			startedRegistration = startRegistration(name, port);
		} else {
			startedRegistration = null;
			currentRegistration = registration;
			// Passes the name Bonjour actually granted, which may differ from the one requested.
			listener.registerDone(serviceName, port);
		}
	}


	/* (non-Javadoc)
	 * @see com.apple.dnssd.RegisterListener#operationFailed(com.apple.dnssd.DNSSDService, int)
	 */
	public void operationFailed(DNSSDService service, int errorCode) {
		// A registration that failed in flight is over, so the next doRegistration starts anew.
		if (service == startedRegistration) {
			startedRegistration = null;
			registrationPending = false;
		}
		listener.errorFound("Operation failed: " + service + ", " + errorCode);
	}
	
	public void stop() {
		if (currentRegistration != null) currentRegistration.stop();
		// Also cancels a registration that is still in flight, so nothing stays published after
		// stop().
		if (startedRegistration != null) startedRegistration.stop();
		currentRegistration = null;
		startedRegistration = null;
		registrationPending = false;
	}
}
