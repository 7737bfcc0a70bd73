package com.ixvatro.common.xml.serializer;

import android.util.Xml;

import com.ixvatro.common.util.MDVLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.xmlpull.v1.XmlSerializer;

/**
 * A single xml element for serialization. Not supporting any namespaces.
 * 
 */
public class XmlElement {
    
    /** Holds the default encoding. Currently this value is set to UTF-8. */
    public static String DEFAULT_ENCODING = "UTF-8";
    
    /** The attributes of the element. Key is the attribute's name, value is the attribute's value. */
    private HashMap<String, String> attributes = new HashMap<String, String>();

    /** The children of this xml element. */
    private ArrayList<XmlElement> children = new ArrayList<XmlElement>();

    /** The node's content when serialized to xml. */
    private String content = null;

    /** The elements name to be serialized. */
    private String name;

    /** The elements namespace to be used when serialized to xml.  
     * @TODO implement namespace handling */
    private String nameSpace = null;

    /** The encoding of the xml element and it's childs. */
    private String encoding = "UTF-8";
    
    /**
     * Serializes a given xml element with its child elements. The top level element
     * will create a new xml content. Any further elements will be integrated into the
     * top level element.
     * @param xml The xml element structure.
     * @param encoding The encoding to be used.
     * @return The xml for the passed child elements.
     */
    public static String getXmlString(XmlElement xml, String encoding) {
        XmlSerializer ser = Xml.newSerializer();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String s = null;
        try {
            // The same encoding writes the bytes and later decodes them into the string. Encodings
            // set on child elements are not consulted.
            ser.setOutput(out, encoding);
            ser.startDocument(encoding, true);
            xml.writeToSerializer(ser);
            ser.endDocument();

            s = out.toString(encoding);
            // Logs the whole document on every call.
            MDVLogger.d("XML", s);
        } catch (Exception e) {
            MDVLogger.e("XML", "Xml could not be serialized to a sting: " + e.toString());
            e.printStackTrace();
        }

        // Stays null if any step failed, so callers must handle a null result.
        return s;
    }


    /**
     * Constructor of the class.
     * @param name The name of the xml element.
     */
    public XmlElement(String name) {
        this.name = name;
    }

    /**
     * Constructor of the class with specific encoding.
     * @param name The name of the xml element.
     * @param encoding The encoding of the xml element.
     */
    public XmlElement(String name, String encoding) {
        this.name = name;
        this.encoding = encoding;
    }

    /**
     * @return the encoding
     */
    protected String getEncoding() {
        return encoding;
    }

    /**
     * @param encoding the encoding to set
     */
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    protected String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }


    /**
     * Returns this for chaining. An existing key is overwritten.
     */
    public XmlElement setAttribute(String key, String value) {
        attributes.put(key, value);
        return this;
    }

    public XmlElement addChild(XmlElement child) {
        children.add(child);
        return this;
    }

    /**
     * Writes all daughters to an XmlSerializer instance.
     * @param serializer The XmlSerializer instance to write this XmlElement's
     *          data to.
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    protected void writeToSerializer(XmlSerializer serializer) throws IllegalArgumentException, IllegalStateException, IOException {
        // Set the tag
        serializer.startTag(nameSpace, name);
         
        // Set its attributes
        if (attributes != null) {
            // Attribute order follows HashMap iteration, not the order of setAttribute calls.
            Iterator<String> attr = attributes.keySet().iterator();
            while (attr.hasNext()) {
                String attrName = attr.next();
                String attrValue = attributes.get(attrName);
                // nameSpace is never assigned, so tags and attributes are written without a
                // namespace.
                serializer.attribute(nameSpace, attrName, attrValue);
            }
        }

        // Set the value or child elements
        if (children != null && children.size() > 0) {
            for (XmlElement child : children) {
                // Recurses once per nesting level of the tree.
                child.writeToSerializer(serializer);
            }
        } else if (content != null) {
            // Content is written only when there are no children. Once a child is added,
            // setContent has no effect on the output.
            serializer.text(content);
        }
        // End the tag
        serializer.endTag(nameSpace, name);
    }

    @Override
    public String toString() {
        // Serializes the whole subtree on each call and returns null if serialization fails.
        String s = getXmlString(this, encoding);
        return s;
    }
}
