/*
 * Shows a network video stream inside a screen widget, set up from an XML node that can carry a
 * stream URL and an enabled flag. init builds a background RelativeLayout and creates a
 * VideoSurfaceView only outside setup mode when the loader's progress is zero. It starts the
 * stream when a URL is set and the widget is enabled. onStart opens the HTTP connection on a pool
 * thread and keeps the data in a VideoStreamSource field shared with the UI thread and destroy,
 * then hands it to the view on the UI thread. Attribute events, enable toggles and visibility
 * changes adjust the running view, and toXml writes the settings back out.
 */
package ch.cec.ircontrol.widget;

import android.graphics.Color;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Node;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.browse.Loader;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.video.VideoStreamSource;
import ch.cec.ircontrol.video.VideoSurfaceView;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventListener;
import ch.cec.ircontrol.event.OnEvent;
import ch.cec.ircontrol.util.HoldingTask;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.XmlUtils;

/**
 * Implements EventListener so onEvent receives events; of their properties, only Refresh-30 is
 * acted on here.
 */
public class VideoWidget extends Widget implements EventListener {
    /**
     * Null in setup mode, when the loader's progress was not zero at init, and after destroy;
     * every use below checks for null first.
     */
    private VideoSurfaceView videoView;
    /**
     * Defaults to true, so a node without an enabled child starts streaming; isEnabled returns
     * this field instead of the base class's state.
     */
    private boolean streamEnabled = true;
    private RelativeLayout layout;

    /**
     * Written on a pool thread in onStart and read on the UI thread, in setEnabled and in destroy.
     */
    private VideoStreamSource videoStream;
    private String videoUrl;

    /**
     * Each child is read only when XmlUtils reports it parsable; enabled becomes true only for the
     * exact text "true", so "TRUE" or "yes" leave the stream disabled.
     */
    public VideoWidget(Widget parent, Node node) {
        super(parent, node);
        if (XmlUtils.isParsableAs(node, "videourl", String.class)) {
            videoUrl = XmlUtils.getChildText(node, "videourl");
        }
        if (XmlUtils.isParsableAs(node, "enabled", String.class)) {
            streamEnabled = "true".equals(XmlUtils.getChildText(node, "enabled"));
        }
    }

    /**
     * Used by clone, which then fills the fields through copyFrom.
     */
    public VideoWidget() {
    }


    @Override
    public String[] getTriggerNames() {
        // onstart is the only trigger name this widget offers.
        return new String[]{"onstart"};
    }


    @Override
    public String getTypeName() {
        return "Video";
    }

    /**
     * The network work runs as a ThreadPool task named "Video Loader" so the calling thread is not
     * blocked. A failure such as a null or malformed videoUrl, or a read timeout, is logged in the
     * UI category; if it happens before the new source is built, the held stream is left as it
     * was.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ThreadPool.execute(new NoOpTask() {
            @Override
            public void run() {
                try {
                    URL u = new URL(videoUrl);
                    Log.log("Video Stream HTTP " + videoUrl, LogCategory.NETWORK);
                    URLConnection urlConnection = u.openConnection();// open http connection to server
                    // Only the read timeout is set, so a read that stalls for more than 5000 ms
                    // throws; connecting uses the default timeout.
                    urlConnection.setReadTimeout(5000);

                    // Fetching the header fields makes the connection connect and read the
                    // response headers before the body stream is requested.
                    urlConnection.getHeaderFields();

                    InputStream inputStream = urlConnection.getInputStream();// getting stream data

                    urlConnection.getHeaderFields();

                    // The new stream replaces any earlier one held in this field, which is closed;
                    // destroy closes only whichever stream is held at that time.
                    VideoStreamSource previousStream = videoStream;
                    videoStream = new VideoStreamSource(inputStream);
                    if (previousStream != null) {
                        try {
                            previousStream.close();
                        } catch (Exception ignore) {
                        }
                    }


                    // Android views must be changed on the UI thread, so the view is given the
                    // stream from a posted task rather than from this pool thread.
                    ThreadPool.postToUiThread(new NoOpTask() {
                        @Override
                        public void run() {

                            if (videoView != null) {


                                videoView.setSource(videoStream);
                                videoView.setDisplayMode(4);
                                // The frames-per-second overlay is hidden.
                                videoView.setOverlayVisible(false);
                            }
                        }
                    });

                } catch (Exception e) {
                    Log.logThrowable("Error while initialize video stream " + videoUrl, LogCategory.UI, e);
                }
            }
        }, "Video Loader");

    }


    /**
     * The base class handles the event first; an exception thrown while reading the property is
     * logged in the EVENT category without its stack trace.
     */
    @Override
    public void onEvent(Event event) {
        super.onEvent(event);
        try {
            // Only the Refresh-30 event restarts the stream, and only once the view reports that a
            // restart was requested; other events go to the base class alone.
            if ("Refresh-30".equals(event.getProperty())) {
                // restart the stream on the Refresh-30 event
                if (videoView != null) {
                    if (videoView.isRestartRequested()) {
                        ThreadPool.postToUiThread(new NoOpTask() {
                            @Override
                            public void run() {
                                // This calls the task's own empty onError hook, not the
                                // widget's onStart, so no new connection is opened.
                                onError();
                            }
                        });
                    }
                }
            }
        } catch (Exception e) {
            Log.logWithoutThrowable("Error while process Event " + e.toString(), LogCategory.EVENT);
        }
    }


