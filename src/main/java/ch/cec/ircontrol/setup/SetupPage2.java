/*
 * Holds one setup page: its file name, type, base size and an ordered list of sections such as
 * header, page, context, tabs, widget, view or notification. The sections are built lazily: when
 * the list is empty, findSection, and through it getSection, calls initialize, which runs
 * buildFromAt. buildFromAt parses the page file with a PageLayoutParser from a ViewFactory and
 * adds one section per rendered fragment. The main parser stays in controller and serves fragment
 * removal, notification ids and screen metrics. toXml writes the sections back as page XML.
 * release and resetSections empty the list, so the next lookup rebuilds it.
 */
package ch.cec.ircontrol.setup;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.browse.Loader;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.util.Marker;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.XmlUtils;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.widget.Widget;

import java.util.ArrayList;

import org.w3c.dom.Node;

public class SetupPage2 implements Marker, ViewFactory {
	/**
	 * Lookups return the first section of a type; an empty list means the page is not built yet.
	 */
	private ArrayList<SetupPage> sections;
	private String fileName;
	private String pageName;
	private int notificationId;
	/**
	 * Main page parser; null for a page read from XML until a build runs, and again after release.
	 */
	private PageLayoutParser controller;
	private boolean ready = false;
	private PageListener listener = null;
	private boolean enabled;
	private String pageType;
	private int basePageWidth;
	private int basePageHeight;
	/**
	 * Cached controller.isIpacPage result; null means not yet known.
	 */
	private Boolean cachedFlag = null;
	private boolean flagged = false;
	private CompositeWidgetManager host = null;
	
	/**
	 * Starts with empty header and page sections and a parser with no file whose Loader is
	 * cancelled right away.
	 */
	public SetupPage2()	{
		sections = new ArrayList<SetupPage>();
		sections.add(new SetupPage(this,PageType.HEADER));
		sections.add(new SetupPage(this,PageType.PAGE));
		controller = new PageLayoutParser(SetupDataManager.getInstance(), null);
		Loader l = new Loader();
		l.cancel();
		controller.setRenderer(l);
	}
	
	/**
	 * Leaves the sections empty, so the first lookup builds them through buildFromAt.
	 */
	public SetupPage2(CompositeWidgetManager host)
	{
		this.sections = new ArrayList<SetupPage>();
		this.host = host;		
		controller = new PageLayoutParser(SetupDataManager.getInstance(), null);
		Loader l = new Loader();
		l.cancel();
		controller.setRenderer(l);
	}
	
	/**
	 * Makes one tab section into a page of its own. A PAGE section gets its widgets, enabled state
	 * and widget info, and a CONTEXT section is added only when context is given. The file name
	 * comes from tabFileName, e.g. SETUP.xml with SUBPAGE2 gives SETUP.tab_2.xml.
	 */
	public SetupPage2(SetupPage widgetSection, String baseFile, SetupPage context) {
		this.sections = new ArrayList<SetupPage>();
		Widget[] widgets = widgetSection.getWidgets();
		SetupPage section = new SetupPage(this,PageType.PAGE);
		if (!widgetSection.isEnabled()) {
			section.disable();
		}
		section.addWidgets(widgets);
		section.setWidgetInfo(widgetSection.getWidgetInfo());
		sections.add(section);
		if (context!=null) {
			section = new SetupPage(this,PageType.CONTEXT);
			section.addWidgets(context.getWidgets());
			sections.add(section);
		}
		this.fileName = tabFileName( baseFile, widgetSection.getType());
	}
	
	/**
	 * A missing or empty type falls back to the Normal label "Page". enabled and notiId are read
	 * only when parsable, otherwise they stay false and 0. The base size defaults to the current
	 * screen size. Sections stay empty and controller null until the first lookup.
	 */
	public SetupPage2(Node node) {
		this.sections=new ArrayList<SetupPage>();
		this.pageName = XmlUtils.getChildText(node,"name");
		this.fileName = XmlUtils.getChildText(node,"file");
		this.pageType = XmlUtils.getChildText(node, "type");
		if (pageType==null || pageType.length()==0)
			pageType = PageType2.Normal.toString();
		if ( XmlUtils.isParsableAs(node,"enabled",Boolean.class)) {
			this.enabled = XmlUtils.getBoolean(node,"enabled");
		}
		if ( XmlUtils.isParsableAs(node,"notiId",Integer.class)) {
		    this.notificationId = XmlUtils.getIntChild(node, "notiId", -1);	
		}
		this.basePageWidth = XmlUtils.getIntChild(node, "basePageWidth",  ScreenLayout.getScreenWidth());
		this.basePageHeight = XmlUtils.getIntChild(node, "basePageHeight",  ScreenLayout.getScreenHeight());

	}
	
