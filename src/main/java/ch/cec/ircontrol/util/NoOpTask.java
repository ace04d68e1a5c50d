package ch.cec.ircontrol.util;

/**
 * Task base with empty error and finish hooks.
 */
public abstract class NoOpTask implements Task {

	@Override
	public void onError() {
	}

	@Override
	public void onFinish() {
	}

}
