package ch.cec.ircontrol.util;

/**
 * Task base with empty start and finish hooks.
 */
public abstract class NoOpTask implements Task {

	@Override
	public void onStart() {
	}

	@Override
	public void onFinish() {
	}

}
