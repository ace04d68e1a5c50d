/*
 * Shows a player's current playlist as a drag-sortable list with album-art thumbnails, adds albums
 * or tracks dropped onto it to that playlist, and keeps the list in step with status events from
 * the gateway. init builds the views: trackLayout holds the sort table's root (browseLayout) and a
 * hidden playlistLayout, which holds control composites and is shown only while a drag hovers.
 * Drops and sorts turn into actions run on worker threads. Their callbacks call refreshTracks,
 * which fetches the playlist off the UI thread and merges it into the adapter on the UI thread.
 * onEvent accepts state events only from the gateway recorded by the last refresh, and uses them
 * to select the playing row and schedule a timer. Worker and UI threads share the flags
 * suppressRefresh, suppressSelect and sortActive, plus the bitmap cache.
 */
package ch.cec.ircontrol.widget;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.text.TextUtils.TruncateAt;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.action.BluesoundAction;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Loader;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.browse.PageBuilder;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventListener;
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.api.request.AlbumList;
import ch.cec.ircontrol.api.request.AlbumList.AlbumEntry;
import ch.cec.ircontrol.api.request.PlaylistRequest;
import ch.cec.ircontrol.api.request.PlaylistRequest.PlaylistSong;
import ch.cec.ircontrol.api.request.SongList.SongEntry;
import ch.cec.ircontrol.api.request.StatusRequest;
import ch.cec.ircontrol.net.NetworkManager;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.setup.dialogs.DragSortTable;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.HoldingTask;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.XmlUtils;
import ch.cec.ircontrol.editor.IconButton;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.widget.AlbumListWidget.AlbumItem;
import ch.cec.ircontrol.widget.TrackListPopup.TrackItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimerTask;

import org.w3c.dom.Node;

public class TrackListWidget extends Widget implements EventListener, Tagged {

	/**
	 * Id used to look up the gateway in DeviceStore and sent as the target of every action; setTag
	 * and getTag read and write it.
	 */
	private String systemId;
	private RelativeLayout browseLayout;
	private RelativeLayout playlistLayout;
	/**
	 * Holds the playlist rows; the UI-thread merge and selection code lock on this adapter.
	 */
	private SelectableArrayAdapter<PlaylistSong> trackAdapter;
	private RelativeLayout trackLayout;
	/**
	 * Album art keyed by song id; filled by AlbumArtLoader, and an entry is dropped when its song
	 * leaves or changes position in refreshTrackList.
	 */
	private HashMap<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();
	private DragSortTable sortTable; 
	/**
	 * Id of the selected gateway, set on each refresh that finds a gateway; until it is set,
	 * onEvent ignores all state events.
	 */
	private String gatewayId = null;
	/**
	 * True while Stop and Clear are being performed, so refresh events arriving in that window are
	 * ignored by onEvent.
	 */
	private boolean suppressRefresh;
	/**
	 * Time of the user's last scroll; selectTrack skips auto-scrolling for 5000 ms after it.
	 */
	private Long lastMoveTime;
	/**
	 * Control composite with id "play", assigned by showPlaylist; a drop inside it replaces the
	 * playlist instead of appending.
	 */
	private CompositeWidget playComposite;
	/**
	 * Pending timer for the end of the current song; every state event cancels it before possibly
	 * scheduling a new one.
	 */
	private TimerTask refreshTask;
	/**
	 * Both lists are built from the same XML nodes: controlComposites fill playlistLayout during a
	 * drag, and trackComposites are the ones written back by toXmlElement.
	 */
	private ArrayList<CompositeWidget> controlComposites = new ArrayList<CompositeWidget>();
	private ArrayList<CompositeWidget> trackComposites = new ArrayList<CompositeWidget>();
	/**
	 * Set while selectTrack selects a row in code, so onRowSelected does not send a Play action
	 * for it.
	 */
	private boolean suppressSelect = false;
	private IconButton sortButton;

	public TrackListWidget() {
	}

