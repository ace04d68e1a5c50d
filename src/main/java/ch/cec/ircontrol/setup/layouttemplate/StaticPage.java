/*
 * Widget that stores a predefined page in a layout as a page id plus an optional PageContent. When
 * built from XML, it reads pageID, and for the id "BluesoundPage" it creates a BluesoundPage that
 * reads its own settings from the same node. toXmlElement writes a PageProxy element holding
 * pageID and the page's system element, which is the form the XML constructor reads back.
 * renderPage passes rendering to the content and returns null when there is none.
 */
package ch.cec.ircontrol.setup.layouttemplate;

import ch.cec.ircontrol.browse.PageBuilder;
import ch.cec.ircontrol.util.XmlUtils;
import ch.cec.ircontrol.widget.Widget;

import org.w3c.dom.Node;

public class StaticPage extends Widget {

	public StaticPage() {
	}
	
	public StaticPage(Widget parent, Node node) {
		super(parent, node);
		
        if (XmlUtils.isParsableAs(node, "pageID", String.class)) {
        	pageId = XmlUtils.getChildText(node, "pageID");
        	
        	// Every other id leaves pageContent null, so renderPage returns null for it.
        	if("BluesoundPage".equals(this.pageId)){
        		this.pageContent = new BluesoundPage();
        		this.pageContent.readXml(node);
        	}
        }
	}
	
	@Override
	public String getTypeName() {
		return "Static Page";
	}

	@Override
	public String getSuffix() {
		// The page id serves as the widget's suffix.
		return pageId;
	}
	
	private String pageId;
	private PageContent pageContent;

	public String renderPage(PageBuilder pb){
		if(this.pageContent!=null) return this.pageContent.render(pb);
		return null;
	}

	
	public void setContent(PageContent selectedItem, String ID) {
		this.pageContent = selectedItem;
		this.pageId = ID;
	}
	
	@Override
	public void buildLayout() { }
	
    @Override
    public void copyFrom(Widget w)
    {
        super.copyFrom(w);
        // Only pageId is copied; pageContent is not, so a clone has no content.
        if (w instanceof StaticPage)
        {
            StaticPage sp = (StaticPage) w;
            super.copyFrom(w);
            this.pageId = sp.pageId;
        }
    }
    
    @Override
    public StaticPage clone()
    {
        final StaticPage w = new StaticPage();
        // The copy starts from a fresh instance and takes its fields through copyFrom.
        w.copyFrom(this);
        return w;
    }
	
    @Override
    public String toXmlElement(String baseIndent) {
        String indent = baseIndent;
        String xml = indent + "<PageProxy>\r\n";
        indent += "\t";
        xml += indent + "<pageID>" + this.pageId + "</pageID>\r\n";
        // appendSystem receives baseIndent as its starting string, so the result is, for example,
        // baseIndent + "<system>Kitchen</system>\r\n", written at the outer indent.
        if (this.pageContent != null) xml += this.pageContent.appendSystem(baseIndent);

        // End of Control
        xml += baseIndent + "</PageProxy>\r\n";
        return xml;
    }

	public PageContent getContent() {
		
		return this.pageContent;
	}

	public String getPageId() {

		return this.pageId;
	}
}
