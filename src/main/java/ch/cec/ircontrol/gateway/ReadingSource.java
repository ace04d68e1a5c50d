package ch.cec.ircontrol.gateway;

/**
 * Define a Source who is able to read data
 * 
 * 
 */
public interface ReadingSource {
	
	/**
	 * Returns the current read level 
	 * 
	 * @return
	 */
	public abstract Float getLevel();

	/** 
	 * @return true, if the reading is active
	 */
	public abstract boolean isActive();

}
