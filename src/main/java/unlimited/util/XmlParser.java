package unlimited.util;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Parses the XML documents a web server answers with.
 */
public class XmlParser {

    public static Document parse(InputStream in) throws Exception {
        // Each call gets a new builder, so concurrent callers share none.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
    }
}
