/*
 * Represents a setup page in the transfer tree and exposes its widgets as ControlItem children.
 * getWidgets builds the page once. Pages found in the archive being imported are parsed from zip
 * entries, and others are initialized from local data. The widgets of the sections that match the
 * page type are then gathered and cached. getChildren, getReferences and isLocked depend on that
 * cache, and release frees the page and clears it.
 */
package ch.cec.ircontrol.data;

import android.view.ViewGroup;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.browse.Loader;
import ch.cec.ircontrol.browse.PageBuilder;
import ch.cec.ircontrol.setup.DialogActivity;
import ch.cec.ircontrol.setup.PageLayoutParser;
import ch.cec.ircontrol.setup.PageType;
import ch.cec.ircontrol.setup.PageType2;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.SetupPage;
import ch.cec.ircontrol.setup.SetupPage2;
import ch.cec.ircontrol.setup.ViewFactory;
import ch.cec.ircontrol.setup.layouttemplate.StaticPage;
import ch.cec.ircontrol.widget.CompositeWidget;
import ch.cec.ircontrol.widget.DividerItem;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.widget.TvList;
import ch.cec.ircontrol.widget.Widget;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Transfer tree node for a setup page; widgets are built lazily and cached until release
 * drops the page.
 */
public class PageItem extends TransferItem {

	/**
	 * Set to null by release.
	 */
	private SetupPage2 page;
	/**
	 * Cache filled by getWidgets; null means the widgets are not built yet.
	 */
	private Widget[] widgets;

	public PageItem(TransferItem parent, SetupPage2 page) {
		super(parent);
		this.page = page;
	}

	/**
	 * Initializes a widget against an all-zero ScreenLayout, a MAIN-mode loader at progress 2 and
	 * a separate RelativeLayout. This builds its internal structure without placing it anywhere
	 * visible.
	 */
	private void addDefaultWidgets(Widget widget) {
		Loader loader = new Loader(Loader.Mode.MAIN);
		loader.setProgress(2);
		widget.init(new ScreenLayout(0, 0, 0), loader, new RelativeLayout(IRControlApplication.getCurrentActivity()));
	}

	/**
	 * Appends the widgets of one section; a page without that section adds nothing. On the way,
	 * TvList widgets together with their composite, and DividerItem widgets, are initialized so
	 * their contents can be walked later.
	 */
	private void collectWidgets(ArrayList<Widget> widgetList, SetupPage2 page, PageType type) {
		SetupPage section = page.getSection(type);
		if (section != null) {
			widgets = section.getWidgets();
			for (Widget widget : widgets) {
				widgetList.add(widget);
				if (widget instanceof CompositeWidget) {
				}
				if (widget instanceof TvList) {
					addDefaultWidgets(widget);
					addDefaultWidgets(((TvList)widget).getComposite());
				}
				if (widget instanceof DividerItem) {
					addDefaultWidgets(widget);
				}
			}
		}
	}

	/**
	 * Initializes the composite the same way as addDefaultWidgets, then wraps each child in a
	 * ControlItem with dependencies enabled and recurses into nested composites. With isView false
	 * the children are walked but never added to the list.
	 */
	private void collectChildItems(ArrayList<TransferItem> list, CompositeWidget controlItem, boolean isView) {
		RelativeLayout layout = new RelativeLayout(IRControlApplication.getInstance().getApplicationContext());
		Loader loader = new Loader(Loader.Mode.MAIN);
		loader.setProgress(2);
		controlItem.init(new ScreenLayout(0, 0, 0), loader, layout);
		for (Widget widget : controlItem.getChildren()) {
			TransferItem item = new ControlItem(this, widget);
			item.enableDependencies();
			if (isView) {
				list.add(item);
			}
			if (widget instanceof CompositeWidget) {
				collectChildItems(list, (CompositeWidget)widget, isView);
			}
		}
	}

	/**
	 * A page read from the archive being imported has its layout files in the zip.
	 */
	private boolean needsViewFactory() {
		return Arrays.asList(ArchiveManager.getInstance().getPages()).contains(page);
	}

	/**
	 * True once the page's widgets have been built (getWidgets).
	 */
	private boolean isPopulated() {
		return widgets != null;
	}

