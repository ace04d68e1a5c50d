/*
 * Shows HTML content or a URL inside an Android WebView placed on a widget layout, and connects
 * the page's scripts to configured handlers. Handlers read from the widget XML decide what a page
 * can do. Call handlers run cloned actions when the script calls app.call. GetData handlers
 * resolve a dynamic property, either for app.getData or for app:getData(...) requests that the
 * WebViewClient intercepts. Requests for app: files, and for URLs starting with a dynamic property
 * source prefix, are also answered locally. The loader passed to init is decremented once: right
 * away when there is nothing to load, otherwise when the page finishes.
 */
package ch.cec.ircontrol.widget;

import android.graphics.Bitmap;
import android.os.Build;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.browse.Loader;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.browse.PageBuilder;
import ch.cec.ircontrol.device.DynamicProperty;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventListener;
import ch.cec.ircontrol.event.OnEvent.EventAttribute;
import ch.cec.ircontrol.gateway.ImageCache;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.XmlUtils;
import ch.cec.ircontrol.widget.WidgetProperty.PropertyType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.w3c.dom.Node;

public class WebViewWidget extends Widget implements EventListener{

	/**
	 * Null until addToLayoutDetailed builds it and again after destroy, so every UI path checks it
	 * before use.
	 */
	private WebView webView;
	/**
	 * Plain layout created by buildFallbackView in place of the web view; buildLayout positions
	 * whichever of the two exists.
	 */
	private RelativeLayout fallbackLayout;
	/**
	 * Holds base64-encoded HTML for loadData; when it is non-empty it wins over url.
	 */
	private String htmlFile;
	/**
	 * Kept so that onPageFinished decrements the same loader that was passed to init.
	 */
	private Loader callback;
	private String url;
	/**
	 * Read by the script bridge and the request interceptor, which look handlers up by type and
	 * exact function name; several handlers may share a function name.
	 */
	private ArrayList<WebViewHandler> handlers= new ArrayList<WebViewHandler>();

	public WebViewWidget(){
		super();
	}

	public WebViewWidget(Widget parent, Node xmlData){
		super(parent, xmlData);

		// Both elements are optional; a missing one leaves the field null, which the empty checks
		// in addToLayoutDetailed treat as nothing to load.
		if (XmlUtils.isParsableAs(xmlData, "htmlfile", String.class)){
			htmlFile = XmlUtils.getChildText(xmlData, "htmlfile");
		}
		if (XmlUtils.isParsableAs(xmlData, "url", String.class)){
			url = XmlUtils.getChildText(xmlData, "url");
		}
		
		// Each child becomes a handler even if it is malformed, because the handler constructor
		// logs its own errors instead of throwing.
		Node xmlHandler[] =  XmlUtils.getChildNodesByName(xmlData, "webviewhandler");
		for (Node child : xmlHandler) {
			handlers.add(new WebViewHandler(child));
		}

		Log.log("Widget loaded", LogCategory.WIDGET);
	}

	private InputStream toStream(Bitmap bitmap) {
		// Encodes the bitmap as PNG in memory, so an intercepted request can stream it back to the
		// WebView as a response body.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG , 0, bos);
		byte[] data = bos.toByteArray();
		ByteArrayInputStream bs = new ByteArrayInputStream(data);
		return bs;
	}

	/**
	 * Returns a handler with no type, function or actions; callers fill it through the setters and
	 * then pass it to addHandler.
	 */
	public static WebViewHandler createHandler(){
		return new WebViewHandler();
	}

	/**
	 * Resolves a file of the application context, which must lie within
	 * the application's file folder.
	 */
	private File resolveAppFile(String name) throws FileNotFoundException {
		// Both the base folder and the target are made canonical before the check, so '..'
		// segments are resolved first; a name such as '../other/x.png' canonicalizes outside the
		// base and ends in FileNotFoundException.
		File file = new File(IRControlApplication.getFilePath(name));
		try {
			File base = new File(IRControlApplication.getFilePath("")).getCanonicalFile();
			File target = file.getCanonicalFile();
			// Walks up from the target through every parent; reaching null without meeting the
			// base means the file lies outside the application folder.
			for (File f = target; f != null; f = f.getParentFile()) {
				if (f.equals(base)) return target;
			}
		} catch (IOException e) {
			// Canonicalization errors are reported as FileNotFoundException, so callers handle a
			// single exception type.
			throw new FileNotFoundException(e.getMessage());
		}
		throw new FileNotFoundException(name);
	}

	
	/**
	 * Runs some JavaScript
	 */
	private void runScript(final String script) {
		// WebView calls must run on the UI thread, so the script is posted; the null check covers
		// a view destroyed before the task runs.
		ThreadPool.postToUiThread(new NoOpTask(){

			@Override
			public void run() {
				if (webView!=null){
					Log.log("call JavaScript: " + script, LogCategory.WIDGET);
					webView.evaluateJavascript(script, null);
				}
			}
			
		});
	}

