/*
 * Builds control pages from XML through a full app start on a 1280 x 800 landscape mdpi screen
 * with native graphics. It checks where widgets land and how they scale, which actions run on
 * press, hold and cancel, page navigation, and widgets written with toXmlElement and read back by
 * a second PageBuilder. It also checks event-driven attribute changes, video frames and view
 * links. A listener added in show and removed in tearDown records every EventBus event, and count
 * tallies them by property. Actions and event handling finish off the test thread, so most checks
 * poll with AppRun.waitFor.
 */
package ch.cec.ircontrol.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ch.cec.ircontrol.AppRun;
import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.MainActivity;
import ch.cec.ircontrol.TabControlpageActivity;
import ch.cec.ircontrol.action.CommandAction;
import ch.cec.ircontrol.browse.Loader;
import ch.cec.ircontrol.browse.PageBuilder;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventBus;
import ch.cec.ircontrol.event.EventListener;
import ch.cec.ircontrol.setup.dialogs.DialogRun;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.video.VideoSurfaceView;
import ch.cec.ircontrol.widget.shift.ShiftImageButton;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

import devices.MjpegCamera;
import devices.ShadowSurfaceViewStandIn;

/**
 * Page files built by PageBuilder into widgets and views, as the page activity builds them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageWidgetsTest {

	private MainActivity activity;
	private View root;
	private PageBuilder page;
	/**
	 * Synchronized because events arrive from other threads; count still locks the list while
	 * iterating, since a synchronized list does not guard iteration by itself.
	 */
	private final List<Event> events = Collections.synchronizedList(new ArrayList<Event>());
	private final EventListener recorder = new EventListener() {
		@Override
		public void onEvent(Event event) {
			events.add(event);
		}
	};

	@After
	public void tearDown() {
		EventBus.removeListener(recorder);
	}

	/** A 40 x 20 picture in the files folder, as a picture upload leaves it. */
	private static void savePicture(String path) throws Exception {
		// The path is relative to the app's files folder, so "pic/tv.png" lands in a "pic"
		// subfolder, which mkdirs creates first.
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), path);
		file.getParentFile().mkdirs();
		// The 40 x 20 size lets tests recognise the loaded picture by a width of 40 or a height of
		// 20.
		Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/**
	 * The page list the app reads on start: three Normal pages of 1280 x 800 and a View page
	 * "Remote" of 400 x 400.
	 */
	private static final String PAGES = "<?xml version='1.0' encoding='UTF-8'?>\n<Items>\n"
			+ "<Page><name>Main</name><file>Main.xml</file><type>Normal</type>"
			+ "<basePageWidth>1280</basePageWidth><basePageHeight>800</basePageHeight></Page>\n"
			+ "<Page><name>Kitchen</name><file>Kitchen.xml</file><type>Normal</type>"
			+ "<basePageWidth>1280</basePageWidth><basePageHeight>800</basePageHeight></Page>\n"
			+ "<Page><name>Bath</name><file>Bath.xml</file><type>Normal</type>"
			+ "<basePageWidth>1280</basePageWidth><basePageHeight>800</basePageHeight></Page>\n"
			+ "<Page><name>Remote</name><file>Remote.xml</file><type>View</type>"
			+ "<basePageWidth>400</basePageWidth><basePageHeight>400</basePageHeight></Page>\n"
			+ "</Items>\n";

	/**
	 * Saves items as the main page (beside the page list of an installed app) and starts the app,
	 * which builds the main page through its PageBuilder.
	 */
	private void show(String items) throws Exception {
		// Writes all page files before the app starts, so the main page is built from these items
		// on start.
		AppRun.writeFile("IRControl.xml", "<?xml version='1.0' encoding='UTF-8'?>\n<Items>\n</Items>\n");
		AppRun.writeFile("Pages.xml", PAGES);
		AppRun.writeFile("Main.xml", "<?xml version='1.0' encoding='UTF-8'?>\n<Items>\n<basePageWidth>1280</basePageWidth>"
				+ "<basePageHeight>800</basePageHeight><type>Normal</type>\n" + items + "</Items>\n");
		AppRun.writeFile("Kitchen.xml", "<?xml version='1.0' encoding='UTF-8'?>\n<Items>\n</Items>\n");
		// Stores the running app's version and an accepted privacy policy, so start reads the
		// current version and the accepted flag.
		RuntimeEnvironment.getApplication().getSharedPreferences("IRControlSettings", Context.MODE_PRIVATE).edit()
				.putFloat("Version", Float.parseFloat(IRControlApplication.getVersion()))
				.putBoolean("privacyPolicyAccepted[0]", true).commit();
		activity = AppRun.start();
		// Each getNextStartedActivity call takes one queued intent off and returns null once none
		// are left. Draining them here means later checks see only activities the page itself
		// opens.
		while (shadowOf(activity).getNextStartedActivity() != null) {
			// activities the start itself opened are not the page's doing
		}
		// The controller is the PageBuilder that built the main page; root is the activity's page
		// view.
		page = activity.getController();
		root = activity.getView();
		// The listener is added only after start, so events fired while starting are not counted.
		EventBus.addListener(recorder);
	}

	/**
	 * Builds a page of its own from widgets' saved XML, as a saved page is read again.
	 */
	private PageBuilder readBack(String xml) throws Exception {
		// Uses the shown page's screen metrics and a MAIN loader, and builds into a detached
		// RelativeLayout so the shown page is left unchanged.
		PageBuilder copyPage = new PageBuilder(page.getScreenMetrics(), new Loader(Loader.Mode.MAIN));
		copyPage.buildFromString(page.getScreenMetrics(), new RelativeLayout(activity), "<Items>\n" + xml + "</Items>\n");
		return copyPage;
	}

	/**
	 * Horizontal values scale with scaleSize and vertical ones with scalePercent; the expected
	 * page units are scaled and compared with the view's layout margins and size.
	 */
	private void assertBounds(View view, int x, int y, int width, int height) {
		ScreenLayout m = page.getScreenMetrics();
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) view.getLayoutParams();
		assertEquals(m.scaleSize(x), p.leftMargin);
		assertEquals(m.scalePercent(y), p.topMargin);
		assertEquals(m.scaleSize(width), p.width);
		assertEquals(m.scalePercent(height), p.height);
	}

	private int count(String property) {
		int n = 0;
		synchronized (events) {
			for (Event e : events)
				if (property.equals(e.getProperty()))
					n++;
		}
		return n;
	}

	/**
	 * A touch at (5, 5) whose down time and event time are both now.
	 */
	private static MotionEvent touch(int action) {
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, 5, 5, 0);
	}

	/**
	 * A COMMAND action that fires a "sendevent" with this property and value 1; trigger is
	 * inserted into the tag as given, for example ' trigger="timing" delay="50"'.
	 */
	private static String sendEvent(String trigger, String property) {
		return "<Action type=\"COMMAND\"" + trigger + "><command>sendevent</command><param>" + property
				+ "</param><value>1</value></Action>";
	}

	private static String box(int x, int y, int w, int h) {
		return "<x>" + x + "</x><y>" + y + "</y><width>" + w + "</width><height>" + h + "</height>";
	}

	@Test
	public void pageRendersItsWidgetsAtTheirPositionsWithTheirTextsAndImages() throws Exception {
		savePicture("pic/tv.png");
		show("<TextButton id=\"power\">" + box(10, 20, 200, 60) + "<text>Power</text><size>20</size></TextButton>\n"
				+ "<ImageButton id=\"tv\">" + box(220, 20, 100, 100) + "<bitmap>pic/tv.png</bitmap></ImageButton>\n"
				+ "<ImageButton id=\"tvtext\">" + box(330, 20, 200, 100)
				+ "<bitmap>pic/tv.png</bitmap><bitmappos>top</bitmappos><text>TV</text></ImageButton>\n"
				+ "<ImageView id=\"logo\">" + box(540, 20, 150, 100) + "<bitmap>pic/tv.png</bitmap></ImageView>\n"
				+ "<Text id=\"title\">" + box(10, 140, 300, 50) + "<text>Living Room</text><size>24</size></Text>\n"
				+ "<PageMenu id=\"menu\">" + box(700, 20, 300, 400) + "</PageMenu>\n"
				+ "<NavigatorPad id=\"pad\">" + box(10, 200, 300, 300) + "</NavigatorPad>\n"
				+ "<Slider id=\"volume\">" + box(330, 200, 100, 282) + "</Slider>\n"
				+ "<Composite id=\"group\">" + box(450, 200, 240, 120)
				+ "<Items><TextButton>" + box(5, 5, 100, 40) + "<text>Inner</text></TextButton></Items></Composite>\n");

		assertBounds(AppRun.findByText(root, "Power"), 10, 20, 200, 60);

		ImageButton tv = (ImageButton) ((ImageButtonWidget) page.findWidget("tv")).getView();
		assertBounds(tv, 220, 20, 100, 100);
		// A width of 40 shows the button carries the picture saved above.
		assertEquals(40, ((BitmapDrawable) tv.getDrawable()).getBitmap().getWidth());

		// With text set, the image button's view is used as a TextView here, and the picture sits
		// in slot 1 of the compound drawables, the top slot, as bitmappos "top" asks.
		TextView tvText = (TextView) ((ImageButtonWidget) page.findWidget("tvtext")).getView();
		assertBounds(tvText, 330, 20, 200, 100);
		assertEquals("TV", tvText.getText().toString());
		assertNotNull(tvText.getCompoundDrawables()[1]);

		ImageView logo = ((ImageWidget) page.findWidget("logo")).getImageView();
		assertBounds(logo, 540, 20, 150, 100);
		assertEquals(20, ((BitmapDrawable) logo.getDrawable()).getBitmap().getHeight());

		assertBounds(AppRun.findByText(root, "Living Room"), 10, 140, 300, 50);

		View menu = page.findWidget("menu").getView();
		assertBounds(menu, 700, 20, 300, 400);
		// The page menu lists pages from Pages.xml, so "Kitchen" is among its texts.
		assertNotNull(AppRun.findByText(menu, "Kitchen"));

		View pad = page.findWidget("pad").getView();
		assertBounds(pad, 10, 200, 300, 300);
		assertNotNull(AppRun.findByText(pad, "OK"));

		// The slider has no text to find it by, so the page layout's children are searched for an
		// ImageButton at the slider's scaled x 330 and y 200.
		boolean sliderFound = false;
		ViewGroup pageLayout = (ViewGroup) AppRun.findByText(root, "Power").getParent();
		for (int i = 0; i < pageLayout.getChildCount(); i++) {
			View child = pageLayout.getChildAt(i);
			RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) child.getLayoutParams();
			if (child instanceof ImageButton && p.leftMargin == page.getScreenMetrics().scaleSize(330)
					&& p.topMargin == page.getScreenMetrics().scalePercent(200))
				sliderFound = true;
		}
		assertTrue(sliderFound);

		ViewGroup group = (ViewGroup) page.findWidget("group").getView();
		assertBounds(group, 450, 200, 240, 120);
		// The inner button's bounds are its own box, relative to the composite.
		assertBounds(AppRun.findByText(group, "Inner"), 5, 5, 100, 40);
	}

	@Test
	public void pressingAButtonRunsItsActionAndHoldingOneRepeatsIt() throws Exception {
		savePicture("pic/up.png");
		show("<TextButton>" + box(10, 10, 200, 60) + "<text>Mute</text>" + sendEvent("", "mute") + "</TextButton>\n"
				+ "<ImageButton id=\"up\">" + box(10, 100, 80, 80) + "<bitmap>pic/up.png</bitmap>"
				+ sendEvent(" trigger=\"timing\" delay=\"50\"", "volumeup") + "</ImageButton>\n"
				+ "<ImageButton id=\"power\">" + box(100, 100, 80, 80) + "<bitmap>pic/up.png</bitmap>"
				+ sendEvent("", "power") + "</ImageButton>\n");

		AppRun.findByText(root, "Mute").performClick();
		// A count of exactly 1 shows that a single click sends once.
		AppRun.waitFor(() -> count("mute") == 1, 5000);
		page.findWidget("power").getView().performClick();
		AppRun.waitFor(() -> count("power") == 1, 5000);

		holdThenEnd(page.findWidget("up").getView(), MotionEvent.ACTION_UP);
		// Holding "up" must not have run the mute action again.
		assertEquals(1, count("mute"));
	}

	@Test
	public void cancelledPressOnATimingButtonStopsRepeating() throws Exception {
		show("<TextButton>" + box(10, 10, 200, 60) + "<text>Volume +</text>"
				+ sendEvent(" trigger=\"timing\" delay=\"50\"", "volumeup") + "</TextButton>\n");

		// the page's parent takes the gesture over, as a scroll does
		holdThenEnd(AppRun.findByText(root, "Volume +"), MotionEvent.ACTION_CANCEL);
	}

	/** Holds a volume-up button until it repeats, ends the press with this action and checks that no send follows. */
	private void holdThenEnd(View button, int endAction) throws Exception {
		// The button uses a timing trigger with delay 50, so holding it should repeat; at least
		// three sends prove it did.
		button.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
		AppRun.waitFor(() -> count("volumeup") >= 3, 5000);
		button.dispatchTouchEvent(touch(endAction));
		// The first pause lets a send already under way land before the count is taken. The second
		// pause checks that nothing more arrives within another 300 ms.
		Thread.sleep(200);
		int afterEnd = count("volumeup");
		Thread.sleep(300);
		assertEquals(afterEnd, count("volumeup"));
	}

	@Test
	public void pageMenuOpensTheChosenPage() throws Exception {
		show("<PageMenu id=\"menu\">" + box(0, 0, 300, 400) + "</PageMenu>\n");

		View menu = page.findWidget("menu").getView();
		// Bath must sit directly before Kitchen in the menu, although Pages.xml lists Kitchen
		// first.
		assertEquals(AppRun.texts(menu).indexOf("Bath"), AppRun.texts(menu).indexOf("Kitchen") - 1);
		AppRun.findByText(menu, "Kitchen").performClick();
		AppRun.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 5000);

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(TabControlpageActivity.class.getName(), started.getComponent().getClassName());
		// The page to show is passed to TabControlpageActivity in the "ControlFile" extra.
		assertEquals("Kitchen.xml", started.getSerializableExtra("ControlFile"));
	}

	@Test
	public void pageActionToAMissingPageFileStaysOnThePage() throws Exception {
		// Garden.xml is never written. The sendevent placed after the page action shows that the
		// actions still ran on past it.
		show("<TextButton>" + box(10, 10, 200, 60) + "<text>Garden</text>"
				+ "<Action type=\"Page\"><file>Garden.xml</file></Action>" + sendEvent("", "pressed") + "</TextButton>\n");

		AppRun.findByText(root, "Garden").performClick();
		AppRun.waitFor(() -> count("pressed") == 1, 5000);
		// Idles the main looper so any page start would already be queued before the check that
		// none was.
		shadowOf(Looper.getMainLooper()).idle();

		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void navigatorPadRunsOnlyTheActionsOfThePressedDirection() throws Exception {
		// The pad has one action triggered by "up" and one by "ok"; only the OK key is pressed.
		show("<NavigatorPad id=\"pad\">" + box(0, 0, 300, 300) + sendEvent(" trigger=\"up\"", "up")
				+ sendEvent(" trigger=\"ok\"", "ok") + "</NavigatorPad>\n");

		View pad = page.findWidget("pad").getView();
		AppRun.findByText(pad, "OK").performClick();
		AppRun.waitFor(() -> count("ok") == 1, 5000);
		// Gives a wrongly fired "up" action time to arrive before asserting it did not.
		SystemClock.sleep(200);

		assertEquals(0, count("up"));
	}

	@Test
	public void imageButtonWrittenBackIsReadAsTheSameButton() throws Exception {
		show("<ImageButton id=\"tv\" style=\"silver\">" + box(20, 30, 200, 100)
				+ "<bitmap>pic/tv.png</bitmap><pressedbitmap>pic/tvdown.png</pressedbitmap><bitmappos>right</bitmappos>"
				+ "<text>TV</text><size>18</size><imagewidth>40</imagewidth><imageheight>30</imageheight>"
				+ "<imagepadding>5</imagepadding>" + sendEvent("", "tv") + "</ImageButton>\n");
		ImageButtonWidget original = (ImageButtonWidget) page.findWidget("tv");

		String xml = original.toXmlElement("");
		PageBuilder copyPage = readBack(xml);
		ImageButtonWidget copy = (ImageButtonWidget) copyPage.findWidget("tv");

		assertEquals("silver", copy.getStyle());
		assertEquals(20, copy.getX());
		assertEquals(100, copy.getHeight());
		assertEquals("pic/tv.png", copy.getBitmapPath());
		assertEquals("pic/tvdown.png", copy.getPressedBitmapPath());
		assertEquals("right", copy.getBitmapPos());
		assertEquals("TV", copy.getText());
		assertEquals(18, copy.getTextSize());
		assertEquals(40, copy.getImageWidth());
		assertEquals(30, copy.getImageHeight());
		assertEquals(5, copy.getImagePadding());
		assertEquals(1, copy.getActionArray().length);
		// With text set, the button is not built as an ImageButton, the same as "tvtext" in the
		// rendering test.
		assertFalse(copy.getView() instanceof ImageButton);
	}

	@Test
	public void powerSwitchWrittenBackKeepsItsImagesAndPowerDevice() throws Exception {
		// "lamp" sets all three images and a power device; "bulb" sets only type "button".
		show("<PowerSwitchMyStrom id=\"lamp\">" + box(20, 30, 80, 80) + "<bitmapon>pic/on.png</bitmapon>"
				+ "<bitmapoff>pic/off.png</bitmapoff><bitmapout>pic/out.png</bitmapout><powerdevice>plug</powerdevice>"
				+ "</PowerSwitchMyStrom>\n"
				+ "<PowerSwitchMyStrom id=\"bulb\">" + box(120, 30, 80, 80) + "<type>button</type></PowerSwitchMyStrom>\n");

		String xml = page.findWidget("lamp").toXmlElement("") + page.findWidget("bulb").toXmlElement("");
		PageBuilder copyPage = readBack(xml);
		PowerSwitch lamp = (PowerSwitch) copyPage.findWidget("lamp");
		PowerSwitch bulb = (PowerSwitch) copyPage.findWidget("bulb");

		assertEquals("pic/on.png", lamp.getBitmapOn());
		assertEquals("pic/off.png", lamp.getBitmapOff());
		assertEquals("pic/out.png", lamp.getBitmapOut());
		assertEquals("plug", lamp.getPowerDevice());
		assertTrue(bulb.getButton());
		// Elements the source never had come back as null after the round trip.
		assertNull(bulb.getBitmapOn());
		assertNull(bulb.getPowerDevice());
	}

	@Test
	public void waitStateAndScrollViewWrittenBackAreReadAsTheSameWidgets() throws Exception {
		show("<WaitState id=\"wait\">" + box(20, 30, 80, 80) + "</WaitState>\n"
				+ "<ScrollView id=\"list\">" + box(120, 30, 300, 200) + "</ScrollView>\n");

		String xml = page.findWidget("wait").toXmlElement("") + page.findWidget("list").toXmlElement("");
		PageBuilder copyPage = readBack(xml);

		assertTrue(copyPage.findWidget("wait") instanceof ProgressWidget);
		assertTrue(copyPage.findWidget("list") instanceof PowerSwitchMyStrom);
	}

	@Test
	public void tabButtonWithABackgroundImageShowsTheImage() throws Exception {
		savePicture("pic/tv.png");
		show("<TabControl id=\"tabs\">" + box(10, 10, 600, 400) + "<orientation>top</orientation>"
				+ "<tab><view>Kitchen.xml</view><ImageButton>" + box(0, 0, 140, 60)
				+ "<bitmap>pic/tv.png</bitmap><bitmappos>background</bitmappos></ImageButton></tab></TabControl>\n");

		boolean imageShown = false;
		for (ImageView view : DialogRun.find(root, ImageView.class)) {
			if (!(view instanceof ImageButton) && view.getDrawable() instanceof BitmapDrawable) {
				assertEquals(RelativeLayout.LayoutParams.MATCH_PARENT, view.getLayoutParams().width);
				imageShown = true;
			}
		}
		assertTrue(imageShown);
	}

	@Test
	public void commandValueWithAnAmpersandIsWrittenBackReadably() throws Exception {
		// The XML holds "R&amp;B", so the value read is "R&B". toXmlElement must escape it again,
		// or the read-back would fail or change it.
		show("<ImageButton id=\"genre\">" + box(20, 30, 200, 100) + "<bitmap>pic/tv.png</bitmap><text>Genre</text>"
				+ "<Action type=\"COMMAND\"><command>sendevent</command><param>genre</param><value>R&amp;B</value></Action>"
				+ "</ImageButton>\n");

		String xml = page.findWidget("genre").toXmlElement("");
		PageBuilder copyPage = readBack(xml);

		CommandAction action = (CommandAction) copyPage.findWidget("genre").getActionArray()[0];
		assertEquals("R&B", action.getValue());
	}

	@Test
	public void compositeIgnoresAnEmptyPositionAndTakesTheNextOne() throws Exception {
		// The OnEvent sets the composite's x to each "move" event's value through "#value".
		show("<Composite id=\"group\">" + box(450, 200, 240, 120)
				+ "<OnEvent><property>move</property><attribute><id>x</id><value>#value</value></attribute></OnEvent>"
				+ "<Items><TextButton>" + box(5, 5, 100, 40) + "<text>Inner</text></TextButton></Items></Composite>\n");
		Widget group = page.findWidget("group");

		// An empty value comes first. The wait, sleep and idle let any effect of it settle before
		// "40" is sent, so only the second event can move the group.
		EventBus.fire(new Event(null, "move", ""));
		AppRun.waitFor(() -> count("move") == 1, 5000);
		SystemClock.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		EventBus.fire(new Event(null, "move", "40"));
		AppRun.waitFor(() -> group.getX() == 40, 5000);

		// Only x changes; y, width and height keep their saved values.
		assertBounds(group.getView(), 40, 200, 240, 120);
	}

	@Test
	public void buttonTextsWithMarkupCharactersAreWrittenBackReadably() throws Exception {
		show("<ImageButton id=\"tv\">" + box(20, 30, 200, 100) + "<bitmap>pic/tv.png</bitmap><text>Tom &amp; Jerry</text></ImageButton>\n"
				+ "<TextButton id=\"vol\">" + box(20, 150, 200, 60) + "<text>Vol &lt;&gt;</text></TextButton>\n");

		String xml = page.findWidget("tv").toXmlElement("") + page.findWidget("vol").toXmlElement("");
		PageBuilder copyPage = readBack(xml);

		assertEquals("Tom & Jerry", ((ImageButtonWidget) copyPage.findWidget("tv")).getText());
		assertEquals("Vol <>", ((TextButtonWidget) copyPage.findWidget("vol")).getText());
	}

	@Test
	public void copiedWebViewWithAQueryUrlIsWrittenBackReadably() throws Exception {
		show("<WebView id=\"web\">" + box(20, 30, 400, 300) + "<url>http://127.0.0.1/status?room=1&amp;view=2</url>"
				+ "<webviewhandler><type>call</type><function>tv</function>" + sendEvent("", "tv") + "</webviewhandler>"
				+ "</WebView>\n");

		// the copy the editor's copy and paste makes, written back as the page's save does
		String xml = page.findWidget("web").clone().toXmlElement("");
		PageBuilder copyPage = readBack(xml);
		WebViewWidget copy = (WebViewWidget) copyPage.getWidgets()[0];

		// The read-back URL has a plain "&", so the escaped "&amp;" was written once and decoded
		// once.
		assertEquals("http://127.0.0.1/status?room=1&view=2", copy.getUrl());
		assertEquals(1, copy.getHandlers().length);
		assertEquals("tv", copy.getHandlers()[0].getFunction());
		assertEquals(1, copy.getHandlers()[0].getActions().length);
	}

	@Test
	@Config(shadows = ShadowSurfaceViewStandIn.class)
	public void videoViewShowsTheFramesOfItsStream() throws Exception {
		// The camera serves frames of colour 0x00FF00; try-with-resources closes it after the
		// widget is destroyed inside the block.
		try (MjpegCamera camera = new MjpegCamera(20, 0x00FF00)) {
			show("<VideoView id=\"cam\">" + box(10, 10, 320, 240) + "<videourl>http://127.0.0.1:" + camera.getPort()
					+ "/video</videourl></VideoView>\n");
			// The surface view appears only after the widget connects, so it is waited for before
			// its shadow is taken.
			AppRun.waitFor(() -> !DialogRun.find(root, VideoSurfaceView.class).isEmpty(), 5000);
			ShadowSurfaceViewStandIn surface = Shadow.extract(DialogRun.find(root, VideoSurfaceView.class).get(0));

			AppRun.waitFor(() -> {
				Bitmap frame = surface.getShownFrame();
				// A centre pixel whose green channel is above 240 shows a frame from the stream
				// was drawn.
				return frame != null && Color.green(frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2)) > 240;
			}, 5000);
			page.findWidget("cam").destroy();
		}
	}

	@Test
	public void textInAViewHalfAsHighAsItsPageIsHalfAsLarge() throws Exception {
		// Remote.xml is a 400 x 400 View page, while the ViewLink below shows it in a 400 x 200
		// box. The page is scaled to half, so text of size 20 inside should be half the size of
		// the same text outside, within one pixel.
		AppRun.writeFile("Remote.xml", "<?xml version='1.0' encoding='UTF-8'?>\n<Items>\n<basePageWidth>400</basePageWidth>"
				+ "<basePageHeight>400</basePageHeight><type>View</type>\n"
				+ "<Text>" + box(0, 0, 400, 100) + "<text>Inside</text><size>20</size></Text>\n</Items>\n");
		show("<Text>" + box(500, 0, 400, 100) + "<text>Outside</text><size>20</size></Text>\n"
				+ "<ViewLink id=\"remote\">" + box(0, 0, 400, 200) + "<view>Remote.xml</view></ViewLink>\n");

		float outside = ((TextView) AppRun.findByText(root, "Outside")).getTextSize();
		float inside = ((TextView) AppRun.findByText(root, "Inside")).getTextSize();
		assertEquals(outside / 2, inside, 1f);
	}

	@Test
	public void viewLinkToAPageOutsideThePageListShowsItsText() throws Exception {
		// Lounge.xml is not in Pages.xml and states no base size, yet its text must still appear
		// through the ViewLink.
		AppRun.writeFile("Lounge.xml", "<?xml version='1.0' encoding='UTF-8'?>\n<Items>\n"
				+ "<Text>" + box(0, 0, 400, 100) + "<text>Lounge</text><size>20</size></Text>\n</Items>\n");
		show("<ViewLink id=\"remote\">" + box(0, 0, 400, 200) + "<view>Lounge.xml</view></ViewLink>\n");

		AppRun.waitFor(() -> AppRun.findByText(root, "Lounge") != null, 5000);
	}

	@Test
	public void reloadedViewLinkReleasesThePicturesOfItsPreviousPage() throws Exception {
		savePicture("pic/tv.png");
		AppRun.writeFile("Remote.xml", "<?xml version='1.0' encoding='UTF-8'?>\n<Items>\n<basePageWidth>400</basePageWidth>"
				+ "<basePageHeight>400</basePageHeight><type>View</type>\n"
				+ "<ImageButton>" + box(0, 0, 100, 100) + "<bitmap>pic/tv.png</bitmap></ImageButton>\n</Items>\n");
		// The OnEvent runs "reload()" on the view link whenever "again" is fired.
		show("<ViewLink id=\"remote\">" + box(0, 0, 400, 200) + "<view>Remote.xml</view>"
				+ "<OnEvent><property>again</property><attribute><id>process</id><value>reload()</value></attribute></OnEvent></ViewLink>\n");
		AppRun.waitFor(() -> DialogRun.find(root, ShiftImageButton.class).size() == 1
				&& DialogRun.find(root, ShiftImageButton.class).get(0).getDrawable() != null, 5000);
		// The button and its bitmap are kept from before the reload, so the test can check the old
		// button is detached, exactly one new one is shown and the old bitmap was recycled.
		ImageView before = DialogRun.find(root, ShiftImageButton.class).get(0);
		Bitmap shown = ((BitmapDrawable) before.getDrawable()).getBitmap();

		EventBus.fire(new Event(null, "again", "1"));
		AppRun.waitFor(() -> before.getParent() == null, 5000);

		assertEquals(1, DialogRun.find(root, ShiftImageButton.class).size());
		assertTrue(shown.isRecycled());
	}

	@Test
	public void pageIndicatorColourChangedByAnEventRecoloursTheDots() throws Exception {
		show("<Tab><file>Kitchen.xml</file></Tab>\n"
				+ "<OnEvent><property>night</property><attribute><id>pageindicator.on.color</id><value>#00FF00</value></attribute></OnEvent>\n");
		// The page indicator starts with two dots for this page setup.
		ViewGroup indicator = (ViewGroup) activity.findViewById(R.id.pageindicator);
		assertEquals(2, indicator.getChildCount());

		EventBus.fire(new Event(null, "night", "1"));
		// After the event, the first dot's background must be green while the count stays at two,
		// so the dots were recoloured, not added.
		AppRun.waitFor(() -> indicator.getChildCount() == 2
				&& ((ColorDrawable) indicator.getChildAt(0).getBackground()).getColor() == Color.GREEN, 5000);
	}

	@Test
	public void headerColourChangedByAnEventIsShownWithoutAFurtherEvent() throws Exception {
		show("<Header><Items><bgcolor>#102030</bgcolor>"
				+ "<OnEvent><property>dark</property><attribute><id>bgcolor</id><value>#000000</value></attribute></OnEvent></Items></Header>\n");
		View header = activity.findViewById(R.id.titlelayout);
		// The saved colour #102030 is shown fully opaque, as 0xFF102030.
		AppRun.waitFor(() -> header.getBackground() instanceof ColorDrawable
				&& ((ColorDrawable) header.getBackground()).getColor() == 0xFF102030, 5000);

		EventBus.fire(new Event(null, "dark", "1"));
		// The new colour must appear from this one event alone, with no second event to trigger a
		// redraw.
		AppRun.waitFor(() -> ((ColorDrawable) header.getBackground()).getColor() == Color.BLACK, 5000);
	}

	@Test
	public void scrollViewShowsItsContentAtItsOwnCorner() throws Exception {
		show("<ScrollView id=\"list\">" + box(300, 200, 300, 200)
				+ "<Items><Text>" + box(0, 0, 100, 40) + "<text>First</text></Text></Items></ScrollView>\n");
		// Draws a frame so the views are laid out and their screen locations are real. The text at
		// (0, 0) inside the scroll view must then share its top-left corner on screen.
		AppRun.drawFrame(activity);
		int[] list = new int[2];
		int[] first = new int[2];
		DialogRun.find(root, ScrollView.class).get(0).getLocationOnScreen(list);
		AppRun.findByText(root, "First").getLocationOnScreen(first);

		assertEquals(list[0], first[0]);
		assertEquals(list[1], first[1]);
	}
}
