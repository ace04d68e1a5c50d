/*
 * Controls an Apple TV over HTTP as a gateway. start fetches server info and, once a remote GUID
 * from pairing is set, logs in to get the session id; isReady and resolveProperty both depend on
 * that id. Every request goes through the synchronized sendRequest, which builds the URL from IP,
 * port and request path and parses a 200 reply back into the request. Play status is reused for up
 * to one second and shared by the dynamic properties, the artwork cache and getTask, while changes
 * in its caps value fire state events. Commands run on the thread pool and map keys to prompt,
 * playback or touch-gesture requests.
 */
package ch.cec.ircontrol.appletv;

import android.graphics.Bitmap;

import ch.cec.ircontrol.api.request.ArtworkRequest;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.DynamicProperty;
import ch.cec.ircontrol.device.DynamicProperty.Source;
import ch.cec.ircontrol.device.TaskHolder;
import ch.cec.ircontrol.editor.EditItem;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventBus;
import ch.cec.ircontrol.event.Property;
import ch.cec.ircontrol.gateway.GatewayDevice;
import ch.cec.ircontrol.gateway.GatewayMarker;
import ch.cec.ircontrol.gateway.ImageCache;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.XmlUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Node;

public class AppleTvGateway  extends GatewayDevice implements TaskHolder, GatewayMarker  {

	/**
	 * Set by login in start or when a LoginRequest passes through sendRequest; while null, isReady
	 * is false and resolveProperty returns null.
	 */
	private String sessionId;
	/**
	 * GUID obtained by pairing, read from and written to the remoteguid XML element; start
	 * attempts a login only when it is non-empty.
	 */
	private String remoteGuid;
	/**
	 * Caps value from the previous fetch; state events fire only when a new caps differs from it,
	 * so polling an unchanged status fires nothing.
	 */
	private long lastCaps = 0L;
	private int counter=0;
	/**
	 * Last successful play status and its fetch time in milliseconds; fetchPlayStatus reuses it
	 * while it is at most 1000 ms old.
	 */
	private PlaybackCommandRequest cachedStatus;
	private long statusTime;
	private AppleTvDevice appleTvDevice;
	/**
	 * Status that was current when the artwork bitmap was last stored; resolveProperty compares a
	 * fresh status with it to decide whether the cached image is still valid.
	 */
	private PlaybackCommandRequest artworkStatus;
	/**
	 * Filled by start from the server info reply and returned by getAddress.
	 */
	private String serverName;

	
	public AppleTvGateway() {
		super();
	}
	/**
	 * Restores the GUID from XML, then creates the companion AppleTvDevice under the same id and
	 * registers it with the device store.
	 */
	public AppleTvGateway(Node node) {
		super(node);
		if (XmlUtils.isParsableAs(node, "remoteguid", String.class)) {
			remoteGuid = XmlUtils.getChildText(node, "remoteguid");
		}
		appleTvDevice = new AppleTvDevice(this.getId());
		appleTvDevice.setGateway(this.getId());
		DeviceStore.getInstance().addControl(appleTvDevice);
	}
	
