/*
 * An image widget that holds two bitmap paths, one for an empty and one for a full bin. Both are
 * read from typed bitmap children of its XML node and written back the same way. applyEmptyBitmap
 * and applyFullBitmap load the matching path into the image.
 */
package ch.cec.ircontrol.widget;

import org.w3c.dom.Node;

import java.util.List;

import ch.cec.ircontrol.util.XmlUtils;

public class WasteBin extends ImageWidget {

    private String emptyBitmap;
    private String fullBitmap;

    /**
     * Bitmap children of other types are ignored, and a repeated type keeps the last one read.
     */
    public WasteBin(Widget parent, Node xmlNode) {
        super(parent, xmlNode);
        Node[] children = XmlUtils.getChildNodesByName(xmlNode, "bitmap");
        for (Node child : children) {
            String type = XmlUtils.getAttribute(child, "type");
            if ("EmptyWasteBin".equals(type)) {
                emptyBitmap = XmlUtils.getNodeText(child);
            }
            else if ("FullWasteBin".equals(type)) {
                fullBitmap = XmlUtils.getNodeText(child);
            }
        }
    }

    public WasteBin() {}

    @Override
    public String toXml(String indent) {
        String xml = super.toXml(indent);
        xml += indent + "<bitmap type=\"EmptyWasteBin\">" + emptyBitmap + "</bitmap>\r\n";
        xml += indent + "<bitmap type=\"FullWasteBin\">" + fullBitmap + "</bitmap>\r\n";
        return xml;
    }

    @Override
    public String toXmlElement(String indent) {
        // The id attribute is written only when non-empty; the body is the base XML with both
        // bitmaps, then the actions, then the event, each one tab deeper.
        String xml = indent + "<WasteBin";
        if (getWidgetId() != null && getWidgetId().length() > 0) {
            xml += " id=\"" + getWidgetId() + "\"";
        }
        xml += ">\r\n";
        xml += toXml(indent + "\t");
        xml += getActionValues(indent + "\t");
        xml += getEventValue(indent + "\t");
        xml += indent + "</WasteBin>\r\n";
        return xml;
    }

    public void applyEmptyBitmap() {
        setBitmapPathAndLoad(emptyBitmap);
    }

    public void applyFullBitmap() {
        setBitmapPathAndLoad(fullBitmap);
    }

    public void setEmptyBitmap(String emptyBitmap) {
        this.emptyBitmap = emptyBitmap;
    }

    public void setFullBitmap(String fullBitmap) {
        this.fullBitmap = fullBitmap;
    }
}