    /**
     * Posted to the UI thread because setVisible and setEnabled change views; HoldingTask carries
     * the attribute, which getValue reads back. Any value other than "true", including null,
     * counts as false. requestUpdate runs only on a real change: for example, visible="true" on a
     * widget that is already visible changes nothing.
     */
    @Override
    protected void onAttributeChanged(final OnEvent.EventAttribute eventAttribute) {
        ThreadPool.postToUiThread(new HoldingTask<OnEvent.EventAttribute>(eventAttribute) {
            @Override
            public void run() {
                OnEvent.EventAttribute ea = getValue();
                boolean change = false;

                if ("visible".equals(ea.getId())) {
                    if ("true".equals(ea.getValue()) && !isVisible()) {
                        setVisible(true);
                        change = true;
                    } else if (!"true".equals(ea.getValue()) && isVisible()) {
                        setVisible(false);
                        change = true;
                    }

                } else if ("enabled".equals(ea.getId())) {

                    if ("true".equals(ea.getValue()) && !isEnabled()) {
                        setEnabled(true);
                        change = true;

                    } else if (!"true".equals(ea.getValue()) && isEnabled()) {
                        setEnabled(false);
                        change = true;

                    } else {
                        // The enabled value already matches, so nothing changed; returning here
                        // has the same effect as leaving change false.
                        return;
                    }
                } else if ("videourl".equals(ea.getId())) {
                    // A null or unchanged URL is ignored. setVideoUrl only stores the address, so
                    // the new URL takes effect at the next onStart, such as from setEnabled or the
                    // view's onIdle.
                    if (ea.getValue() != null && !ea.getValue().equals(videoUrl)) {
                        setVideoUrl(ea.getValue());
                        change = true;
                    }
                }

                if (change) {
                    requestUpdate();
                }
            }
        });
    }


    @Override
    public void init(ScreenLayout screenLayout, Loader loader, RelativeLayout parent) {
        super.init(screenLayout, loader, parent);

        layout = new RelativeLayout(parent.getContext());
        applyLayout(layout);

        if (StringUtils.isBlank(getBgColor())) {
            layout.setBackgroundColor(Color.parseColor("#c0c0c0"));
        }

        parent.addView(layout);

        // Without a view, the widget in setup mode is just the coloured box.
        if (!IRControlApplication.isSetupMode() && loader.getProgress() == 0) {
            // onIdle calls onStart, so a stream that fails is opened again with the same URL.
            videoView = new VideoSurfaceView(layout.getContext()) {

                @Override
                public void onIdle() {
                    VideoWidget.this.onStart();
                }
            };
        }
        // The video view is attached and sized only when it exists and noMargins is false;
        // otherwise the widget shows just the background layout.
        if (!noMargins && videoView != null) {
            videoView.setup(parent.getContext());
            // Width is passed through scaleSize but height through scale, so the two sides go
            // through different conversions.
            videoView.surfaceChanged(null, 0, scaleSize(getWidth()), scale(getHeight()));
            layout.addView(videoView);

            // The stream starts here only when a URL is configured and streamEnabled is true;
            // otherwise it waits for setEnabled(true).
            if (videoUrl != null && !noMargins) {


                if (isEnabled()) {
                    onStart();
                }

            }
        }

    }