	/**
	 * Reuses the cached status when it is no older than one second, otherwise sends a fresh
	 * request; a failed request returns null and leaves the cache as it was. caps is then decoded
	 * into state events, for example 0x4000000 fires only play, 0x3000000 fires pause, 0 fires
	 * stop, and a value with all three bits set fires both play and pause.
	 */
	private PlaybackCommandRequest fetchPlayStatus() {
		PlaybackCommandRequest status;
		if (statusTime != 0 && cachedStatus != null && new Date().getTime()-statusTime<=1000L) {
			status = cachedStatus;
		} else {
			status = new PlaybackCommandRequest(this, "playstatusupdate");
			this.sendRequest(status);
			if (StringUtils.isEmpty(status.getError())) {
				cachedStatus =status;
				statusTime = new Date().getTime();
			} else {
				return null;
			}
		}
		String s = status.resolveText("caps");
		if (StringUtils.isNotEmpty(s)) {
			Long caps = Long.parseLong(s);
			
			// play mode active
			if ((caps & 0x4000000L) == 0x4000000L) {
				if (lastCaps != caps) {
					EventBus.fire(new Event(getId(), "state" , "play"));
				}
				
				
			}
			
			// When both bits of 0x3000000 are set the state is pause, otherwise stop unless play
			// mode is set, so a playing device fires only "play".
			if ((caps  & 0x3000000L)==0x3000000L) {
				if (lastCaps != caps) {
					EventBus.fire(new Event(getId(), "state", "pause"));
				}
			} else if ((caps & 0x4000000L) != 0x4000000L) {
				if (lastCaps != caps) {
					EventBus.fire(new Event(getId(), "state", "stop"));
				}
			}
			// Assigned after both checks so that each compares against the previous value, not the
			// current one.
			lastCaps = caps;
		}
		
		return status;
	}

