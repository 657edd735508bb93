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
 * ignored) and the AuthHeader (Token, Requester, Version).
 */
public final class SoapRequest
{
    public final String method;
    /** The method element (Body's first child); null when the body was empty. */
    public final Element call;
    public final String token;
    public final String requester;
    public final String version;
    Store.Session session;

    SoapRequest(String method, Element call, String token, String requester, String version)
    {
        this.method = method;
        this.call = call;
        this.token = token;
        this.requester = requester;
        this.version = version;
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

    public int intParam(String name, int fallback)
    {
        String v = param(name);
        try
        {
            return (v == null || v.trim().isEmpty()) ? fallback : Integer.parseInt(v.trim());
        }
        catch (NumberFormatException ex)
        {
            return fallback;
        }
    }

    public double doubleParam(String name, double fallback)
    {
        String v = param(name);
        try
        {
            return (v == null || v.trim().isEmpty()) ? fallback : Double.parseDouble(v.trim().replace(',', '.'));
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
        String v = param(name);
        if (v == null || v.trim().isEmpty())
            return null;
        v = v.trim();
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

    /** The session of the logged-on technician, or null. */
    public Store.Session session()
    {
        return session;
    }

    /** The logged-on technician's record (Technicians table), or null. */
    public Record technician()
    {
        return session == null ? null : session.technician;
    }
}
