package ch.cec.ircontrol.gateway;

/**
 * 
 * Provides textual status information
 * 
 */
public interface StatusSource {

	/**
	 * @param text
	 * @return the resolved text
	 */
	public String resolveText(String text);

	/**
	 * @return an error message
	 */
	public String getError();

	/**
	 * @return a state object
	 */
	public Object getState();
}