    @Override
    public void copyFrom(Widget other) {
        super.copyFrom(other);
        if (other instanceof VideoWidget) {
            VideoWidget otherObj = (VideoWidget) other;
            this.videoUrl = otherObj.videoUrl;

        }

    }


    @Override
    public boolean isEnabled() {
        return streamEnabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (enabled && !isEnabled()) {
            // enable paused stream
            if (videoStream != null && videoView != null) {
                videoView.startStream();
            } else {
                onStart();
            }
        } else {
            if (videoView != null) {
                videoView.stopStream();
            }
        }
        // Assigned only after the branch, because the branch tests the old value through
        // isEnabled.
        streamEnabled = enabled;
        super.setEnabled(enabled);
    }


    @Override
    public VideoWidget clone() {
        VideoWidget widget = new VideoWidget();
        widget.copyFrom(this);
        return widget;
    }


    @Override
    public void buildLayout() {
        // layout is null until init runs, so before then this does nothing.
        if (layout != null) {
            applyLayout(layout);
        }
    }

    @Override
    public void setVisible(boolean visible) {
        // INVISIBLE rather than GONE keeps the surface's space in the layout while it is hidden.
        super.setVisible(visible);
        if (videoView != null) {
            videoView.setVisibility(visible ? SurfaceView.VISIBLE : SurfaceView.INVISIBLE);
        }
    }

    @Override
    public String toXml(String indent) {
        // Appends videourl and enabled after the base fields, each line ending in CRLF; these are
        // the children the constructor reads.
        String result = super.toXml(indent);
        result += indent + "<videourl>" + XmlUtils.escapeXml(videoUrl) + "</videourl>\r\n";

        result += indent + "<enabled>" + (streamEnabled ? "true" : "false") + "</enabled>" + "\r\n";
        return result;
    }

    @Override
    public String toXmlElement(String indent) {
        // Wraps the fields in a VideoView element; style and id attributes are written only when
        // they are non-null and non-empty, and child lines get one more tab of indent.
        String result = indent + "<VideoView";
        if (getStyle() != null && getStyle().length() > 0) {
            result += " style=\"" + getStyle() + "\"";
        }

        if (getWidgetId() != null && getWidgetId().length() > 0) {
            result += " id=\"" + getWidgetId() + "\"";
        }
        result += ">\r\n";
        result += toXml(indent + "\t");
        result += getActionValues(indent + "\t");
        result += getEventValue(indent + "\t");
        result += indent + "</VideoView>\r\n";

        return result;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    @Override
    public synchronized void destroy() {
        super.destroy();
        try {
            if (videoStream != null) {
                videoStream.close();
                videoStream = null;
            }
            if (videoView != null) {

                videoView.stopStream();
                // Taking the view out of its parent detaches the surface from the screen before
                // the reference is dropped.
                RelativeLayout parent = (RelativeLayout) videoView.getParent();
                if (parent != null) {
                    parent.removeView(videoView);
                }
                videoView = null;
            }
        } catch (Exception ignore) {
        }
    }


    @Override
    public WidgetProperty[] getAttributeSpecs() {

        List<WidgetProperty> list = new ArrayList<WidgetProperty>();
        WidgetProperty[] base = super.getAttributeSpecs();
        list.addAll(Arrays.asList(base));

        list.add(new WidgetProperty("visible", WidgetProperty.PropertyType.Boolean));
        list.add(new WidgetProperty("enabled", WidgetProperty.PropertyType.Boolean));
        list.add(new WidgetProperty("videourl", WidgetProperty.PropertyType.String));


        return list.toArray(new WidgetProperty[list.size()]);
    }



    /**
     * Only stores the URL; nothing reconnects until onStart runs again.
     */
    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    @Override
    public String getSuffix() {
        return videoUrl;
    }


}