	/**
	 * Returns an empty string when the section is missing. Otherwise it wraps describe output in a
	 * group element with an Items child, with CRLF line ends. Only HEADER, CONTEXT and
	 * BIGNOTIFICATION get a group name, so any other type gives an empty tag name.
	 */
	private String buildSectionXml(PageType pageType, String targetPrefix) {
		SetupPage section = getSection( pageType);	
		String buffer = "";
		if (section!=null) {
			String groupName = "";
			if (PageType.HEADER.equals(pageType)) {groupName = "Header";}
			if (PageType.CONTEXT.equals(pageType)) {groupName = "Context";}
			if (PageType.BIGNOTIFICATION.equals(pageType)) {groupName="BigNotification";}

			buffer = buffer + targetPrefix + "<"+groupName+">\r\n";
			buffer = buffer + targetPrefix + "\t<Items>\r\n";			
			buffer = buffer + section.describe(targetPrefix+"\t\t");
			buffer = buffer + targetPrefix + "\t</Items>\r\n";
			buffer = buffer + targetPrefix + "</" + groupName + ">\r\n";
		}
		return buffer;
	}



	
	/**
	 * An empty list triggers a full build first. If that build fails or adds nothing, the method
	 * returns null and the next lookup tries again.
	 */
	public SetupPage findSection(PageType type, int scalingPercentage)
	{
		if( sections.size() == 0) 
			initialize(scalingPercentage);
		for (SetupPage theSection: sections) {
			if (theSection.getType().equals(type)) return theSection;
		}
		return null;
	}


	/**
	 * scalingPercentage is unused here; buildFromAt sets it on the renderer afterwards, as the render
	 * mode the widgets read through getProgress (callers pass 2 when a page is only parsed as setup data).
	 */
	@Override
	public PageLayoutParser create(String fileName, int scalingPercentage) {
		PageLayoutParser newController = new PageLayoutParser(SetupDataManager.getInstance(), fileName);
		Loader l = new Loader();
		l.cancel();
		newController.setRenderer(l);
		return newController;
	}
	
	// tabfilename(SETUP.xml,SUBPAGE1) -> "SETUP.tab_1.xml"
	public String tabFileName(String baseFile, PageType pageType)
	{
		// Strip out the .xml
		if (baseFile.endsWith(".xml"))
			baseFile = baseFile.substring( 0, baseFile.length() -4 );
		// A type other than SUBPAGE1 to SUBPAGE3 adds no digit, giving SETUP.tab_.xml.
		baseFile += ".tab_";
		if (pageType.equals(PageType.SUBPAGE1)) baseFile = baseFile + "1";
		else if (pageType.equals(PageType.SUBPAGE2)) baseFile = baseFile + "2";
		else if (pageType.equals(PageType.SUBPAGE3)) baseFile = baseFile + "3";
		baseFile += ".xml";
		return baseFile;
	}
	
	/**
	 * Leaves the list empty, so a later lookup rebuilds the sections with a new parser.
	 */
	public void release()
	{
		if (controller!=null) {
			controller.destroy();
			controller = null;
		}
		for (SetupPage theSection: sections) theSection.reset();
		sections.clear();
		listener = null;
	}
	
	/**
	 * Passes this object as the ViewFactory, so parsers come from create. An exception is logged
	 * and swallowed, and any sections added before it stay in the list.
	 */
	public void initialize(final int scalingPercentage)
	{
		try{
			buildFromAt(this, scalingPercentage);
		}
		catch(Exception ex)
		{
			Log.logToFile("Error while initialize page", LogCategory.CORE, ex);
			return;
		}

	}
	
	/**
	 * Builds first when no sections exist, then removes the section and its fragment. When no
	 * SUBPAGE1 to SUBPAGE3 section is left, the type falls back to "Normal".
	 */
	public void removeSection(SetupPage section)
	{
		initializeDefault();
		this.sections.remove(section);
		controller.clearFragment(section.getType());
		boolean hasTab = false;
		for (SetupPage theSection:this.sections) {
			if ( theSection.getType().equals(PageType.SUBPAGE1)) hasTab = true;
			else if ( theSection.getType().equals(PageType.SUBPAGE2)) hasTab = true;
			else if ( theSection.getType().equals(PageType.SUBPAGE3)) hasTab = true;
		}
		if (hasTab==false) this.pageType = "Normal";
	}
	