	/**
	 * Reads the system id and accepts composite children spelled either "composite" or
	 * "Composite"; each node yields two separate CompositeWidget instances.
	 */
	public TrackListWidget(Widget parentWidget, Node node) {
		super(parentWidget, node);
		systemId = XmlUtils.getChildText(node, "system");
		Node[] nodes = XmlUtils.getChildNodesByName(node, "composite");
		if(nodes == null || nodes.length == 0) {
			nodes = XmlUtils.getChildNodesByName(node, "Composite");
		}
		for(Node child : nodes) {
			if(child != null) {
				controlComposites.add(new CompositeWidget(this, child));
				trackComposites.add(new CompositeWidget(this, child));
			}
		}
	}

	@Override
	public void init(ScreenLayout scaler, Loader browser, final RelativeLayout parent) {
		super.init(scaler, browser, parent);
		
		// At loader progress 2 or more, it returns before any view is built, so the layouts,
		// adapter and sort table stay unset.
		if(browser.getProgress() >= 2) return;

		int w = getWidth();
		int h = getHeight();
		
		// Horizontal sizes and margins go through scaleSize and vertical ones through scale.
		LayoutParams params = new LayoutParams(scaleSize(w),scale(h));
		
		params.setMargins(scaleSize(getX()), scale(getY()), scaleSize(getRight()), scale(getBottom()));
		trackLayout = new RelativeLayout(parent.getContext());
		trackLayout.setLayoutParams(params);
		trackLayout.setPadding(0, 0, 0, 0);
		parent.addView(trackLayout);
		trackLayout.setBackgroundColor(Color.LTGRAY);
		// Returns true for every action, which Android requires on the drag start for this view to
		// keep receiving the later drag events.
		trackLayout.setOnDragListener(new View.OnDragListener() {
			
			@Override
			public boolean onDrag(View view, DragEvent event) {
				
				if(event.getAction() == DragEvent.ACTION_DROP) {
					// Sort mode is left before any drop is handled, because the list is about to
					// be refreshed.
					resetSortPanel();
					if(event.getLocalState() instanceof AlbumItem) {
						addDroppedAlbum(event);
					}
					else if(event.getLocalState() instanceof TrackItem) {
						TrackItem ti = (TrackItem) event.getLocalState();
						final SongEntry st = ti.getTrack();
						// Coordinates are taken on the UI thread, relative to trackLayout, and
						// later compared with the play composite's scaled position.
						final int dropY = (int)event.getY();
						final int dropX = (int)event.getX();
						
						ThreadPool.execute(new NoOpTask() {
							
							@Override
							public void run() {
								BluesoundAction ba;
								// A drop inside the play composite first stops playback and clears
								// the queue, then adds the track with playnow; any other drop only
								// appends.
								boolean playNow = isOnPlayComposite(dropX, dropY);
								
								try {
									suppressRefresh = true;
									if(playNow) {
										ba = new BluesoundAction(systemId,"Stop");
										ba.perform();
										ba = new BluesoundAction(systemId,"Clear");
										ba.perform();
									}
								}
								finally {
									suppressRefresh = false;
								}
								
								// The update override reloads the list and selects row 0 when the
								// action calls it back.
								ba = new BluesoundAction(systemId,"Add") {
									@Override
									public void update() {
										Log.log("Call List Refresher", LogCategory.WIDGET);
										refreshTracks();
										selectTrack(0);
									}
								};
								
								ba.addAttribute("service", "LocalMusic");
								ba.addAttribute("file", st.getFileName());
								ba.addAttribute("where", "last");
								if(playNow) ba.addAttribute("playnow", "-1");
								ba.perform();
							}
						},"TrackList Song Builder");
					}
				}
				else if(event.getAction() == DragEvent.ACTION_DRAG_ENTERED) {
					if(event.getLocalState() instanceof AlbumItem || event.getLocalState() instanceof TrackItem) {
						showPlaylist();
					}					
					return true;
				}
				else if(event.getAction() == DragEvent.ACTION_DRAG_EXITED) {
					if(event.getLocalState() instanceof AlbumItem || event.getLocalState() instanceof TrackItem) {
						showControls();
					}
					return true;
				}
				else if(event.getAction() == DragEvent.ACTION_DRAG_ENDED) {
					if(event.getLocalState() instanceof AlbumItem || event.getLocalState() instanceof TrackItem) {
						showControls();
					}
					else if(event.getLocalState() instanceof ImageButton) {
						return true; 
					}
					return true;
				}
				
				return true;
			}
			
		});
		
		new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
			.setMargins(ScreenLayout.applyScale(2), ScreenLayout.applyScale(2), ScreenLayout.applyScale(2), ScreenLayout.applyScale(2));
		
		trackAdapter = new SelectableArrayAdapter<PlaylistSong>(parent.getContext(),R.layout.listitem) {
			@Override
			public View createItemView(int position, ViewGroup container) {
				PlaylistSong rec = getItem(position);
				
				RelativeLayout layout = new RelativeLayout(parent.getContext());
				layout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, scale(80)));
				
				ImageView iv = new ImageView(layout.getContext());
				LayoutParams lp = new LayoutParams(scaleSize(76), scale(76));
				lp.setMargins(scaleSize(1), scale(2), scaleSize(2), scale(2));
				iv.setLayoutParams(lp);
				layout.addView(iv);
				
				// On a cache miss an asynchronous load starts; it sets the image later and fills
				// the cache for the next row build.
				Bitmap bitmap = bitmapCache.get(rec.getSongId());
				if(bitmap != null) {
					iv.setImageBitmap(bitmap);
				} 
				else {
					Log.log("Bitmap for not available for song " + rec.getSongId(), LogCategory.WIDGET);
					new AlbumArtLoader(iv,rec).loadArt();
				}
				
				TextView tv = new TextView(layout.getContext());
				tv.setText(rec.getFileName());
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFloat(15));
				tv.setTextColor(Color.BLACK);
				tv.setLines(1);
				tv.setEllipsize(TruncateAt.END);
				lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				lp.setMargins(scaleSize(82), scale(5), 0, 0);
				tv.setLayoutParams(lp);
				layout.addView(tv);
				
