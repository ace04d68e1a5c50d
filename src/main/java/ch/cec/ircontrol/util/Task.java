package ch.cec.ircontrol.util;

import java.io.IOException;

/**
 * Unit of work with hooks called before and after run.
 */
public interface Task {
	
	public void onStart();
	public void run() throws IOException, InterruptedException;
	public void onFinish();

}