	@Override
	public boolean isReady() {
		return sessionId !=null;
	}
	@Override
	public boolean usesWorkerThread() {
		return true;
	}
	@Override
	public boolean canDiscover() {
		return true;
	}
	@Override
	public EditItem getEditItem() {
		return new PairingPage(this);
	}
	@Override
	public synchronized Object resolveProperty(DynamicProperty p) {
		if (sessionId == null) return null;
		if ("image".equals(p.getPath())) {
			PlaybackCommandRequest status = fetchPlayStatus();
			// A null status never matches, so the artwork is downloaded again.
			if (status != null && status.equals(artworkStatus)) {
				Bitmap b = ImageCache.loadImage("AppleTV_"+getId()+"_Image");
				if (b != null) {
					return b;
				}
			}
			String url = "http://"+getIp()+":"+getPort()+"/ctrl-int/1/nowplayingartwork?mw=1024&mh=1024&session-id="+this.getSessionId();
			ArtworkRequest req = new ArtworkRequest(url);
			req.load();
			if (req.getBitmap() != null) {
				ImageCache.storeBitmap("AppleTV_"+getId()+"_Image", req.getBitmap(), true);
				// Set only after a successful download, so a failed load is retried on the next
				// lookup.
				artworkStatus = status;
			}
			return req.getBitmap();
		}
		DaapMessage status = fetchPlayStatus();
		if (status != null) {
			if ("title".equals(p.getPath())) {
				return status.resolveText("cann");
			}
			if ("artist".equals(p.getPath())) {
				return status.resolveText("cana");
			}
			if ("album".equals(p.getPath())) {
				return status.resolveText("canl");
			}
			if ("tracklen".equals(p.getPath())) {
				return status.resolveText("cast");
			}
			if ("remainingtime".equals(p.getPath())) {
				return status.resolveText("cant");
			}
		}
		return super.resolveProperty(p);
	}
	/**
	 * Performs one HTTP exchange and writes the result into req. The POST method is set only for
	 * POST requests, a non-null body is written before connecting, and a 200 body is read and
	 * handed to req.parse; a LoginRequest also sets sessionId from its mlid. Other codes are
	 * logged, except 204. Exceptions are logged and swallowed, so callers get no exception and
	 * have to inspect the request afterwards.
	 */
	public synchronized void sendRequest(DaapMessage req) {
		URL url;
		HttpURLConnection urlConnection = null;
		InputStream in = null;
		try {
			url = new URL ("http://"+getIp()+":"+getPort()+"/"+req.getPath());
			Log.log("HTTP " + url.toString(), LogCategory.NETWORK);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setUseCaches(false);
			// Connect waits up to 10 s and each read up to 20 s; the caller holds this object's
			// lock during that time, so property lookups wait as well.
			urlConnection.setReadTimeout(20000);
			urlConnection.setConnectTimeout(10000);
			 
			if (DaapMessage.HttpMethod.POST.equals(req.getMethod())) {
				 urlConnection.setRequestMethod(req.getMethod().toString());
				 urlConnection.setDoInput(true);
				 urlConnection.setDoOutput(true);
			}
			 
	        urlConnection.addRequestProperty("Viewer-Only-Client", "1");
	        urlConnection.addRequestProperty("Client-DAAP-Version", "3.10");
	        String cn = req.getBody();
	        // A non-null body is written out. getOutputStream implicitly turns a
	        // GET into a POST in HttpURLConnection.
	        if (cn != null) {
	        	DataOutputStream wr = new DataOutputStream (
	                                  urlConnection.getOutputStream());
	        	wr.writeBytes (cn);
	        	wr.flush ();
	        	wr.close ();
	        }
	        urlConnection.connect();
	        
			in = urlConnection.getInputStream();
			Log.log("HTTP Result "+Integer.toString(urlConnection.getResponseCode()), LogCategory.NETWORK);
			if ( urlConnection.getResponseCode()  == 200) {
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				byte[] data = new byte[1024];
				while ( true) {
					int num = in.read(data);
					if (num == -1 || num >= 65536) {
						break;
					}
					bout.write(data, 0, num);
				}
				req.parse(bout.toByteArray());
				if (req instanceof LoginRequest) {
					this.sessionId = ((LoginRequest) req).getMlid();
				}
				
			} else {
				if ( urlConnection.getResponseCode()  != 204) {
					Log.log("HTTP Error "+urlConnection.getResponseCode(), LogCategory.NETWORK);
				}
			}
			urlConnection.disconnect();
		} catch (Exception e) {
			Log.logThrowable("Error while executing HTTP Command", LogCategory.NETWORK, e);
		} finally {
			if (in != null) {
				try {in.close();} catch (Exception ex) {}
			}
			
		}
		
	}
	@Override
	public void executeCommand(final Device2 d, final Command command) {
		// Only AppleCommand instances are handled. The work runs on the thread pool so the caller
		// never waits on HTTP. Menu keys send one prompt request. Playback keys send a playback
		// request and, when it has no error, fire play or pause directly. Direction keys simulate
		// a swipe with touchDown, touchMove and touchUp in that order, the last one sent by the
		// shared call at the end. Unknown keys are logged.
		if (command instanceof AppleCommand) {
			ThreadPool.execute(new NoOpTask() {
				@Override
				public void run() {
					PromptEntryRequest req;
					if ("topmenu".equals(command.getKey())||"menu".equals(command.getKey())||"select".equals(command.getKey())) {
						req = new PromptEntryRequest(AppleTvGateway.this, command.getKey());
					} else if ("play".equals(command.getKey())||"pause".equals(command.getKey())||"fastreverse".equals(command.getKey())||"fastforward".equals(command.getKey())||"skipreverse".equals(command.getKey())||"skipforward".equals(command.getKey())||"playresume".equals(command.getKey())||"playstatusupdate".equals(command.getKey())) {
						PlaybackCommandRequest req2 = new PlaybackCommandRequest(AppleTvGateway.this, command.getKey());
						AppleTvGateway.this.sendRequest(req2);
						if (req2.getError() == null) {
							if ("play".equals(command.getKey())) {
								EventBus.fire(new Event(getId(), "state" , "play"));								
							}
							if ("pause".equals(command.getKey())) {
								EventBus.fire(new Event(getId(), "state" , "pause"));								
							}
							
						}
						return;
					} else if ("left".equals(command.getKey())) {
						// Left swipes from x 75 to x 50 at y 100 and right does the reverse; up
						// and down move between y 275 and y 250 at x 20.
						req = new PromptEntryRequest(AppleTvGateway.this, "touchDown&time=0&point=75,100");
						AppleTvGateway.this.sendRequest(req);
						req = new PromptEntryRequest(AppleTvGateway.this, "touchMove&time=1&point=50,100");
						AppleTvGateway.this.sendRequest(req);
						req = new PromptEntryRequest(AppleTvGateway.this, "touchUp&time=2&point=50,100");
					} else if ("right".equals(command.getKey())) {
						req = new PromptEntryRequest(AppleTvGateway.this, "touchDown&time=0&point=50,100");
						AppleTvGateway.this.sendRequest(req);
						req = new PromptEntryRequest(AppleTvGateway.this, "touchMove&time=1&point=75,100");
						AppleTvGateway.this.sendRequest(req);
						req = new PromptEntryRequest(AppleTvGateway.this, "touchUp&time=2&point=75,100");
					} else if ("up".equals(command.getKey())) {
						req = new PromptEntryRequest(AppleTvGateway.this, "touchDown&time=0&point=20,275");
						AppleTvGateway.this.sendRequest(req);
						req = new PromptEntryRequest(AppleTvGateway.this, "touchMove&time=1&point=20,250");
						AppleTvGateway.this.sendRequest(req);
						req = new PromptEntryRequest(AppleTvGateway.this, "touchUp&time=2&point=20,250");
					} else if ("down".equals(command.getKey())) {
						req = new PromptEntryRequest(AppleTvGateway.this, "touchDown&time=0&point=20,250");
						AppleTvGateway.this.sendRequest(req);
						req = new PromptEntryRequest(AppleTvGateway.this, "touchMove&time=1&point=20,275");
						AppleTvGateway.this.sendRequest(req);
						req = new PromptEntryRequest(AppleTvGateway.this, "touchUp&time=2&point=20,275");
					} else {
						Log.logWithoutThrowable("There is no operation for command "+command.getKey()+" on Gateway "+getId(), LogCategory.CONFIGURATION);
						return;
					}
					AppleTvGateway.this.sendRequest(req);
				}
			}, "Apple TV Command Process");	
		}
	}
	@Override
	public Property[] getProperties() {
		List<Property> result = new ArrayList<Property>();
		result.addAll(Arrays.asList(super.getProperties()));
		// Adds a string state property whose allowed values are the three states that
		// fetchPlayStatus and executeCommand fire.
		Property p = new Property(Property.PropertyOwner.Device, this.getTypeName(), this.getId(), this.getName(), Property.PropertyType.String, "state");
		p.addAllowedValue("play");
		p.addAllowedValue("pause");
		p.addAllowedValue("stop");
		result.add(p);
		return result.toArray(new Property[result.size()]); 
	}	
	@Override
	public Task getTask() {
		// This may return a wrapper around null when the status fetch fails, and its methods then
		// report their default values.
		return new PlayStatusInfo(fetchPlayStatus());
	}