	/**
	 * Builds first when the list is empty, so the new section joins the parsed ones. SUBPAGE1
	 * marks the page as Multi, and BIGNOTIFICATION copies its section height into basePageHeight.
	 */
	public void addSection(PageType type)
	{
		if( sections.size() == 0) 
			initializeDefault();
		sections.add(new SetupPage(this,type));
		if (type.equals(PageType.SUBPAGE1)) this.pageType = "Multi";
		if (type.equals(PageType.BIGNOTIFICATION)) this.basePageHeight =getSection(PageType.BIGNOTIFICATION).getHeight();
	}
	
	public void buildFrom(ViewFactory factory)
	{
		buildFromAt(factory, 0);
	}
	
	/**
	 * Does nothing while sections exist. Otherwise it drops the old parser and chooses by
	 * pageType: Widget, Notification and View each get their own section. Any other type,
	 * including "Page" and "Multi", gets header, page, an optional context and up to three tabs.
	 * Each fragment goes to the section set as the parser's listener just before its build or
	 * renderFragment.
	 */
	public void buildFromAt(ViewFactory factory, final int scalingPercentage)
	{
		Context context= IRControlApplication.getInstance().getApplicationContext();
		if( sections.size() == 0) {
			if ( controller != null) {
				controller.destroy();
				controller = null;
			}
			
			if (PageType2.Widget.name().equals(pageType)) {
				// Create the widget controller
				sections.add( new SetupPage(this,PageType.WIDGET));
				RelativeLayout layout = new RelativeLayout(context);
				controller = factory.create(this.getFileName(),scalingPercentage);
				controller.setListener(getSection(PageType.WIDGET));
				controller.build((ScreenLayout)null, layout);
				
			}	else if ( PageType2.Notification.name().equals(pageType)) {
			    // Notification layout build.
                sections.add(new SetupPage(this,PageType.NOTIFICATION));
                RelativeLayout layout = new RelativeLayout(context);
                controller = factory.create(this.getFileName(),scalingPercentage);
                controller.setListener(getSection(PageType.NOTIFICATION));
                controller.build((ScreenLayout)null, layout);
                // The big notification section is added only when the file has that fragment, and
                // it renders into the same layout.
                if (controller.hasFragment(PageType.BIGNOTIFICATION))
                {
                    sections.add(new SetupPage(this,PageType.BIGNOTIFICATION));
                    controller.setListener(getSection(PageType.BIGNOTIFICATION));
                    controller.renderFragment(PageType.BIGNOTIFICATION, layout);
                }
                
            } else if (!PageType2.View.name().equals(pageType)) {
				// Create header and page
				sections.add(new SetupPage(this,PageType.HEADER));
				sections.add(new SetupPage(this,PageType.PAGE));
				RelativeLayout layout = new RelativeLayout(context);
				controller = factory.create(this.getFileName(),scalingPercentage);
				// The render mode is set before build so widgets are built for it.
				controller.getRenderer().setProgress(scalingPercentage);
				SetupPage section = getSection(PageType.PAGE);
				// A page the parser reports as not editable gets its page and header sections
				// disabled, and toXml then writes NoEdit.
				if ( !controller.isEditable()) {
					section.disable();
				}
				controller.setListener(section);
				controller.build((ScreenLayout)null, layout);
				section=getSection(PageType.HEADER);
				if ( !controller.isEditable()) {
					section.disable();
				}
				controller.setListener(section);
				controller.renderFragment(PageType.HEADER, layout);
				controller.loadTabs();
				if (controller.hasFragment(PageType.CONTEXT)) {
					sections.add(new SetupPage(this,PageType.CONTEXT));
					controller.setListener(getSection(PageType.CONTEXT));
					controller.renderFragment(PageType.CONTEXT, layout);
				}
				
				
				// Add the subtabs
				String[] tabs = controller.getTabFiles();
				// Each tab file gets its own parser with the same render mode, but that parser is
				// not kept. A tab's context section is added only when the tab file has a context
				// fragment and isFirstSpecial is false. Tab files beyond the third are ignored.
				if (tabs.length>0) {
					SetupPage newSection = new SetupPage(this,PageType.SUBPAGE1);
					sections.add(newSection);
					PageLayoutParser child = factory.create(tabs[0],scalingPercentage);
					child.getRenderer().setProgress(scalingPercentage);
					child.setListener(newSection);
					child.build((ScreenLayout)null, layout);
					if (!child.isEditable()) newSection.disable();		
					if (child.hasFragment(PageType.CONTEXT) && newSection.isFirstSpecial()==false) {
						sections.add(new SetupPage(this,PageType.CONTEXT1));
						child.setListener(getSection(PageType.CONTEXT1));
						controller.renderFragment(PageType.CONTEXT, layout);
					}
					
				}
				if (tabs.length>1) {
					SetupPage newSection = new SetupPage(this,PageType.SUBPAGE2);
					sections.add(newSection);
					PageLayoutParser child = factory.create(tabs[1],scalingPercentage);
					child.getRenderer().setProgress(scalingPercentage);
					child.setListener(newSection);
					child.build((ScreenLayout)null, layout);
					if (!child.isEditable()) newSection.disable();
					if (child.hasFragment(PageType.CONTEXT)&& newSection.isFirstSpecial()==false) {
						sections.add(new SetupPage(this,PageType.CONTEXT2));
						child.setListener(getSection(PageType.CONTEXT2));
						controller.renderFragment(PageType.CONTEXT, layout);
					}
				}
				if (tabs.length>2) {
					SetupPage newSection = new SetupPage(this,PageType.SUBPAGE3);
					sections.add(newSection);
					PageLayoutParser child = factory.create(tabs[2],scalingPercentage);
					child.getRenderer().setProgress(scalingPercentage);
					child.setListener(newSection);
					child.build((ScreenLayout)null, layout);
					if (!child.isEditable()) newSection.disable();
					if (child.hasFragment(PageType.CONTEXT)&& newSection.isFirstSpecial()==false) {
						sections.add(new SetupPage(this,PageType.CONTEXT3));
						child.setListener(getSection(PageType.CONTEXT3));
						child.renderFragment(PageType.CONTEXT, layout);
					}
				}
				
				// Only a type that is exactly "Normal" is relabelled "Multi" when tabs exist.
				if (tabs.length>0 && PageType2.Normal.name().equals(pageType)) {
						this.pageType = "Multi";
				}
				
			} else { //View
				// Create View
				sections.add( new SetupPage(this,PageType.VIEW));
				RelativeLayout layout = new RelativeLayout(context);
				controller = factory.create(this.getFileName(),scalingPercentage);				
				controller.getRenderer().setProgress(scalingPercentage);
				controller.setListener(getSection(PageType.VIEW));
				controller.build((ScreenLayout)null, layout);
			}
			// While the renderer is busy, this waits in 100 ms steps, at most 20 of them, about
			// two seconds. It then caches isIpacPage whether or not the build finished.
			if ( controller != null) {
				Loader r = controller.getRenderer();
				if ( r.isIdle()==false) {
					Log.log("Main Controller Build is not finished. Waiting for termination of build", LogCategory.RENDERING);
					for (int i = 0; i<20;i++) {
						ThreadPool.sleepQuietly(100);
						if (controller.getRenderer().isIdle()) break;
					}
				}
				cachedFlag = controller.isIpacPage();
			}
			
				
		}
	}
	
