/*
 * Gathers type ids and counts of the app's configured gateways, controls and setup pages and posts
 * them as small records to a remote collection service. Each public report method returns at once
 * unless reporting is enabled; otherwise it runs its work on ThreadPool. There, getInstance lazily
 * builds one shared client, logs it in and obtains an id once per installation. Every record goes
 * through insertRecord as XML carrying that id, a numeric record type and a payload, and most
 * payloads are built from encode's two-character pairs. The enabled state, the id and the time of
 * the last usage report are kept in the IRControlSettings preferences.
 */
package ch.cec.ircontrol.ccc;

import android.content.Context;
import android.content.SharedPreferences;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.api.service.ServiceClient;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.TargetRegistry;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.gateway.DeviceRegistry;
import ch.cec.ircontrol.gateway2.AuthenticatedServiceRequest;
import ch.cec.ircontrol.util.XmlUtils;
import ch.cec.ircontrol.setup.PageType2;
import ch.cec.ircontrol.setup.SetupPage2;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class CccReporter
{
	
	/**
	 * Cached flag read by the item, device, setup, event and message reports. It starts false and
	 * becomes true only through setEnabled, or when getInstance first runs after a start or usage
	 * report has passed its preference check.
	 */
	private static boolean enabled = false;

	// base of the two-character encoding
	private static final int radix = 61;
	private  CccReporter()
	{
		;
	}
	
	private ServiceClient client;
	/**
	 * Installation id sent with every record. It is taken from preferences or fetched from the
	 * service in init.
	 */
	private String cccId;
	private static CccReporter instance;
	
	
	private void insertRecord(int type, String data)
	{
		String queryString;
		queryString   = "<record><cccid>" + cccId + "</cccid>";
		queryString  += "<type>" + Integer.toString(type) + "</type>";
		queryString  += "<data>" + data           + "</data></record>";   
		
		AuthenticatedServiceRequest request;
		
		request = client.newRequest();
		request.addParam("command", "InsertCccRecord");
		request.addParam("data", queryString);
		
		request.execute();
		
		// The result element is parsed but its value is not used, so the outcome of the insert
		// does not reach any caller.
		XmlUtils.getChildText(client.parseDocument(request.getResponse()), "result");
		
	}

	/**
	 * 4 = Device type
	 * ----------------
	 */
	public static void reportItem(final Device2 device)
	{
		if (!enabled) return;
		
		ThreadPool.execute(new NoOpTask() {
			@Override
			public void run() {
				// The payload is the two-character code of the target id registered for the
				// device's class.
				getInstance().insertRecord(4, encode(
				TargetRegistry.getTargetId(device.getClass())));
				
			}}, "ccc4");
	}

	/**
	 * 3 = Gateway type
	 * ----------------
	 */
	public static void reportDevice(final BaseGateway2 gateway)
	{
		if (!enabled) return;
		
		ThreadPool.execute(new NoOpTask() {
			@Override
			public void run() {
				// The payload is the two-character code of the type id registered for the
				// gateway's class.
				getInstance().insertRecord(3, encode(
				DeviceRegistry.getTypeId(gateway.getClass())));
				
			}}, "ccc3");		
	}

	
	/**
	 * 5 = setup page type
	 * ---------------
	 */
	public static void reportSetup(final SetupPage2 page)
	{
		if (!enabled) return;
		
		ThreadPool.execute(new NoOpTask() {
			@Override
			public void run() {
				// Maps the page type string to 1 to 5, the same codes reportUsage uses for pages.
				// Normal also matches its toString form, and any other value is sent as 0, which
				// encodes to "aa".
				int id = 0;
				if (PageType2.Normal.name().equals(page.getPageType()) ||
					PageType2.Normal.toString().equals(page.getPageType())
					) id = 1;
				
				if (PageType2.Multi.name().equals(page.getPageType())) id = 2;
				
				if (PageType2.View.name().equals(page.getPageType())) id = 3;

				if (PageType2.Notification.name().equals(page.getPageType())) id = 4;
				
				if (PageType2.Widget.name().equals(page.getPageType())) id = 5;
				
				getInstance().insertRecord(5, encode(id));
			}}, "ccc4");
	}

	/**
	 * 7 = i message
	 * ----------------
	 */
	public static void reportEvent(final String event)
	{	
		if (!enabled) return;
		
		ThreadPool.execute(new NoOpTask() {
			@Override
			public void run() {
				getInstance().insertRecord(7, event);
			}}, "ccc7");
	}

	/**
	 * free message, recorded with type 7
	 * ----------------
	 */
	public static void reportMessage(final String message)
	{	
		if (!enabled) return;

		ThreadPool.execute(new NoOpTask() {
			@Override
			public void run() {
				getInstance().insertRecord(7, message);
			}}, "ccc6");
	}
	/**
	 * 1 = ctr version 
	 * ---------------------------------
	 */
	public static void reportStart()
	{
		// Reads the stored preference rather than the cached flag, so it reports even before
		// setEnabled has been called in this process.
		if (!isEnabled()) return;

		ThreadPool.execute(new NoOpTask() {
			@Override
			public void run() {
				// The payload is mode, version and installation time in milliseconds, joined by
				// hyphens.
				getInstance().insertRecord(
						1, 
						Integer.toString(IRControlApplication.getMode()) +"-" +
						IRControlApplication.getVersion()                + "-" +
						IRControlApplication.getInstance().getInstallationDate().getTime());
			}}, "ccc 1");
	}
		
	/**
	 * 2 = usage
	 * ---------------
	 */
	public static void reportUsage()
	{	
		if (!isEnabled()) return;
		
		ThreadPool.execute(new NoOpTask() {
			@Override
			public void run() {
		
				//return if the last usage report is younger than 5 days
				long lastTime;
				SharedPreferences settings;
				settings = IRControlApplication.getInstance().getSharedPreferences("IRControlSettings", Context.MODE_PRIVATE);
				lastTime = settings.getLong("ccclasttime", 0);
				// Five days is 432,000,000 ms. A stored value of 0 means no report yet, so the
				// first run always proceeds.
				if(lastTime + 5 * 24 * 60 *60 * 1000 >= new Date().getTime()) return;
				
				//gateways
				HashMap<Class, Integer> coll = new HashMap<Class, Integer>();
				// Counts gateways per concrete class; classes without a registered type id are
				// dropped below. For example, two gateways whose class has id 3 give "ad" + "ac" =
				// "adac".
				for (BaseGateway2 device : DeviceStore.getInstance().getGateways())
				{
					if (coll.get(device.getClass()) == null) coll.put(device.getClass(), new Integer(1));
					else coll.put(device.getClass(), coll.get(device.getClass()) +1); 
				}
				String usage = "";
				Integer id;
				for (Class classId : coll.keySet()) 
				{
					id = DeviceRegistry.getTypeId(classId);
					if (id != null)
					usage += encode(id) + encode(coll.get(classId));
				}
				
				//controls
				HashMap<Class, Integer> controls = new HashMap<Class, Integer>();
				boolean lastButton = false;
				for (Device2 ctrl : DeviceStore.getInstance().getControls())
				{
					if (controls.get(ctrl.getClass()) == null) controls.put(ctrl.getClass(), new Integer(1));
					else controls.put(ctrl.getClass(), controls.get(ctrl.getClass()) +1);
					// Sets the trailing "*" flag when any control's directory holds more than 5
					// entries.
					if (ctrl.getDirectory().getEntries().length > 5) lastButton = true;
				}
				String ctrlUsage = "";
				for (Class ctrlId : controls.keySet())
				{
					id = TargetRegistry.getTargetId(ctrlId);
					if (id != null)
					ctrlUsage += encode(id) + encode(controls.get(ctrlId));
				}	
				
				//pages
				SetupPage2[] norm = DeviceStore.getInstance().getSetupsOfType(PageType2.Normal);
				SetupPage2[] multi = DeviceStore.getInstance().getSetupsOfType(PageType2.Multi);
				SetupPage2[] view = DeviceStore.getInstance().getSetupsOfType(PageType2.View);
				SetupPage2[] notif = DeviceStore.getInstance().getSetupsOfType(PageType2.Notification);
				SetupPage2[] widget = DeviceStore.getInstance().getSetupsOfType(PageType2.Widget);
				
				String pages = "";
				if (norm.length > 0) pages += encode(1) + encode(norm.length);
				if (multi.length > 0) pages += encode(2) + encode(multi.length);
				if (view.length > 0) pages += encode(3) + encode(view.length);
				if (notif.length > 0) pages += encode(4) + encode(notif.length);
				if (widget.length > 0) pages += encode(5) + encode(widget.length);

				// The payload is gateway pairs, "-", control pairs, ".", page-type pairs, then an
				// optional "*". The order of pairs within each group follows HashMap iteration
				// order.
				getInstance().insertRecord(2, usage + "-" + ctrlUsage + "." + pages + (lastButton ? "*" : ""));
				
				SharedPreferences.Editor editor = IRControlApplication.getInstance().getSharedPreferences("IRControlSettings", Context.MODE_PRIVATE).edit();
	
				// Written only after insertRecord returns, and this starts a new five-day window.
				editor.putLong("ccclasttime", new Date().getTime());
				editor.commit();
			}}, "ccc 1");
		
	}
	
	public static void setEnabled(boolean aEnabled)
	{
		SharedPreferences settings = IRControlApplication.getInstance().getSharedPreferences("IRControlSettings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		editor.putBoolean("cccEnabled", aEnabled);
		
		editor.commit();
		
		// Persists the choice and updates the cached flag, so the field-gated reports start or
		// stop at once.
		enabled = aEnabled;
	}
	
	/**
	 * Synchronized so that concurrent pool tasks create a single instance. Every later call logs
	 * the client in again before it is used.
	 */
	private static synchronized CccReporter getInstance() 
	{
		if(null == instance)
		{
			instance = new CccReporter();
			instance.init();
			enabled = isEnabled();
		}
		else
		{
			instance.configureClient();
		}
		
		return instance;
	}
	
	// encodes a value as two characters of the alphabet below
	private static String encode(int data)
	{
		// For example, 65 gives 65/61 = 1 -> "b" and 65%61 = 4 -> "e", so "be". The first index
		// must lie within the 62-character alphabet, which limits data to 0 through 3781.
		int first = data / radix;
		int second = data % radix;
		
		String base = "abcdefghijklmnopqrstuvwxyz1234567890ABCDEFGHIJKLMNOPQRSTUVWXYZ";

		return "" + base.charAt(first) + base.charAt(second);
	}
	
	/**
	 * 
	 * @return true if the CCC is enabled
	 */
	public static boolean isEnabled()
	{
		boolean retval;
		SharedPreferences settings;
		settings = IRControlApplication.getInstance().getSharedPreferences("IRControlSettings", Context.MODE_PRIVATE);
		// Defaults to false when nothing has been stored.
		retval = settings.getBoolean("cccEnabled",false);
		return retval;
	}
	
	private void fetchId()
	{
		String request1;
		// Sends only the default locale's country code. The id returned is stored under cccid so
		// that later init calls reuse it instead of fetching again.
		request1 = "<data><country>" + Locale.getDefault().getCountry() + "</country></data>";
		
		AuthenticatedServiceRequest request;
		
		request = client.newRequest();
		request.addParam("command", "GetCccId");
		request.addParam("data", request1);

		request.execute();
		
		cccId = XmlUtils.getChildText(client.parseDocument(request.getResponse()), "id");
		
		
		SharedPreferences settings;
		SharedPreferences.Editor editor;
		settings = IRControlApplication.getInstance().getSharedPreferences("IRControlSettings", Context.MODE_PRIVATE);
		editor = settings.edit();
		
		editor.putString("cccid", cccId);
		
		editor.commit();
		
		Log.log("CccId " + cccId, LogCategory.APPLICATION);
		
	}

	private void init()
	{
		client = ServiceClient.create();
		String url = IRControlApplication.getSetting("CccServiceUrl");
		// Falls back to a fixed collector address when no CccServiceUrl setting exists.
		client.setServiceUrl(url != null ? url : "https://collector.example/");
		client.setScriptName("ccc");
		
		configureClient();
		
		SharedPreferences settings;
		settings = IRControlApplication.getInstance().getSharedPreferences("IRControlSettings", Context.MODE_PRIVATE);
		
		String temp = settings.getString("cccid", null);
		
		// An empty or missing stored id triggers a fetch from the service.
		if (StringUtils.isNotEmpty(temp)) cccId = temp;
		else fetchId();
	}

	private void configureClient()
	{
		client.login("cccagent","<CCC_AGENT_PASSWORD>");
	}
	
}
