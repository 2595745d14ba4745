/*
 * Builds an XML document as text in a string buffer, starting with an XML declaration, and can
 * write the result out as a single zip entry. Tag names opened with beginElement,
 * beginNamespacedElement or startTag are pushed on a stack that closeElement pops, so closes must
 * mirror opens in reverse order. Indentation is a counter that moves by two per level: it rises
 * when content opens and falls when an element closes. XmlElement keeps a parsed element tree that
 * readElement fills from a pull parser and writeTo replays through a writer.
 */
package app.data;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlWriter {

    /**
     * Receives all output; toString and toBytes read it back.
     */
    StringBuilder buffer = new StringBuilder();
    /**
     * Stack of the names of elements still open; closeElement writes and removes the last one.
     */
    List<String> openTags = new ArrayList<String>();

    public XmlWriter() {
        this(true);
    }

    /**
     * Passing false adds standalone="no" to the declaration; true writes only the version and the
     * encoding.
     */
    public XmlWriter(boolean standalone) {

        buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"");
        if (!standalone)
            buffer.append(" standalone=\"no\"");
        buffer.append("?>\n");
    }

    /**
     * In-memory element with optional attributes and either child elements or text, used to copy a
     * parsed fragment back out through a writer.
     */
    public static class XmlElement {

        private static class XmlAttribute {
            String name;
            String value;

            public XmlAttribute(String name, String value) {
                this.name = name;
                this.value = value;
            }

            public void writeTo(XmlWriter writer) {
                writer.attribute(name, value);
            }
        }

        String name;
        public XmlElement(String name) {
            this.name = name;
        }

        private List<XmlAttribute> attributes;
        private List<XmlElement> children;
        String text;

        public void writeTo(XmlWriter writer) {

            // Despite its name, this flag only records whether there are attributes to write.
            boolean closing = attributes != null && attributes.size() > 0;
            // Since && binds tighter than ||, an element has content if it has at least one child
            // or any text at all, even empty text.
            boolean hasChildren = children != null && children.size() > 0 || text != null;
            String name = this.name;
            // With content, startTag pushes the name so endElement can close it later; without
            // content, openTag writes the bare start and the tag is self-closed below.
            XmlWriter xml = hasChildren ? writer.startTag(name) : writer.openTag(name);
            if (closing) {
                for (XmlAttribute attr : attributes) {
                    attr.writeTo(writer);
                }
            }
            // Children win over text: when both are present, only the children are written.
            if (hasChildren) {
                if (children != null) {
                    writer.beginContent();
                    for (XmlElement child : children) {
                        child.writeTo(writer);
                    }
                    xml.endElement();
                } else {
                    // Text stays on the start tag's line: no newline after '>', and
                    // closeElement(false) skips indentation, so the output is <v>text</v>.
                    writer.openContentTag(false);
                    // '&' is escaped before '<' so that the '&' inside the inserted &lt; is not
                    // escaped a second time.
                    writer.text(text.replace("&","&amp;").replace("<","&lt;"));
                    writer.closeElement(false);
                }
            } else {
                writer.closeStartTag();
            }
        }
    }

    /**
     * Reads the element at the parser's current START_TAG together with its subtree and returns
     * with the parser on the matching END_TAG; require throws if the parser is not on a start tag
     * with this name.
     */
    public static XmlElement readElement(XmlPullParser parser, String name) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, name);
        XmlElement element = new XmlElement(name);

        if (parser.getAttributeCount() > 0) {
            element.attributes = new ArrayList<XmlElement.XmlAttribute>();
            for (int i = 0; i < parser.getAttributeCount(); i++) {
                if (parser.getAttributeNamespace(i).length() > 0) {
                    Log.i("TAG", "readElement: ");
                }
                element.attributes.add(new XmlElement.XmlAttribute(parser.getAttributeName(i), parser.getAttributeValue(i)));
            }
        }
        // The loop stops at this element's own END_TAG, because each nested element's END_TAG is
        // consumed by the recursive call.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.TEXT) {
                // Each TEXT event replaces the previous one, so only the last text run is kept,
                // including whitespace between child tags.
                element.text = parser.getText();
                continue;
            }
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;

            String innerName = parser.getName();
            if (element.children == null)
                element.children = new ArrayList<XmlElement>();
            XmlElement child = readElement(parser, innerName);
            element.children.add(child);
        }
        return element;
    }

    /**
     * Writes the data as one entry and closes it, leaving the stream ready for the next entry.
     */
    public static void writeZipEntry(ZipOutputStream zipFile, String entryName, byte[] data)
            throws IOException {
        zipFile.putNextEntry(new ZipEntry(entryName));
        zipFile.write(data, 0, data.length);
        zipFile.closeEntry();
    }

    private int indent = 0;

    private void indentOutput() {

        // Writes one space per indent step, for example four spaces at depth two.
        for (int i = 1; i <= indent; i++) {
            buffer.append(" ");
        }
    }

    public XmlWriter increaseIndent() {
        indent += 2;
        return this;
    }

    /**
     * Writes <name> and a newline, pushes the name, and indents the following lines by two more
     * spaces.
     */
    public XmlWriter beginElement(String name) {
        indentOutput();
        buffer.append("<").append(name).append(">\n");
        openTags.add(name);
        return increaseIndent();
    }

    public XmlWriter beginNamespacedElement(String name, String namespace) {
        indentOutput();
        buffer.append("<").append(name).append(" xmlns=\"").append(namespace).append("\">\n");
        openTags.add(name);
        return increaseIndent();
    }

    public XmlWriter newline() {
        buffer.append("\n");
        return this;
    }


    public XmlWriter attributeFloat(String name, float value) {
       return attribute(name, String.valueOf(value));
    }
    public XmlWriter attributeInt(String name, int value) {
       return attribute(name, String.valueOf(value));
    }
    public XmlWriter attribute(String name, String value) {
        // The value is escaped for a double-quoted attribute; the name is appended as given.
        buffer.append(" ").append(name).append("=\"").append(String.valueOf(value).replace("&","&amp;").replace("<","&lt;").replace("\"","&quot;")).append("\"");
        return this;
    }

    public XmlWriter elementFloat(String name, String attributeName, float attributeValue) {
        return elementWithAttribute(name, attributeName, String.valueOf(attributeValue));
    }

    public XmlWriter elementInt(String name, String attributeName, int attributeValue) {
        return elementWithAttribute(name, attributeName, String.valueOf(attributeValue));
    }

    /**
     * Writes a self-closing element with one attribute; elementInt("col", "width", 3) gives <col
     * width="3"/> followed by a newline.
     */
    public XmlWriter elementWithAttribute(String name, String attributeName, String attributeValue) {
        openTag(name);
        attribute(attributeName, attributeValue);
        closeStartTag();
        return this;
    }

    /**
     * Puts the attribute on its own indented line inside a start tag that is still open.
     */
    public XmlWriter attributeOnNewLine(String name, String value) {
        newline();
        indentOutput();
        return attribute(name, value);
    }
    /**
     * Does not push the name, so the tag must end with closeStartTag or endEmptyTag and never with
     * endElement.
     */
    public XmlWriter openTag(String name) {
        indentOutput();
        buffer.append("<").append(name);
        return this;
    }

    /**
     * The inner text is appended unescaped; only the attribute value is escaped.
     */
    public XmlWriter simpleElement(String name, String attribute, String attValue, String innerText) {
        indentOutput();
        buffer.append("<").append(name);
        attribute(attribute, attValue);
        buffer.append(">").append(innerText);
        buffer.append("</").append(name).append(">\n");
        return this;
    }

    public XmlWriter emptyElement(String name) {
        indentOutput();
        buffer.append("<").append(name).append("/>\n");
        return this;
    }

    public XmlWriter text(String text) {
        if (text != null)
            buffer.append(text);
        return this;
    }

    /**
     * The number uses Java's double formatting, for example 1.5, or 1.0E10 for ten billion.
     */
    public XmlWriter doubleElement(String name, double text) {

        indentOutput();
        buffer.append("<").append(name).append(">");
        buffer.append(text);
        buffer.append("</").append(name).append(">\n");
        return this;
    }

    public XmlWriter intElement(String name, int text) {

        indentOutput();
        buffer.append("<").append(name).append(">");
        buffer.append(text);
        buffer.append("</").append(name).append(">\n");
        return this;
    }

    /**
     * The text is not escaped, and a null text is written as "null".
     */
    public XmlWriter stringElement(String name, String text) {

        indentOutput();
        buffer.append("<").append(name).append(">");
        buffer.append(text);
        buffer.append("</").append(name).append(">\n");
        return this;
    }

    public void writeZip(ZipOutputStream zip, String entryName) throws IOException {
        writeZipEntry(zip, entryName, toBytes());
    }

    /**
     * Uses the platform default charset, which on Android is UTF-8 and so matches the declaration.
     */
    public byte[] toBytes() {
        return new StringBuffer(toString()).toString ().getBytes();
    }

    /**
     * Like openTag, but it pushes the name; after the attributes, the caller opens content with
     * beginContent or openContentTag and later closes it with endElement or closeElement.
     */
    public XmlWriter startTag(String name) {
        indentOutput();
        buffer.append("<").append(name);
        openTags.add(name);
        return this;
    }

    public XmlWriter closeStartTag() {
        return endEmptyTag(true);
    }

    public String toString() {
        return buffer.toString();
    }

    public XmlWriter endEmptyTag(boolean newline) {
        buffer.append("/>");
        if (newline)
            newline();
        return this;
    }

    public XmlWriter endElement() {
        return closeElement(true);
    }

    /**
     * The indent is lowered first so the end tag lines up with its start tag; the most recently
     * pushed name is then written and popped, and an empty stack makes get throw.
     */
    public XmlWriter closeElement(boolean indent) {

        decreaseIndent();
        if (indent)
            indentOutput();
        int count = openTags.size() - 1 ;
        buffer.append("</").append(openTags.get(count)).append(">\n");
        openTags.remove(count);
        return this;
    }

    public XmlWriter decreaseIndent() {
        indent -= 2;
        return this;
    }

    public XmlWriter beginContent() {
        return openContentTag(true);
    }

    /**
     * Closes a pushed start tag with '>' and raises the indent for the content; without the
     * newline, text follows on the same line.
     */
    public XmlWriter openContentTag(boolean indent) {
        buffer.append(">");
        if (indent)
            newline();
        return increaseIndent();
    }
}
