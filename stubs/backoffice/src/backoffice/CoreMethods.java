// Stand-in for the back office (MobileKDTSrvc): logon, lookup files and the background polls.
package backoffice;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Logon, ChangePwd, AuthorizeDevice, IsSupervisor, GetXMLFor&lt;X&gt;, the polls and SayIdle. */
final class CoreMethods
{
    private static final String SESSION_EXPIRED = "Your session has expired. Please log on again.";

    private CoreMethods()
    {
    }

    static void register(Methods m)
    {
        m.wmr("Logon", CoreMethods::logon);
        m.wmr("ChangePwd", CoreMethods::changePwd);
        m.wmr("AuthorizeDevice", CoreMethods::authorizeDevice);
        m.open("Logon", "ChangePwd", "AuthorizeDevice");
        m.wmr("IsSupervisor", (req, s) -> Reply.ok(Node.typed("xsd:boolean", req.technician().is("Supervisor"))));
        m.wmr("SayIdle", CoreMethods::sayIdle);
        m.xml("GetXMLFor*", (req, s) -> payload(s.lookupPayload(req.method.substring("GetXMLFor".length()))));
        m.raw("GetNewPendingReceivings", CoreMethods::newPendingReceivings);
        m.raw("GetUnreadMessages", CoreMethods::unreadMessages);
        m.raw("MarkAsRead", CoreMethods::markAsRead);
        m.raw("QueryPendingReplacedParts", CoreMethods::pendingReplacedParts);
    }

    /** hash = Base64(AES("user:pwd")); ReturnValue "serverToken&#5;technician name". */
    static Reply logon(SoapRequest req, Store s)
    {
        String hash = req.param("hash");
        String plain = s.decrypt(hash != null && !hash.isEmpty() ? hash : req.token);
        if (plain == null || plain.indexOf(':') < 0)
            return Reply.error("The logon request could not be read.");
        String user = plain.substring(0, plain.indexOf(':'));
        Record t = s.find("Technicians", "UserName", user);
        if (t == null || !plain.substring(user.length() + 1).equals(t.get("Password")))
            return Reply.error("Wrong user name or password.");
        String device = req.deviceId();
        if (!isRegistered(s, t, device))
            return Reply.sys("SYS#REGISTER_DEVICE", "This device (" + device + ") is not registered for "
                    + user + ". Enter the 6-digit code sent by SMS to " + t.get("MobilePhone", "your phone") + ".", "Info");
        if (t.is("MustChangePassword"))
            return Reply.sys("SYS#FORCE_CHANGE_PASSWORD", "Your password has expired. Please choose a new password.", "Error");
        Store.Session session = s.openSession(t, device);
        t.set("LastLogon", Store.now());
        return Reply.okString(session.token + '\u0005' + t.get("Name"));
    }

    /** Open: before logon the header token holds the credentials; after logon, the session. */
    static Reply changePwd(SoapRequest req, Store s)
    {
        Record t = req.technician() != null ? req.technician() : s.technicianByCredentials(req.token);
        if (t == null)
            return Reply.error(SESSION_EXPIRED);
        String pwd = req.param("newPwd");
        if (pwd == null || pwd.trim().length() < 4)
            return Reply.error("The new password must have at least 4 characters.");
        if (pwd.equals(t.get("Password")))
            return Reply.error("The new password must differ from the current one.");
        t.set("Password", pwd);
        t.set("MustChangePassword", "false");
        return Reply.ok().info("Your password has been changed. Please log on with the new password.");
    }

    /** authCode = the SMS code of the technician (seed AuthCode); registers the Requester's device. */
    static Reply authorizeDevice(SoapRequest req, Store s)
    {
        Record t = req.technician();
        if (t == null)
            t = s.technicianByCredentials(req.param("hash"));
        if (t == null)
            t = s.technicianByCredentials(req.token);
        if (t == null)
            return Reply.error("Wrong user name or password.");
        String code = req.param("authCode");
        if (code == null || !code.trim().equals(t.get("AuthCode")))
            return Reply.error("The authorisation code is wrong.");
        String device = req.deviceId();
        if (device == null || device.isEmpty())
            return Reply.error("The device id is missing.");
        if (!isRegistered(s, t, device))
            s.table("Devices").add(new Record("Device").set("ID", device).set("Technician", t.id())
                    .set("RegisteredAt", Store.now()));
        return Reply.ok().info("This device is now registered. Please log on again.");
    }

    private static boolean isRegistered(Store s, Record t, String device)
    {
        for (Record d : s.where("Devices", "ID", device))
            if (t.id().equals(d.get("Technician")))
                return true;
        return false;
    }

    static Reply sayIdle(SoapRequest req, Store s)
    {
        req.technician().set("IdleSince", Store.now());
        return Reply.ok().info("The back office will call you shortly.");
    }

    private static Reply payload(String xml)
    {
        return xml == null ? Reply.none() : Reply.xml(xml);
    }

    /**
     * Transfers to the technician's warehouse: pending ones the app doesn't know yet, and
     * known ones that are no longer pending (the app drops those).
     */
    static Reply newPendingReceivings(SoapRequest req, Store s)
    {
        Set<String> known = new HashSet<>(req.list("existentIdentities"));
        List<Node> items = new ArrayList<>();
        for (Record tr : s.where("Transfers", "DestinationID", req.technician().get("WarehouseID")))
        {
            boolean pending = "PendingApproval".equals(tr.get("Status"));
            if (pending != known.contains(tr.id()))
                items.add(Node.of("pTransfer", tr, "ID", "WayBillNumber", "Source", "DestinationID",
                        "CreateDate", "Status", "Items"));
        }
        return Reply.raw(items);
    }

    /** One &lt;string&gt; per unread message: ID&#5;Body&#5;Sender&#5;Date. */
    static Reply unreadMessages(SoapRequest req, Store s)
    {
        List<String> list = new ArrayList<>();
        for (Record m : s.where("Messages", "Technician", req.technician().id()))
            if (!m.is("Read"))
                list.add(m.id() + '\u0005' + m.get("Body", "") + '\u0005' + m.get("Sender", "")
                        + '\u0005' + m.get("Date", Store.now()));
        return Reply.strings(list);
    }

    static Reply markAsRead(SoapRequest req, Store s)
    {
        Record m = s.byId("Messages", req.param("id"));
        if (m == null || !req.technician().id().equals(m.get("Technician")))
            return Reply.error("Message " + req.param("id") + " was not found.");
        m.set("Read", "true").set("ReadAt", Store.now());
        return Reply.ok();
    }

    /** Parts the technician replaced and hasn't sent back yet (no ReturnOrderID). */
    static Reply pendingReplacedParts(SoapRequest req, Store s)
    {
        List<Node> items = new ArrayList<>();
        for (Record p : s.where("ReplacedParts", "Technician", req.technician().id()))
            if (p.get("ReturnOrderID") == null)
                items.add(Node.of("ReplacedPart", p, "Code", "Name", "Quantity", "Customer", "Sortie", "Date", "Checked"));
        return Reply.raw(items);
    }
}
