// Stand-in for the back office (MobileKDTSrvc): the day's sorties, the sortie screen's info and customer tabs, start off and the device of a virtual appliance.
package backoffice;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/** The SOAP methods of the day's sorties, the sortie screen's info and customer tabs, start off and the device of a virtual appliance. */
final class SortieMethods
{
    private SortieMethods()
    {
    }

    static void register(Methods m)
    {
        m.raw("GetSorties", (req, s) -> sortiesOn(s, req.technician().id(), req.date("startDate")));
        m.raw("VerifySerialNumber", SortieMethods::verifySerialNumber);
        m.raw("GetStructuralAddress", SortieMethods::structuralAddress);
        m.raw("GetPlacesUnder", (req, s) -> Reply.raw(s.where("Places", "ParentID", req.param("placeID")).stream()
                .map(p -> place(s, p, "pPlace")).toList()));
        m.wmr("UpdateStructuralAddress", SortieMethods::updateStructuralAddress);
        m.wmr("RequestUpgrade", SortieMethods::requestUpgrade);
        m.raw("GetCommisioningDocument", (req, s) -> Reply.primitive(s.where("Files", "Sortie", req.param("code")).stream()
                .filter(f -> "Commissioning".equals(f.get("Kind"))).map(f -> f.get("Mime") + "|" + f.text).findFirst().orElse(null)));
        m.raw("GetSortieNotes", (req, s) -> Reply.strings(s.where("SortieNotes", "Sortie", req.param("code")).stream()
                .map(n -> n.id() + '\u0005' + n.get("Text")).toList()));
        m.wmr("CallCustomer", SortieMethods::callCustomer);
        m.wmr("CancelCustomerCall", (req, s) -> {
            Record call = req.own(s, "Calls", req.param("callId"));
            if (!"Dialling".equals(call.get("Status")))
                return Reply.error("Call " + call.id() + " is " + call.get("Status") + ".");
            call.set("Status", "Cancelled");
            return Reply.ok().info("The call has been cancelled.");
        });
        m.wmr("IsSortieClosable", (req, s) -> {
            String refusal = refusal(req.own(s, "Sorties", req.param("sortieCode")));
            return refusal != null ? Reply.error(refusal) : Reply.ok();
        });
        m.wmr("StartOff", SortieMethods::startOff);
        m.wmr("QueryDevice", SortieMethods::queryDevice);
        m.wmr("ChangeSortieOwnership", SortieMethods::changeSortieOwnership);
        m.wmr("ChangeDeviceInfo", SortieMethods::changeDeviceInfo);
        m.raw("QuerySpecialWarnings", (req, s) -> Reply.strings(s.where("SpecialWarnings", "SerialNumber", req.param("serialNumber"))
                .stream().map(w -> w.get("Text")).toList()));
    }

    // shared: sortie as reply node
    /**
     * A Sorties record as a full pSortie element named name (e.g. "pSortie", or "ReturnValue" with
     * withType("pSortie")): its fields and nested records (Operations, Cost, Agreement, ...), Technician
     * as the technician's name, Customer (with Instances) from CustomerID, Instance from ApplianceID,
     * and the arrays the app needs: Operations (empty when none) and AvailableClosingCodes (default:
     * the sortie's Type).
     */
    static Node sortie(Store s, Record so, String name)
    {
        Node n = Node.of(name, so);
        Record t = s.byId("Technicians", so.get("Technician"));
        n.children.removeIf(c -> c.name.equals("Technician"));
        n.add("Technician", t == null ? so.get("Technician") : t.get("Name"));
        if (so.kid("Operations") == null)
            n.add(new Node("Operations"));
        if (so.kid("AvailableClosingCodes") == null)
            n.add(new Node("AvailableClosingCodes").add(Node.pair(so.get("ServiceRequestType", so.get("Type")), so.get("Type"))));
        n.add(customer(s, s.byId("Customers", so.get("CustomerID")), "Customer"));
        n.add(appliance(s, s.byId("Appliances", so.get("ApplianceID")), "Instance"));
        return n;
    }

    /** WMR success with the sortie as ReturnValue. */
    static Reply ok(Store s, Record so)
    {
        return Reply.ok(sortie(s, so, "ReturnValue").withType("pSortie"));
    }

    /** A Customers record as a pCustomer element: fields, Address, BillingInfo (empty when none) and Instances. */
    static Node customer(Store s, Record c, String name)
    {
        if (c == null)
            return null;
        Node n = Node.of(name, c);
        if (c.kid("BillingInfo") == null)
            n.add(new Node("BillingInfo"));
        Node list = new Node("Instances");
        s.where("Appliances", "CustomerID", c.id()).forEach(a -> list.add(appliance(s, a, "pAppliance")));
        return n.add(list);
    }

