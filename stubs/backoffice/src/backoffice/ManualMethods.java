// Stand-in for the back office (MobileKDTSrvc): the last completed sortie, manual sorties and located customers.
package backoffice;

import java.util.Comparator;

/**
 * The SOAP methods of the last completed sortie, manual sorties (ManualSorties table: calls whose
 * appliance is not known; SortieCode = the sortie created for it) and located customers, and the
 * address units (AddressUnits table: cities without ParentID, counties under them).
 */
final class ManualMethods
{
    private ManualMethods()
    {
    }

    static void register(Methods m)
    {
        // the technician's completed sortie with the latest CompletedAt; no Result when there is none
        m.raw("GetLastCompletedSortie", (req, s) -> s.where("Sorties", "Technician", req.technician().id()).stream()
                .filter(so -> so.is("IsCompleted")).max(Comparator.comparing(so -> so.get("CompletedAt", "")))
                .map(so -> Reply.object(SortieMethods.sortie(s, so, "pSortie"))).orElse(Reply.none()));
        m.raw("GetManualSorties", (req, s) -> Reply.raw(s.where("ManualSorties", "Technician", req.technician().id()).stream()
                .filter(ms -> SortieMethods.plannedOn(ms, req.date("startDate"))).map(ms -> Node.of("pManualSortie", ms)).toList()));
        m.wmr("UpdateManualSortiePlannedDate", ManualMethods::updatePlannedDate);
        m.wmr("QueryProductInstance", ManualMethods::queryProductInstance);
        m.wmr("CreateOrUpdateCustomer", ManualMethods::saveCustomer);
        m.wmr("CreateSortieManual", ManualMethods::createSortie);
        m.raw("GetCities", (req, s) -> units(s, null));
        m.raw("GetChildrenOf", (req, s) -> units(s, req.param("addressUnitID")));
    }

    /** plannedDate is sent in GMT; only a Planned manual sortie's time may change. */
    static Reply updatePlannedDate(SoapRequest req, Store s)
    {
        Record ms = req.own(s, "ManualSorties", req.param("code"));
        String time = Store.local(req.param("plannedDate"));
        if (time == null)
            return Reply.error("Please choose the planned time.");
        if (!"Planned".equals(ms.get("Status")))
            return Reply.error("Manual sortie " + ms.id() + " is " + ms.get("Status") + "; its time can't be changed.");
        ms.set("PlannedStartDateTime", time);
        return Reply.ok().info("Manual sortie " + ms.id() + " is now planned at " + time.substring(11, 16) + ".");
    }

    /**
     * The appliance with that serial number: its owner (pCustomer, with Instances), or, when the
     * manual sortie was already assigned to that appliance, the sortie created for it (pSortie).
     */
    static Reply queryProductInstance(SoapRequest req, Store s)
    {
        Record ms = req.own(s, "ManualSorties", req.param("manualSortieCode"));
        String serial = req.text("serialNumber");
        Record a = s.find("Appliances", "SerialNumber", serial);
        if (a == null)
            return Reply.error("No appliance has the serial number '" + serial + "'.");
        Record so = s.byId("Sorties", ms.get("SortieCode"));
        if (so != null && !a.id().equals(so.get("ApplianceID")))
            return Reply.error("Manual sortie " + ms.id() + " is assigned to sortie " + so.id() + " of another appliance.");
        if (so != null)
            return SortieMethods.ok(s, so);
        Record c = s.byId("Customers", a.get("CustomerID"));
        Node n = c != null ? SortieMethods.customer(s, c, "ReturnValue")
                : new Node("ReturnValue").add(new Node("Instances").add(SortieMethods.appliance(s, a, "pAppliance")));
        return Reply.ok(n.withType("pCustomer"));
    }

    /** Saves name, birth date/place and address of cp; a new customer becomes the appliance's owner. */
    static Reply saveCustomer(SoapRequest req, Store s)
    {
        Record cp = req.record("cp");
        Record a = s.byId("Appliances", req.param("productInstanceID"));
        if (cp == null || a == null)
            return Reply.error("The customer or the appliance is missing.");
        if (cp.get("FullName") == null || cp.get("FullName").trim().isEmpty())
            return Reply.error("The customer's name is required.");
        Record c = s.byId("Customers", cp.get("ID"));
        if (req.boolParam("isNewCustomer") || c == null)
        {
            c = new Record("Customer").set("ID", s.nextId("C")).set("Code", s.nextId("M"));
            s.table("Customers").add(c);
            a.set("CustomerID", c.id());
        }
        else if (!c.id().equals(a.get("CustomerID")))
            return Reply.error("Appliance " + a.get("SerialNumber") + " doesn't belong to customer " + c.get("Code") + ".");
        c.set("FullName", cp.get("FullName").trim()).set("DateOfBirth", Store.local(cp.get("DateOfBirth")));
        c.kids.removeIf(k -> k.name.equals("PlaceOfBirthAddressUnit") || k.name.equals("Address"));
        for (Record k : cp.kids)
            if (k.name.equals("PlaceOfBirthAddressUnit") || k.name.equals("Address"))
                c.kids.add(k);
        Record ad = c.kid("Address");
        if (ad != null)
            for (String unit : new String[] { "City", "County" })
                ad.set(unit, ad.kid(unit + "AddressUnit") == null ? null : ad.kid(unit + "AddressUnit").get("Name"));
        return Reply.ok().info("Customer " + c.get("Code") + " (" + c.get("FullName") + ") has been saved.");
    }

    /** A sortie of the technician for the appliance, from the manual sortie (which becomes Assigned). */
    static Reply createSortie(SoapRequest req, Store s)
    {
        Record ms = req.own(s, "ManualSorties", req.param("manualSortieCode"));
        Record a = s.byId("Appliances", req.param("productInstanceID"));
        if (a == null || a.get("CustomerID") == null)
            return Reply.error("Unknown appliance, or one without a customer.");
        if (ms.get("SortieCode") != null)
            return Reply.error("Manual sortie " + ms.id() + " is already assigned to sortie " + ms.get("SortieCode") + ".");
        Record so = new Record("Sortie").set("Code", s.nextId("S")).set("Technician", ms.get("Technician"))
                .set("CustomerID", a.get("CustomerID")).set("ApplianceID", a.id()).set("Status", "Planned")
                .set("Type", ms.get("Type")).set("ServiceRequestType", ms.get("ServiceRequestType"))
                .set("RequestDateTime", ms.get("RequestDateTime")).set("PlannedStartDateTime", ms.get("PlannedStartDateTime"))
                .set("ContactPhone", ms.get("CustomerMobilePhone")).set("Note", ms.get("Note")).set("WasDeviceUnknown", "true");
        s.table("Sorties").add(so);
        ms.set("SortieCode", so.id()).set("Status", "Assigned");
        return SortieMethods.ok(s, so);
    }

    /** AddressUnits whose ParentID is parent (null: the cities). */
    static Reply units(Store s, String parent)
    {
        return Reply.raw(s.where("AddressUnits", "ParentID", parent).stream().map(u -> Node.of("pAddressUnit", u)).toList());
    }
}