	/**
	 * Checks whether the URI starts with the prefix of one of the
	 * DynamicProperty sources.
	 */
	private boolean startsWithKnownPrefix(String asked){
		DynamicProperty.Source[] patterns = DynamicProperty.Source.values();
		
		for(DynamicProperty.Source p: patterns){
			// Both sides are lower-cased, so the match ignores case; a null URL never matches and
			// falls through to false.
			String prefix = p.toString().toLowerCase();
			if (asked != null && asked.toLowerCase().startsWith(prefix)){
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public String[] getTriggerNames() {
		// This class itself runs only onstart, from onPageFinished.
		return new String[] {"onstart", "onstatechange", "onrefresh"};
	}

	@Override
	public String getTypeName() {
		return "WebView";
	}
	
	@Override
	public void onEvent(Event e) {
		super.onEvent(e);
	}

	@Override
	protected synchronized void onAttributeChanged(final EventAttribute eventA) {
		// The id and value are captured now, because the view work below is deferred to the UI
		// thread.
		final String name = eventA.getId();
		final String value = eventA.getValue(); 
		
		// The inner block locks the widget again because the task runs later, after this
		// synchronized method has returned and released its lock.
		ThreadPool.postToUiThread(new NoOpTask(){

			@Override
			public void run() {
				synchronized (WebViewWidget.this) {
					// The widget may have been destroyed between posting and running, so the task
					// stops there.
					if (WebViewWidget.this.isDestroyed())return;
					
					boolean isArranged = false;
					if ("visible".equals(name)) {
						// Visibility changes only on a real transition, so a repeated 'true' or
						// 'false' causes no update.
						if ("true".equals(value) && !isVisible()){
							setVisible(true);
							isArranged = true;
						}
						if ("false".equals(value) && isVisible()){
							setVisible(false);
							isArranged = true;
						}
					} else if ("rotate".equals(name)) {
						if (StringUtils.isNumeric(value) && webView!=null){
							webView.setRotation(Integer.parseInt(value));
						}
					} else if ("x".equals(name) && getX()!=Integer.parseInt(value) && webView!=null){
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) webView.getLayoutParams();
						params.leftMargin=scaleSize(Integer.parseInt(value));
						setX(Integer.parseInt(value));
						webView.requestLayout();
					}else if ("y".equals(name) && getY()!=Integer.parseInt(value) && webView!=null){
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) webView.getLayoutParams();
						params.topMargin=scale(Integer.parseInt(value));
						setY(Integer.parseInt(value));
						webView.requestLayout();
						isArranged = true;
					}else if ("width".equals(name) && getWidth()!=Integer.parseInt(value) && webView!=null){
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) webView.getLayoutParams();
						params.width=scaleSize(Integer.parseInt(value));
						setWidth(Integer.parseInt(value));
						webView.requestLayout();
						isArranged = true;
					}else if ("height".equals(name) && getHeight()!=Integer.parseInt(value) && webView!=null){
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) webView.getLayoutParams();
						params.height=scale(Integer.parseInt(value));
						setHeight(Integer.parseInt(value));
						webView.requestLayout();
						isArranged = true;
					} else if ("javaScript".equals(name) && webView!=null) {
						// runScript posts once more, so the script runs on a later turn of the UI
						// thread.
						runScript(value);
					}
					// requestUpdate runs only for the branches that set isArranged.
					if (isArranged){
						requestUpdate();
					}
				}
			}
			
		});

