/*
 * Test helpers around a Robolectric run of the app. start sends a Wi-Fi-connected broadcast,
 * builds MainActivity and waits for its controller; texts, findByText and click read and drive the
 * view tree. await and waitFor poll a condition, and waitFor also runs the main looper meanwhile.
 * loopbackDiscovery points network discovery at a local socket, and writeFile puts files into the
 * app's folder. The only state kept between calls is the discovery socket and the last click time
 * of each listener.
 */
package ch.cec.ircontrol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.itach.ItachGateway;
import ch.cec.ircontrol.net.Broadcaster;
import ch.cec.ircontrol.net.MulticastDnsService;
import ch.cec.ircontrol.upnp.UpnpGateway;

/** Starts the app's launcher under Robolectric and looks at what it shows (test support). */
public class AppRun {

	/** Polls the condition every 20 ms, without running the main looper, for up to 10 s. */
	public static void await(String what, Callable<Boolean> condition) throws Exception {
		await(what, condition, 10000);
	}

	/**
	 * Throws an AssertionError naming what once the deadline has passed, and any exception from
	 * condition propagates; a condition that is already true returns at once.
	 */
	public static void await(String what, Callable<Boolean> condition, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	/** Runs the main looper and lets the app's worker threads go on until cond holds. */
	public static void waitFor(BooleanSupplier cond, long timeoutMs) {
		// The deadline uses the wall clock, while each round moves the looper's clock by 100 ms,
		// so timeoutMs limits only the real waiting time.
		long end = System.currentTimeMillis() + timeoutMs;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out after " + timeoutMs + " ms");
			}
			// Moves Robolectric's clock forward 100 ms and runs the tasks now due, so delayed
			// posts and timeouts on the main thread fire.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				// A real sleep gives background threads time to post their results.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interruption becomes a test failure, so waitFor needs no throws clause.
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Draws the activity's window once after running the main looper for a frame; views that
	 * animate while drawn (the drawers) move on.
	 */
	public static void drawFrame(Activity activity) {
		// 16 ms is about one frame at 60 Hz of looper time before drawing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		View decor = activity.getWindow().getDecorView();
		// At least 1 by 1, because createBitmap rejects a zero width or height, as for a view that
		// has not been laid out.
		decor.draw(new Canvas(Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
				Bitmap.Config.ARGB_8888)));
	}

	/**
	 * Bound once to a free loopback port and kept for the whole run, so every test sends its
	 * discovery traffic to the same port.
	 */
	private static DatagramSocket discoverySink;

	/**
	 * Points the app's discovery at this machine: the broadcasts, mDNS queries and SSDP search go
	 * to a loopback socket that reads nothing, and the iTach beacons are received on loopback
	 * without joining their group. TestIRControlApplication does this before each test; a test
	 * that points a setting at its own responder does so afterwards.
	 */
	public static void loopbackDiscovery() {
		if (discoverySink == null) {
			try {
				// Port 0 lets the system choose a free port.
				discoverySink = new DatagramSocket(0, InetAddress.getLoopbackAddress());
			} catch (SocketException e) {
				throw new AssertionError(e);
			}
		}
		MulticastDnsService.setGroupAddress("127.0.0.1");
		MulticastDnsService.setPorts(discoverySink.getLocalPort(), 0);
		UpnpGateway.setSearchAddress("127.0.0.1", discoverySink.getLocalPort());
		Broadcaster.setBroadcastAddress("127.0.0.1");
		// Only the address changes; the discovery port stays as it was.
		ItachGateway.setDiscoveryAddress("127.0.0.1", ItachGateway.getDiscoveryPort());
	}

	/**
	 * Starts MainActivity and waits until it shows its first page. First the host holds the sticky
	 * broadcast of a phone whose Wi-Fi is connected (Robolectric sends none); the app's receiver,
	 * registered when the application was created, gets it before the app starts, as on a phone.
	 */
	public static MainActivity start() {
		// A connected Wi-Fi NetworkInfo, marked available, to carry in the sticky broadcast.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED);
		RuntimeEnvironment.getApplication().sendStickyBroadcast(
				new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi));
		// Runs the queued receiver call, so the app sees the connection before the activity is
		// built.
		shadowOf(Looper.getMainLooper()).idle();
		// setup takes the activity through create, start and resume and makes it visible.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		final MainActivity activity = controller.get();
		// The controller appears later than setup returns; waitFor keeps the looper running for up
		// to 20 s until it does.
		waitFor(() -> activity.getController() != null, 20000);
		// Runs the tasks that were posted after the controller appeared.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** The texts of all shown TextViews (buttons included) under view, in tree order. */
	public static List<String> texts(View view) {
		List<String> result = new ArrayList<String>();
		collect(view, result);
		return result;
	}

	private static void collect(View view, List<String> result) {
		// An invisible or gone view hides its whole subtree, so nothing under it is collected.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are skipped.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			result.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), result);
			}
		}
	}

	public static View findByText(View view, String text) {
		// Matches the exact whole text; unlike texts, it also searches hidden views, and the first
		// match in depth-first order wins.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = findByText(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		// Null when no TextView under view has that text.
		return null;
	}

	/**
	 * Weak keys let the listeners of discarded views be collected together with their last click
	 * time.
	 */
	private static final Map<View.OnClickListener, Long> lastClicks = new WeakHashMap<View.OnClickListener, Long>();

	/**
	 * Clicks the view as a user would. A ThrottledClickListener drops a click within 500 ms of wall
	 * clock time after its last one, and Robolectric's idling doesn't move that clock, so a second
	 * click on the same listener first waits out those 500 ms in real time.
	 */
	public static boolean click(View view) {
		View.OnClickListener listener = shadowOf(view).getOnClickListener();
		if (listener instanceof ThrottledClickListener) {
			Long last = lastClicks.get(listener);
			// 510 ms leaves a 10 ms margin over the 500 ms limit: a click made 200 ms ago means
			// sleeping 310 ms first.
			long wait = last == null ? 0 : last + 510 - System.currentTimeMillis();
			if (wait > 0) {
				try {
					Thread.sleep(wait);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			}
			// The time is recorded after any sleep, so the next click waits counting from this
			// one.
			lastClicks.put(listener, System.currentTimeMillis());
		}
		// Listeners that are not throttled are clicked without any wait; the result says whether a
		// listener handled the click.
		return view.performClick();
	}

	/** Writes a file into the app's files folder, as the app's own saving would leave it. */
	public static void writeFile(String path, String content) throws IOException {
		// path is relative to getFilesDir and may include folders; missing parent folders are
		// created first.
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), path);
		file.getParentFile().mkdirs();
		// FileWriter replaces any existing content and uses the platform's default charset;
		// try-with-resources closes it even when the write fails.
		try (FileWriter writer = new FileWriter(file)) {
			writer.write(content);
		}
	}
}
