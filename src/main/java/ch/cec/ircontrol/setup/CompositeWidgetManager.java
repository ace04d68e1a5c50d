/*
 * Serves as the setup container for one composite control, so that its contents can be edited as a
 * separate page. layoutWidgets fills the panel with fresh views built from clones of the host's
 * child widgets, records them in per-composite lists and recurses into nested composites.
 * removeView, insertView and appendView then edit the host's list, and getViews reads it. refresh
 * writes that list to Items XML, strips the host's children and items, parses the XML back and
 * rebuilds the host's controls. layoutWidgets must run before the list methods or refresh, because
 * until then the host has no list and the lookup returns null.
 */
package ch.cec.ircontrol.setup;

import android.widget.RelativeLayout;

import ch.cec.ircontrol.browse.Loader;
import ch.cec.ircontrol.browse.PageBuilder;
import ch.cec.ircontrol.setup.controls.CompositeControl;
import ch.cec.ircontrol.setup.controls.ScreenControl;
import ch.cec.ircontrol.util.Marker;
import ch.cec.ircontrol.widget.BackgroundWidget;
import ch.cec.ircontrol.widget.CompositeWidget;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.widget.Widget;

import java.util.ArrayList;
import java.util.HashMap;

public class CompositeWidgetManager implements SetupContainer, Marker {
    private CompositeControl host;
    private boolean dirty = false;
    /**
     * Holds the edited child views of each composite. The top level is keyed by the host; nested
     * lists are keyed by their original composite control, not by its copy.
     */
    private HashMap<CompositeControl, ArrayList<ScreenControl>> childrenMap = new HashMap<>();
    /**
     * For each composite, maps every copied view back to the control it was cloned from.
     */
    private HashMap<CompositeControl, HashMap<ScreenControl, ScreenControl>> originalsMap = new HashMap<>();

    public CompositeWidgetManager(CompositeControl owner) {
        host = owner;
    }

    @Override
    public void setWidgetInfo(BackgroundWidget widgetInfo) {

    }

    @Override
    public BackgroundWidget getWidgetInfo() {
        // A new instance is built on every call, so changes made to the returned object are not
        // kept.
        return new BackgroundWidget(PageType.COMPOSITE);
    }

    @Override
    public void layoutWidgets(ScreenLayout gc, Loader resourceLoader, RelativeLayout panel) {
        ScreenControl[] controls = host.getControls();
        // Each call replaces the host's list and map, so views from an earlier layout are no
        // longer tracked.
        ArrayList<ScreenControl> newChildren = new ArrayList<>();
        childrenMap.put(host, newChildren);
        HashMap<ScreenControl, ScreenControl> originals = new HashMap<>();
        originalsMap.put(host, originals);
        if (controls.length > 0) {
            for (ScreenControl original: controls) {
                Widget widgetBase = original.getWidget();
                // Views are built on clones, so the host's own widgets stay untouched until
                // refresh writes the edited list back.
                Widget clonedBase = widgetBase.clone();
                ScreenControl control = SetupPage.createWidgetView(clonedBase, gc, resourceLoader, panel.getContext());
                control.bindWidget(gc, resourceLoader, clonedBase);

                panel.addView(control);

                if (original instanceof CompositeControl) {
                    // A nested composite gets its children copied into the matching copy view,
                    // recursively down the whole tree.
                    copyChildren(gc, resourceLoader, (CompositeControl) original, (CompositeControl) control);
                }

                newChildren.add(control);
                originals.put(control, original);
            }
        }
    }

    public void copyChildren(ScreenLayout gc, Loader resourceLoader, CompositeControl original, CompositeControl copy) {
        ScreenControl[] controls = original.getControls();
        ArrayList<ScreenControl> newChildren = new ArrayList<>();
        // Because the key is the original composite, a later copy of the same original replaces
        // this list and map.
        childrenMap.put(original, newChildren);
        HashMap<ScreenControl, ScreenControl> originals = new HashMap<>();
        originalsMap.put(original, originals);
        if (controls.length > 0) {
            for (ScreenControl child: controls) {
                Widget widgetBase = child.getWidget();
                Widget clonedBase = widgetBase.clone();


                ScreenControl control = SetupPage.createWidgetView(clonedBase, gc, resourceLoader, copy.getContext());
                control.bindWidget(gc, resourceLoader, clonedBase);

                copy.addView(control);

                // Unlike the top level, nested copies are registered both as views and as children
                // of the copied composite.
                copy.addChild(control);

                if (child instanceof CompositeControl) {
                    copyChildren(gc, resourceLoader, (CompositeControl) child, (CompositeControl) control);
                }

                newChildren.add(control);
                originals.put(control, child);
            }
        }
    }

