/*
 * Reads values from DOM nodes and builds XML parsers. Child lookups go through findChild, which
 * matches a child by name with or without a namespace prefix, and getNodeText, which reads a
 * node's first child only when it is text. The typed getters parse that text and fall back to the
 * caller's default when the child is missing or does not parse. Also escapes text for element
 * content and creates a factory that disallows DTDs where the parser supports it, and a builder
 * that reads external entities as empty.
 */
package ch.cec.ircontrol.util;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class XmlUtils {

    public static Double getDouble(Node node, String name, Double defaultValue) {
        Double value = null;
        Node result = findChild(node, name);
        if (result != null) {
            try {
                // A child whose first child is not text gives "", which fails to parse and yields
                // the default.
                value = Double.parseDouble(XmlUtils.getNodeText(result));
            } catch (NumberFormatException nfe) {
                value = null;
            }
        }
        return value == null ? defaultValue : value;
    }

    public static Integer getIntAttribute(Node node, String attributeName, Integer defaultValue) {
        // getAttributes is null for nodes that are not elements, so node must be an element.
        NamedNodeMap attributes = node.getAttributes();
        Node namedItem = attributes.getNamedItem(attributeName);
        Integer value = null;
        if (namedItem != null) {
            try {
                // Integer.parseInt allows no surrounding whitespace, so a value of " 7" returns
                // the default.
                value = Integer.parseInt(namedItem.getNodeValue());
            } catch (NumberFormatException nfe) {
                value = null;
            }
        }
        return value == null ? defaultValue : value;
    }

    public static Long getLong(Node node, String name, Long defaultValue) {
        Long value = null;
        Node result = findChild(node, name);
        if (result != null) {
            try {
                value = Long.parseLong(XmlUtils.getNodeText(result));
            } catch (NumberFormatException nfe) {
                value = null;
            }
        }
        return value == null ? defaultValue : value;
    }

    public static String getNodeText(Node node) {
        String result = null;
        if (node != null) {
            // Only the first child counts: for <b><![CDATA[x]]></b>, or a comment before the text,
            // the result is "", and a null node gives null.
            Node firstChild = node.getChildNodes().item(0);
            if (firstChild != null && firstChild.getNodeType() == Node.TEXT_NODE) {
                result = firstChild.getNodeValue();
            } else {
                result = "";
            }
        }
        return result;
    }

    public static boolean isParsableAs(Node node, String name, Object targetClass) {
        Node childNode = findChild(node, name);
        if (childNode != null) {
            String value = getNodeText(childNode);
            // For String any existing child counts as parsable, even an empty one.
            if (String.class.equals(targetClass)) {
                return true;
            }
            if (value != null) {
                if (Integer.class.equals(targetClass)) {
                    try {
                        // valueOf on a parsed primitive is never null, so each branch returns true
                        // exactly when the parse succeeds.
                        if (Integer.valueOf(Integer.parseInt(value)) != null) {
                            return true;
                        }
                    } catch (Exception ex) {
                    }
                }
                if (Long.class.equals(targetClass)) {
                    try {
                        if (Long.valueOf(Long.parseLong(value)) != null) {
                            return true;
                        }
                    } catch (Exception ex) {
                    }
                }
                if (Double.class.equals(targetClass)) {
                    try {
                        if (Double.valueOf(Double.parseDouble(value)) != null) {
                            return true;
                        }
                    } catch (Exception ex) {
                    }
                }
                if (Boolean.class.equals(targetClass)) {
                    try {
                        // parseBoolean never throws, so Boolean is accepted for any present child;
                        // "yes" passes and would read as false.
                        if (Boolean.valueOf(Boolean.parseBoolean(value)) != null) {
                            return true;
                        }
                    } catch (Exception ex) {
                    }
                }
                if (Float.class.equals(targetClass)) {
                    try {
                        if (Float.valueOf(Float.parseFloat(value)) != null) {
                            return true;
                        }
                    } catch (Exception ex) {
                    }
                }
            }
        }
        // Reached for a missing child, a failed parse, or a target class that none of the branches
        // handles.
        return false;
    }

    public static Node[] getChildNodesByName(Node parentNode, String nodeName) {

        List<Node> result = new ArrayList<>();
        if (parentNode != null) {
            NodeList nodeList = parentNode.getChildNodes();
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node temp = nodeList.item(i);
                // Names must match exactly, prefix included, unlike in findChild; a null name
                // returns every child, including text and comment nodes.
                if (nodeName == null || temp.getNodeName().equals(nodeName)) {
                    result.add(temp);
                }
            }
        }
        // A null parent gives an empty array, not null.
        return result.toArray(new Node[result.size()]);
    }

    public static Integer getIntChild(Node node, String name, Integer defaultValue) {
        Integer value = null;
        Node result = findChild(node, name);
        if (result != null) {
            try {
                value = Integer.parseInt(XmlUtils.getNodeText(result));
            } catch (NumberFormatException nfe) {
                value = null;
            }
        }
        return value == null ? defaultValue : value;
    }

    public static String getAttribute(Node node, String attributeName) {
        // A missing attribute reads as the empty string; as in getIntAttribute, node must be an
        // element.
        String value = "";
        NamedNodeMap attributes = node.getAttributes();
        Node namedItem = attributes.getNamedItem(attributeName);
        if (namedItem != null) {
            value = namedItem.getNodeValue();
        }
        return value;
    }

    public static boolean getBoolean(Node node, String name) {
        Node result = findChild(node, name);
        // A missing child gives null text, which parseBoolean reads as false; only "true", in any
        // letter case, yields true.
        return Boolean.parseBoolean(XmlUtils.getNodeText(result));
    }

    // Findet das erste Kind mit dem Namen, auch mit Namespace-Präfix
    public static Node findChild(Node parent, String nodeName) {
        Node result = null;
        // parent must not be null.
        NodeList nodeList = parent.getChildNodes();
        if (nodeList != null) {
            // The first child in document order wins, whether it matched by full name or after
            // stripping; with children x:item and then item, looking up item returns x:item.
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node node = nodeList.item(i);
                if (node != null) {
                    String name = node.getNodeName();
                    if (name.equals(nodeName)) {
                        result = node;
                        break;
                    } else {
                        int pos = name.indexOf(":");
                        if (pos >= 0) {
                            // Only the text after the first colon is compared.
                            name = name.substring(pos + 1);
                            if (name.equals(nodeName)) {
                                result = node;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    @SuppressWarnings("unused")
    public static Double getDoubleOrNull(Node node, String nodeName) {
        return XmlUtils.getDouble(node, nodeName, null);
    }

    @SuppressWarnings("unused")
    public static Integer getIntChildOrNull(Node node, String nodeName) {
        return XmlUtils.getIntChild(node, nodeName, null);
    }

    public static String getChildText(Node node, String name) {
        Node result = findChild(node, name);
        // Returns null when the child is missing and "" when its first child is not text.
        return XmlUtils.getNodeText(result);
    }

    public static float getFloat(Node parentNode, String s) {
        // No default here: a missing child throws NullPointerException, and empty or non-numeric
        // text throws NumberFormatException.
        return Float.parseFloat(getNodeText(findChild(parentNode,s)));
    }

    /**
     * Escapes "&", "<" and ">" for an element's text; null stays null.
     */
    public static String escapeXml(String text) {
        if (text == null) {
            return null;
        }
        // & is replaced first so the entities added for < and > are not escaped again; a<b&c
        // becomes a&lt;b&amp;c. Quotes are left unchanged.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * A factory for device answers: no DTDs, no entity references expanded.
     */
    public static DocumentBuilderFactory newFactoryWithoutDtd() {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            // If the parser rejects this feature, the factory is returned with only entity
            // expansion turned off.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ex) {
            // feature not supported by this parser
        }
        factory.setExpandEntityReferences(false);
        return factory;
    }

    /**
     * A parser whose external entities read as empty.
     */
    public static DocumentBuilder newBuilderWithoutExternalEntities() throws ParserConfigurationException {
        // Each call uses a new default factory; the resolver below supplies an empty source for
        // every external entity the document references.
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        builder.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });
        return builder;
    }
}