	public void setListener(PageListener listener) {
		this.listener = listener;
	}
	
	/**
	 * "SETUP" and "SETUP.xml" both end up stored as "SETUP.xml".
	 */
	public void setFileName(String fileName)
	{
		if (fileName.endsWith(".xml") == false)
			fileName = fileName + ".xml";
		this.fileName = fileName;
	}
	
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	/**
	 * Uses render mode 0, so it too can trigger a build.
	 */
	public SetupPage getSection(PageType pageType)
	{
		return this.findSection( pageType,0);
	}

	public void clearReady() {
		this.ready = false;
	}
	
	/**
	 * The scale compares the longer screen side with 1280: a 1920x1080 display gives 1920*100/1280
	 * = 150 percent. It is applied with both base sizes only when a parser exists.
	 */
	public void setBasePageHeight(int basePageHeight)
	{
		this.basePageHeight = basePageHeight;
		Resources resources = IRControlApplication.getInstance().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        int dp_width = metrics.widthPixels;
        int dp_height = metrics.heightPixels;
        dp_width = Math.max(dp_width, dp_height);   
        int percent = (dp_width * 100) / 1280;		
		if ( getController()!=null ) {
			getController().getScreenMetrics().configure(basePageWidth, basePageHeight, percent);
		}

	}

