package nl.lorvitro.osc;

/**
 * An interface for a listener used in conjunction with ServicePublisher. When a service is 
 * registered successfully, for instance, the service publisher will call the
 * registerDone() method on the listener. To use a ServicePublisher class, a programmer must
 * implement a ServicePublisherListener.
 * @see nl.lorvitro.osc.ServicePublisher
 */
public interface ServicePublisherListener {
	/**
	 * newName may differ from the requested name if Bonjour had to rename the service to keep it
	 * unique.
	 */
	public void registerDone(String newName, int newPort);
	public void errorFound(String errorMsg);
}
