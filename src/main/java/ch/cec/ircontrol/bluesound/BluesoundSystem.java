package ch.cec.ircontrol.bluesound;

import android.graphics.Bitmap;

import ch.cec.ircontrol.action.BluesoundAction;
import ch.cec.ircontrol.f.actions.AdjustVolume;
import ch.cec.ircontrol.f.actions.DeleteItem;
import ch.cec.ircontrol.f.actions.EnqueueLocalSongs;
import ch.cec.ircontrol.f.actions.GroupDevices;
import ch.cec.ircontrol.f.actions.ListPresets;
import ch.cec.ircontrol.f.actions.LogSyncState;
import ch.cec.ircontrol.f.actions.PlayAlbum;
import ch.cec.ircontrol.f.actions.PlayFile;
import ch.cec.ircontrol.f.actions.PlayPreset;
import ch.cec.ircontrol.f.actions.PlayPresetByIndex;
import ch.cec.ircontrol.f.actions.PlayUrl;
import ch.cec.ircontrol.f.actions.RenameAction;
import ch.cec.ircontrol.f.actions.SeekAction;
import ch.cec.ircontrol.f.actions.SendRaw;
import ch.cec.ircontrol.f.actions.StopPlayback;
import ch.cec.ircontrol.f.actions.SyncSlaves;
import ch.cec.ircontrol.f.actions.TogglePlayback;
import ch.cec.ircontrol.api.request.AlbumList;
import ch.cec.ircontrol.api.request.AlbumList.AlbumEntry;
import ch.cec.ircontrol.api.request.ArtworkRequest;
import ch.cec.ircontrol.api.request.BluesoundRequest;
import ch.cec.ircontrol.api.request.GenericRequest;
import ch.cec.ircontrol.api.request.GenreList;
import ch.cec.ircontrol.api.request.PlaylistRequest;
import ch.cec.ircontrol.api.request.PresetList.Preset;
import ch.cec.ircontrol.api.request.SongList;
import ch.cec.ircontrol.api.request.StatusRequest;
import ch.cec.ircontrol.api.request.StatusRequest.PlaybackSource;
import ch.cec.ircontrol.api.request.SyncStatusRequest;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.browse.MenuNode;
import ch.cec.ircontrol.browse.RootDirectory;
import ch.cec.ircontrol.browse.Sink;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.DynamicProperty;
import ch.cec.ircontrol.device.DynamicProperty.Source;
import ch.cec.ircontrol.device.TaskHolder;
import ch.cec.ircontrol.device.TaskHolder.Task;
import ch.cec.ircontrol.editor.EditItem;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventBus;
import ch.cec.ircontrol.event.Property;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.gateway.BluesoundDevice;
import ch.cec.ircontrol.gateway.GatewayResources;
import ch.cec.ircontrol.gateway.ImageCache;
import ch.cec.ircontrol.broadcast.BroadcastData;
import ch.cec.ircontrol.net.MulticastDnsService;
import ch.cec.ircontrol.net.NetworkManager;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.ContextualTask;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.XmlUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class BluesoundSystem extends BaseGateway2 implements GatewayResources, Sink, TaskHolder
{
	private ArrayList<String> deviceIds = new ArrayList<String>();
	private ArrayList<BluesoundDevice> gateways = new ArrayList<BluesoundDevice>();
	private ArrayList<BluesoundDevice> activeGateways = new ArrayList<BluesoundDevice>();
	private BluesoundDevice workingGateway;
	private ArrayList<String> genres = new ArrayList<String>();
	private String genre=null;
	private final ReentrantLock lock = new ReentrantLock();

	public BluesoundSystem()
	{
		super();
	}
	
	public BluesoundSystem(Node node)
	{
		super(node);

		Node[] devNodes = XmlUtils.getChildNodesByName(node, "device");
		for (Node devNode : devNodes)
		{
			if (devNode != null)
			{
				deviceIds.add(XmlUtils.getNodeText(devNode));
			}
		}
		
		//Initialize MulticastDnsService
		MulticastDnsService.getInstance();
	}
	
	/**
	 * Caches an image in a background thread to lower latency in getImage calls.
	 */
	private void storeArtwork(final String key, final Bitmap bm)
	{
		ThreadPool.execute(new NoOpTask()
		{
			@Override
			public void run()
			{
				ImageCache.storeBitmap(key, bm);
			}
		}, "Cache Store Process");
	}
	
	/**
	 * Loads the genre list from device in background thread. Once the operation finished the
	 * list is added to genres<br>
	 * <br>
	 * This method immediately returns if genres.size() > 0
	 */
	private void loadGenres()
	{
		if (genres.size() > 0)
		{
			return;
		}
		
		ThreadPool.execute(new NoOpTask()
		{
			@Override
			public void run()
			{
				// Holding the list's monitor while filling it keeps concurrent loaders from
				// interleaving their additions.
				synchronized(genres)
				{
					BluesoundDevice gateway = getDefaultGateway();
					if (gateway != null)
					{
						GenreList genreList = new GenreList();
						gateway.sendCommand(genreList);
						genres.addAll(Arrays.asList(genreList.getGenres()));
					}
				}
			}
		}, "Bluesound GenreLoader");
	}
	
	/**
	 * Sends the NetworkAvailable, TuneInAvailable, OpticalAvailable and BluetoothAvailable
	 * events for the given device and for this system.
	 */
	private void publishAvailability(BluesoundDevice gw)
	{
		if (gw != null)
		{
			EventBus.fire(new Event(gw.getId(), "NetworkAvailable", true));
			EventBus.fire(new Event(gw.getId(), "TuneInAvailable", true));
			EventBus.fire(new Event(gw.getId(), "OpticalAvailable", gw.hasSource(PlaybackSource.OPTICAL.name())));
			EventBus.fire(new Event(gw.getId(), "BluetoothAvailable", gw.hasSource(PlaybackSource.BLUETOOTH.name())));

			//Also fire the events for this system
			EventBus.fire(new Event(this.getId(), "NetworkAvailable", true));
			EventBus.fire(new Event(this.getId(), "TuneInAvailable", true));
			EventBus.fire(new Event(this.getId(), "OpticalAvailable", gw.hasSource(PlaybackSource.OPTICAL.name())));
			EventBus.fire(new Event(this.getId(), "BluetoothAvailable", gw.hasSource(PlaybackSource.BLUETOOTH.name())));
		}		
	}
	
	/**
	 * Loads album artwork from the current active gateway.
	 */
	private Bitmap loadAlbumArtwork(final String url)
	{
		if (StringUtils.isEmpty(url))
		{
			return null;
		}
		
		final ContextualTask artworkLoader = new ContextualTask(Thread.currentThread())
		{
			@Override
			public void run()
			{
				BluesoundDevice gw = getDefaultGateway();
				ArtworkRequest ar = new ArtworkRequest(url);
				gw.sendCommand(ar);
				setResult(ar.getBitmap());
			}			
		};
		
		ThreadPool.executeAndWait(artworkLoader, "Load Album Artwork");
		return (Bitmap)artworkLoader.getResult();
	}
	
	/**
	 * Replaces each "&" with "%26" (38 is 0x26), so a value such as "Simon & Garfunkel" cannot
	 * split the query string of the artwork URL. Other characters are left as they are.
	 */
	private String escapeAmpersand(String s)
	{
		return s.replaceAll("[&]", "%"+Integer.toHexString(38));
	}
	
	/**
	 * Performs the actual load of a remote album artwork
	 */
	private Bitmap loadArtwork(String url)
	{
		if (url != null && url.length() > 1)
		{
			//Result unused; the first character is dropped for the cache key in any case
			url.startsWith("/");
			
			Bitmap bm = ImageCache.loadImage(url.substring(1).replaceAll("[/]", "_"));
			if (bm != null)
			{
				return bm;
			}
			
			bm = loadAlbumArtwork(url);
			
			if (bm != null)
			{
				// Stored under the same key the cache lookup above uses.
				String key = url.substring(1).replaceAll("[/]", "_");
				storeArtwork(key, bm);
				return bm;
			}
		}
		
		return null;
	}
	
	@Override
	public boolean isActivated()
	{
		for (final BluesoundDevice gw : gateways)
		{
			if (gw.isActivated())
			{
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public boolean isPersistent()
	{
		return true;
	}
	
	@Override
	public boolean usesWorkerThread()
	{
		return true;
	}
	
    /**
     * Empties the active-gateway list; the next start or accept call rebuilds it.
     */
    public void clearActiveGateways()
    {
        activeGateways.clear();        
    }
	
	/**
	 * Returns the first connected gateway. If no gateway is connected the first
	 * active gateway is used, else the first gateway.
	 */
	public BluesoundDevice getDefaultGateway()
	{
		BluesoundDevice selectedGateway = null;
		
		//Use first gateway by default
		if (activeGateways.size() > 0 && activeGateways.get(0).isConnected())
		{
			selectedGateway = activeGateways.get(0);
		}

		if (selectedGateway == null && gateways.size() > 0 && gateways.get(0).isConnected())
		{
			selectedGateway = gateways.get(0);
		}
		
		//The first gateway that is connected takes precedence
		for (BluesoundDevice gw : gateways)
		{
			if (gw.isConnected())
			{
				selectedGateway = gw;
				break;
			}
		}
		
		//If no device is connected, simply take the first device
		if (selectedGateway == null && gateways.size() > 0)
		{
			selectedGateway = gateways.get(0);
		}
		
		//Return result
		return selectedGateway;
	}
		
	/**
	 * Returns the available gateways.
	 * @return  Bluesound gateways 
	 */
	public BluesoundDevice[] getGateways()
	{
		// Returns the array of all available gateways
		return gateways.toArray(new BluesoundDevice[gateways.size()]);
	}
	
	/**
	 *  Returns the identifiers of all available gateways.
	 */
	public String[] getDeviceIds()
	{
		return deviceIds.toArray(new String[deviceIds.size()]);
	}

	/**
	 * Returns all available genres.
	 * @return All available bluesound genres.
	 */
	public String[] getGenres()
	{
		return genres.toArray(new String[genres.size()]);
	}
	
	/**
	 * Returns all curently active gateways.
	 * @return Active bluesound gateways.
	 */
	public BluesoundDevice[] getActiveGateways()
	{
		return activeGateways.toArray(new BluesoundDevice[activeGateways.size()]);
	}
	
	/**
	 * Returns the first active gateway.
	 */
	public BluesoundDevice getFirstActiveGateway()
	{
		BluesoundDevice result = null;
		
		if (activeGateways.size() > 0)
			result = activeGateways.get(0);
		
		return result;
	}
	
	/**
	 * Returns the currently set genre.
	 */
	public String getGenre()
	{
		return genre;
	}
	
	/**
	 * Returns the currently playing track.
	 * 
	 * @return Info about the current track.
	 */
	public PlaylistRequest getTrackInfo()
	{
		PlaylistRequest result = new PlaylistRequest();
		BluesoundDevice gw = getSelectedGateway();
		if (gw == null || gw.sendCommand(result) == false)
		{
			result = null;
		} 
		
		return result;
	}
	
	/**
	 * Returns the radio list for the current gateway.
	 * @return List of all available radio stations.
	 */
	public MenuNode getRadioBrowse()
	{
		MenuNode result = null;
		
		if (getDefaultGateway() != null)
		{
			GenericRequest gr = new GenericRequest("RadioBrowse");
			gr.addParam("service", "TuneIn");
			getDefaultGateway().sendCommand(gr);
			Document doc = gr.getDocument();
			if (doc != null)
			{
				result = new RootDirectory(this, null,doc);
			}
		}
		
		return result;
	}
	
	/**
	 * Returns the working gateway, or the gateway found by getDefaultGateway() if none is set.
	 * @return Bluesound gateway that is currently in focus.
	 */
	public BluesoundDevice getSelectedGateway()
	{
		if (workingGateway != null)
		{
			return workingGateway;
		}
		
		return getDefaultGateway();
	}
	
	/**
	 * Returns the album artwork for an album as stored on the bluesound gateway.
	 *  
	 * @param album Album to receive the picture for.
	 */
	public Bitmap getAlbumArtwork(AlbumEntry album)
	{
		String url = "/Artwork?service=LocalMusic&album=%album%&artist=%artist%";
		
		String strArt = escapeAmpersand(album.getArt());
		String strAlb = escapeAmpersand(album.getTitle());
		
		url = url.replace("%artist%", strArt).replace("%album%", strAlb);
		return loadArtwork(url); 
	}

	@Override
	public EditItem getEditItem()
	{
		return new BluesoundDevicesFragment(this);
	}
	
	/**
	 * This method allows you to retrieve the status for a gateway.
	 * If the lock cannot be acquired within about 2 seconds it returns null.
	 * 
	 * @param dev Gateway whose status is to be fetched.
	 * @param doRefresh If set to true refresh it.
	 * @return Status request to the passed gateway.
	 */
	public synchronized StatusRequest fetchStatus(final BluesoundDevice dev, final boolean doRefresh)
	{
		if (!NetworkManager.getInstance().isNetworkAvailable())
		{
		    return null;
		}
		
		final BluesoundDevice gw;

		if (dev == null)
		{
			return null;
		}
				
		StatusRequest cachedStatus = null;
		
		// Try to aquire lock 20 times during 2 second - if not successful return
		if (lock.tryLock() == false)
		{
			boolean lockAquired = false;
			for (int i = 0 ; i < 20 ; i++)
			{
				ThreadPool.sleepQuietly(100L);
				if (lock.tryLock() == true)
				{
					lockAquired = true;
					break;
				}
			}
			
			if (lockAquired == false)
			{
				return null;
			}
		}
		
		try
		{
			gw = dev;
			
			if (!gw.isConnected())
			{
				gw.startBackgroundCheck();
				return null;
			}
					
			// Statuses are cached under the device id plus ".status", for example
			// "kitchen.status". A cached entry is used only when doRefresh is false; otherwise the
			// device is queried again.
			Object lastStatus = ImageCache.getRequest(gw.getId()+".status");
			if (lastStatus instanceof StatusRequest && !doRefresh)
			{
				cachedStatus = (StatusRequest)lastStatus;
			}
			else
			{
			    final ContextualTask statusFetcher = new ContextualTask()
		        {
		            @Override
		            public void run()
		            {
		        		StatusRequest status = new StatusRequest();
		        		gw.sendCommand(status, doRefresh);
		        		// Only a loaded status is announced and cached, so a failed query never
		        		// replaces the last good cached status. The unloaded request is still
		        		// returned to the caller.
		        		if (status.isLoaded())
		        		{
		        			notifyState(gw.getId(), status);
		        			ImageCache.putRequest(gw.getId()+".status", status);
		        		}
		        		
		        		setResult(status);
		            }        
		        };
		        		        		        			        		       
		        // Blocks the calling thread until the fetch task has finished and set its result.
		        ThreadPool.executeAndWait(statusFetcher, "Get Bluesound System status");
		        cachedStatus = (StatusRequest)statusFetcher.getResult();
			}
		}
		finally
		{
			//Release lock
			lock.unlock();
		}
		
	
		return cachedStatus;
	}
	
	/**
	 * Accept the given Bluesound gateway in this system, build new sync groups when necessary.
	 */
	public BluesoundDevice.SyncType accept(BluesoundDevice gw)
	{
		SyncStatusRequest sync = new SyncStatusRequest();
		
		if (gw.sendCommand(sync) == false)
		{
			return BluesoundDevice.SyncType.UNKNOWN;
		}
		
		if (sync.getMaster() != null && sync.getMaster().length() > 0)
		{
			if (activeGateways.contains(gw) == false)
			{
				activeGateways.add(gw);
			}
		}
		else if (sync.getSlaves().length > 0)
		{
			if (activeGateways.size() != 0)
			{
				if (activeGateways.contains(gw))
	            {
	                activeGateways.remove(gw);
	            }
				activeGateways.add(0, gw);
			}
			else
			{
			    activeGateways.add(gw);
			}
		}
		else if (activeGateways.contains(gw) && (activeGateways.size() != 1 || !activeGateways.get(0).equals(gw)))
		{
			activeGateways.remove(gw);
		}
		
		return gw.getSyncType();
		
	}

	@Override
	public Object getProperty(DynamicProperty property)
	{
		Object result = null;
		
		// Paths have the form "group#key", for example "state#artist" or "syncstate#volume". Any
		// other number of '#'-separated parts yields null.
		String s[] = property.getPath().split("[#]");
		
		if (s.length == 2)
		{
			if ("state".equals(s[0]))
			{
				//Load image / albumrtwork
				if ("image".equals(s[1]))
				{
					// Becomes "state.image", the identifier loadIcon treats as the artwork
					// currently playing.
					result = loadIcon(s[0]+"."+s[1]);
				}
				else
				{
					BluesoundDevice gw = getSelectedGateway();
					BluesoundRequest status = fetchStatus(gw, false);
					if (status != null)
					{
						result = status.getValue(s[1]);
					}
				}
			}
			else if ("syncstate".equals(s[0]))
			{
				BluesoundDevice gw = getSelectedGateway();
				if (gw != null)
				{
					result = gw.resolveProperty(property);
				}
			}
			else if ("image".equals(s[0]))
			{
				result = loadIcon(s[1]);
			}
		}
				
		return result;
	}
	
	/**
	 * The prefix lengths are fixed: 6 strips "state.", 10 strips "syncstate.", and 14 strips
	 * "service.exist(". After that the last character, the ")", is dropped as well, so
	 * "service.exist(OPTICAL)" checks "OPTICAL". Unknown prefixes give "".
	 */
	@Override
	public String resolveName(String s)
	{
		if (s.startsWith("state."))
		{
			BluesoundDevice gw = getSelectedGateway();
			if (gw != null)
			{
				BluesoundRequest status = fetchStatus(gw, false);
				if (status != null)
				{
					return status.getValue(s.substring(6));
				}
			}
			
			return "";
		}
		else if (s.startsWith("syncstate."))
		{
			BluesoundDevice gw = getSelectedGateway();
			return gw.getSyncValue(s.substring(10));
		}
		else if (s.startsWith("service.exist("))
		{
			s = s.substring(14);
			if (hasInput(s.substring(0, s.length()-1)))
			{
				return "true";
			}
			
			return "false";
		}
		
		return "";
	}

	/**
	 * Changes the volume of the active gateway.
	 * @param nVolume The volume in percent to be set.
	 */
	public void setVolume(int nVolume)
	{
		if (getDefaultGateway() != null)
		{
			GenericRequest request = new GenericRequest("Volume");
			request.addParam("level", String.valueOf(nVolume));
			request.addParam("tell_slaves", "1");
			getDefaultGateway().sendCommand(request);
			
			EventBus.fire(new Event(getId(), "Volume", nVolume));
		}
	}
	
	public void handle(BluesoundAction action)
	{
		String result = null;
		BluesoundDevice gw = null;
		StatusRequest status = null;
		
		//Special mapping actions. Syncs slave devices
		if (action.getOperation().equals("setSyncStatus"))
		{
			new SyncSlaves(this, action).execute();
		}
		//Sync Devices
		else if (action.getOperation().equals("buildGroup"))
		{
			new GroupDevices(this, action).execute();
		}
		//Fire SyncStatus Event that was received from Bluesound
		else if (action.getOperation().equals("fireSyncStatus"))
		{
			new LogSyncState(this, action).execute();
		}
		//Fire PresetStatus Event
		else if (action.getOperation().equals("firePresetStatus"))
		{
			new ListPresets(this, action).execute();
		}
		else if (action.getOperation().equals("fireStatus"))
		{
			gw = getSelectedGateway();
			if (gw != null)
			{
				StatusRequest lastStatus = new StatusRequest(); 
				gw.sendCommand(lastStatus);
				notifyState(gw.getId(), lastStatus);
			}
		}
		else if (action.getOperation().equals("Stop"))
		{
			StopPlayback stop = new StopPlayback(this, action);
			stop.execute();
			result = stop.getResult();
			if (result == null)
			{
				return;
			}

			EventBus.fire(new Event(getId(), "state", result));
			if (workingGateway == null)
			{
				return;
			}
			
			EventBus.fire(new Event(workingGateway.getId(), "state", result));
			EventBus.fire(new Event("SELECTEDGATEWAY", "state", result));			
		}
		else if (action.getOperation().equals("PlayTuneIn"))
		{
			GenericRequest request = new GenericRequest("Play");
			request.addParam("titel1", action.getAttribute("titel1"));
			request.addParam("preset_id", action.getAttribute("preset_id"));
			request.addParam("image", action.getAttribute("image"));
			request.addParam("url", action.getAttribute("url"));
			gw = getSelectedGateway();			
			gw.sendCommand(request);
			
			return;
		}
		else if (action.getOperation().equals("Play"))
		{
			//Toggle Play-Pause
			TogglePlayback toggle = new TogglePlayback(this, action);
			// The status is refreshed after the toggle, so the "SELECTEDGATEWAY" event carries the
			// state that follows the toggle.
			toggle.execute();
			status = new StatusRequest();
			getSelectedGateway().sendCommand(status, true);
			result = toggle.getResult();
			
			if (result == null)
			{
				return;
			}
		
			//Fire refresh for the gateway that is a part of this System
			EventBus.fire(new Event(this.getId(), "state", result));

			if (this.workingGateway != null)
			{
				// Cross-Refresh the group devices for the selected channel
				EventBus.fire(new Event(workingGateway.getId(), "state", result));
				EventBus.fire(new Event("SELECTEDGATEWAY", "state", result, status));
			}
			 
			BaseGateway2 device = toggle.getDevice();
			if (device == null)
			{
				return;
			}
			
			//Fire refresh for the gateway that triggered the action
			EventBus.fire(new Event(device.getId(), "state", result));

		}
		else if (action.getOperation().equals("Skip"))
		{
			SendRaw skip = new SendRaw(this, action);
			skip.execute();
			result = skip.getResult();
			
			if (result != null)
			{ 
				EventBus.fire(new Event(getId(), "state", result));
			}
			EventBus.fire(new Event(null, "refresh", null));
		}
		else if (action.getOperation().equals("Back"))
		{
			SendRaw streamPlay = new SendRaw(this, action);
			streamPlay.execute();
			result = streamPlay.getResult();

			if (result != null)
			{
				EventBus.fire(new Event(getId(), "state", result));
			}
			EventBus.fire(new Event(null, "refresh", null));
		}
		else if (action.getOperation().equals("FastFwBw"))
		{
			new SeekAction(this, action).execute();
		}
		else if (action.getOperation().equals("FinishAfterTrack"))
		{
			new EnqueueLocalSongs(this, action).execute();
			EventBus.fire(new Event(null, "refreshTrack", null));
		}
		else if (action.getOperation().startsWith("Play?url=Capture"))
		{
			SendRaw streamPlay = new SendRaw(this, action);
			streamPlay.execute();
			result = streamPlay.getResult();
			if (result == null)
			{
				return;
			}
		
			EventBus.fire(new Event(getId(), "state", result));
			if (workingGateway == null)
			{
				return;
			}
			EventBus.fire(new Event(getSelectedGateway().getId(), "state", result));
			EventBus.fire(new Event("SELECTEDGATEWAY", "state", result));
			EventBus.fire(new Event(getId(), "state", result));

		}
		else if (action.getOperation().equals("Clear"))
		{
			new SendRaw(this, action).execute();
			EventBus.fire(new Event(null, "refreshTrack", null));
		}
		else if (action.getOperation().equals("AddAlbum"))
		{
			new PlayAlbum(this, action).execute();
		}
		else if (action.getOperation().equals("Add"))
		{
			new PlayFile(this, action).execute();
		}
		else if (action.getOperation().equals("PlayTunePreset"))
		{
			new PlayPresetByIndex(this, action).execute();
		}
		else if (action.getOperation().equals("Preset"))
		{
			PlayPreset pp = new PlayPreset(this, action);
			pp.execute();
			result = pp.getResult();

			if (result == null)
			{
				return;
			}
			EventBus.fire(new Event(getId(), "state", result));
			// Cross-Refresh the group devices for the selected channel
			EventBus.fire(new Event(pp.getDevice().getId(), "state", result));
			if (workingGateway == null)
			{
				return;
			}
			EventBus.fire(new Event(workingGateway.getId(), "state", result));
			EventBus.fire(new Event("SELECTEDGATEWAY", "state", result, result));
			EventBus.fire(new Event(getId(), "state", result));
							
		}
		else if (action.getOperation().equals("Delete"))
		{
			new DeleteItem(this, action).execute();
		}
		else if (action.getOperation().equals("Volume"))
		{
			// tell_slaves is forwarded only when more than one gateway is active, that is, when a
			// group exists.
			GenericRequest volume = new GenericRequest("Volume");
			volume.addParam("level", action.getAttribute("level"));
			if (activeGateways.size() > 1)
			{
				volume.addParam("tell_slaves",  action.getAttribute("tell_slaves"));
			}
			
			gw = getSelectedGateway();			
			gw.sendCommand(volume);
		}
		else if (action.getOperation().equals("AddVolume"))
		{
			new AdjustVolume(this, action).execute();
		}
		else if (action.getOperation().equals("Move"))
		{
			new RenameAction(this, action).execute();
		}
		else if (action.getOperation().equals("FireAvailableInput"))
		{
			BluesoundDevice workGateway;
				
			if (action.getAttribute("device") == null)
			{
				workGateway = getSelectedGateway();
			}
			else
			{
				workGateway = getGatewayById(action.getAttribute("device"));
			}
			publishAvailability(workGateway);
		}
		else if (action.getOperation().equals("Input"))
		{
			String input = action.getAttribute("input");
			if (input == null)
			{
				Log.logError("Null parameter in Bluesound Input Action", LogCategory.CONFIGURATION);
				return;
			}
			
			// OPTICAL and BLUETOOTH start playback through PlayUrl and leave source null. The
			// gateway's input type is then cleared, so notifyInput falls back to deriving the
			// input from the reported service.
			PlaybackSource source = null;
			
			//NETWORK corresponds to the LocalMusic Source and requires no action at all
			if (PlaybackSource.NETWORK.toString().equals(input))
			{
				source = PlaybackSource.NETWORK;
			}
			
			//TUNEIN requires no special handling
			else if (PlaybackSource.TUNEIN.toString().equals(input))
			{
				source = PlaybackSource.TUNEIN;
			}
	
			//OPTICAL Play action
			else if (PlaybackSource.OPTICAL.toString().equals(input))
			{
				new PlayUrl(this, action).execute();
			}
			
			//Bluetooth Play action
			else if (PlaybackSource.BLUETOOTH.toString().equals(input))
			{
				new PlayUrl(this, action).execute();
			}
			else if (PlaybackSource.UPNP.toString().equals(input))
			{
				source = PlaybackSource.UPNP;
			}
			
			//Fire event to indicate the selected gateway has changed input
			if (getSelectedGateway() != null)
			{
				getSelectedGateway().setInputType(source);
				EventBus.fire(new Event(getSelectedGateway().getId(), "input", input));
				EventBus.fire(new Event("SELECTEDGATEWAY", "input", input));
			}
			EventBus.fire(new Event(getId(), "input", input));
		}
		else if (action.getOperation().equals("WorkingDevice"))
		{
			// The working gateway changes only when both a system id and a device are given.
			// "DEFAULT" picks the gateway chosen by getDefaultGateway. An unknown id leaves the current
			// working gateway unchanged.
			String delay = action.getSystemId();
			
			String deviceId = action.getAttribute("device");
			if (delay != null && deviceId != null)
			{
				BluesoundDevice g=null;
				
				if ("DEFAULT".equals(deviceId))
				{
					//Find operable gateway
					g = getDefaultGateway();
				}
				else
				{
					g = DeviceStore.getInstance().getGateway(deviceId, BluesoundDevice.class);
					if (g == null)
					{
						return;
					}
				}
				
				setWorkingGateway(g);
			}
		}
	}

	@Override
	public void executeCommand(Device2 callingDevice, Command command)
	{
		if (command instanceof BluesoundPlayer)
		{
			BluesoundPlayer cmd = (BluesoundPlayer)command;
			BluesoundAction action = cmd.getAction();
			String deviceId = action.getAttribute("device");
			
			// A Volume action naming a device goes to that device's own handler. Everything else
			// runs through this system's handler. complete() runs in both cases.
			if (deviceId != null && deviceId.length() > 0 && "Volume".equals(action.getOperation()))
			{
				//Find gateway that has the matching id and send command to it
				BluesoundDevice gw = getGatewayById(deviceId);
				if (gw != null)
				{
					gw.executeCommand(null, command);
				}
			}
			else
			{
				//Treat action as if sent by this implementation (using the default device)
				handle(action);
			}
			
			cmd.refresh();
		}
	}
	
	public void insertActive(BluesoundDevice gw, int pos)
	{
		// A negative position appends to the end of the list.
		if (pos >= 0)
		{
			activeGateways.add(pos, gw);
		}
		else
		{
			//Append to end of list
			activeGateways.add(gw);
		}
	}
	
	@Override
	public void write(Object packet)
	{
		// The packet is passed on to DeviceInfo before being cast to BroadcastData.
		DeviceInfo.getInstance().write(packet);
		
		BroadcastData data = (BroadcastData)packet;
		Log.log("Bluesound Gateway detected at ip " + data.getIp(), LogCategory.GATEWAYCOMM);
		
		//Retrieve MAC address
		final BluesoundRequest statusRequest = new SyncStatusRequest();
		// A temporary device object is built for the broadcast ip only to query the sync status,
		// which carries the mac address.
		BluesoundDevice gw = new BluesoundDevice(data.getIp());
		gw.sendCommand(statusRequest);
		String mac = statusRequest.getAttribute("mac");
		
		//Store the mac address in the NetworkManager
		NetworkManager.getInstance().putMac(mac, data.getIp());
		
		if (mac == null)
		{
			Log.logError("Error while find mac address for device " + data.getIp(), LogCategory.GATEWAYCOMM);
		}
	}
	
		
	public void notifyInput(String deviceid, StatusRequest status)
	{
		String service = status.getValue("service");
		String streamUrl = status.getValue("streamUrl");
		PlaybackSource type = null;
		BluesoundDevice changedGateway = DeviceStore.getInstance().getGateway(deviceid, BluesoundDevice.class);
		
		// A stored input type takes precedence over the service reported in the status. After that
		// come TuneIn, UPnP, Capture (matched by stream url, then by title1), and finally NETWORK
		// for anything else.
		if (changedGateway != null && changedGateway.getInputType() != null)
		{
			type = changedGateway.getInputType();
		}
		else if ("TuneIn".equals(service))
		{
			type = PlaybackSource.TUNEIN;
		}
		else if ("UPnP".equals(service))
		{
			type = PlaybackSource.UPNP;
		}
		else if ("Capture".equals(service))
		{
			//Find the source type of the optical input that is currently playing or last played input type
			type = changedGateway.findInputType(streamUrl);
			if (type == PlaybackSource.UNKNOWN)
			{
				type = changedGateway.findInputType(status.getValue("title1"));
			}
		}
		else
		{
			//Result unused; LocalMusic and any other service map to NETWORK
			"LocalMusic".equals(service);
			type = PlaybackSource.NETWORK;
		}

		//Fire input change event
		EventBus.fire(new Event(deviceid, "input", type));
		
		//Notify the default device of an input change.
		if (getSelectedGateway() != null && getSelectedGateway().getId().equals(deviceid))
		{
			//Fire event to selected gateway
			EventBus.fire(new Event("SELECTEDGATEWAY", "input", type));
			EventBus.fire(new Event(this.getId(), "input", type));
		}
	}
	
	/**
	 * Clears all gateways.
	 */
	public void clearGateways()
	{
		gateways.clear();
		deviceIds.clear();
	}
	
	/**
	 * Loads the image for the given identifier. "state.image" returns the artwork
	 * of what the selected gateway is currently playing.
	 */
	@Override
	public Bitmap loadIcon(String ident)
	{
		// "state.image" is served from the request cache when a Bitmap is stored there. Otherwise
		// the url is built from the current status: LocalMusic uses artist and album, while TuneIn
		// and Capture use the status image url. Any other service leaves url null, which returns
		// null.
		if ("state.image".equals(ident))
		{
			Object lastRequest = ImageCache.getRequest(ident);
			if (lastRequest != null && lastRequest instanceof Bitmap)
			{
				return (Bitmap)lastRequest;
			}
			
			//Load albumrtwork for currently active gateway
			String url = null;
			BluesoundDevice gw = getSelectedGateway();
			if (gw != null)
			{
				BluesoundRequest status = fetchStatus(gw, false);
				
				if (status != null)
				{
					// ident.substring(6) is "image", taken from "state.image".
					String s = status.getValue(ident.substring(6));
					if ("LocalMusic".equals(status.getValue("service"))
							&& status.getValue("artist") != null
							&& status.getValue("album") != null)
					{
						url = "/Artwork?service=LocalMusic&album=%album%&artist=%artist%";
						url = url.replace("%artist%", escapeAmpersand(status.getValue("artist")));
						url = url.replace("%album%", escapeAmpersand(status.getValue("album")));
					}
					else if ("TuneIn".equals(status.getValue("service")) || "Capture".equals(status.getValue("service")))
					{
						url = status.getValue("image");
					}
					
					return loadArtwork(url);
				}
			}
			return null;
		}
		
		// Any other identifier is treated as an artwork url: it is looked up in the image cache
		// first, then fetched and stored under the same identifier.
		Bitmap bm = ImageCache.loadImage(ident);
		if (bm != null)
		{
			return bm;
		}
		
		bm = loadAlbumArtwork(ident);
		if (bm != null)
		{
			ImageCache.storeBitmap(ident, bm);
		}
		
		return bm;
	}

	/**
	 * Returns the query to receive the list of tracks for the passed album.
	 * @return Gateway response with a list of tracks for the passed album.
	 */
	public SongList buildAlbumQuery(AlbumEntry album)
	{
		String album_ = album.getTitle();
		String artist_ = album.getArt();
		
		try
		{
			// Values are URL-encoded as UTF-8 before being added as parameters.
			album_ = URLEncoder.encode(album_, "UTF-8");
			artist_ = URLEncoder.encode(artist_, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			Log.logError("Error while encoding for URL: " + e.toString(), LogCategory.GATEWAYCOMM);
		}

		SongList result = new SongList();
		result.addParam("album", album_);
		result.addParam("artist", artist_);
		result.addParam("service", "LocalMusic");
		getSelectedGateway().sendCommand(result);
		return result;
	}
	
	/**
	 * Removes the gateway from the active gateway list.
	 */
	public void removeActive(BluesoundDevice gw)
	{
		activeGateways.remove(gw);
	}
	
	/**
	 * Set the volume for a specific device
	 */
	public void setVolumeOf(BluesoundDevice gw, int volume)
	{
		GenericRequest volumeRequest = new GenericRequest("Volume");
		volumeRequest.addParam("level", String.valueOf(volume));
		gw.sendCommand(volumeRequest);
		EventBus.fire(new Event(gw.getId(), "Volume", volume));
	}
	
	/**
	 * A status without a "state" value fires nothing at all, neither state nor input events.
	 */
	public void notifyState(String deviceid, StatusRequest status)
	{
		if (status.getValue("state") == null)
		{
			return;
		}

		EventBus.fire(new Event(deviceid, "state", status.getValue("state"), status));

		//Notify the default device of a state change.
		if (getSelectedGateway() != null && getSelectedGateway().getId().equals(deviceid))
		{
			//Fire event to selected gateway
			EventBus.fire(new Event("SELECTEDGATEWAY", "state", status.getValue("state"), status));
			EventBus.fire(new Event(this.getId(), "state", status.getValue("state"), status));
		}
		
		notifyInput(deviceid, status);
		
		//Flag the gateway as being a part of the system
		BluesoundDevice gw = DeviceStore.getInstance().getGateway(deviceid, BluesoundDevice.class);
		if (gw != null)
		{
			// A device that reports state is shown in the device list from then on.
			gw.setVisibleInList(true);
		}
	}
	
	/**
	 * Properties supported by this gateway.<br>
	 * <b>general:</b><br>
	 *   initialized				-	whether the DeviceContainer has been intialized<br>
	 *   state					-	Player state<br>
	 *   input					-	Active input source<br>
	 *   Volume					-	Volume<br>
	 *   defaultGateway			-	Selected Gateway Device id<br>
	 *   OpticalAvaialble		-	has optical input available<br>
	 *   BluetoothAvailable		-	has bluetooth input available<br> 
	 */
	@Override
	public Property[] getProperties()
	{
		List<Property> list = new ArrayList<Property>();
		list.addAll(Arrays.asList(super.getProperties()));
		
		Property prop;

		prop = new Property(Property.PropertyOwner.Device, this.getTypeName(),
				getId(), getName(),
				Property.PropertyType.Boolean, "initialized");
		prop.addAllowedValue("true");
		prop.addAllowedValue("false");
		list.add(prop);
		
		prop = new Property(Property.PropertyOwner.Device, this.getTypeName(),
				getId(), getName(),
				Property.PropertyType.String, "state");
		prop.addAllowedValue("stop");
		prop.addAllowedValue("play");
		prop.addAllowedValue("pause");
		prop.addAllowedValue("stream");
		prop.addAllowedValue("connecting");
		list.add(prop);
		
		prop = new Property(Property.PropertyOwner.Device, this.getTypeName(),
				getId(), getName(),
				Property.PropertyType.String, "refreshTrack");
		list.add(prop);
		
		prop = new Property(Property.PropertyOwner.Device, this.getTypeName(),
				getId(), getName(),
				Property.PropertyType.String, "input");
		prop.addAllowedValue("NETWORK");
		prop.addAllowedValue("OPTICAL");
		prop.addAllowedValue("TUNEIN");
		prop.addAllowedValue("BLUETOOTH");
		list.add(prop);

		prop = new Property(Property.PropertyOwner.Device, this.getTypeName(),
				getId(), getName(),
				Property.PropertyType.String, "NetworkAvailable");
		prop.addAllowedValue("true");
		prop.addAllowedValue("false");
		list.add(prop);
		
		prop = new Property(Property.PropertyOwner.Device, this.getTypeName(),
				getId(), getName(),
				Property.PropertyType.String, "OpticalAvailable");
		prop.addAllowedValue("true");
		prop.addAllowedValue("false");
		list.add(prop);
		
		prop = new Property(Property.PropertyOwner.Device, this.getTypeName(),
				getId(), getName(),
				Property.PropertyType.String, "TuneInAvailable");
		prop.addAllowedValue("true");
		prop.addAllowedValue("false");
		list.add(prop);

		prop = new Property(Property.PropertyOwner.Device, this.getTypeName(),
				getId(), getName(),
				Property.PropertyType.String, "BluetoothAvailable");
		prop.addAllowedValue("true");
		prop.addAllowedValue("false");
		list.add(prop);		

		prop = new Property(Property.PropertyOwner.Device, this.getTypeName(),
				getId(), getName(),
				Property.PropertyType.String, "defaultGateway");
		list.add(prop);
		
		prop = new Property(Property.PropertyOwner.Device, this.getTypeName(),
				getId(), getName(),
				Property.PropertyType.Int, "Volume");
		list.add(prop);
		
		
		//Select workingGateway
		BluesoundDevice gw = getSelectedGateway();
		// Falls back to the store entry of the first configured id when no gateway is selected.
		if (gw == null && deviceIds.size() > 0)
		{
			String selectedId = deviceIds.get(0);
			gw = DeviceStore.getInstance().getGateway(selectedId, BluesoundDevice.class);
		}
		
		//Retrieve the presets from the gateway to initialize them
		if (gw != null)
		{
			try
			{
				Preset[] presets = gw.getPresets();
	            
	            for (Preset p : presets)
	            {
	                prop = new Property(Property.PropertyOwner.Device, this.getTypeName(),
	                        getId(), getName(),
	                        Property.PropertyType.Int, "preset_name#"+p.getId());
	                list.add(prop);
	                prop = new Property(Property.PropertyOwner.Device, this.getTypeName(),
	                        getId(), getName(),
	                        Property.PropertyType.Int, "preset_image#"+p.getId());
	                list.add(prop);
	            }
	        }
			catch (Exception e)
			{
			    Log.logThrowable("Error while receiving Bluesound Presets", LogCategory.GATEWAYCOMM, e);
			}
		}
		
		return list.toArray(new Property[list.size()]);
	}
	
	@Override
	public Task getTask()
	{
		//Returns the currently selected gateway's task
		BluesoundDevice gw = getSelectedGateway();
		if (gw != null)
		{
			return gw.getTask();
		}
		return null;
	}
	
	/**
	 * Called with this system, it reads the volume of the selected gateway through a refreshed
	 * status. Called with a single device, it reads the volume attribute of a fresh sync-status
	 * query. A null device, a missing ip, or a missing volume returns null.
	 */
	public Integer getVolume(BaseGateway2 ds)
	{
		final BluesoundRequest status;
		String volume=null;
	
		if (ds != null && ds.equals(this))
		{
			if (activeGateways.size() > 1)
			{
				BluesoundDevice gw = getSelectedGateway();
				if (gw == null || gw.getIp() == null)
				{
					return null;
				}
				
				status = fetchStatus(gw, true);
				if (status == null)
				{
					return null;
				}
				
				String evolume = status.getValue("volume");
				if (evolume == null || !StringUtils.isNumeric(evolume))
				{
					return null;
				}
				
				volume = status.getValue("volume");
			}
			else
			{
				BluesoundDevice gw = getSelectedGateway();
				if (gw == null || gw.getIp() == null)
				{
					return null;
				}
				
				status = fetchStatus(gw, true);
				if (status == null)
				{
					return null;
				}
				
				String evolume = status.getValue("volume");
				if (evolume == null || !StringUtils.isNumeric(evolume))
				{
					return null;
				}
				
				volume = status.getValue("volume");
			}
		}
		else if (ds == null)
		{
			return null;
		}
		else 
		{
			BluesoundDevice gw = (BluesoundDevice)ds;
			if (gw.getIp() == null)
			{
				return null;
			}
			
			status = new SyncStatusRequest();
			gw.sendCommand(status, true);
			String evolume = status.getAttribute("volume");
			if (evolume == null || evolume.length() <= 0)
			{
				return null;
			}
			
			volume = status.getAttribute("volume");
		}
		
		return Integer.parseInt(volume);
	}
	
	@Override
	public String toXmlFields(String indent)
	{
		String result = "" + super.toXmlFields(indent);
		
		// Writes one <device> element per id, the same form the Node constructor reads back.
		for (String deviceId : deviceIds)
		{
			result = result + indent + "<device>" + deviceId + "</device>" + "\r\n";
		}
		
		return result;		 
	}
	
	/**
	 * A null gateway is ignored. Otherwise the events fire first, then the status is refreshed,
	 * then the input-availability events are published.
	 */
	public void setWorkingGateway(BluesoundDevice gw)
	{
		if (gw != null)
		{
			//Set gateway and fire a WorkingGatway event
			workingGateway = gw;
			EventBus.fire(new Event(gw.getId(), "WorkingGateway", gw.getId()));
			EventBus.fire(new Event(null, "refresh", null));
			
			//Refresh the status of the new working gateway
			fetchStatus(gw, true);
			
			//Fire Available inputs when setting the working gateway
			publishAvailability(gw);
		}
	}
	
	@Override
	public DynamicProperty[] getDynamicProperties()
	{
		List<DynamicProperty> props = new ArrayList<DynamicProperty>();
		
		//Select workingGateway
		BluesoundDevice gw = getSelectedGateway();
		if (gw == null && deviceIds.size() > 0)
		{
			String selectedId = deviceIds.get(0);
			gw = DeviceStore.getInstance().getGateway(selectedId, BluesoundDevice.class);
		}
		
		//Retrieve the properties by doing an initial refresh on the selected gateway
		if (gw != null)
		{
			// The property list reflects the entries of the current status, so it can vary with
			// the device's state.
			BluesoundRequest status = fetchStatus(gw, false);
			if (status != null)
			{
				for (String value : status.getValueNames())
				{
					props.add(new DynamicProperty(Source.Gateway, getId(), "state#"+value));
				}
			}
			
			for (String value : gw.getSyncStates())
			{
				props.add(new DynamicProperty(Source.Gateway, getId(), "syncstate#"+value));
			}
		}
		
		return props.toArray(new DynamicProperty[props.size()]);
	}

	@Override
	public String getTypeName()
	{
		return "Bluesound System";
	}

	/**
	 * Adds the device identified by id to the configured devices and loads the genres.
	 * @param id Id of the device. 
	 */
	public void addDevice(String id)
	{
		deviceIds.add(id);
		loadGenres();
	}
	
	/**
	 * Builds a query suitable for the selected gateway
	 * using the search string b supplied.
	 * 
	 * The caller of this method needs to treat the request
	 * as blocking.
	 * 
	 * @param b Search string to use to query the gateway.
	 * @return The request that can be inspected after it is filled with a result.
	 */
	public AlbumList buildBrowseQuery(String b)
	{
		AlbumList result = new AlbumList();
		
		try
		{
			// With a search string and no genre, only expr is sent. With a genre, section=all and
			// sort=alpha are added. With neither, section=all is sent on its own. Returns null
			// when there is no gateway with an ip or the request fails.
			if (b != null && b.length() > 0)
			{
				result.addParam("expr", URLEncoder.encode(b, "UTF-8"));
			}
			if (genre != null)
			{
				result.addParam("genre", URLEncoder.encode(genre, "UTF-8"));
				result.addParam("section", "all");
				result.addParam("sort", "alpha");
			}
			
			if ((b == null || b.length() == 0) && genre == null)
			{
				result.addParam("section", "all");
			}
		}
		catch (UnsupportedEncodingException e)
		{
					
		}
		
		BluesoundDevice gw = getDefaultGateway();
		if (gw != null && gw.getIp() != null)
		{
			if (gw.sendCommand(result))
			{
				return result;
			}
		}
		
		return null;
	}
	
	public BluesoundDevice getGatewayById(String deviceId)
	{
		BluesoundDevice result = null;
		
		for (BluesoundDevice gw : gateways)
		{
			// deviceId must not be null; a match is an exact id comparison.
			if (deviceId.equals(gw.getId()))
			{
				result = gw;
				break;
			}
		}
		
		return result;
	}

	@Override
	public boolean isEditable()
	{
		return true;
	}
	
	/**
	 * Returns the gateway whose ip address matches the passed value, or null.
	 */
	public BluesoundDevice findGatewayByName(String name)
	{
		BluesoundDevice result = null;

		for (BluesoundDevice gw : gateways)
		{
			// Matches on ip address, not on the device's name.
			if (name.equals(gw.getIp()))
			{
				result = gw;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Returns true if this controller contains a device matching the passed deviceId.
	 */
	public boolean hasDevice(String deviceId)
	{
		boolean result = false;

		for (String id : deviceIds)
		{
			if (id.equals(deviceId))
			{
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Returns true if the selected Bluesound gateway has the passed input.
	 */
	public boolean hasInput(String source)
	{
		BluesoundDevice gateway = getSelectedGateway();
		if (gateway != null)
		{
			return gateway.hasSource(source);
		}
		
		return false;
	}
	
	/**
	 * Removes the gateway identifier from the configured devices.
	 * 
	 * @param id The gateway identifier.
	 */
	public void removeDevice(String id)
	{
		deviceIds.remove(id);
	}
	
	/**
	 * Sets the genre
	 */
	public void setGenre(String genre)
	{
		this.genre = genre;
	}

	
	/**Use override to return i as icon resource. You can return 0 if you do not
	 * have a resource to map to.*/
	@Override
	public int getIconResource()
	{
		return R.drawable.musicstorage;
	}
	
	@Override
	public String getAddress()
	{
		return null;
	}

	@Override
	public String getTypeId()
	{
		return "BluesoundSystem";
	}

	@Override
	public String getDescription()
	{
		if (hasWarning())
		{
			return "There are no Bluesound devices configured.";
		}
		else
		{
			return super.getDescription();
		}
	}
	
	@Override
	public boolean isAvailable()
	{
		return true;
	}

	@Override
	public boolean hasWarning()
	{
		// A system with no configured devices always has a warning, which also selects the "no
		// devices" description.
		if (deviceIds.size() == 0)
		{
			return true;
		}
		else
		{
			return super.hasWarning();
		}
	}
	
	@Override
	public void start()
	{
		//Make sure the device info instance exists
		DeviceInfo.getInstance();
		
		// The active list is rebuilt from scratch on every start.
		activeGateways.clear();
		
		//Use check which of the configured gateways are available
		String[] deviceIdsx = deviceIds.toArray(new String[deviceIds.size()]);
		for (String id : deviceIdsx)
		{
			BluesoundDevice bsgateway = DeviceStore.getInstance().getGateway(id, BluesoundDevice.class);
			if (bsgateway != null)
			{
				if (gateways.contains(bsgateway) == false)
				{
					gateways.add(bsgateway);
					// Registers this system as the owner of the device; this is done only the
					// first time the device is added to gateways.
					bsgateway.setGateway(this);
				}
			}
			else
			{
				deviceIds.remove(id);
				continue;
			}
			
			
			if (bsgateway.isActivated())
			{
				// Get the sync-status
				final SyncStatusRequest statusRequest = new SyncStatusRequest();
				if (bsgateway.sendCommand(statusRequest, true))
	            {
					
					// Masters (devices with slaves) go to index 0 and slaves are appended, so
					// getFirstActiveGateway returns the master after start. Standalone players are
					// not added.
					if (statusRequest.getSlaves().length > 0)
					{
						activeGateways.add(0, bsgateway);
					}
					else if (statusRequest.getMaster() != null &&
							statusRequest.getMaster().length() > 0)
					{
						activeGateways.add(bsgateway);
					}
	            }
			}
			
		}
		
		//Load all configured Bluesound genres. This operation is completely asynchronous
		//in a thread pool.
		loadGenres();
			
		EventBus.fire(new Event(this.getId(), "initialized", "true"));
	}
	
}