    public void setFile(String strValue) {
		this.setFileName(strValue);
		
	}

	public void clearFlag() {
		this.flagged = false;
		
	}

	/**
	 * Same scaling as setBasePageHeight, e.g. 2560 pixels on the longer side gives 200 percent.
	 */
	public void setBasePageWidth(int basePageWidth)
	{
		this.basePageWidth = basePageWidth;
		Resources resources = IRControlApplication.getInstance().getApplicationContext().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        int dp_width = metrics.widthPixels;
        int dp_height = metrics.heightPixels;
        dp_width = Math.max(dp_width, dp_height);   
        int percent = (dp_width * 100) / 1280;		
		if ( getController()!=null ) {
			getController().getScreenMetrics().configure(basePageWidth, basePageHeight, percent);
		}
	}

	public void setPageName(String pageName2) {
		this.pageName = pageName2;
		
	}

	public int getBasePageHeight() {
		return basePageHeight;
	}

	/**
	 * For Normal, matched by name or by its label "Page", and for Widget, View and Notification,
	 * all sections are replaced by that type's empty defaults. Any other value, such as Multi,
	 * keeps the current sections. A Notification page with a non-negative id takes a new one from
	 * controller.nextNotificationId.
	 */
	public void setPageType(String pageType) {
		this.pageType = pageType;
		if (PageType2.Normal.name().equals(pageType) || PageType2.Normal.toString().equals(pageType)) {
				sections.clear();
				sections.add( new SetupPage(this,PageType.HEADER));
				sections.add( new SetupPage(this,PageType.PAGE));
		} else if (PageType2.Widget.name().equals(pageType)) {
			sections.clear();
			sections.add(new SetupPage(this,PageType.WIDGET));
		} else if (PageType2.View.name().equals(pageType)) {
			sections.clear();
			sections.add(new SetupPage(this,PageType.VIEW));
		} else if ( PageType2.Notification.name().equals(pageType)) {
			sections.clear();
			sections.add(new SetupPage(this,PageType.NOTIFICATION));
			if (this.notificationId >=0) this.notificationId = this.controller.nextNotificationId();
		} 
	}

	public int getBasePageWidth() {
		return basePageWidth;
	}
	
	/**
	 * Pages with the same file name are equal; any other object falls back to Object.equals.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if( obj instanceof SetupPage2)
		{
			return fileName.equals(((SetupPage2)obj).fileName);
		}
		return super.equals(obj);
	}

    public CompositeWidgetManager getHost() {
        return this.host;
    }

    public PageLayoutParser getController() {
        return controller;
    }

	public String getFileName() {
		return this.fileName;
	}

   /**
    * Returns the sections as a new array without triggering a build.
    */
   public SetupPage[] getSections()
   {
        return this.sections.toArray(new SetupPage[this.sections.size()]);
    }

	/**
	 * SETUP.xml gives SETUP; a null name, or one without .xml, is returned unchanged.
	 */
	public String getBaseName() {
		if( fileName != null && fileName.endsWith(".xml"))
			return fileName.substring(0, fileName.length()-4);
		return fileName;
	}

	public String getPageName() {
		return pageName;
	}

	public int getNotificationId() {
		return this.notificationId;
	}

	/**
	 * Takes the smaller of two ratios against 1280x800: the longer side over 1280 and the shorter
	 * side over 800. For 1920x1080 that is min(150, 135) = 135.
	 */
	public int computeScale() {
		int pageWidth = this.basePageWidth;
		int pageHeight = this.basePageHeight;
		int maxDimension = Math.max(pageWidth, pageHeight);
		int scale1 = (maxDimension * 100) / 1280;
		
		int minDimension = Math.min(pageWidth, pageHeight);
		int scale2 = (minDimension * 100) / 800;
		
		return Math.min(scale1, scale2);
	}

	public String getPageType() {
		return this.pageType;
	}