				tv = new TextView(layout.getContext());
				tv.setText(rec.getArtist());
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFloat(15));
				tv.setTextColor(Color.BLACK);
				tv.setLines(1);
				tv.setEllipsize(TruncateAt.END);
				lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				lp.setMargins(scaleSize(82), scale(35), 0, 0);
				tv.setLayoutParams(lp);
				layout.addView(tv);

				return layout;
			}			
			
		};
		
		sortTable = new DragSortTable("") {
			@Override
			public void onRowSelected(Object row) {
				super.onRowSelected(row);
				// Rows selected by selectTrack are skipped here; a user selection plays the row's
				// id, which onSortFinished and moveTrack treat as its list position.
				if(!suppressSelect) {
					PlaylistSong rec = (PlaylistSong)row;
					if(rec != null) {
						playTrack(rec.getId());
					}
				}
			}
			@Override
			public void onScrolled(int position) {
				super.onScrolled(position);
				lastMoveTime = new Date().getTime();
			}
			@Override
			public void onSortFinished() {
				super.onSortFinished();
				// Example: five rows with ids 0..4, after row 1 is dragged to index 3, read
				// 0,2,3,1,4; index 1 holds id 2 (i+1), so oldIndex is 1; index 4 matches again, so
				// newIndex is 3.
				int oldIndex = -1;
				int newIndex = -1;
				boolean first = true;
				
				// the stored ids still hold the old positions, so the first and last mismatch mark the moved row
				for(int i=0; i<trackAdapter.getCount();i++) {
					int id = Integer.parseInt(trackAdapter.getItem(i).getId());
					if(id == i || !first) {
						// The first match after the mismatches ends the moved range; the row
						// before it is the end not yet known.
						if(id == i && !first) {
							if(oldIndex == -1) {
								oldIndex = i-1;
							}
							else {
								newIndex = i-1;
							}
							break;
						}
					}
					else {
						first = false;
						// An id one above its position means later rows moved up, so the dragged
						// row came from here; otherwise it was dropped here.
						if(id == i+1) {
							oldIndex = i;
						}
						else {
							newIndex = i;
						}
					}
				}
				// A mismatch that runs to the end of the list means the moved row touched the last
				// position, so the missing index becomes the last index of the list.
				if(oldIndex >= 0 && newIndex == -1) { 
					// Example: ids 0,1,3,4,2 after row 2 is dragged to the end give oldIndex 2,
					// and with no closing match newIndex becomes 4.
					newIndex = trackAdapter.getCount() - 1;
				}
				else if(oldIndex == -1 && newIndex >= 0 ) {
					oldIndex = trackAdapter.getCount() - 1;
				}
				// A row dropped in place leaves every id matching its position, so both indexes
				// stay -1 and nothing is sent.
				if(oldIndex >= 0 && newIndex >= 0) {
					moveTrack(oldIndex, newIndex);
				}
			}
		};
		
		// The sort table creates its own root layout inside trackLayout; that root becomes
		// browseLayout, the view swapped out during a drag.
		sortTable.buildTable(trackLayout, 0, 0, -1, -1, false);
		
		browseLayout = sortTable.getRootLayout();
		LayoutParams browseParams = (LayoutParams)browseLayout.getLayoutParams();
		browseParams.setMargins(0, 0, 0, 0);
		
		sortTable.setAdapter(trackAdapter);
		
		RelativeLayout tsHolder = sortTable.getScrollHolder();
					
		LayoutParams params3 = (LayoutParams)tsHolder.getLayoutParams();
		// The top 80 units are left free for the sort button, which sits 10 units down and is 70
		// units high.
		params3.setMargins(0, scale(80), 0, 0);
		tsHolder.setLayoutParams(params3);
		
		browseLayout.setBackgroundResource(android.R.color.background_light);

		sortButton = new IconButton(browseLayout.getContext());
		sortButton.setImageResource(R.drawable.docsort);
		sortButton.setScaleType(ScaleType.FIT_CENTER);
		sortButton.setPadding(0, 0, 0, 0);
		LayoutParams lp = new LayoutParams(scaleSize(70), scale(70));
		lp.setMargins(0, scale(10), scaleSize(10), 0);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		sortButton.setLayoutParams(lp);
		
		browseLayout.addView(sortButton);
		sortButton.setOnClickListener(new ThrottledClickListener() {
			
			@Override
			public void onThrottledClick(View v) {
				sortTable.toggleSortMode();
				// sortActive mirrors the table's sort mode so selectTrack leaves the selection
				// alone while sorting; a black background marks the mode as on.
				sortActive = sortTable.isSortEnabled();
				if(sortActive) {
					sortButton.setBackgroundColor(Color.BLACK);
				} 
				else {
					sortButton.setBackgroundColor(Color.TRANSPARENT);
				}
			}
		});
		
		params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		params.setMargins(ScreenLayout.applyScale(2), ScreenLayout.applyScale(2), ScreenLayout.applyScale(2), ScreenLayout.applyScale(2));
		
		// Starts hidden and empty; showPlaylist fills it on first use.
		playlistLayout = new RelativeLayout(parent.getContext());
		playlistLayout.setLayoutParams(params);
		trackLayout.addView(playlistLayout);
		playlistLayout.setBackgroundResource(android.R.color.background_light);
		playlistLayout.setVisibility(View.GONE);
		
		parent.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				// The listener removes itself, so the first load runs once, after the first layout
				// pass, and only when the network is up and the loader's progress is 0.
				parent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				if(NetworkManager.getInstance().isNetworkAvailable()) {
					ThreadPool.execute(new NoOpTask() {
						
						@Override
						public void run() {
							if(getEnvironment().getProgress() == 0) {
								refreshTrackList();
								updatePlayState();
							}
						}
					},"Update TrackList");
				}
			}
		});
		
		// These composites are initialized into new layouts that are never added to parent.
		for(CompositeWidget composite : trackComposites) {
			composite.init(getScaler(), getEnvironment(), new RelativeLayout(parent.getContext()));
		}
	}


	/**
	 * Fetches one song's album art on a worker thread, caches it by song id and posts it to the
	 * row's ImageView on the UI thread; with no gateway or no artwork, the image stays empty.
	 */
	private class AlbumArtLoader {
		private Bitmap artwork;
		private PlaylistSong track;
		private ImageView imageView;

		public AlbumArtLoader(ImageView iv, PlaylistSong song) {
			imageView = iv;
			track = song;
		}
		private void loadArt() {
			ThreadPool.execute(new NoOpTask() {
				
				@Override
				public void run() {
					BluesoundSystem gateway = (BluesoundSystem)DeviceStore.getInstance().findGateway(systemId);
					
					AlbumEntry album = AlbumList.albumEntry(track);
					if(gateway != null) {
						artwork = gateway.getAlbumArtwork(album);
						if(artwork != null) {
							bitmapCache.put(track.getSongId(), artwork);
							ThreadPool.postToUiThread(new NoOpTask() {
								@Override
								public void run() {
									imageView.setImageBitmap(artwork);
									Log.log("Bitmap assigned " + track.getSongId(), LogCategory.WIDGET);
								}
							});
						}
					}
				}
			},"Tracklist Image Loader for song " + track.getSongId());
		}
	}
	
	/**
	 * The tag and systemId are the same value.
	 */
	@Override
	public void setTag(String tag) {
		this.systemId = tag;
	}

	@Override
	public TrackListWidget clone() {
		TrackListWidget t = new TrackListWidget();
		
		t.copyFrom(this);
		return t;
	}
	
	@Override
	public String getTag() {
		return systemId;
	}


	@Override
	public void buildLayout() {
	}
	
	@Override
	public String toXml(String prefix) {
		// Appends the system element after the base widget's XML.
		return super.toXml(prefix) + prefix + "<system>" + systemId + "</system>\r\n";
	}
	

	
	@Override
	public String toXmlElement(String prefix) {
		// The id attribute is written only for a non-empty widget id; the trackComposites follow
		// the action values and come before the event value.
		String ret = prefix + "<TrackList";
		if(getWidgetId() != null && getWidgetId().length() > 0) {
			ret += " id=\"" + getWidgetId() + "\"";
		}
		ret += ">\r\n";
		ret += toXml(prefix+"\t");

		ret += getActionValues(prefix+"\t");
		
		for(CompositeWidget composite : trackComposites) {
			ret += composite.toXmlElement(prefix+"\t");
		}
		
		ret += getEventValue(prefix+"\t");
		ret += prefix + "</TrackList>\r\n";		

    	return ret;		
	}


	public CompositeWidget getPlayComposite() {
		return playComposite;
	}    

	public synchronized void refreshTracks() {
		// Sort mode is left first because the merge below may replace rows under the sort table.
		resetSortPanel();
		ThreadPool.execute(new NoOpTask() {
			@Override
			public void run() {
				refreshTrackList();
				updatePlayState();
			}
		}, "TrackList Refresh");
	}
	
	@Override
	public void destroy() {
		super.destroy();
	}
	
	public void showPlaylist() {
		browseLayout.setVisibility(View.INVISIBLE);
		playlistLayout.setVisibility(View.VISIBLE);
		
		// Control composites are initialized only on the first call, when playlistLayout has no
		// children; the one with id "play" is remembered for drop hit tests.
		if(playlistLayout.getChildCount() == 0) {
			for(CompositeWidget composite : controlComposites) {
				composite.init(getScaler(), getEnvironment(), playlistLayout);
				if("play".equals(composite.getWidgetId())) {
					playComposite = composite;
				} 
				else if("add".equals(composite.getWidgetId())) {
				}
			}
		}
	}
	
	public void showControls() {
		// Also called from action callbacks on worker threads, so off the main thread the swap is
		// posted to browseLayout.
		if(Looper.getMainLooper().getThread() == Thread.currentThread()) {
			playlistLayout.setVisibility(View.INVISIBLE);
			browseLayout.setVisibility(View.VISIBLE);
		}
		else {
			browseLayout.post(new Runnable() {
				@Override
				public void run() {
					playlistLayout.setVisibility(View.INVISIBLE);
					browseLayout.setVisibility(View.VISIBLE);
				}
			});
		}
	}
	 

	private boolean isOnPlayComposite(int dropX, int dropY) {
		// Returns false until showPlaylist has assigned the composite. The bounds are strict: for
		// a composite at scaled (100,50) measuring 200x80, a drop at (150,60) is inside but one at
		// (100,60) is not.
		if(playComposite == null) {
			return false;
		}
		Rect rect = new Rect();
		rect.top = scale(playComposite.getY());
		rect.left = scaleSize(playComposite.getX());
		rect.bottom = rect.top + playComposite.getView().getMeasuredHeight();
		rect.right = rect.left + playComposite.getView().getMeasuredWidth();
		return rect.left < dropX && rect.right > dropX && rect.bottom > dropY && rect.top < dropY;
	}

	private void addDroppedAlbum(DragEvent event) {
		final AlbumEntry album = ((AlbumItem)event.getLocalState()).getAlbum();
		
		final int dropY = (int)event.getY();
		final int dropX = (int)event.getX();
		
		ThreadPool.execute(new NoOpTask() {
			
			@Override
			public void run() {
				BluesoundAction ba;
				// Same rule as a track drop: inside the play composite, the queue is stopped and
				// cleared and the album is added with play set.
				boolean replace = isOnPlayComposite(dropX, dropY);
				
				if(replace) {
					try {
						suppressRefresh = true;
						ba = new BluesoundAction(systemId,"Stop");
						ba.perform();
						ba = new BluesoundAction(systemId,"Clear");
						ba.perform();
					}
					finally {
						suppressRefresh = false;
					}
				}
				
				// A final copy is taken so the callback can select row 0 only after a replace.
				final boolean wasInside = replace;
				ba = new BluesoundAction(systemId,"AddAlbum") {
					@Override
					public void update() {
						showControls();
						refreshTracks();
						if(wasInside) selectTrack(0);
					}
				};
				
				ba.addAttribute("album", album.getTitle());
				ba.addAttribute("artist", album.getArt());
				if(replace) ba.addAttribute("play", "-1");
				ba.perform();
			}
		},"Tracklist Builder");
	}

	private boolean sortActive = false;

	
	private void resetSortPanel()  {
		// Turns sort mode off only when it is on, keeping the button color and sortActive in step
		// with the table.
		if(sortTable != null && sortTable.isSortEnabled()) {
			sortButton.setBackgroundColor(Color.TRANSPARENT);
			sortTable.toggleSortMode();
			sortActive = false;
		}
	}

	/**
	 * Sends the Move through the gateway's handle directly; afterwards the row ids are renumbered
	 * to their new positions, so the next onSortFinished compares against a clean sequence;
	 * without a gateway, the ids are left unchanged.
	 */
	private void moveTrack(final int oldIndex, final int newIndex) {
		ThreadPool.execute(new NoOpTask() {
			
			@Override
			public void run() {
				BluesoundAction ba;
				BluesoundSystem system = (BluesoundSystem)DeviceStore.getInstance().findGateway(systemId);
				if(system != null) {
					ba = new BluesoundAction(systemId,"Move");
					ba.addAttribute("old", Integer.toString(oldIndex));
					ba.addAttribute("new", Integer.toString(newIndex));
					system.handle(ba);
					for(int i=0; i<trackAdapter.getCount(); i++) {
						trackAdapter.getItem(i).setId(Integer.toString(i));
					}
				}
			}
		}, "Move Bluesound Tracks");
	}

	/**
	 * Selects the reported song, replaces the end-of-song timer and reloads the list when the
	 * status no longer matches it.
	 */
	private synchronized void onStateEvent(StatusRequest stat) {
		String sg = stat.getValue("song");
		if(sg != null) {
			selectTrack(Integer.parseInt(sg));
		}
		// With no page builder, the old timer is not cancelled and no new one is scheduled.
		PageBuilder pb = IRControlApplication.getCurrentMainActivity().getPageBuilder();
		
		if(refreshTask != null && pb != null) {
			pb.cancelTask(refreshTask);
		}

		if("LocalMusic".equals(stat.getValue("service")) && 
			("play".equals(stat.getValue("state")) || "connecting".equals(stat.getValue("state")))) {
			try {
				// Remaining time in seconds, e.g. totlen 240 and secs 200 give 40, scheduled as
				// 40000 ms; a missing or non-numeric value is caught and logged.
				int secs = Integer.parseInt(stat.getValue("totlen")) - Integer.parseInt(stat.getValue("secs"));	
				if(secs > 0) {
					refreshTask = new TimerTask() {
						@Override
						public void run() {
							updatePlayState();
						}
					};
					Log.log("Start State Refresh in " + secs + " secs", LogCategory.WIDGET);
					if(pb != null) pb.scheduleTask(refreshTask, secs*1000);
				}
			}
			catch(Exception ex) {
				Log.logThrowable("Error while processing state Event " + ex.toString(), LogCategory.GATEWAYCOMM, ex);
			}
		}
		// A song index in the status that points past the current list length also reloads the
		// list.
		if(sg != null && !StringUtils.isEmpty(stat.getValue("fn")) && (Integer.parseInt(sg) >= trackAdapter.getCount() || !trackAdapter.getItem(Integer.parseInt(sg)).getTitle().equals(stat.getValue("fn")))) {
			refreshTracks();
		}
	}

	private void selectTrack(final int index) {
		// Runs on the UI thread and does nothing while sort mode is on; the row is selected
		// without triggering playback, and scrolling is skipped if the user scrolled within the
		// last 5000 ms.
		ThreadPool.postToUiThread(new NoOpTask() {
			
			@Override
			public void run() {
				synchronized (trackAdapter) {
					if(!sortActive) {
						try {
							suppressSelect = true;
							sortTable.selectRow(index);
							if(lastMoveTime == null || new Date().getTime() - lastMoveTime > 5000) {
								sortTable.scrollToSelected();
							}
						}
						finally {
							suppressSelect = false;
						}
					}
				}
			}
		});
	}


	/**
	 * Runs on a worker thread. With no gateway it logs and returns; it also returns if the widget
	 * was destroyed while the playlist was fetched.
	 */
	private synchronized void refreshTrackList() {
		BluesoundSystem gateway = (BluesoundSystem)DeviceStore.getInstance().findGateway(systemId);
		if(gateway == null) {
			Log.logWithoutThrowable("No gateway configured in album list", LogCategory.CONFIGURATION);
			return;
		}
		
		PlaylistRequest req = gateway.getTrackInfo();
		if(isDestroyed()) return;
		gatewayId = gateway.getSelectedGateway().getId();
		if(req == null) {
			Log.logWithoutThrowable("Playlist Request not available", LogCategory.GATEWAYCOMM);
			// poll for the playlist request, giving up after several attempts
			int count = 0;
			while(req == null) {
				// Retries every 2000 ms: the counts 0 through 10 each sleep and fetch, so at most
				// 11 retries, about 22 seconds, before giving up.
				if(count > 10) return;
				try {
					Thread.sleep(2000L);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
				req = gateway.getTrackInfo();
				count++;
			}
			if(req == null) return;
		}
		final PlaylistSong[] songs = req.getSongs();
		Log.log("Tacklist: " + songs.length + " tracks to show", LogCategory.WIDGET);
		
		// The merge compares rows by position: adapter A,B,C,D against songs A,X,C replaces B with
		// X and drops B's art, then removes the surplus row D at index 3.
		ThreadPool.postToUiThread(new NoOpTask() {
			
			@Override
			public void run() {
				if(trackAdapter == null) return;
				synchronized(trackAdapter) {
					try {
						if(songs.length == 0) {
							trackAdapter.clear();
						}
						else {
							// Change notifications are held back during the merge, and the finally
							// block sends a single notifyDataSetChanged even if filling failed.
							trackAdapter.setNotifyOnChange(false);
							for(int i=0;i<songs.length;i++) {
								PlaylistSong mf = songs[i];
								PlaylistSong cf = null;
								if(trackAdapter.getCount() > i) {
									cf = trackAdapter.getItem(i);
								}
								if(cf == null) {
									trackAdapter.add(mf);
								} 
								else if(!mf.equals(cf)) {
									trackAdapter.remove(cf);
									trackAdapter.insert(mf,i);
									bitmapCache.remove(cf.getSongId());
								}
							}
						
							if(trackAdapter.getCount() > songs.length) {
								int removeCount = trackAdapter.getCount() - songs.length;
								for(int i=0;i<removeCount;i++) {
									Log.log("Remove from tracklist at pos " + songs.length, LogCategory.WIDGET);
									PlaylistSong cf = trackAdapter.getItem(songs.length);
									if(cf != null) {
										trackAdapter.remove(cf);
										bitmapCache.remove(cf.getSongId());
										Log.log("Remove Album Art " + cf.getFileName(), LogCategory.WIDGET);
									}
								}
							}
						}
					}
					catch(Throwable ex) {
						Log.logWithoutThrowable("Error while filling track list", LogCategory.CORE);
					}
					finally {
						trackAdapter.setNotifyOnChange(true);
						trackAdapter.notifyDataSetChanged();
					}
				}				
			}
		});
	}

	private void updatePlayState() {
	}

	private void playTrack(final String id) {
		ThreadPool.execute(new NoOpTask() {
			
			public void run() {
				// The row id is sent as the play target, and the inherited runAction carries it
				// out.
				BluesoundAction ba = new BluesoundAction(systemId,"Play");
				ba.addAttribute("op", "Play");
				ba.addAttribute("id", id);
				runAction(ba);
			}
		}, "TrackList Play");
	}


	@Override
	public void onEvent(Event event) {
		// State events count only from the gateway recorded by the last refresh; they are handled
		// on a worker thread, and the HoldingTask carries the status.
		if("state".equals(event.getProperty()) && gatewayId != null && gatewayId.equals(event.getSender())) {
			if(event.getData() instanceof StatusRequest) {
				final StatusRequest stat = (StatusRequest)event.getData();
				ThreadPool.execute(new HoldingTask<StatusRequest>(stat) {
					@Override
					public void run() {
						onStateEvent(getValue());
					}
				},"Set Tricklist Plast state.");
			}
		}
		else if(("refreshTrack".equals(event.getProperty()) && !suppressRefresh) ||
				("SyncType".equals(event.getProperty()) && 
					("CONNECTED".equals(event.getValue().toString()) &&  !event.getSender().equals(gatewayId) && !suppressRefresh)) ||
				(("WorkingGateway".equals(event.getProperty())) && !event.getSender().equals(gatewayId) && !suppressRefresh)) {
			// Reloads on an explicit refreshTrack event, on a CONNECTED sync from another sender,
			// or when another sender reports WorkingGateway, but never while suppressRefresh is
			// set.
			resetSortPanel();
			refreshTracks();
		}
	}
}
