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
        m.raw("GetSorties", SortieMethods::sorties);
        m.raw("VerifySerialNumber", SortieMethods::verifySerialNumber);
        m.raw("GetStructuralAddress", SortieMethods::structuralAddress);
        m.raw("GetPlacesUnder", (req, s) -> {
            List<Node> items = new ArrayList<>();
            for (Record p : s.where("Places", "ParentID", req.param("placeID")))
                items.add(place(s, p, "pPlace"));
            return Reply.raw(items);
        });
        m.wmr("UpdateStructuralAddress", SortieMethods::updateStructuralAddress);
        m.wmr("RequestUpgrade", SortieMethods::requestUpgrade);
        m.primitive("GetCommisioningDocument", (req, s) -> {
            for (Record f : s.where("Files", "Sortie", req.param("code")))
                if ("Commissioning".equals(f.get("Kind")))
                    return Reply.primitive(f.get("Mime") + "|" + f.text);
            return Reply.none();
        });
        m.raw("GetSortieNotes", (req, s) -> {
            List<String> notes = new ArrayList<>();
            for (Record n : s.where("SortieNotes", "Sortie", req.param("code")))
                notes.add(n.id() + '\u0005' + n.get("Text"));
            return Reply.strings(notes);
        });
        m.wmr("CallCustomer", SortieMethods::callCustomer);
        m.wmr("CancelCustomerCall", SortieMethods::cancelCustomerCall);
        m.wmr("IsSortieClosable", (req, s) -> {
            Record so = own(req, s, "sortieCode");
            String refusal = refusal(so);
            return refusal != null ? Reply.error(refusal) : Reply.ok();
        });
        m.wmr("StartOff", SortieMethods::startOff);
        m.wmr("QueryDevice", SortieMethods::queryDevice);
        m.wmr("ChangeSortieOwnership", SortieMethods::changeSortieOwnership);
        m.wmr("ChangeDeviceInfo", SortieMethods::changeDeviceInfo);
        m.raw("QuerySpecialWarnings", (req, s) -> {
            List<String> texts = new ArrayList<>();
            for (Record w : s.where("SpecialWarnings", "SerialNumber", req.param("serialNumber")))
                texts.add(w.get("Text"));
            return Reply.strings(texts);
        });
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
        n.children.removeIf(c -> c.name.equals("Technician") || c.name.equals("CustomerID") || c.name.equals("ApplianceID"));
        n.add("Technician", t == null ? so.get("Technician") : t.get("Name"));
        if (so.kid("Operations") == null)
            n.add(new Node("Operations"));
        if (so.kid("AvailableClosingCodes") == null)
            n.add(new Node("AvailableClosingCodes").add(new Node("TextValuePair")
                    .add("Text", so.get("ServiceRequestType", so.get("Type"))).add("Value", so.get("Type"))));
        n.add(customer(s, s.byId("Customers", so.get("CustomerID")), "Customer"));
        n.add(appliance(s, s.byId("Appliances", so.get("ApplianceID")), "Instance"));
        return n;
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
        for (Record a : s.where("Appliances", "CustomerID", c.id()))
            list.add(appliance(s, a, "pAppliance"));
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
        Record p = product(s, a.get("ProductCode"));
        return n.add(p == null ? new Node("Product") : Node.of("Product", p));
    }

    /** The technician's sorties planned on the day of startDate. */
    static Reply sorties(SoapRequest req, Store s)
    {
        LocalDateTime day = req.date("startDate");
        List<Node> items = new ArrayList<>();
        for (Record so : s.where("Sorties", "Technician", req.technician().id()))
        {
            LocalDateTime at = Store.parse(so.get("PlannedStartDateTime"));
            if (day != null && at != null && at.toLocalDate().equals(day.toLocalDate()))
                items.add(sortie(s, so, "pSortie"));
        }
        return Reply.raw(items);
    }

    /** The sortie of the code in the parameter when it is the technician's, or null. */
    static Record own(SoapRequest req, Store s, String param)
    {
        Record so = s.byId("Sorties", req.param(param));
        return so != null && req.technician().id().equals(so.get("Technician")) ? so : null;
    }

    /** Why the sortie can't be started off or closed, or null. */
    static String refusal(Record so)
    {
        if (so == null)
            return "The sortie was not found among your sorties.";
        if (so.get("Status", "").startsWith("Cancelled"))
            return "Sortie " + so.id() + " was cancelled (" + so.get("Status") + ").";
        return so.is("IsCompleted") ? "Sortie " + so.id() + " is already completed." : null;
    }

    /** The Products lookup row of the code, or null. */
    static Record product(Store s, String code)
    {
        for (Record p : s.lookup("Products").kids)
            if (p.get("Code").equals(code))
                return p;
        return null;
    }

    /** chars 6..16 of the serial are the product code, padded with '<'. */
    static Reply verifySerialNumber(SoapRequest req, Store s)
    {
        String serial = req.param("serialNumber");
        Record p = serial == null || serial.length() <= 16 ? null : product(s, serial.substring(6, 16).replace("<", ""));
        return p == null ? Reply.none() : Reply.object(new Node("TextValuePair").add("Text", p.get("Name")).add("Value", p.get("Code")));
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
        String person = req.param("contactPerson"), phone = req.param("phone");
        if (a == null || !a.is("OfferUpgrade"))
            return Reply.error("No upgrade is offered for this appliance.");
        if (person == null || person.trim().isEmpty() || phone == null || phone.trim().isEmpty())
            return Reply.error("Please enter the contact person and the phone number.");
        String id = s.nextId("UR");
        s.table("UpgradeRequests").add(new Record("UpgradeRequest").set("ID", id).set("ApplianceID", a.id())
                .set("CustomerID", req.param("customerID")).set("ContactPerson", person).set("Phone", phone)
                .set("FlueLength", req.intParam("flueLength", -1)).set("Elbows", req.intParam("elbows", -1))
                .set("ThermostatNote", req.param("thermostatNote")).set("CondensingBoilerNote", req.param("condensingBoilerNote"))
                .set("OfferedProductID", req.param("offeredProductID")).set("Technician", req.technician().id())
                .set("CreatedAt", Store.now()));
        return Reply.ok().info("Upgrade request " + id + " for " + person + " has been recorded.");
    }

    /** Places a call from the back office to one of the sortie's phone numbers; ReturnValue = call id. */
    static Reply callCustomer(SoapRequest req, Store s)
    {
        Record so = own(req, s, "code");
        String phone = req.param("phone");
        if (so == null)
            return Reply.error("The sortie was not found among your sorties.");
        Record c = s.byId("Customers", so.get("CustomerID"));
        Record adr = c == null || c.kid("Address") == null ? new Record("Address") : c.kid("Address");
        if (phone == null || !(phone.equals(so.get("ContactPhone")) || phone.equals(adr.get("MobilePhone"))
                || phone.equals(adr.get("HomePhone")) || phone.equals(adr.get("WorkPhone"))))
            return Reply.error("The number " + phone + " isn't a number of the customer.");
        String id = s.nextId("CALL");
        s.table("Calls").add(new Record("Call").set("ID", id).set("Sortie", so.id()).set("Phone", phone)
                .set("Technician", req.technician().id()).set("Status", "Dialling").set("StartedAt", Store.now()));
        return Reply.okString(id);
    }

    static Reply cancelCustomerCall(SoapRequest req, Store s)
    {
        Record call = s.byId("Calls", req.param("callId"));
        if (call == null || !"Dialling".equals(call.get("Status")))
            return Reply.error("There is no call " + req.param("callId") + " to cancel.");
        call.set("Status", "Cancelled").set("CancelledAt", Store.now());
        return Reply.ok().info("The call has been cancelled.");
    }

    /** The odometer reading is required; the sortie's status becomes "On the way" (the ReturnValue). */
    static Reply startOff(SoapRequest req, Store s)
    {
        Record so = own(req, s, "sortieCode");
        String refusal = refusal(so);
        if (refusal != null)
            return Reply.error(refusal);
        int gauge = req.intParam("driveStartGaugeValue", 0);
        if (gauge <= 0)
            return Reply.error("Please enter the odometer reading at the start.");
        String next = req.param("nextSortieCode");
        if (next != null && own(req, s, "nextSortieCode") == null)
            return Reply.error("The next sortie " + next + " was not found among your sorties.");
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
        Record so = own(req, s, "sortieCode");
        if (so == null)
            return Reply.error("The sortie was not found among your sorties.");
        Record a = s.find("Appliances", "SerialNumber", req.param("serialNumber"));
        if (a == null && product(s, req.param("productCode")) == null)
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
        Record so = own(req, s, "sortieCode");
        Record a = s.byId("Appliances", req.param("deviceID"));
        Record c = s.byId("Customers", req.param("customerID"));
        if (so == null || a == null || c == null)
            return Reply.error("The sortie, the device or the customer was not found.");
        a.set("CustomerID", c.id());
        so.set("ApplianceID", a.id()).set("CustomerID", c.id());
        return Reply.ok(sortie(s, so, "ReturnValue").withType("pSortie"))
                .info("Sortie " + so.id() + " now belongs to " + c.get("FullName") + ".");
    }

    /** The sortie's (virtual) appliance becomes the device with the serial number and product. */
    static Reply changeDeviceInfo(SoapRequest req, Store s)
    {
        Record so = own(req, s, "sortieCode");
        String serial = req.param("serialNumber");
        Record p = product(s, req.param("productCode"));
        if (so == null)
            return Reply.error("The sortie was not found among your sorties.");
        if (serial == null || serial.trim().isEmpty() || p == null)
            return Reply.error("Please enter the serial number and the appliance type.");
        Record a = s.find("Appliances", "SerialNumber", serial);
        if (a != null && !a.get("CustomerID").equals(so.get("CustomerID")))
            return Reply.error("The serial number " + serial + " belongs to another customer's device.");
        if (a == null)
            a = s.byId("Appliances", so.get("ApplianceID")).set("SerialNumber", serial).set("ProductCode", p.get("Code"))
                    .set("Kind", "Normal").set("InvoiceDate", Store.format(req.date("invoiceDate")));
        so.set("ApplianceID", a.id());
        return Reply.ok(sortie(s, so, "ReturnValue").withType("pSortie"))
                .info("The device of sortie " + so.id() + " is " + p.get("Name") + " " + serial + ".");
    }
}
