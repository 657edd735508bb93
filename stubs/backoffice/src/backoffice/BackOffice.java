// Stand-in for the back office (MobileKDTSrvc, ASMX, SOAP 1.1) for the app's tests and runs.
package backoffice;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Listens on 127.0.0.1. POST to any path: a SOAP call (FileUpload.ashx: multipart upload);
 * GET .../Apprentice.xml: the version file; GET ...?op=get&lt;Kind&gt;&amp;id=..&amp;token=..: a stored file.
 * Errors are HasErrors=true with a Type=Error message; only the method named by the setting "fault" answers
 * a SOAP fault, as the real service does when a method fails.
 */
public final class BackOffice
{
    /** The method areas; each file registers its SOAP methods. Add one line per area. */
    static final List<Consumer<Methods>> AREAS = List.of(
        CoreMethods::register,
        SortieMethods::register,
        ChargeMethods::register,
        PrintMethods::register,
        ManualMethods::register,
        ContractMethods::register,
        InventoryMethods::register,
        OfficeMethods::register
    );

    private final HttpServer server;
    private final ExecutorService pool;
    private final Store store;
    private final Methods methods = new Methods();

    private BackOffice(int port, Path seed) throws Exception
    {
        store = new Store(seed);
        for (Consumer<Methods> area : AREAS)
            area.accept(methods);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        pool = Executors.newCachedThreadPool();
        server.setExecutor(pool);
        server.start();
    }

    /** Starts a back office on 127.0.0.1:port (0 = a free port) with the state of the seed file. */
    public static BackOffice start(int port, Path seed) throws Exception
    {
        return new BackOffice(port, seed);
    }

    public int port()
    {
        return server.getAddress().getPort();
    }

    /** The state, for tests that want to look at or change it. */
    public Store store()
    {
        return store;
    }

    public void stop()
    {
        server.stop(0);
        pool.shutdownNow();
    }