	/**
	 * Presents one status snapshot as a task: total is cast divided by 1000 and progress is total
	 * minus cant divided by 1000. For example, cast 240000 and cant 60000 give total 240 and
	 * progress 180 in integer math. A missing field yields 1.
	 */
	private class PlayStatusInfo implements Task {
		private PlaybackCommandRequest status;
		
		public PlayStatusInfo(PlaybackCommandRequest status) {
			this.status = status;
		}
		@Override
		public int getProgress() {
			String s = status == null ? null : status.resolveText("cant");
			if (StringUtils.isNotEmpty(s)) {
				return this.getTotal()-(Integer.parseInt(s)/1000);
			} else {
				return 1;
			}
			
		}
		@Override
		public int getTotal() {
			String s = status == null ? null : status.resolveText("cast");
			if (StringUtils.isNotEmpty(s)) {
				return (Integer.parseInt(s)/1000);
			} else {
				return 1;
			}
		}
		@Override
		public boolean isRunning() {
			String s = status == null ? null : status.resolveText("caps");
			// Running means the 0x4000000 caps bit is set, the same bit that makes fetchPlayStatus
			// fire play.
			return StringUtils.isNotEmpty(s) && (Long.parseLong(s) & 0x4000000L) == 0x4000000L;
		}
		
		
	}
	
