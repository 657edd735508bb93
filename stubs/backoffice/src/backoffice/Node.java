// Stand-in for the back office (MobileKDTSrvc): an element of a reply, written as XML.
package backoffice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A reply element: name, optional xsi:type, and either text or child elements.
 * Null values are never written (a null text child is simply left out).
 */
public final class Node
{
    public final String name;
    public String type;
    public String text;
    public final List<Node> children = new ArrayList<>();

    public Node(String name)
    {
        this.name = name;
    }

    /** A text element; null when value is null (add() skips nulls, so null fields are omitted). */
    public static Node text(String name, Object value)
    {
        if (value == null)
            return null;
        Node n = new Node(name);
        n.text = value.toString();
        return n;
    }

    /** A primitive with an xsi:type, e.g. typed("xsd:string", "abc") for a ReturnValue. */
    public static Node typed(String xsiType, Object value)
    {
        Node n = text("ReturnValue", value);
        if (n != null)
            n.type = xsiType;
        return n;
    }

    /**
     * A record as an element named name: one child per field (text), nested records
     * recursively. When only is given, just those fields (and nested records) are written.
     */
    public static Node of(String name, Record r, String... only)
    {
        Node n = new Node(name);
        Set<String> keep = only.length == 0 ? null : new HashSet<>(Arrays.asList(only));
        for (Map.Entry<String, String> f : r.fields.entrySet())
            if (f.getValue() != null && (keep == null || keep.contains(f.getKey())))
                n.add(text(f.getKey(), f.getValue()));
        for (Record k : r.kids)
            if (keep == null || keep.contains(k.name))
                n.add(of(k.name, k));
        return n;
    }

    /** A TextValuePair {text, value}. */
    public static Node pair(String text, String value)
    {
        return new Node("TextValuePair").add("Text", text).add("Value", value);
    }

    /** An array value: wrapper named name with one child per record, each named itemName. */
    public static Node list(String name, String itemName, List<Record> items)
    {
        Node n = new Node(name);
        for (Record r : items)
            n.add(of(itemName, r));
        return n;
    }

    public Node add(Node child)
    {
        if (child != null)
            children.add(child);
        return this;
    }

    /** Adds a text child unless value is null. */
    public Node add(String childName, Object value)
    {
        return add(text(childName, value));
    }

    public Node withType(String xsiType)
    {
        this.type = xsiType;
        return this;
    }

    void write(StringBuilder out, String asName)
    {
        String n = asName != null ? asName : name;
        out.append('<').append(n);
        if (type != null)
            out.append(" xsi:type=\"").append(Xml.escape(type)).append('"');
        if (text == null && children.isEmpty())
        {
            out.append("/>");
            return;
        }
        out.append('>');
        if (text != null)
            out.append(Xml.escape(text));
        for (Node c : children)
            c.write(out, null);
        out.append("</").append(n).append('>');
    }
}