	/**
	 * Writes the base size, the type, ipacpage and NoEdit, then the sections for the type. Tabs
	 * appear only as references to tab files named from fileName. isIpacPage and getSection can
	 * both trigger a build here.
	 */
	public String toXml() {
		String buffer = "<?xml version='1.0' encoding='UTF-8'?>";
		buffer = buffer + "<Items>\r\n";
		buffer = buffer + "\t<basePageWidth>"+Integer.toString(this.basePageWidth) + "</basePageWidth>\r\n";
		buffer = buffer + "\t<basePageHeight>" + Integer.toString(this.basePageHeight) + "</basePageHeight>\r\n";
		buffer = buffer + "\t<type>"+pageType+"</type>\r\n";
		if (this.isIpacPage()) {
		    buffer = buffer + "\t<ipacpage>true</ipacpage>\r\n";
		}

		SetupPage pageSection = getSection(PageType.PAGE);
		if (pageSection!=null && pageSection.isEnabled() == false)
			buffer = buffer + "\t<NoEdit>true</NoEdit>\r\n";
		if ( PageType2.Widget.name().equals(pageType)) {
			SetupPage widgetSection = getSection(PageType.WIDGET);
			buffer = buffer + widgetSection.describe("");
		} else if (PageType2.Notification.name().equals(pageType)) {
		    SetupPage notificationSection = getSection(PageType.NOTIFICATION);
		    SetupPage bigNotificationSection = getSection(PageType.BIGNOTIFICATION);
		    // The big notification group is written before the notification section.
		    if ( bigNotificationSection!=null)
                buffer = buffer + buildSectionXml(PageType.BIGNOTIFICATION, "\t");
            buffer = buffer + notificationSection.describe("");
		} else if (PageType2.View.name().equals(pageType)) {
			SetupPage widgetSection = getSection(PageType.VIEW);
			buffer = buffer + widgetSection.describe("");
		} else {
			buffer = buffer + buildSectionXml(PageType.HEADER, "\t");
			buffer = buffer + buildSectionXml(PageType.CONTEXT, "\t");
			buffer = buffer + getSection(PageType.PAGE).describe("");
			if (getSection(PageType.SUBPAGE1)!=null) {
				buffer = buffer + "\t<Tab><file>"+tabFileName(fileName, PageType.SUBPAGE1)+"</file></Tab>";
			}
			if (getSection(PageType.SUBPAGE2)!=null) {
				buffer = buffer + "\t<Tab><file>"+tabFileName(fileName, PageType.SUBPAGE2)+"</file></Tab>";
			}
			if (getSection(PageType.SUBPAGE3)!=null) {
				buffer = buffer + "\t<Tab><file>"+tabFileName(fileName, PageType.SUBPAGE3)+"</file></Tab>";
			}
		}
		buffer = buffer + "</Items>\r\n";


		return buffer;
	}
	
	public void initializeDefault()
	{
		initialize(0);
	}

	public boolean isReady() {
		return this.ready;
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	/**
	 * Without a parser, this runs a build in render mode 2, which caches the flag at its end. If
	 * the flag stays unset, for example because sections already existed and no build ran, the
	 * answer is false.
	 */
	public boolean isIpacPage() {
		if ( this.cachedFlag==null) {
			if ( this.controller==null) initialize(2);
			else this.cachedFlag = controller.isIpacPage();
		}
		if ( this.cachedFlag==null) return false;
		return this.cachedFlag.booleanValue();
	}

	public boolean isFlagged() {
		return this.flagged;
	}

	/**
	 * The listener is notified before ready is set, so isReady is still false inside onPageReady.
	 */
	public void finishLoad() {
		if ( this.listener!=null) this.listener.onPageReady();
		this.ready = true;
	}
	
	/**
	 * Rebuilds at once from the file; that build destroys the old parser.
	 */
	public void resetSections()
	{
		for( SetupPage section : sections)
		{
			section.reset();
		}
		sections.clear();
		initializeDefault();
	}
	
	/**
	 * Ends in the same state as the no-argument constructor: empty header and page sections and a
	 * parser with no file, so the next lookup does not build.
	 */
	public void rebuildDefault()
	{
		release();
		sections.add( new SetupPage(this,PageType.HEADER));
		sections.add( new SetupPage(this,PageType.PAGE));
		controller = new PageLayoutParser(SetupDataManager.getInstance(), null);
		Loader l = new Loader();
		l.cancel();
		controller.setRenderer(l);
	}
	
	public static interface PageListener {
		public void onPageReady();
	}

	/**
	 * After this, isIpacPage returns true without asking the parser, and toXml writes ipacpage.
	 */
	public void setIpacPage() {
		this.cachedFlag = true;
	}

	public void setFlagged() {
		this.flagged = true;
		
	}
}
