// Stand-in for the back office (MobileKDTSrvc): logon, lookup files and the background polls.
package backoffice;

import java.util.List;

/** Logon, ChangePwd, AuthorizeDevice, IsSupervisor, GetXMLFor&lt;X&gt;, the polls and SayIdle. */
final class CoreMethods
{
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
        m.wmr("SayIdle", (req, s) -> {
            req.technician().set("IdleSince", Store.now());
            return Reply.ok().info("The back office will call you shortly.");
        });
        m.raw("GetXMLFor*", (req, s) -> Reply.xml(s.lookupPayload(req.method.substring("GetXMLFor".length()))));
        m.raw("GetNewPendingReceivings", CoreMethods::newPendingReceivings);
        m.raw("GetUnreadMessages", CoreMethods::unreadMessages);
        m.raw("MarkAsRead", (req, s) -> {
            req.own(s, "Messages", req.param("id")).set("Read", "true");
            return Reply.ok();
        });
    }

    /** hash = Base64(AES("user:pwd")); ReturnValue "serverToken&#5;technician name". */
    static Reply logon(SoapRequest req, Store s)
    {
        Record t = s.technicianByCredentials(req.param("hash"));
        String device = req.deviceId();
        if (!isRegistered(s, t, device))
            return Reply.sys("SYS#REGISTER_DEVICE", "This device (" + device + ") is not registered for " + t.get("UserName")
                    + ". Enter the 6-digit code sent by SMS to " + t.get("MobilePhone", "your phone") + ".", "Info");
        if (t.is("MustChangePassword"))
            return Reply.sys("SYS#FORCE_CHANGE_PASSWORD", "Your password has expired. Please choose a new password.", "Error");
        return Reply.okString(s.openSession(t) + '\u0005' + t.get("Name"));
    }

    /** Called when Logon forces the change: the header token holds the credentials. */
    static Reply changePwd(SoapRequest req, Store s)
    {
        Record t = s.technicianByCredentials(req.token);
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
        Record t = s.technicianByCredentials(req.param("hash"));
        if (!req.text("authCode").equals(t.get("AuthCode")))
            return Reply.error("The authorisation code is wrong.");
        if (!isRegistered(s, t, req.deviceId()))
            s.table("Devices").add(new Record("Device").set("ID", req.deviceId()).set("Technician", t.id()));
        return Reply.ok().info("This device is now registered. Please log on again.");
    }

    private static boolean isRegistered(Store s, Record t, String device)
    {
        return s.where("Devices", "ID", device).stream().anyMatch(d -> t.id().equals(d.get("Technician")));
    }

    /**
     * Transfers to the technician's warehouse: pending ones the app doesn't know yet, and
     * known ones that are no longer pending (the app drops those).
     */
    static Reply newPendingReceivings(SoapRequest req, Store s)
    {
        List<String> known = req.list("existentIdentities");
        return Reply.raw(s.where("Transfers", "DestinationID", req.technician().get("WarehouseID")).stream()
                .filter(tr -> "PendingApproval".equals(tr.get("Status")) != known.contains(tr.id()))
                .map(InventoryMethods::transfer).toList());
    }

    /** One &lt;string&gt; per unread message: ID&#5;Body&#5;Sender&#5;Date. */
    static Reply unreadMessages(SoapRequest req, Store s)
    {
        return Reply.strings(s.where("Messages", "Technician", req.technician().id()).stream().filter(m -> !m.is("Read"))
                .map(m -> m.id() + '\u0005' + m.get("Body", "") + '\u0005' + m.get("Sender", "") + '\u0005' + m.get("Date", Store.now()))
                .toList());
    }
}
