// Stand-in for the back office (MobileKDTSrvc): the registry of SOAP methods by name.
package backoffice;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * SOAP methods by name. A refused call (no session, Reply.Refusal) or a failing handler of a
 * WMR method gets HasErrors=true with an Error message; the other methods get no Result at all.
 * A name ending in '*' matches every method starting with the rest (e.g. "GetXMLFor*").
 */
public final class Methods
{
    private final Map<String, Handler> handlers = new HashMap<>();
    private final Set<String> wmr = new HashSet<>();
    private final Set<String> open = new HashSet<>();

    /** issueCall / issueCallWithOut callers: the handler answers Reply.ok/error/sys. */
    public void wmr(String name, Handler h)
    {
        handlers.put(name, h);
        wmr.add(name);
    }

    /** The other callers (raw list or object, primitive, GetXMLFor payload): Reply.raw/object/strings/primitive/xml. */
    public void raw(String name, Handler h)
    {
        handlers.put(name, h);
    }

    /** Methods callable without a session (Logon and the dialogs it opens). */
    public void open(String... names)
    {
        Collections.addAll(open, names);
    }

    boolean isOpen(String name)
    {
        return open.contains(name);
    }

    boolean isWmr(String name)
    {
        return wmr.contains(name);
    }

    Handler find(String name)
    {
        if (handlers.containsKey(name))
            return handlers.get(name);
        for (Map.Entry<String, Handler> e : handlers.entrySet())
            if (e.getKey().endsWith("*") && name.startsWith(e.getKey().substring(0, e.getKey().length() - 1)))
                return e.getValue();
        return null;
    }
}
