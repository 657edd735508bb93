// Stand-in for the back office (MobileKDTSrvc): the registry of SOAP methods by name.
package backoffice;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * SOAP methods by name. The style tells how a refused call (no session) or a failing
 * handler is answered: WMR style gets HasErrors=true with an Error message; the other
 * styles (raw list/object, primitive, GetXMLFor payload) get no Result at all.
 * A name ending in '*' matches every method starting with the rest (e.g. "GetXMLFor*").
 */
public final class Methods
{
    enum Style { WMR, RAW, PRIMITIVE, XML }

    static final class Entry
    {
        final Handler handler;
        final Style style;

        Entry(Handler handler, Style style)
        {
            this.handler = handler;
            this.style = style;
        }
    }

    private final Map<String, Entry> entries = new HashMap<>();
    private final Set<String> open = new HashSet<>();

    /** issueCall / issueCallWithOut callers: the handler answers Reply.ok/error/sys. */
    public void wmr(String name, Handler h)
    {
        entries.put(name, new Entry(h, Style.WMR));
    }

    /** issueCallRaw / issueCallRawWithOut callers: Reply.raw/object/strings. */
    public void raw(String name, Handler h)
    {
        entries.put(name, new Entry(h, Style.RAW));
    }

    /** issueCallRawPrimitive callers: Reply.primitive. */
    public void primitive(String name, Handler h)
    {
        entries.put(name, new Entry(h, Style.PRIMITIVE));
    }

    /** issueCallReturningXML callers: Reply.xml. */
    public void xml(String name, Handler h)
    {
        entries.put(name, new Entry(h, Style.XML));
    }

    /** Methods callable without a session (Logon and the dialogs it opens). */
    public void open(String... names)
    {
        for (String n : names)
            open.add(n);
    }

    boolean isOpen(String name)
    {
        return open.contains(name);
    }

    Entry find(String name)
    {
        Entry e = entries.get(name);
        if (e != null)
            return e;
        String best = null;
        for (String k : entries.keySet())
            if (k.endsWith("*") && name.startsWith(k.substring(0, k.length() - 1))
                    && (best == null || k.length() > best.length()))
                best = k;
        return best == null ? null : entries.get(best);
    }
}
