/*
 * Reads an import archive. loadContent must run first: it parses the content XML entry into the
 * inherited document. parseContent then takes type, version and description from the header, and
 * groups the items under Data into Item objects by element name. importAll feeds a fixed set of
 * XML entries through the archive manager one after another, and Item.openStream lets install
 * steps read further entries from the same archive.
 */
package ch.cec.ircontrol.data.gateway;

import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.browse.PageBuilder;
import ch.cec.ircontrol.data.ArchiveManager;
import ch.cec.ircontrol.setup.ExportType;
import ch.cec.ircontrol.util.Marker;
import ch.cec.ircontrol.util.XmlUtils;
import ch.cec.ircontrol.widget.ScreenLayout;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.w3c.dom.Node;

public class ZipImport extends PageBuilder implements Marker {
    /**
     * Looked up at the archive root, and the only entry that loadContent reads.
     */
    private static String CONTENT_FILE_NAME = "IRControl.content.xml";

    private ExportType contentType;

    private ArchiveManager dataManager;

    private String description;

    /**
     * Item lists filled by parseContent. They are only ever appended to, so each parse adds to
     * what earlier parses found.
     */
    private ArrayList<Item> gateways = new ArrayList<Item>();

    private ArrayList<Item> devices = new ArrayList<Item>();

    private ArrayList<Item> pages = new ArrayList<Item>();

    private ArrayList<Item> pageMenus = new ArrayList<Item>();

    private ArrayList<Item> images = new ArrayList<Item>();

    private String version;

    private ZipFile zipFile;

    /**
     * zipFile and dataManager stay null here, so the members that read the archive need the other
     * constructor.
     */
    public ZipImport(ExportType type, String version) {
        super(null);
        this.contentType = type;
        this.version = version;
    }

    /**
     * Keeps the archive for later entry reads, and takes the shared archive manager that importAll
     * uses.
     */
    public ZipImport(ZipFile file) {
        super(null);

        this.zipFile = file;

        this.dataManager = ArchiveManager.getInstance();

    }

    /**
     * Starting from UNKNOWN means a missing Items node, header or Type leaves the type UNKNOWN. A
     * Type text that names no enum constant also ends as UNKNOWN through the caught exception.
     */
    private void parseContent() {
        contentType = ExportType.UNKNOWN;

        Node root = getDocument();
        Node itemsRoot = XmlUtils.findChild(root, "Items");

        if (itemsRoot != null) {
            Node header = XmlUtils.findChild(itemsRoot, "Header");

            if (header != null) {
                if (XmlUtils.isParsableAs(header, "Type", String.class)) {
                    try {
                        contentType = ExportType.valueOf(XmlUtils.getChildText(header, "Type"));
                    } catch (IllegalArgumentException ex) {
                        contentType = ExportType.UNKNOWN;
                    }
                    if (contentType == null) {
                        contentType = ExportType.UNKNOWN;
                    }
                }

                if (XmlUtils.isParsableAs(header, "Version", String.class)) {
                    version = XmlUtils.getChildText(header, "Version");
                }

                if (XmlUtils.isParsableAs(header, "Description", String.class)) {
                    description = XmlUtils.getChildText(header, "Description");
                }
            }

            // items
            Node dataRoot = null;

            // Items are read only from Data/Items under the root Items node. Each child element is
            // sorted into a list by its name (Gateway, Device, Page, PageMenu or Image), and
            // elements with other names are ignored.
            if (XmlUtils.isParsableAs(itemsRoot, "Data", String.class)) {
                dataRoot = XmlUtils.findChild(itemsRoot, "Data");

                // gateways
                if (XmlUtils.isParsableAs(dataRoot, "Items", String.class)) {
                    Node items = XmlUtils.findChild(dataRoot, "Items");

                    Node[] nodes = XmlUtils.getChildNodesByName(items, "Gateway");

                    for (Node node : nodes) {
                        Item item = new Item(node);
                        gateways.add(item);
                    }

                    // devices
                    nodes = XmlUtils.getChildNodesByName(items, "Device");
                    for (Node node : nodes) {
                        Item item = new Item(node);
                        devices.add(item);
                    }

                    // pages
                    nodes = XmlUtils.getChildNodesByName(items, "Page");
                    for (Node node : nodes) {
                        Item item = new Item(node);
                        pages.add(item);
                    }

                    // page-menus
                    nodes = XmlUtils.getChildNodesByName(items, "PageMenu");
                    for (Node node : nodes) {
                        Item item = new Item(node);
                        pageMenus.add(item);
                    }

                    // images
                    nodes = XmlUtils.getChildNodesByName(items, "Image");
                    for (Node node : nodes) {
                        Item item = new Item(node);
                        images.add(item);
                    }

                }
            }
        }
    }

    /**
     * Returns a new array on each call, so callers cannot change the internal list through it.
     */
    public Item[] getGateways() {
        return gateways.toArray(new Item[gateways.size()]);
    }

