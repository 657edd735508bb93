// Stand-in for the back office (MobileKDTSrvc): one record of the in-memory state.
package backoffice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A record: a name, scalar fields (name -> text, in order) and nested records
 * (nested objects and array wrappers, e.g. Address or Items). Seed rows and
 * complex request parameters are both read into records.
 */
public final class Record
{
    public final String name;
    public final Map<String, String> fields = new LinkedHashMap<>();
    public final List<Record> kids = new ArrayList<>();
    public String text;

    public Record(String name)
    {
        this.name = name;
    }

    public String get(String field)
    {
        return fields.get(field);
    }

    public String get(String field, String fallback)
    {
        String v = fields.get(field);
        return v == null ? fallback : v;
    }

    public boolean is(String field)
    {
        return Boolean.parseBoolean(fields.get(field));
    }

    public int getInt(String field)
    {
        String v = fields.get(field);
        return (v == null || v.isEmpty()) ? 0 : Integer.parseInt(v.trim());
    }

    public double num(String field)
    {
        String v = fields.get(field);
        return (v == null || v.isEmpty()) ? 0 : Double.parseDouble(v);
    }

    public Record set(String field, Object value)
    {
        if (value == null)
            fields.remove(field);
        else
            fields.put(field, value.toString());
        return this;
    }

    /** ID, or Code when the record has no ID. */
    public String id()
    {
        return fields.containsKey("ID") ? fields.get("ID") : fields.get("Code");
    }

    /** The first nested record with that name, or null. */
    public Record kid(String kidName)
    {
        for (Record r : kids)
            if (r.name.equals(kidName))
                return r;
        return null;
    }

    /** The nested record with that name, created when absent. */
    public Record kidOrNew(String kidName)
    {
        Record r = kid(kidName);
        if (r == null)
        {
            r = new Record(kidName);
            kids.add(r);
        }
        return r;
    }

    /** Replaces the nested record of the same name. */
    public void put(Record kid)
    {
        kids.removeIf(k -> k.name.equals(kid.name));
        kids.add(kid);
    }

    /** A deep copy named as. */
    public Record copy(String as)
    {
        Record c = new Record(as);
        c.fields.putAll(fields);
        c.text = text;
        for (Record k : kids)
            c.kids.add(k.copy(k.name));
        return c;
    }

    /**
     * Reads an element. withAttributes: seed form (attributes are fields);
     * otherwise request form (attributes such as xsi:type, id, c:root are ignored).
     * A child element holding only text (and, in seed form, no attributes) is a field;
     * any other child element is a nested record. Children marked nil are skipped.
     */
    public static Record of(Element e, boolean withAttributes)
    {
        Record r = new Record(Xml.localName(e));
        if (withAttributes)
        {
            NamedNodeMap attrs = e.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++)
            {
                Node a = attrs.item(i);
                String n = a.getLocalName() != null ? a.getLocalName() : a.getNodeName();
                if (!n.startsWith("xmlns") && a.getNamespaceURI() == null)
                    r.fields.put(n, a.getNodeValue());
            }
        }
        StringBuilder text = new StringBuilder();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
                text.append(n.getNodeValue());
            if (n.getNodeType() != Node.ELEMENT_NODE)
                continue;
            Element c = (Element) n;
            if (Xml.isNil(c))
                continue;
            boolean plain = Xml.firstChild(c) == null && (!withAttributes || !Xml.hasPlainAttributes(c));
            if (plain && !(withAttributes && c.getTextContent().isEmpty()))
                r.fields.put(Xml.localName(c), c.getTextContent());
            else
                r.kids.add(of(c, withAttributes));
        }
        if (text.toString().trim().length() > 0)
            r.text = text.toString().trim();
        return r;
    }
}