	@Override
	public String toXmlFields(String prefix) {
		String result = ""+super.toXmlFields(prefix);
		// Written only when non-empty, as the same element the XML constructor reads back.
		if (remoteGuid != null && remoteGuid.length() > 0) {
			result = result + prefix+"<remoteguid>"+remoteGuid+"</remoteguid>\r\n";
		}
		return result;
	}
	/**
	 * Increments and returns a per-instance counter, sent as the prompt-id of a PromptEntryRequest.
	 */
	public int nextPromptId() {
		counter++;
		return counter;
		
	}
	@Override
	public DynamicProperty[] getDynamicProperties() {
		// Lists exactly the paths that resolveProperty answers, each sourced from this gateway's
		// id.
		return new DynamicProperty[] {
				new DynamicProperty(Source.Gateway, this.getId(),"image"),
				new DynamicProperty(Source.Gateway, this.getId(),"title"),
				new DynamicProperty(Source.Gateway, this.getId(),"artist"),
				new DynamicProperty(Source.Gateway, this.getId(),"album"),
				new DynamicProperty(Source.Gateway, this.getId(),"tracklen"),
				new DynamicProperty(Source.Gateway, this.getId(),"remainingtime")
		};
	}
	public AppleTvDevice getAppleTvDevice() {
		return appleTvDevice;
	}
	@Override
	public String getTypeName() {
		return "Apple TV";
	}
	public String getRemoteGuid() {
		return remoteGuid;
	}
	public String getSessionId() {
		return sessionId;
	}
	public void logout() {
		// Runs asynchronously so the caller does not wait on HTTP.
		ThreadPool.execute(new NoOpTask() {
			@Override
			public void run() {
				LogoutRequest req =new LogoutRequest(AppleTvGateway.this);
				AppleTvGateway.this.sendRequest(req);
			}
		}, "Apple Logout Process");
	}
	@Override
	public boolean isEditable() {
		return true;
	}
	public void setRemoteGuid(String s) {
		remoteGuid = s;
	}
	@Override
	public String getAddress() {
		// Null until start receives a server info reply whose mstt is 200.
		return serverName;
	}
	@Override
	public int getIconResource() {
		return R.drawable.krfb;
	}
	@Override
	public String getTypeId() {
		return "AppleTV";
	}
	@Override
	public String getDescription() {
		if (this.hasWarning()) {
			return "IRControl is not paired with Apple TV";
		}
		return super.getDescription();
	}
	@Override
	public boolean isAvailable() {
		return true;
	}
	@Override
	public boolean isSecured() {
		return true;
	}
	@Override
	public boolean hasWarning() {
		// Without a remote GUID from pairing the gateway has a warning, and getDescription
		// reports it as unpaired.
		if (StringUtils.isEmpty(remoteGuid)) {
			return true;
		}
		return super.hasWarning();
	}	
	@Override
	public synchronized void start() {
		super.start();
		// The constructor without a node leaves appleTvDevice unset, so the device is created lazily
		// here.
		if (this.appleTvDevice == null) {
			this.appleTvDevice = new AppleTvDevice(this.getId());
			this.appleTvDevice.setGateway(this.getId());
			DeviceStore.getInstance().addControl(appleTvDevice);

		}
		if (this.getIp() != null) {
			DaapMessage req = new ServerInfoRequest(this);
			this.sendRequest(req);
			if ("200".equals(req.resolveText("mstt"))) {
				serverName = req.resolveText("minm");
			}
			if (!StringUtils.isEmpty(remoteGuid)) {
				req = new LoginRequest(this);
				this.sendRequest(req);
				if ("200".equals(req.resolveText("mstt"))) {
					this.sessionId = Integer.toString(req.getInt("mlid"));
					Log.logVerbose("Logged in on Apple TV on "+this.getAddress(), LogCategory.GATEWAYCOMM);
					
				} else {
					return;
				}
			} else {
				Log.logVerbose("There is no remote Session ID for Apple TV  on "+this.getAddress()+". Login not possible.", LogCategory.CONFIGURATION);
			}
		}
	}

}