	public Widget[] getWidgets() {
		if (widgets == null) {
			ArrayList<Widget> widgetList = new ArrayList<Widget>();
			// Archive pages get a ViewFactory whose parser reads each layout file from the zip
			// entry of that name.
			if (needsViewFactory()) {
				ViewFactory viewFactory = new ViewFactory() {
					@Override
					public PageLayoutParser create(String filename, int headerHeight) {
						PageLayoutParser parser = new PageLayoutParser(null, null);
						parser.parseStream(ArchiveManager.getInstance().openZipEntry(filename));
						return parser;
					}
				};
				page.buildFromAt(viewFactory, 2);
			} else {
				page.initialize(2);
			}
			// Picks sections by page type: Widget reads one section, Notification two and View
			// one. Any other type, including an unrecognised string, reads the page, header and
			// context sections and then the three subpage and context pairs, in that order.
			if (PageType2.Widget.toString().equals(page.getPageType())) {
				collectWidgets(widgetList, page, PageType.WIDGET);
			} else if (PageType2.Notification.toString().equals(page.getPageType())) {
				collectWidgets(widgetList, page, PageType.NOTIFICATION);
				collectWidgets(widgetList, page, PageType.BIGNOTIFICATION);
			} else if (PageType2.View.toString().equals(page.getPageType())) {
				collectWidgets(widgetList, page, PageType.VIEW);
			} else {
				collectWidgets(widgetList, page, PageType.PAGE);
				collectWidgets(widgetList, page, PageType.HEADER);
				collectWidgets(widgetList, page, PageType.CONTEXT);
				collectWidgets(widgetList, page, PageType.SUBPAGE1);
				collectWidgets(widgetList, page, PageType.CONTEXT1);
				collectWidgets(widgetList, page, PageType.SUBPAGE2);
				collectWidgets(widgetList, page, PageType.CONTEXT2);
				collectWidgets(widgetList, page, PageType.SUBPAGE3);
				collectWidgets(widgetList, page, PageType.CONTEXT3);
			}
			// Cached even when empty, so a page with no matching sections is not rebuilt on later
			// calls.
			widgets = widgetList.toArray(new Widget[widgetList.size()]);
		}
		return widgets;
	}

	@Override
	protected ConflictAction defaultConflictAction() {
		// OVERWRITE when a page with this file name already exists locally, otherwise IMPORT.
		boolean exists = new ControlBinding(ControlBinding.TargetType.PAGE, page.getFileName()).existsIn(SetupDataManager.getInstance());
		if (exists) {
			return ConflictAction.OVERWRITE;
		}
		if (!exists) {
			return ConflictAction.IMPORT;
		}
		return null;
	}

	@Override
	public void addContent(RelativeLayout layout) {
		// Large screens show the page name first; small screens swap the order so the page type
		// comes first.
		if (ScreenLayout.isLargeScreen()) {
			addLabel(layout, page.getPageName(), 6);
			addLabel(layout, page.getPageType(), 300);
		} else {
			addLabel(layout, page.getPageType(), 6);
			addLabel(layout, page.getPageName(), 150);
		}
		addControls((ViewGroup) layout);
	}

	@Override
	public void onDialogDismissed(DialogActivity.ResultCallback callback) {
		if (getParent() != null) {
			getParent().onDialogDismissed(callback);
		}
	}

	@Override
	public boolean renameReferences(TransferItem item, String oldName, String newName) {
		// Renaming this page changes its file name but does not by itself make the result true.
		// Only a change in a ControlItem child does.
		if (item instanceof PageItem && page.getBaseName().equals(oldName)) {
			page.setFileName(newName);
		}
		boolean modified = false;
		for (TransferItem child : getChildren()) {
			if (child instanceof ControlItem && child.renameReferences(item, oldName, newName)) {
				modified = true;
			}
		}
		return modified;
	}

	@Override
	public boolean isLocked() {
		// A View page stays locked until its widgets have been built.
		if (PageType2.View.name().equals(page.getPageType()) && !isPopulated()) {
			return true;
		} else {
			return super.isLocked();
		}
	}

	@Override
	public void release() {
		// The null check means a second release call only reaches the superclass.
		if (page != null) {
			page.release();
			widgets = null;
			page = null;
		}
		super.release();
	}

	@Override
	public boolean equals(Object o) {
		// Page items are equal when their page file names match.
		if (o instanceof PageItem) {
			return page.getFileName().equals(((PageItem) o).page.getFileName());
		}
		return super.equals(o);
	}

	@Override
	public String getDefaultName() {
		return page.getBaseName();
	}

	@Override
	public ControlBinding[] getReferences() {
		ArrayList<ControlBinding> bindings = new ArrayList<ControlBinding>();
		// Triggers the lazy build, so the first call may parse or initialize the page.
		for (Widget widget : getWidgets()) {
			collectDependencies(bindings, widget);
		}
		return bindings.toArray(new ControlBinding[bindings.size()]);
	}

	@Override
	public String getSortKey() {
		return page.getPageName();
	}

	@Override
	public TransferItem[] getChildren() {
		ArrayList<TransferItem> children = new ArrayList<TransferItem>();
		// Each top-level widget becomes a child, including dividers, and the children of a
		// container follow it. Children of a DividerItem are only walked, not listed. StaticPage
		// and TvList widgets are not expanded at all.
		for (Widget widget : getWidgets()) {
			TransferItem item = new ControlItem(this, widget);
			item.enableDependencies();
			children.add(item);
			if (widget instanceof DividerItem) {
				collectChildItems(children, (DividerItem)widget, false);
			} else if (!(widget instanceof StaticPage
					|| widget instanceof TvList)
					&& widget instanceof CompositeWidget){
				collectChildItems(children, (CompositeWidget)widget, true);
			}
		}
		return children.toArray(new TransferItem[children.size()]);
	}

	@Override
	protected int getKind() {
		return 1;
	}

	@Override
	public String getDescription() {
		return "Page";
	}

	@Override
	public String toString() {
		return getSortKey();
	}

	public SetupPage2 getPage() {
		return page;
	}

	/**
	 * Returns the tab files that a PageBuilder reports after loading the tabs for this page's file
	 * name.
	 */
	public String[] getPageFiles() {
		PageBuilder builder = new PageBuilder(page.getFileName());
		builder.loadTabs();
		return builder.getTabFiles();
	}

}