    /** args: port seedFile */
    public static void main(String[] args) throws Exception
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path seed = Paths.get(args.length > 1 ? args[1] : "stubs/backoffice/seed.xml");
        BackOffice bo = start(port, seed);
        System.out.println("Back office stand-in on http://127.0.0.1:" + bo.port() + "/ws/");
    }

    private void serve(HttpExchange ex) throws IOException
    {
        try
        {
            String path = ex.getRequestURI().getPath();
            // the setting "dropped" (a SOAP method or a path's end) closes those requests unanswered, as a lost connection
            String dropped = store.settings.get("dropped");
            if (dropped != null && (path.endsWith(dropped)
                    || String.valueOf(ex.getRequestHeaders().getFirst("SOAPAction")).replace("\"", "").endsWith("/" + dropped)))
                return;
            if (ex.getRequestMethod().equals("POST"))
            {
                if (path.endsWith("FileUpload.ashx"))
                    send(ex, 200, "application/json; charset=utf-8", upload(ex));
                else
                    send(ex, 200, "text/xml; charset=utf-8", soap(ex).getBytes(StandardCharsets.UTF_8));
            }
            else if (path.endsWith("Apprentice.xml"))
            {
                String v = "<Apprentice VersionCode=\"" + store.settings.getOrDefault("versionCode", "175")
                        + "\" MinVersionCode=\"" + store.settings.getOrDefault("minVersionCode", "0") + "\" />";
                send(ex, 200, "text/xml; charset=utf-8", v.getBytes(StandardCharsets.UTF_8));
            }
            else
                download(ex);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        finally
        {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException
    {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody())
        {
            os.write(body);
        }
    }

    // ---- SOAP

    private String soap(HttpExchange ex) throws IOException
    {
        byte[] body = ex.getRequestBody().readAllBytes();
        String action = ex.getRequestHeaders().getFirst("SOAPAction");
        String method = action == null ? "" : action.replace("\"", "").trim();
        method = method.substring(method.lastIndexOf('/') + 1);

        SoapRequest req;
        try
        {
            req = parse(body, method);
        }
        catch (Exception e)
        {
            return Reply.error("Malformed request: " + e.getMessage()).envelope(method.isEmpty() ? "Unknown" : method);
        }
        Handler handler = methods.find(req.method);
        if (handler == null)
            return Reply.error("Unknown method " + req.method).envelope(req.method);
        Reply reply;
        synchronized (store)
        {
            req.technician = store.session(req.token);
            if (req.technician == null && !methods.isOpen(req.method))
                reply = refuse(req.method, "Your session has expired. Please log on again.");
            else if (req.method.equals(store.settings.get("fault")))
                reply = Reply.fault("Server was unable to process request. ---> " + req.method + " failed.");
            else
            {
                try
                {
                    reply = handler.handle(req, store);
                }
                catch (Reply.Refusal e)
                {
                    reply = refuse(req.method, e.getMessage());
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    reply = refuse(req.method, "Back office error in " + req.method + ": " + e);
                }
            }
        }
        return (reply == null ? Reply.none() : reply).envelope(req.method);
    }

    private Reply refuse(String method, String message)
    {
        if (methods.isWmr(method))
            return Reply.error(message);
        System.err.println("[backoffice] " + message);
        return Reply.none();
    }

    private static SoapRequest parse(byte[] body, String action) throws Exception
    {
        Document doc = Xml.parse(body);
        Element env = doc.getDocumentElement();
        Element header = Xml.child(env, "Header");
        Element bodyEl = Xml.child(env, "Body");
        Element call = bodyEl == null ? null : Xml.firstChild(bodyEl);
        String method = !action.isEmpty() ? action : call == null ? "Unknown" : Xml.localName(call);
        Element auth = header == null ? null : Xml.child(header, "AuthHeader");
        return new SoapRequest(method, call, text(auth, "Token"), text(auth, "Requester"));
    }

    private static String text(Element parent, String name)
    {
        Element e = parent == null ? null : Xml.child(parent, name);
        return e == null ? null : e.getTextContent().trim();
    }

    // ---- files (FileUpload.ashx)

    private byte[] upload(HttpExchange ex) throws IOException
    {
        Map<String, String> fields = new HashMap<>();
        Multipart.Part file = null;
        for (Multipart.Part p : Multipart.parse(ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestBody().readAllBytes()))
        {
            if (p.fileName != null)
                file = p;
            else
                fields.put(p.name, new String(p.data, StandardCharsets.UTF_8));
        }
        String result;
        synchronized (store)
        {
            Record technician = store.session(fields.get("token"));
            if (technician == null)
                result = json(true, "Your session has expired. Please log on again.");
            else if (file == null)
                result = json(true, "No file was sent.");
            else
            {
                Record r = new Record("File").set("ID", store.nextId("F")).set("Kind", "Regular").set("Name", file.fileName);
                fields.remove("token");
                r.fields.putAll(fields);
                r.set("UploadedBy", technician.id());
                r.text = java.util.Base64.getEncoder().encodeToString(file.data);
                store.table("Files").add(r);
                result = json(false, "File " + file.fileName + " received.");
            }
        }
        return result.getBytes(StandardCharsets.UTF_8);
    }

    private static String json(boolean hasError, String message)
    {
        return "{\"hasError\":" + hasError + ",\"message\":\"" + message.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
    }

    /** GET ?&amp;op=get&lt;Kind&gt;&amp;id=..&amp;token=..: the bytes of a file of the Files table. */
    private void download(HttpExchange ex) throws IOException
    {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null)
            for (String pair : raw.split("&"))
            {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1).replace("+", "%2B"), StandardCharsets.UTF_8));
            }
        String op = q.getOrDefault("op", "");
        byte[] data = null;
        synchronized (store)
        {
            if (op.startsWith("get") && store.session(q.get("token")) != null)
            {
                Record f = store.byId("Files", q.get("id"));
                if (f != null && op.substring(3).equals(f.get("Kind", "Regular")) && f.text != null)
                    data = java.util.Base64.getMimeDecoder().decode(f.text);
            }
        }
        if (data == null)
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        else
            send(ex, 200, "application/octet-stream", data);
    }
}
