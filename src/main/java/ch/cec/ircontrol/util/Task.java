package ch.cec.ircontrol.util;

import java.io.IOException;

/**
 * Unit of work with hooks called when run throws and after it returns.
 */
public interface Task {
	
	public void onError();
	public void run() throws IOException, InterruptedException;
	public void onFinish();

}