    /** An Appliances record as a pAppliance element with its Product (from the Products lookup; empty when none). */
    static Node appliance(Store s, Record a, String name)
    {
        if (a == null)
            return null;
        Node n = Node.of(name, a);
        if (a.get("ActivatedAt") == null)
            n.add("ActivatedAt", "0001-01-01T00:00:00");
        Record p = s.row("Products", "Code", a.get("ProductCode"));
        return n.add(p == null ? new Node("Product") : Node.of("Product", p));
    }

    /** Whether the record (a sortie or manual sortie) is planned on the day. */
    static boolean plannedOn(Record r, LocalDateTime day)
    {
        return day != null && r.get("PlannedStartDateTime", "").startsWith(day.toLocalDate().toString());
    }

    /** The sorties of the technician (null: of none) planned on the day, as pSortie. */
    static Reply sortiesOn(Store s, String technician, LocalDateTime day)
    {
        return Reply.raw(s.where("Sorties", "Technician", technician).stream().filter(so -> plannedOn(so, day))
                .map(so -> sortie(s, so, "pSortie")).toList());
    }

    /** Why the sortie can't be started off or closed, or null. */
    static String refusal(Record so)
    {
        if (so.get("Status", "").startsWith("Cancelled"))
            return "Sortie " + so.id() + " was cancelled (" + so.get("Status") + ").";
        return so.is("IsCompleted") ? "Sortie " + so.id() + " is already completed." : null;
    }

    /** The address phones of the sortie's customer as "M:", "H:", "W:" + number. */
    static List<String> phones(Store s, Record so)
    {
        Record c = s.byId("Customers", so.get("CustomerID"));
        Record a = c == null ? null : c.kid("Address");
        List<String> list = new ArrayList<>();
        for (String kind : new String[] { "MobilePhone", "HomePhone", "WorkPhone" })
            if (a != null && a.get(kind) != null)
                list.add(kind.charAt(0) + ":" + a.get(kind));
        return list;
    }

    /** Whether the phone is the sortie's contact phone or one of its customer's. */
    static boolean isPhoneOf(Store s, Record so, String phone)
    {
        return phone != null
                && (phone.equals(so.get("ContactPhone")) || phones(s, so).stream().anyMatch(p -> p.substring(2).equals(phone)));
    }

    /** chars 6..16 of the serial are the product code, padded with '<'. */
    static Reply verifySerialNumber(SoapRequest req, Store s)
    {
        String serial = req.param("serialNumber");
        Record p = serial == null || serial.length() <= 16 ? null : s.row("Products", "Code", serial.substring(6, 16).replace("<", ""));
        return p == null ? Reply.none() : Reply.object(Node.pair(p.get("Name"), p.get("Code")));
    }

    /** A Places record with its Parent chain up to the city. */
    static Node place(Store s, Record p, String name)
    {
        Node n = Node.of(name, p, "ID", "Name", "Kind");
        Record parent = s.byId("Places", p.get("ParentID"));
        return parent == null ? n : n.add(place(s, parent, "Parent"));
    }

    static Reply structuralAddress(SoapRequest req, Store s)
    {
        Record a = s.byId("Appliances", req.param("applianceID"));
        Record road = a == null ? null : s.byId("Places", a.get("RoadID"));
        if (road == null)
            return Reply.none();
        return Reply.object(Node.of("pStructuralAddress", a, "BuildingNumber", "UnitName", "Level", "FlatNumber")
                .add(place(s, road, "Road")));
    }

    /** Stores the road and the building data; the address text is made from them. */
    static Reply updateStructuralAddress(SoapRequest req, Store s)
    {
        Record a = s.byId("Appliances", req.param("applianceID"));
        Record addr = req.record("address");
        Record road = addr == null || addr.kid("Road") == null ? null : s.byId("Places", addr.kid("Road").get("ID"));
        if (a == null)
            return Reply.error("The appliance was not found.");
        if (road == null || !"Road".equals(road.get("Kind")))
            return Reply.error("Please choose the road.");
        String no = addr.get("BuildingNumber", "").trim();
        if (no.isEmpty())
            return Reply.error("Please enter the building number.");
        String flat = addr.get("FlatNumber");
        String text = road.get("Name") + " No:" + no + (flat == null ? "" : " D:" + flat);
        for (Record p = s.byId("Places", road.get("ParentID")); p != null; p = s.byId("Places", p.get("ParentID")))
            text += (p.get("ParentID") == null ? "/" : " ") + p.get("Name");
        a.set("RoadID", road.id()).set("BuildingNumber", no).set("UnitName", addr.get("UnitName"))
                .set("Level", addr.get("Level")).set("FlatNumber", flat).set("Address", text);
        return Reply.ok(appliance(s, a, "ReturnValue").withType("pAppliance")).info("The address has been updated.");
    }

