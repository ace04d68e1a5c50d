/*
 * Subclass of the application that points discovery at loopback and then runs the normal startup.
 */
package ch.cec.ircontrol;

/**
 * The application Robolectric creates for each test instead of IRControlApplication (it takes a
 * class named "Test" + the manifest's application class when there is one): the same app, with its
 * discovery pointed at loopback before it starts (test support).
 */
public class TestIRControlApplication extends IRControlApplication {

	@Override
	public void onCreate() {
		// This must come before super.onCreate, which starts the app.
		AppRun.loopbackDiscovery();
		super.onCreate();
	}
}
