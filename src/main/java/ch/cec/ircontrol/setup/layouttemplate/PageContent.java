/*
 * Base type for predefined page contents in layout templates, adding render, appendSystem and
 * readXml to the editor item contract. A static registry maps each concrete page class to a
 * display label. createPageTypes turns that registry into PageType entries sorted by label, and
 * each PageType creates a fresh page of its class by reflection.
 */
package ch.cec.ircontrol.setup.layouttemplate;

import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.browse.PageBuilder;
import ch.cec.ircontrol.editor.EditItem;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.util.Marker;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import org.w3c.dom.Node;

public abstract class PageContent implements EditItem, Marker {

    /**
     * Pairs a page class with its label; toString returns the label so list widgets show it.
     */
    public static class PageType{
        private Class<? extends PageContent> pageClass;
        private String label;

        public PageType(Class<? extends PageContent> pageClass, String label) {
            this.pageClass = pageClass;
            this.label = label;
        }
        public PageContent createPage(){
            PageContent page = null;
            try{
                // newInstance needs an accessible no-argument constructor; on failure the error is
                // logged and null is returned, so callers must check the result.
                page = pageClass.newInstance();
            }catch (Exception e) {
                Log.logThrowable("Error while instantiate predefined Page Object ", LogCategory.CORE, e);
            }
            return page;
        }
        @Override
        public String toString(){
            return this.label;
        }
        public String getLabel(){
            return this.label;
        }
    }

    public abstract void readXml(Node pageNode);

    private static  HashMap<Class<? extends PageContent>, String> pageTypes = new HashMap<Class<? extends PageContent>, String>();
    static{
        pageTypes.put(BluesoundPage.class, "Bluesound Control");
        pageTypes.put(LayoutTemplatePage.class, "Layout Template");
    }

    public static PageType[] createPageTypes(){
        // The array is filled in HashMap iteration order, which is unspecified; the sort below
        // fixes the order, for example "Bluesound Control" before "Layout Template".
        PageType[] types = new PageType[pageTypes.size()];
        int i = 0;
        for(Class<? extends PageContent> pc : pageTypes.keySet()){
            String el = pageTypes.get(pc);
            types[i++] = new PageType(pc, el);
        }
        Arrays.sort(types, new Comparator<PageType>() {
            @Override
            public int compare(PageType lhs, PageType rhs) {
                return lhs.getLabel().compareTo(rhs.getLabel());
            }
        });
        return types;
    }

	public abstract String render(PageBuilder pb);

	/**
	 * Receives an XML string and returns it with the page's system data appended.
	 */
	public abstract String appendSystem(String string);
	
	@Override
	public abstract void attach(FormBuilder fm);
}
