// Stand-in for the back office (MobileKDTSrvc): a parsed SOAP request.
package backoffice;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * The method element's parameters by local name (namespaces, prefixes and attributes
 * ignored) and the AuthHeader (Token, Requester).
 */
public final class SoapRequest
{
    public final String method;
    /** The method element (Body's first child); null when the body was empty. */
    public final Element call;
    public final String token;
    public final String requester;
    /** The logged-on technician's record (Technicians table), or null. */
    Record technician;

    SoapRequest(String method, Element call, String token, String requester)
    {
        this.method = method;
        this.call = call;
        this.token = token;
        this.requester = requester;
    }

    /** The parameter's element, or null when absent. */
    public Element element(String name)
    {
        return call == null ? null : Xml.child(call, name);
    }

    /** The parameter's text; null when absent or nil. */
    public String param(String name)
    {
        Element e = element(name);
        return (e == null || Xml.isNil(e)) ? null : e.getTextContent();
    }

    /** The parameter's trimmed text; "" when absent or nil. */
    public String text(String name)
    {
        String v = param(name);
        return v == null ? "" : v.trim();
    }

    public int intParam(String name, int fallback)
    {
        try
        {
            return Integer.parseInt(text(name));
        }
        catch (NumberFormatException ex)
        {
            return fallback;
        }
    }

    public double doubleParam(String name, double fallback)
    {
        try
        {
            return Double.parseDouble(text(name).replace(',', '.'));
        }
        catch (NumberFormatException ex)
        {
            return fallback;
        }
    }

    public boolean boolParam(String name)
    {
        return Boolean.parseBoolean(param(name));
    }

    /**
     * A dateTime parameter in local time: yyyy-MM-ddTHH:mm:ss[.f][Z|+hh:mm] (a zone is
     * converted to local time) or a plain yyyy-MM-dd. Null when absent or unreadable.
     */
    public LocalDateTime date(String name)
    {
        String v = text(name);
        if (v.isEmpty())
            return null;
        try
        {
            if (v.endsWith("Z") || v.matches(".*T.*[+-]\\d\\d:\\d\\d$"))
                return OffsetDateTime.parse(v).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
            if (v.length() >= 19)
                return LocalDateTime.parse(v.substring(0, 19));
            return LocalDate.parse(v.substring(0, 10)).atStartOfDay();
        }
        catch (RuntimeException ex)
        {
            return null;
        }
    }

    /** A complex parameter (e.g. proxy:pSortie) as a record; null when absent or nil. */
    public Record record(String name)
    {
        Element e = element(name);
        return (e == null || Xml.isNil(e)) ? null : Record.of(e, false);
    }

    /** An array parameter (string[] / int[]): the text of each child element; empty when absent. */
    public List<String> list(String name)
    {
        List<String> values = new ArrayList<>();
        Element e = element(name);
        if (e != null)
            for (Element c : Xml.children(e))
                values.add(Xml.isNil(c) ? null : c.getTextContent());
        return values;
    }

    /** The device id: the Requester up to '@' (the location part is dropped). */
    public String deviceId()
    {
        if (requester == null)
            return null;
        int at = requester.indexOf('@');
        return (at < 0 ? requester : requester.substring(0, at)).trim();
    }

    /** The logged-on technician's record (Technicians table), or null. */
    public Record technician()
    {
        return technician;
    }

    /** The record of the table whose ID (or Code) is id when it is the caller's (its Technician); refuses the call otherwise. */
    public Record own(Store s, String table, String id)
    {
        Record r = s.byId(table, id);
        if (r == null || !technician.id().equals(r.get("Technician")))
            throw new Reply.Refusal("There is no " + id + " among your " + table + ".");
        return r;
    }
}
