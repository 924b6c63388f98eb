package unlimited.fc.hotfolder;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unlimited.fc.client.api.fcweb.FCWebField;

/**
 * A job form field read from a web server's {@code <field>} element. Its attributes, and the text of
 * its {@code <item>} children (a select field's choices), are URL-encoded like the form names.
 */
public class XmlFormField implements FCWebField {

    private String name;
    /**
     * These defaults stay when the element lacks the attribute. Name, description and value stay
     * null instead.
     */
    private String type = "text";
    private String header = "";
    private String description;
    private String value;
    private String helpButtonText = "";
    private boolean required;
    private List<String> itemList = new ArrayList<String>();

    public static XmlFormField fromNode(Node node) {
        XmlFormField field = new XmlFormField();
        field.name = attribute(node, "name", null);
        field.type = attribute(node, "type", field.type);
        field.header = attribute(node, "header", field.header);
        field.description = attribute(node, "description", null);
        field.value = attribute(node, "value", null);
        field.helpButtonText = attribute(node, "help", field.helpButtonText);
        // True only for "true" in any case. A missing attribute or any other value gives false.
        field.required = "true".equalsIgnoreCase(attribute(node, "required", null));
        NodeList items = node.getChildNodes();
        for (int i = 0; i < items.getLength(); i++) {
            // Only direct item children count. Their text is trimmed before decoding.
            if ("item".equals(items.item(i).getNodeName())) {
                field.itemList.add(URLDecoder.decode(items.item(i).getTextContent().trim()));
            }
        }
        return field;
    }

    /**
     * A field as it is submitted to create a job: the server takes the entry where the form's
     * field carries its description.
     */
    public static XmlFormField filled(String name, String entry) {
        XmlFormField field = new XmlFormField();
        field.name = name;
        // The entry goes in the description. The type and header keep their defaults and the value
        // stays null.
        field.description = entry;
        return field;
    }

    private static String attribute(Node node, String name, String fallback) {
        Node attribute = node.getAttributes().getNamedItem(name);
        // A missing attribute gives the fallback as it is, undecoded.
        return attribute == null ? fallback : URLDecoder.decode(attribute.getNodeValue());
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getHeader() {
        return header;
    }

    public String getDescription() {
        return description;
    }

    public String getValue() {
        return value;
    }

    public String getHelpButtonText() {
        return helpButtonText;
    }

    public boolean getIsRequired() {
        return required;
    }

    public List<String> getItemList() {
        return itemList;
    }
}
