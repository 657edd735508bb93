// Stand-in for the back office (MobileKDTSrvc): small DOM and escaping helpers.
package backoffice;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

final class Xml
{
    private Xml()
    {
    }

    static Document parse(byte[] bytes) throws Exception
    {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(bytes));
    }

    static String localName(Node n)
    {
        return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
    }

    static List<Element> children(Element e)
    {
        List<Element> list = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n.getNodeType() == Node.ELEMENT_NODE)
                list.add((Element) n);
        return list;
    }

    static Element firstChild(Element e)
    {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n.getNodeType() == Node.ELEMENT_NODE)
                return (Element) n;
        return null;
    }

    /** The first child element with that local name (namespaces ignored), or null. */
    static Element child(Element e, String name)
    {
        for (Element c : children(e))
            if (localName(c).equals(name))
                return c;
        return null;
    }

    /** xsi:nil / i:null = "true" (any prefix, namespace ignored). */
    static boolean isNil(Element e)
    {
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++)
        {
            String n = localName(attrs.item(i));
            if ((n.equals("nil") || n.equals("null")) && "true".equalsIgnoreCase(attrs.item(i).getNodeValue()))
                return true;
        }
        return false;
    }

    static boolean hasPlainAttributes(Element e)
    {
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++)
        {
            Node a = attrs.item(i);
            if (a.getNamespaceURI() == null && !a.getNodeName().startsWith("xmlns"))
                return true;
        }
        return false;
    }

    /** Escapes text for element content or attribute values; control characters become &#N; (U+0005 as &#5;). */
    static String escape(String s)
    {
        StringBuilder b = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                default:
                    if (c < 0x20 && c != '\t' && c != '\n' && c != '\r')
                        b.append("&#").append((int) c).append(';');
                    else
                        b.append(c);
            }
        }
        return b.toString();
    }
}