		// This runs right after posting, so the base class sees the attribute before the posted
		// view change is applied.
		super.onAttributeChanged(eventA);
	}

	@Override
	public void init(ScreenLayout scaling, Loader callback, RelativeLayout layout){
		addToLayoutDetailed(scaling, callback, layout, false);
	}
	
	@Override
	public void addToLayoutDetailed(ScreenLayout scaling, Loader callback, RelativeLayout layout, boolean viable){
		// Fixed-position widgets get no web view and return before the base init.
		if (this.isFixPosition()) return;
		super.init(scaling, callback, layout);
		this.callback = callback;
		
		try {
			
			webView = new WebView(layout.getContext());
			// Clearing the cache keeps a rebuilt widget from reusing earlier cached responses.
			webView.clearCache(true);
			webView.getSettings().setJavaScriptEnabled(true);
			
			//API 26+
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
				webView.getSettings().setSafeBrowsingEnabled(true);
			}
			webView.getSettings().setAllowContentAccess(true);
			webView.getSettings().setDomStorageEnabled(true);
				
			// With nothing to load, onPageFinished would never signal, so the loader is
			// decremented here; in this case the script bridge and the request interceptor are not
			// installed either.
			if (StringUtils.isEmpty(htmlFile) && StringUtils.isEmpty(url)){
				callback.decrement(1);
			} else {
				if (!StringUtils.isEmpty(htmlFile)){
					// htmlFile already holds base64 text, which matches the 'base64' encoding
					// argument.
					webView.loadData(htmlFile, "text/html", "base64");
				} else if (!StringUtils.isEmpty(url)){
					webView.loadUrl(url);
				}
			
			
				// Scripts reach the bridge as 'app', the same prefix that toScriptCall writes, for
				// example app.call(...) and app.getData(...).
				webView.addJavascriptInterface(new ScriptBridge(), "app");
				webView.setWebViewClient(new WebViewClient(){

					private WebResourceResponse interceptRequest(WebView view, String url) throws FileNotFoundException{
						
						
						Log.log("Loading data for WebView: " + url, LogCategory.WIDGET);
						
						if (url.startsWith("app:") && url.startsWith("app:getData")){
							// 'app:getData' is 11 characters long. For 'app:getData(temp)', fun
							// becomes '(temp)', the ')' sits at index 5, and substring(1, 5)
							// yields 'temp'.
							String fun = url.substring(11);
							
							if (fun.startsWith("(")){
								//fun starts with "("
								int id = fun.indexOf(")");
								// Without a closing ')' no handler lookup happens, and the request
								// ends in the 503 response below.
								if (id>0){
									
									fun = fun.substring(1, id);
									for(WebViewHandler h: handlers){
										// Only getData handlers with the exact function name are
										// considered. The first one whose property resolves to a
										// Bitmap answers, while an unbound property answers 503 at
										// once.
										if (HandlerType.getData.equals(h.type) && fun.equals(h.function)){
											

											DynamicProperty ic = new DynamicProperty(h.dynamicProperty);
											if (!ic.isUnbound()){
												Object obj = ImageCache.resolveRequest(ic);
												if (obj instanceof Bitmap){
													Log.log("Image loaded from Servie " + url, LogCategory.WIDGET);
													return new WebResourceResponse(
															"png", "UTF-8", toStream((Bitmap) obj));
												}
											} else {
												Log.logWithoutThrowable("Service for " + url + " not available", LogCategory.WIDGET);
												WebResourceResponse resp = new WebResourceResponse(
														"png", "UTF-8", null);
												// setStatusCodeAndReasonPhrase needs API 21, so
												// older devices get the empty response without a 503
												// status.
												if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
													resp.setStatusCodeAndReasonPhrase(503, "Service not available");
												}
												return resp;
											}
										}
									}
								}
							}
			
							// Reached when no handler matched or none resolved to a Bitmap; the
							// response carries no body.
							Log.logWithoutThrowable("Service for " + url + " not available", LogCategory.WIDGET);
							WebResourceResponse resp = new WebResourceResponse(
									"png", "UTF-8", null);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
								resp.setStatusCodeAndReasonPhrase(503, "Service not available");
							}
							return resp;

						}else if (url.startsWith("app:")){
							//content from within the application context
							File img = resolveAppFile(url.substring(4));
							FileInputStream stream = new FileInputStream (img);
							return new WebResourceResponse(
									"png", "UTF-8", stream);
						}else if (startsWithKnownPrefix(url)){
							//resource named DynamicProperties
							DynamicProperty ic = new DynamicProperty(url);
							if (!ic.isUnbound()){
								Object obj = ImageCache.resolveRequest(ic);
								if (obj instanceof Bitmap){
									return new WebResourceResponse(
											"png", "UTF-8", toStream((Bitmap) obj));
								}
							}
						}

						return null;
					}

					@Override
					public void onPageFinished(WebView view, String url) {
						super.onPageFinished(view, url);
						// onstart actions run before the loader is released; this decrement pairs
						// with the one in init for the nothing-to-load case.
						WebViewWidget.this.runActions("onstart");
						WebViewWidget.this.callback.decrement(1);
					}

					@Override
					public WebResourceResponse shouldInterceptRequest(
							WebView view, WebResourceRequest request) {
						try {
							// The version checks split the work: from API 21 this overload
							// intercepts, and the deprecated one intercepts only below 21, so a
							// request that reaches both is not handled twice.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
								WebResourceResponse intercepted = this.interceptRequest(view, request.getUrl().toString());
								if (intercepted != null) return intercepted;
							}
						}catch(Exception e){
							Log.logThrowable("File not found: ", LogCategory.CORE, e);
						}
						
						return super.shouldInterceptRequest(view, request);
					}
					
					@SuppressWarnings("deprecation")
					@Override
					public WebResourceResponse shouldInterceptRequest(WebView view,
							String url) {
						try {
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
								WebResourceResponse intercepted = this.interceptRequest(view, url);
								if (intercepted != null) return intercepted;
							}
						}catch(Exception e){
							Log.logThrowable("File not found: ", LogCategory.CORE, e);
						}
						
						return super.shouldInterceptRequest(view, url);
					}
				});
			}
			
			
			webView.setWebChromeClient(new WebChromeClient(){
				@Override
				public boolean onConsoleMessage(ConsoleMessage consoleMessage)
				{
					// Page console output goes to the widget log; returning true marks the message
					// as handled.
					Log.log("JavaScript Message: " + consoleMessage.message() + " Line: " + consoleMessage.lineNumber(), LogCategory.WIDGET);
					return true;
				}
			});


			layout.addView(webView);

			applyLayout(webView);
			
		} catch (Exception e) {
			// Build errors are logged and not rethrown, so a broken widget does not stop the rest
			// of the page from loading.
			Log.logThrowable("Error while building WebViewWideget", LogCategory.WIDGET, e);
		}
		
	}
	
	public void addHandler(WebViewHandler h){
		// Script calls and intercepted requests read the list on every call, so a handler added
		// after the build takes part in later calls.
		this.handlers.add(h);
	}

	@Override
	public void copyFrom(Widget copyFrom){
		super.copyFrom(copyFrom);
		
		// Handlers are deep-copied so that editing the copy's handlers or actions leaves the
		// source untouched; the view fields are not copied, so a copy must be laid out on its own.
		if (copyFrom instanceof WebViewWidget){
			WebViewWidget other = (WebViewWidget) copyFrom;
			this.url = other.url;
			this.htmlFile = other.htmlFile;
			this.handlers.clear();
			for (WebViewHandler h : other.handlers){
				this.handlers.add(h.clone());
			}

		}
		
	}
	
	public void buildFallbackView(ScreenLayout scaling, Loader callback, RelativeLayout layout){
		// Used instead of addToLayoutDetailed; it places an empty RelativeLayout with the widget's
		// geometry, and no page is loaded.
		super.init(scaling, callback, layout);
		this.fallbackLayout = new RelativeLayout(layout.getContext());
		applyLayout(fallbackLayout);
		layout.addView(fallbackLayout);
	}
	
	@Override
	public WebViewWidget clone() {
		// Built through the no-argument constructor and copyFrom, so the clone has no view until
		// it is laid out.
		WebViewWidget clone = new WebViewWidget();
		clone.copyFrom(this);
		return clone;
	}

	@Override
	public void buildLayout() {
		if (webView!=null){
			applyLayout(webView);
		}
		else if (fallbackLayout!=null){
			applyLayout(fallbackLayout);
		}
		
	}
	
	@Override
	public String toXml(String tabulators) {
		String result = super.toXml(tabulators);
		
		if (!StringUtils.isEmpty(url)){
			// url is XML-escaped, while htmlFile is written as is, since base64 text holds no
			// characters that need escaping.
			result += tabulators + "<url>" + XmlUtils.escapeXml(url) + "</url>\r\n";
		}
		
		if (!StringUtils.isEmpty(htmlFile)){
			result += tabulators + "<htmlfile>" + htmlFile + "</htmlfile>\r\n";
		}
		
		return result;
	}
	
	@Override
	public String toXmlElement(String tabulators){
		String result = tabulators + "<WebView>\r\n";
		
		// Handlers are written first, one level deeper, as webviewhandler elements, which is the
		// name the XML constructor reads back.
		for(WebViewHandler h: handlers){
			result += h.toXml(tabulators + '\t');
		}
	
		result += toXml(tabulators + '\t');
		result += getActionValues(tabulators + '\t');
		result += getEventValue(tabulators + '\t');
		result += tabulators + "</WebView>\r\n";
		return result;
	}

	public void clearHandlers() {
		this.handlers.clear();		
	}

	public String getHtmlFile() {
		return htmlFile;
	}
	
	@Override 
	public void destroy(){
		// Dropping the references makes pending runScript tasks skip their work.
		webView = null;
		fallbackLayout = null;
	}

	public String getUrl() {
		return url;
	}
	
	public Action[] getActions() {
		// Flattens the actions of all handlers in handler order; handlers loaded from XML as
		// getData contribute none, since only call handlers read Action elements.
		ArrayList<Action> actions = new ArrayList<Action>();
		for (WebViewHandler r : this.handlers){
			actions.addAll(Arrays.asList(r.getActions()));
		}
		return actions.toArray(new Action[actions.size()]);
	}

	public WebViewHandler[] getHandlers() {
		// Returns a new array, so callers cannot change the list itself, though the handler
		// objects are shared.
		return this.handlers.toArray(new WebViewHandler[this.handlers.size()]);
	}
	
	@Override
	public WidgetProperty[] getAttributeSpecs(){
		ArrayList<WidgetProperty> result = new ArrayList<WidgetProperty>();
		// Adds the attributes that onAttributeChanged acts on to the base list.
		result.addAll(Arrays.asList(super.getAttributeSpecs()));
		result.add(new WidgetProperty("visible", PropertyType.Boolean));
		result.add(new WidgetProperty("rotate", PropertyType.Int));
		result.add(new WidgetProperty("x", PropertyType.Int));
		result.add(new WidgetProperty("y", PropertyType.Int));
		result.add(new WidgetProperty("width", PropertyType.Int));
		result.add(new WidgetProperty("height", PropertyType.Int));
		result.add(new WidgetProperty("javaScript", PropertyType.String));
		return result.toArray(new WidgetProperty[result.size()]);
	}

	public void setHtmlFile(String htmlFile2) {
		this.htmlFile = htmlFile2;
	}

	public void setUrl(String url2) {
		this.url = url2;
	}

	/**
	 * A WebViewHander receives a function call from the
	 * java script of the web view and starts an action.
	 */
	public static class WebViewHandler {

		/**
		 * The type decides which field is used: call handlers use actions, and getData handlers
		 * use dynamicProperty.
		 */
		private HandlerType type;
		private ArrayList<Action> actions = new ArrayList<Action>();
		private String function;
		private String dynamicProperty;

		public WebViewHandler (){
			
		}
		
		public WebViewHandler (Node xmlData){
			try {
				// valueOf throws for an unknown or missing type; the error is logged, and the
				// handler keeps only what was set before the failure.
				this.type = HandlerType.valueOf(XmlUtils.getChildText(xmlData, "type"));
				this.function = XmlUtils.getChildText(xmlData, "function");
				
				if (HandlerType.call.equals(type)){
					Node cmdNodes[] =  XmlUtils.getChildNodesByName(xmlData, "Action");
					for(Node n :cmdNodes){
						this.actions.add(PageBuilder.createAction(n));
					}
				}else if (HandlerType.getData.equals(type)){
					this.dynamicProperty = XmlUtils.getChildText(xmlData, "dynamicproperty");
				}
			}catch(Exception e){
				Log.logThrowable("Error while loading WebViewHandler", LogCategory.CORE, e);
			}
		}

		private String toXmlBody(String tabulators){
			// Mirrors what the XML constructor reads: type and function, then Action elements for
			// call or a dynamicproperty element for getData.
			String result = tabulators + "<type>" + this.type.name() + "</type>\r\n";
			result += tabulators + "<function>" + this.function + "</function>\r\n";
	
			if (HandlerType.call.equals(type)){
				for(Action a: this.actions){
					result += a.toXml(tabulators + '\t');
				}
			}else if (HandlerType.getData.equals(type)){
				result += tabulators + "<dynamicproperty>" + this.dynamicProperty + "</dynamicproperty>\r\n";
			}

			return result;
		}
		
		public String toXml(String tabulators){
			String result = tabulators + "<webviewhandler>\r\n";
			result += toXmlBody(tabulators + '\t');
			result +=tabulators + "</webviewhandler>\r\n";
			return result;
		}
		
		public void clearActions() {
			this.actions.clear();
		}
		
		public void addAction(Action a){
			this.actions.add(a);
		}
		
		public void copyTo(WebViewHandler ra){
			if (ra instanceof WebViewHandler){
				WebViewHandler ras = ra;

				// Plain fields are copied directly and actions are cloned one by one, so the
				// target owns independent actions.
				ras.type = this.type;
				ras.function = this.function;
				ras.dynamicProperty = this.dynamicProperty;
				
				ras.clearActions();
				for (Action a:this.actions){
					ras.addAction(a.clone());
				}
			}
		}

		public void setType(HandlerType type) {
			this.type = type;

		}

		public void setDynamicProperty(String dynamicProperty) {
			this.dynamicProperty = dynamicProperty;
		}

		public Action[] getActions() {
			return actions.toArray(new Action[actions.size()]);
		}

		public String getDynamicProperty() {
			return dynamicProperty;
		}

		public void setFunction(String function2) {
			this.function = function2;
		}
		
		@Override 
		public WebViewHandler clone(){
			WebViewHandler copy = new WebViewHandler();
			this.copyTo(copy);
			return copy;
		}

		public String getFunction() {
			return this.function;
		}

		public String toScriptCall() {
			if (HandlerType.call.equals(type)){
				// For a call handler named 'power' this yields app.call("power", "..."); a getData
				// handler named 'temp' yields app.getData("temp").
				return "app." + this.getType().toString() + "(\"" + this.getFunction() + "\", \"...\""+ ")";
			}else{
				return "app." + this.getType().toString() + "(\"" + this.getFunction() + "\")";
			}

		}
		
		public HandlerType getType(){
			return this.type;
		}

	}

	/**
	 * The JavaScript can access the IRcontrol ScreenObjects by three different ways.
	 * 
	 * call a function with or without paramter to execute some Actions
	 * request a String value
	 * request a Image value
	 */
	public enum HandlerType {
		/**
		 * These names are both the XML type text parsed with valueOf and the ScriptBridge method
		 * names written by toScriptCall, so renaming one breaks saved pages and scripts.
		 */
		call, getData
	}

	/**
	 * This class is used as an Interface to the Java Script
	 */
	private class ScriptBridge{

		@JavascriptInterface
		public void call(String function, String par) {
			Log.log("JavaScript call " + function + " value: " + par, LogCategory.WIDGET);

			boolean found = false;
			for (WebViewHandler h:handlers){
				if (HandlerType.call.equals(h.type)){
					if (function !=null && function.equals(h.function)){
						found = true;
						Action[] actions = h.getActions();
						Action[] copies = new Action[actions.length];
						
						for(int i=0; i< actions.length; i++){
							copies[i] = actions[i].clone();
							copies[i].setContext(par);
						}
						
						WebViewWidget.this.executeActions(copies);
					}
				}
			}
			
			// Only when no handler matched at all is an error logged.
			if (!found){
				Log.logError("There is no WebViewHandler for function call " + function, LogCategory.WIDGET);
			}
		}

		@JavascriptInterface
		public String getData(String function) {
			Log.log("JavaScript getData " + function, LogCategory.WIDGET);

			// The first handler that resolves to a String answers. For a Bitmap, the handler's
			// dynamic property text is returned instead of image data.
			String result = "";
			for (WebViewHandler h:handlers){
				if (HandlerType.getData.equals(h.type)){
					if (function != null && function.equals(h.function)){
						DynamicProperty ic = new DynamicProperty(h.dynamicProperty);
						if (!ic.isUnbound()){
							Object obj = ImageCache.resolveRequest(ic);
							if (obj instanceof String){
								return (String) obj;
							} else if (obj instanceof Bitmap){
								return h.dynamicProperty;
							}
						}
					}

				}
			}
			
			// Also reached when a handler matched but its property was unbound or resolved to
			// another type; the script then gets an empty string.
			Log.logError("There is no WebViewHandler for function getData " + function, LogCategory.WIDGET);
			
			return result;
		}

		@JavascriptInterface
		public String getData(String function, String par) {
			// Gives the same answer as the one-argument form.
			return getData(function);
		}
		
	}
}
