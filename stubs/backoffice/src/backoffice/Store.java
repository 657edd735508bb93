// Stand-in for the back office (MobileKDTSrvc): the in-memory state, loaded from seed.xml.
package backoffice;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.w3c.dom.Element;

/**
 * Seed layout: the root's attributes are settings (cryptoKey, versionCode, minVersionCode);
 * &lt;Lookups&gt; holds one element per GetXMLFor&lt;X&gt; file (the element is the file's root);
 * every other child of the root is a table whose child elements are records.
 * A value "today", "today+N", "today-N", optionally followed by " HH:mm", becomes a
 * yyyy-MM-ddTHH:mm:ss date relative to the day the seed is loaded.
 * Handlers run one at a time (BackOffice synchronises on the store).
 */
public final class Store
{
    public static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final Pattern RELATIVE = Pattern.compile("today(?:([+-]\\d+))?(?: (\\d{1,2}):(\\d{2}))?");

    public final Map<String, String> settings = new LinkedHashMap<>();
    private final Map<String, List<Record>> tables = new LinkedHashMap<>();
    private final Map<String, Record> lookups = new LinkedHashMap<>();
    private boolean compressLookups;
    private final Map<String, Session> sessions = new HashMap<>();
    private final AtomicInteger counter = new AtomicInteger(1000);
    private final SecretKeySpec key;

    /** A logged-on technician: the server token handed out by Logon. */
    public static final class Session
    {
        public final String token;
        public final Record technician;
        public final String deviceId;

        Session(String token, Record technician, String deviceId)
        {
            this.token = token;
            this.technician = technician;
            this.deviceId = deviceId;
        }
    }

    Store(Path seed) throws Exception
    {
        Element root = Xml.parse(Files.readAllBytes(seed)).getDocumentElement();
        for (int i = 0; i < root.getAttributes().getLength(); i++)
            settings.put(root.getAttributes().item(i).getNodeName(), root.getAttributes().item(i).getNodeValue());
        for (Element t : Xml.children(root))
        {
            String name = Xml.localName(t);
            if (name.equals("Lookups"))
            {
                compressLookups = "true".equals(t.getAttribute("compressed"));
                for (Element l : Xml.children(t))
                    lookups.put(Xml.localName(l), Record.of(l, true));
                continue;
            }
            List<Record> rows = table(name);
            for (Element r : Xml.children(t))
                rows.add(resolveDates(Record.of(r, true)));
        }
        key = new SecretKeySpec(Base64.getDecoder().decode(settings.get("cryptoKey")), "AES");
    }

    // ---- tables

    /** The table's records (created empty when unknown); changes are kept. */
    public List<Record> table(String name)
    {
        return tables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    /** The first record whose field equals value, or null. */
    public Record find(String table, String field, String value)
    {
        for (Record r : table(table))
            if (value != null && value.equals(r.get(field)))
                return r;
        return null;
    }

    /** The record whose ID (or Code) is id, or null. */
    public Record byId(String table, String id)
    {
        for (Record r : table(table))
            if (id != null && id.equals(r.id()))
                return r;
        return null;
    }

    public List<Record> where(String table, String field, String value)
    {
        List<Record> list = new ArrayList<>();
        for (Record r : table(table))
            if (value != null && value.equals(r.get(field)))
                list.add(r);
        return list;
    }

    /** A new unique id: prefix + number. */
    public String nextId(String prefix)
    {
        return prefix + counter.incrementAndGet();
    }

    public static String now()
    {
        return LocalDateTime.now().withNano(0).format(DATE_TIME);
    }

    public static String format(LocalDateTime t)
    {
        return t == null ? null : t.withNano(0).format(DATE_TIME);
    }

    /** A stored yyyy-MM-ddTHH:mm:ss value as a date, or null. */
    public static LocalDateTime parse(String v)
    {
        return (v == null || v.length() < 19) ? null : LocalDateTime.parse(v.substring(0, 19));
    }

    private static Record resolveDates(Record r)
    {
        for (Map.Entry<String, String> f : r.fields.entrySet())
        {
            Matcher m = RELATIVE.matcher(f.getValue().trim());
            if (m.matches())
            {
                LocalDate d = LocalDate.now().plusDays(m.group(1) == null ? 0 : Integer.parseInt(m.group(1)));
                LocalTime t = m.group(2) == null ? LocalTime.MIDNIGHT
                        : LocalTime.of(Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
                f.setValue(format(d.atTime(t)));
            }
        }
        for (Record k : r.kids)
            resolveDates(k);
        return r;
    }

    // ---- lookup files (GetXMLFor<X>)

    public Record lookup(String name)
    {
        return lookups.get(name);
    }

    /**
     * The GetXMLFor payload: the file as attribute-style XML without declaration, or, when the
     * seed says &lt;Lookups compressed="true"&gt;, Base64(4-byte length + gzip(UTF-8 XML)).
     * Null for an unknown file.
     */
    public String lookupPayload(String name) throws Exception
    {
        Record l = lookups.get(name);
        if (l == null)
            return null;
        StringBuilder b = new StringBuilder();
        writeAttributes(b, l);
        if (!compressLookups)
            return b.toString();
        byte[] xml = b.toString().getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(xml.length).array());
        try (GZIPOutputStream gz = new GZIPOutputStream(bytes))
        {
            gz.write(xml);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    private static void writeAttributes(StringBuilder b, Record r)
    {
        b.append('<').append(r.name);
        for (Map.Entry<String, String> f : r.fields.entrySet())
            b.append(' ').append(f.getKey()).append("=\"").append(Xml.escape(f.getValue())).append('"');
        if (r.kids.isEmpty())
        {
            b.append("/>");
            return;
        }
        b.append('>');
        for (Record k : r.kids)
            writeAttributes(b, k);
        b.append("</").append(r.name).append('>');
    }

    // ---- tokens and sessions

    /** Base64(AES/ECB/PKCS5Padding(text)) with the seed's cryptoKey, as the app's Cryptographer does. */
    public String encrypt(String text)
    {
        try
        {
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, key);
            return Base64.getEncoder().encodeToString(c.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        }
        catch (Exception ex)
        {
            throw new IllegalStateException(ex);
        }
    }

    /** The decrypted text of an app token, or null when it isn't one. */
    public String decrypt(String base64)
    {
        if (base64 == null || base64.trim().isEmpty())
            return null;
        try
        {
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, key);
            return new String(c.doFinal(Base64.getMimeDecoder().decode(base64.trim())), StandardCharsets.UTF_8);
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    /** The technician whose user name and password are in the token ("user:pwd" encrypted), or null. */
    public Record technicianByCredentials(String token)
    {
        String plain = decrypt(token);
        int colon = plain == null ? -1 : plain.indexOf(':');
        if (colon < 0)
            return null;
        Record t = find("Technicians", "UserName", plain.substring(0, colon));
        return (t != null && plain.substring(colon + 1).equals(t.get("Password"))) ? t : null;
    }

    /** The session whose server token is in the token (the app encrypts it again), or null. */
    public Session session(String token)
    {
        String plain = decrypt(token);
        return plain == null ? null : sessions.get(plain);
    }

    public Session openSession(Record technician, String deviceId)
    {
        byte[] raw = new byte[16];
        new SecureRandom().nextBytes(raw);
        StringBuilder token = new StringBuilder();
        for (byte x : raw)
            token.append(String.format("%02X", x));
        Session s = new Session(token.toString(), technician, deviceId);
        sessions.put(s.token, s);
        return s;
    }
}
