// Stand-in for the back office (MobileKDTSrvc): the in-memory state, loaded from seed.xml.
package backoffice;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final Pattern RELATIVE = Pattern.compile("today(?:([+-]\\d+))?(?: (\\d{1,2}):(\\d{2}))?");

    public final Map<String, String> settings = new LinkedHashMap<>();
    private final Map<String, List<Record>> tables = new LinkedHashMap<>();
    private final Map<String, Record> lookups = new LinkedHashMap<>();
    /** The logged-on technicians by the server token Logon handed out. */
    private final Map<String, Record> sessions = new HashMap<>();
    private final AtomicInteger counter = new AtomicInteger(1000);
    private final SecretKeySpec key;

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
        return value == null ? null : where(table, field, value).stream().findFirst().orElse(null);
    }

    /** The record whose ID (or Code) is id, or null. */
    public Record byId(String table, String id)
    {
        return id == null ? null : table(table).stream().filter(r -> id.equals(r.id())).findFirst().orElse(null);
    }

    /** The records whose field equals value (null: the records without that field). */
    public List<Record> where(String table, String field, String value)
    {
        return table(table).stream().filter(r -> Objects.equals(value, r.get(field))).toList();
    }

    /** A new unique id: prefix + number. */
    public String nextId(String prefix)
    {
        return prefix + counter.incrementAndGet();
    }

    public static String now()
    {
        return format(LocalDateTime.now());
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

    /** A date of a proxy, sent as GMT (Utility.toGMTDateTime), in local time like the seed's; null when absent. */
    public static String local(String gmt)
    {
        LocalDateTime t = parse(gmt);
        return t == null ? null : format(t.atOffset(ZoneOffset.UTC).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime());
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

    /** The row of the lookup file whose field equals value, or null. */
    public Record row(String lookup, String field, String value)
    {
        return value == null || !lookups.containsKey(lookup) ? null
                : lookups.get(lookup).kids.stream().filter(r -> value.equals(r.get(field))).findFirst().orElse(null);
    }

    /** The GetXMLFor payload: the file as attribute-style XML without declaration; null for an unknown file. */
    public String lookupPayload(String name)
    {
        Record l = lookups.get(name);
        if (l == null)
            return null;
        StringBuilder b = new StringBuilder();
        writeAttributes(b, l);
        return b.toString();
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

    /** The decrypted text of an app token (Base64(AES/ECB/PKCS5Padding) with the seed's cryptoKey), or null when it isn't one. */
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

    /** The technician whose user name and password are in the token ("user:pwd" encrypted); refuses the call otherwise. */
    public Record technicianByCredentials(String token)
    {
        String plain = decrypt(token);
        int colon = plain == null ? -1 : plain.indexOf(':');
        Record t = colon < 0 ? null : find("Technicians", "UserName", plain.substring(0, colon));
        if (t == null || !plain.substring(colon + 1).equals(t.get("Password")))
            throw new Reply.Refusal("Wrong user name or password.");
        return t;
    }

    /** The technician whose server token is in the token (the app encrypts it again), or null. */
    public Record session(String token)
    {
        String plain = decrypt(token);
        return plain == null ? null : sessions.get(plain);
    }

    /** A new server token for the technician. */
    public String openSession(Record technician)
    {
        byte[] raw = new byte[16];
        new SecureRandom().nextBytes(raw);
        StringBuilder token = new StringBuilder();
        for (byte x : raw)
            token.append(String.format("%02X", x));
        sessions.put(token.toString(), technician);
        return token.toString();
    }
}