    @Override
    public void addWidgets(Widget[] widgets) {

    }


    @Override
    public boolean isReady() {
        // Reports only whether markDirty has been called; nothing in this class clears the flag.
        return dirty;
    }

    @Override
    public void refresh() {
            // The tracked copies are serialized before the host is cleared, so the rebuilt host
            // reflects every edit made through insertView, appendView and removeView.
            String itemsString = serializeItems();

            ScreenControl[] children = host.getControls();
            for (ScreenControl controly : children) {
                host.removeChild(controly);
            }

        if (host.getWidget().getItems() != null) {
            host.getWidget().getItems().clearWidgets();
        }

        // The host is rebuilt from the serialized XML, so anything toXmlElement does not write is
        // lost.
        PageBuilder controller = new PageBuilder(itemsString);
        // Both leading arguments are null here; only the XML string drives the build.
        controller.buildFromString(null, null, itemsString);
        Widget[] controllers = controller.getWidgets();

            for (Widget widgetBase : controllers) {
                ScreenControl control = SetupPage.createWidgetView(widgetBase, host.getGC(), host.getBuildCtx(), host.getActivity());
                // Top-level controls go onto the host. Their nested children are built from the
                // parsed widgets' own child lists, not from the copies.
                host.addControl(control, widgetBase);

                if (control instanceof CompositeControl) {
                    buildChildren((CompositeControl) control);
                }
            }
    }

    @Override
    public void removeView(ScreenControl view) {
        ArrayList<ScreenControl> children = childrenMap.get(host);
        // List.remove(Object) drops only the first matching view and does nothing if the view is
        // absent.
        children.remove(view);
    }

    @Override
    public void insertView(ScreenControl view, int index) {
        ArrayList<ScreenControl> children = childrenMap.get(host);
        // The index must lie between 0 and the list size inclusive, or ArrayList throws
        // IndexOutOfBoundsException.
        children.add(index, view);
    }

    @Override
    public void appendView(ScreenControl view) {
        ArrayList<ScreenControl> children = childrenMap.get(host);
        children.add(view);
    }

    @Override
    public int getHeight() {
        // A design height of 0 counts as unset. With design height 0 and widget height 120 the
        // result is 120; with design height 300 it is 300 whatever the widget says.
        if (host.getDesignHeight() == 0 && host.getWidget() != null) return host.getWidget().getHeight();
        return host.getDesignHeight();
    }

    @Override
    public int getWidth() {
        // Uses the same fallback as getHeight, applied to widths.
        if (host.getDesignWidth() == 0 && host.getWidget() != null) return host.getWidget().getWidth();
        return host.getDesignWidth();
    }

    @Override
    public String getName() {
        return host.getWidget().getTypeName();
    }

    @Override
    public PageType getType() {
        return PageType.COMPOSITE;
    }

    @Override
    public ScreenControl[] getViews() {
        ArrayList<ScreenControl> children = childrenMap.get(host);
        return children.toArray(new ScreenControl[children.size()]);
    }

    /**
     * Builds views from the widget tree itself and recurses through any composite child, like
     * copyChildren but without cloning.
     */
    private void buildChildren(CompositeControl parent) {
        CompositeWidget widget = parent.getWidget();
        Widget[] children = widget.getChildren();
        for (Widget childWidget : children) {
            ScreenControl childVisual = SetupPage.createWidgetView(childWidget, parent.getGC(), parent.getBuildCtx(), parent.getActivity());

            parent.addControl(childVisual, childWidget);

            if (childVisual instanceof CompositeControl) {
                buildChildren((CompositeControl) childVisual);
            }

        }
    }


    private String serializeItems() {
        // For two children, the result is "<Items>\r\n", then each child's element written with a
        // tab indent, then "</Items>\r\n".
        String result = "<Items>\r\n";
        ArrayList<ScreenControl> children = childrenMap.get(host);
        for (ScreenControl child: children) {
            Widget widget = child.getWidget();
            result += widget.toXmlElement("\t");
        }
        result += "</Items>\r\n";
        return result;
    }


    @Override
    public void markDirty() {
        dirty = true;
    }

    public void release() {
        childrenMap.clear();
        originalsMap.clear();
        // After release the manager holds no host, so any later call that reads host fails.
        host = null;
    }
}