    public Item[] getImages() {
        return images.toArray(new Item[images.size()]);
    }

    public Item[] getPageMenus() {
        return pageMenus.toArray(new Item[pageMenus.size()]);
    }

    public Item[] getPages() {
        return pages.toArray(new Item[pages.size()]);
    }

    public String getVersion() {
        return version;
    }

    /**
     * Drops any directory part of the archive path and keeps only the file name.
     */
    public String getZipFileName() {
        String name = zipFile.getName();

        return new File(name).getName();
    }

    /**
     * parseStream fills the inherited document that parseContent reads, so these two calls must
     * stay in this order.
     */
    public void loadContent() throws IOException {
        ZipEntry entry = this.zipFile.getEntry(CONTENT_FILE_NAME);

        parseStream(zipFile.getInputStream(entry));

        // Inspect Content
        parseContent();
    }

    /**
     * Processes pages, gateways, devices, picture categories and macros in that fixed order, each
     * parsed and then built by the same manager; absent entries are skipped. The first exception
     * stops all remaining entries and is only logged.
     */
    public void importAll() {
        try {
            ZipEntry entry = this.zipFile.getEntry("Pages.xml");

            // make sure that we use the correct ZipFile
            this.dataManager.setZipFile(this.zipFile);

            if (entry != null) {
                this.dataManager.parseStream(this.zipFile.getInputStream(entry));
                this.dataManager.build(new ScreenLayout(0, 0, 0), null);
            }

            // Gateways
            entry = this.zipFile.getEntry("device/Gateways.xml");

            if (entry != null) {
                this.dataManager.parseStream(this.zipFile.getInputStream(entry));
                this.dataManager.build(new ScreenLayout(0, 0, 0), null);
            }

            // Devices
            entry = this.zipFile.getEntry("device/Devices.xml");

            if (entry != null) {
                this.dataManager.parseStream(this.zipFile.getInputStream(entry));
                this.dataManager.build(new ScreenLayout(0, 0, 0), null);
            }

            // Pictures
            entry = this.zipFile.getEntry("PictureCategory.xml");

            if (entry != null) {
                this.dataManager.parseStream(this.zipFile.getInputStream(entry));
                this.dataManager.build(new ScreenLayout(0, 0, 0), null);
            }

            // Macros
            entry = this.zipFile.getEntry("Macros.xml");

            if (entry != null) {
                this.dataManager.parseStream(this.zipFile.getInputStream(entry));
                this.dataManager.build(new ScreenLayout(0, 0, 0), null);
            }
        } catch (Exception ex) {
            Log.logThrowable("Error while loading import file", LogCategory.CORE, ex);
        }

    }

    /**
     * Returns null after logging when the entry cannot be read, so callers must be ready for null.
     */
    public InputStream openEntry(String fileName) {
        InputStream in = null;

        try {
            ZipEntry entry = this.zipFile.getEntry(fileName);

            in = this.zipFile.getInputStream(entry);
        } catch (Exception ex) {
            Log.logThrowable("Error while reading Zip. Filename: " + fileName, LogCategory.CORE, ex);
        }

        return in;
    }

    public String getDescription() {
        return this.description;
    }

    public Item[] getDevices() {
        return devices.toArray(new Item[devices.size()]);
    }

    /**
     * One child element of the item lists. type, mode and skip come from attributes on the
     * element, while each child element's text is stored under its element name for getAttribute.
     * As an inner class it reads archive entries through the enclosing import.
     */
    public class Item {
        private String type;

        private String mode;

        private boolean skip;

        private HashMap<String, String> attributes = new HashMap<String, String>();

        public Item(Node root) {
            String name = root.getNodeName();

            // get crucial attributes
            type = XmlUtils.getAttribute(root, "type");
            mode = XmlUtils.getAttribute(root, "mode");
            // Only the exact text "true" marks the item as skipped; an absent or any other value
            // gives false.
            skip = "true".equals(XmlUtils.getAttribute(root, "skip"));

            // parse attributes
            Node[] children = XmlUtils.getChildNodesByName(root, null);
            // Only element children are kept, and when a name repeats, the later text overwrites
            // the earlier one.
            for (Node node : children) {
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    attributes.put(node.getNodeName(), XmlUtils.getNodeText(node));
                }
            }
        }

        public InputStream openStream(String fileName) {
            return openEntry(fileName);
        }

        public String getMode() {
            return mode;
        }

        public String getType() {
            return type;
        }

        /**
         * Returns null for a name with no matching child element, which PictureImport checks for.
         */
        public String getAttribute(String name) {
            return attributes.get(name);
        }

        public boolean isSkip() {
            return skip;
        }
    }

    /**
     * UNKNOWN after parseContent when the header gives no valid type; before that, whatever the
     * constructor set, or null.
     */
    public ExportType getContentType() {
        return contentType;
    }
}
