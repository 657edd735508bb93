// Stand-in for the back office (MobileKDTSrvc): a method's reply and its SOAP 1.1 envelope.
package backoffice;

import java.util.ArrayList;
import java.util.List;

/**
 * What a handler answers. Shapes (server-contract B0.2/B0.3):
 * <ul>
 * <li>WebMethodResult: ok(..)/error(..)/sys(..) - Result holds ReturnValue, Messages, HasErrors.</li>
 * <li>raw(..): Result holds the given children (a list of stubs or of &lt;string&gt;).</li>
 * <li>object(..): Result holds the children of one stub (e.g. one pSortie).</li>
 * <li>primitive(..): Result holds text; xml(..): a literal XML payload (GetXMLFor&lt;X&gt;); null leaves the Result out.</li>
 * <li>none(): no Result at all; fault(..): a SOAP fault instead of the method's response.</li>
 * </ul>
 * out(..) adds out-parameter siblings of the Result.
 */
public final class Reply
{
    enum Kind { WMR, XML, NONE, FAULT }

    /** Thrown by a handler to refuse the call: a WMR method answers error(message), the others no Result. */
    static final class Refusal extends RuntimeException
    {
        Refusal(String message)
        {
            super(message);
        }
    }

    final Kind kind;
    Node returnValue;
    final List<String[]> messages = new ArrayList<>();
    boolean hasErrors;
    boolean emptyMessages;
    String text;
    final List<Node> outs = new ArrayList<>();

    private Reply(Kind kind)
    {
        this.kind = kind;
    }

    /** Success; returnValue may be null (no ReturnValue), a typed primitive or a complex node with xsi:type. */
    public static Reply ok(Node returnValue)
    {
        Reply r = new Reply(Kind.WMR);
        r.returnValue = returnValue;
        return r;
    }

    public static Reply ok()
    {
        return ok(null);
    }

    /** Success with a string ReturnValue (xsi:type xsd:string). */
    public static Reply okString(String value)
    {
        return ok(Node.typed("xsd:string", value));
    }

    /** HasErrors=true with one Type=Error message. */
    public static Reply error(String message)
    {
        return sys(null, message, "Error");
    }

    /** HasErrors=true with a special ReturnValue (SYS#...; null: none) and one message of the given type. */
    public static Reply sys(String code, String message, String type)
    {
        Reply r = new Reply(Kind.WMR);
        r.hasErrors = true;
        r.returnValue = Node.typed("xsd:string", code);
        return r.msg(message, type);
    }

    public static Reply raw(List<Node> items)
    {
        StringBuilder b = new StringBuilder();
        for (Node n : items)
            n.write(b, null);
        return xml(b.toString());
    }

    /** Result = one stub: the node's children become the Result's children. */
    public static Reply object(Node stub)
    {
        return stub == null ? none() : raw(stub.children);
    }

    /** Result = a list of strings, one &lt;string&gt; child each. */
    public static Reply strings(List<String> values)
    {
        List<Node> list = new ArrayList<>();
        for (String v : values)
            list.add(Node.text("string", v));
        return raw(list);
    }

    public static Reply primitive(Object text)
    {
        return xml(text == null ? null : Xml.escape(text.toString()));
    }

    public static Reply xml(String payload)
    {
        if (payload == null)
            return none();
        Reply r = new Reply(Kind.XML);
        r.text = payload;
        return r;
    }

    public static Reply none()
    {
        return new Reply(Kind.NONE);
    }

    /** A soap:Server fault with that faultstring, as the real service answers a method that fails. */
    public static Reply fault(String message)
    {
        Reply r = new Reply(Kind.FAULT);
        r.text = message;
        return r;
    }

    public Reply info(String message)
    {
        return msg(message, "Info");
    }

    public Reply msg(String content, String type)
    {
        messages.add(new String[] { content, type });
        return this;
    }

    /** Writes &lt;Messages/&gt; even when there is no message (for callers that call hasMessage()). */
    public Reply withMessages()
    {
        emptyMessages = true;
        return this;
    }

    public Reply out(Node sibling)
    {
        outs.add(sibling);
        return this;
    }

    String envelope(String method)
    {
        StringBuilder b = new StringBuilder(512);
        b.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
         .append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"")
         .append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"")
         .append(" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body>");
        if (kind == Kind.FAULT)
            return b.append("<soap:Fault><faultcode>soap:Server</faultcode><faultstring>").append(Xml.escape(text))
                    .append("</faultstring><detail /></soap:Fault></soap:Body></soap:Envelope>").toString();
        b.append('<').append(method).append("Response xmlns=\"http://telraren.com/kdt/\">");
        String result = method + "Result";
        switch (kind)
        {
            case WMR:
                b.append('<').append(result).append('>');
                if (returnValue != null)
                    returnValue.write(b, "ReturnValue");
                if (!messages.isEmpty() || emptyMessages)
                {
                    b.append("<Messages>");
                    for (String[] m : messages)
                    {
                        b.append("<WebMessage>");
                        if (m[0] != null)
                            b.append("<Content>").append(Xml.escape(m[0])).append("</Content>");
                        b.append("<Type>").append(m[1]).append("</Type></WebMessage>");
                    }
                    b.append("</Messages>");
                }
                b.append("<HasErrors>").append(hasErrors).append("</HasErrors>");
                b.append("</").append(result).append('>');
                break;
            case XML:
                b.append('<').append(result).append('>').append(text)
                 .append("</").append(result).append('>');
                break;
            default:
                break;
        }
        for (Node o : outs)
            o.write(b, null);
        b.append("</").append(method).append("Response></soap:Body></soap:Envelope>");
        return b.toString();
    }
}