    static Reply requestUpgrade(SoapRequest req, Store s)
    {
        Record a = s.byId("Appliances", req.param("applianceID"));
        String person = req.text("contactPerson"), phone = req.text("phone");
        if (a == null || !a.is("OfferUpgrade"))
            return Reply.error("No upgrade is offered for this appliance.");
        if (person.isEmpty() || phone.isEmpty())
            return Reply.error("Please enter the contact person and the phone number.");
        String id = s.nextId("UR");
        s.table("UpgradeRequests").add(new Record("UpgradeRequest").set("ID", id).set("ApplianceID", a.id())
                .set("CustomerID", req.param("customerID")).set("ContactPerson", person).set("Phone", phone)
                .set("FlueLength", req.intParam("flueLength", -1)).set("Elbows", req.intParam("elbows", -1))
                .set("ThermostatNote", req.param("thermostatNote")).set("CondensingBoilerNote", req.param("condensingBoilerNote"))
                .set("OfferedProductID", req.param("offeredProductID")).set("Technician", req.technician().id()));
        return Reply.ok().info("Upgrade request " + id + " for " + person + " has been recorded.");
    }

    /** Places a call from the back office to one of the sortie's phone numbers; ReturnValue = call id. */
    static Reply callCustomer(SoapRequest req, Store s)
    {
        Record so = req.own(s, "Sorties", req.param("code"));
        String phone = req.param("phone");
        if (!isPhoneOf(s, so, phone))
            return Reply.error("The number " + phone + " isn't a number of the customer.");
        String id = s.nextId("CALL");
        s.table("Calls").add(new Record("Call").set("ID", id).set("Sortie", so.id()).set("Phone", phone)
                .set("Technician", req.technician().id()).set("Status", "Dialling"));
        return Reply.okString(id);
    }

    /** The odometer reading is required; the sortie's status becomes "On the way" (the ReturnValue). */
    static Reply startOff(SoapRequest req, Store s)
    {
        Record so = req.own(s, "Sorties", req.param("sortieCode"));
        String refusal = refusal(so);
        if (refusal != null)
            return Reply.error(refusal);
        int gauge = req.intParam("driveStartGaugeValue", 0);
        if (gauge <= 0)
            return Reply.error("Please enter the odometer reading at the start.");
        String next = req.param("nextSortieCode");
        if (next != null)
            req.own(s, "Sorties", next);
        so.set("Status", "On the way").set("DriveStartGaugeValue", gauge)
                .set("DriveStartDateTime", Store.format(req.date("driveStartsAt"))).set("NextSortie", next);
        return Reply.okString("On the way").info("You have started off for sortie " + so.id() + ".");
    }

    /**
     * The customer of the device with the serial number (Instances[0] = that device); a serial the
     * back office doesn't know is a new device of the sortie's customer.
     */
    static Reply queryDevice(SoapRequest req, Store s)
    {
        Record so = req.own(s, "Sorties", req.param("sortieCode"));
        Record a = s.find("Appliances", "SerialNumber", req.param("serialNumber"));
        if (a == null && s.row("Products", "Code", req.param("productCode")) == null)
            return Reply.error("Please choose the appliance type.");
        Node c = customer(s, s.byId("Customers", a == null ? so.get("CustomerID") : a.get("CustomerID")), "ReturnValue");
        if (a != null)
        {
            c.children.removeIf(k -> k.name.equals("Instances"));
            c.add(new Node("Instances").add(appliance(s, a, "pAppliance")));
        }
        return Reply.ok(c.withType("pCustomer"));
    }

    /** The sortie moves to the device; the device and the sortie belong to the chosen customer. */
    static Reply changeSortieOwnership(SoapRequest req, Store s)
    {
        Record so = req.own(s, "Sorties", req.param("sortieCode"));
        Record a = s.byId("Appliances", req.param("deviceID"));
        Record c = s.byId("Customers", req.param("customerID"));
        if (a == null || c == null)
            return Reply.error("The device or the customer was not found.");
        a.set("CustomerID", c.id());
        so.set("ApplianceID", a.id()).set("CustomerID", c.id());
        return ok(s, so).info("Sortie " + so.id() + " now belongs to " + c.get("FullName") + ".");
    }

    /** The sortie's (virtual) appliance becomes the device with the serial number and product. */
    static Reply changeDeviceInfo(SoapRequest req, Store s)
    {
        Record so = req.own(s, "Sorties", req.param("sortieCode"));
        String serial = req.text("serialNumber");
        Record p = s.row("Products", "Code", req.param("productCode"));
        if (serial.isEmpty() || p == null)
            return Reply.error("Please enter the serial number and the appliance type.");
        Record a = s.find("Appliances", "SerialNumber", serial);
        if (a != null && !a.get("CustomerID").equals(so.get("CustomerID")))
            return Reply.error("The serial number " + serial + " belongs to another customer's device.");
        if (a == null)
            a = s.byId("Appliances", so.get("ApplianceID")).set("SerialNumber", serial).set("ProductCode", p.get("Code"))
                    .set("Kind", "Normal").set("InvoiceDate", Store.format(req.date("invoiceDate")));
        so.set("ApplianceID", a.id());
        return ok(s, so).info("The device of sortie " + so.id() + " is " + p.get("Name") + " " + serial + ".");
    }
}
