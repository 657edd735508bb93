// Stand-in for the back office (MobileKDTSrvc): supervisor dispatch, invoicing, material prices.
package backoffice;

/** The SOAP methods of supervisor dispatch, invoicing, material prices. */
final class OfficeMethods
{
    /** The invoice header fields the technician may correct before approving. */
    private static final String[] HEADER = { "Title", "TaxOffice", "TaxNumber", "AddressLine1", "AddressLine2",
        "ZipCode", "CityID", "CountyId" };

    private OfficeMethods()
    {
    }

    static void register(Methods m)
    {
        // supervisors only: the sorties planned on the date that have no technician
        m.raw("QueryUnassignedSorties", (req, s) -> req.technician().is("Supervisor") ? SortieMethods.sortiesOn(s, null, req.date("date"))
                : Reply.none());
        m.wmr("DispatchSortie", OfficeMethods::dispatchSortie);
        m.wmr("IssueInvoice", OfficeMethods::issueInvoice);
        m.wmr("ApproveInvoice", OfficeMethods::approveInvoice);
        m.wmr("QueryMaterialPrice", OfficeMethods::materialPrice);
    }

    static Reply dispatchSortie(SoapRequest req, Store s)
    {
        if (!req.technician().is("Supervisor"))
            return Reply.error("Only a supervisor can dispatch sorties.");
        Record so = s.find("Sorties", "Code", req.param("sortieCode"));
        Record t = s.byId("Technicians", req.param("techCode"));
        if (so == null)
            return Reply.error("Sortie " + req.param("sortieCode") + " was not found.");
        if (t == null)
            return Reply.error("Technician " + req.param("techCode") + " was not found.");
        so.set("Technician", t.id());
        return Reply.ok().info("Sortie " + so.get("Code") + " has been dispatched to " + t.get("Name") + ".");
    }

    /**
     * Issues the invoice of a sortie (out param proxy = the pInvoice): header from the customer's
     * billing info (or address, its city and county from AddressUnits), lines from the sortie's saved
     * charges (labour, the operations' charges, discount), total = what the customer paid (VAT included).
     * An e-invoice gets its number here.
     * A sortie that is unknown or already invoiced answers ReturnValue -1 (the app drops its pending invoice).
     */
    static Reply issueInvoice(SoapRequest req, Store s)
    {
        Record so = s.find("Sorties", "Code", req.param("sortieCode"));
        if (so == null || so.is("HasInvoice"))
            return Reply.sys("-1", "Sortie " + req.param("sortieCode") + " has nothing left to invoice.", "Error");
        boolean eBill = req.boolParam("eBill");
        String number = eBill ? s.nextId("EB") : req.param("invoiceNumber");
        if (!eBill && (number == null || !number.matches("[a-zA-Z][0-9]{6}")))
            return Reply.error("The invoice number must be one letter and 6 digits.");
        Record used = s.find("Invoices", "Code", number);
        if (used != null && !so.get("Code").equals(used.get("SortieCode")))
            return Reply.error("Invoice number " + number + " is already used.");
        s.table("Invoices").removeIf(i -> so.get("Code").equals(i.get("SortieCode")));

        Record c = s.byId("Customers", so.get("CustomerID"));
        Record bi = c.kid("BillingInfo") != null ? c.kid("BillingInfo") : c.kidOrNew("Address");
        Record inv = new Record("pInvoice").set("Code", number).set("SortieCode", so.get("Code")).set("Date", Store.now())
                .set("Title", bi.get("Title", c.get("FullName"))).set("Status", "Issued").set("eBill", eBill)
                .set("eBillNote", req.param("eBillNote"));
        for (String f : HEADER)
            if (bi.get(f) != null)
                inv.set(f, bi.get(f));
        Record city = bi.kid("City") != null ? bi.kid("City") : unit(s, null, bi.get("City"));
        Record county = bi.kid("County") != null ? bi.kid("County") : city == null ? null : unit(s, city.id(), bi.get("County"));
        if (city != null && county != null)
            inv.set("CityID", city.id()).set("CountyId", county.id());
        Record lines = inv.kidOrNew("Lines");
        double[] amounts = { so.num("PaidForLabour"), ChargeMethods.operationsCharge(so), -so.num("Discount") };
        String[] parts = { "Labour", "Material", "Discount" };
        for (int i = 0; i < parts.length; i++)
            if (amounts[i] != 0)
                lines.kids.add(new Record("pInvoiceLine").set("Description", parts[i]).set("Quantity", 1)
                        .set("UnitPrice", amounts[i]).set("LineTotal", amounts[i]));
        inv.set("Total", ChargeMethods.due(so));
        s.table("Invoices").add(inv);
        Node proxy = Node.of("proxy", inv, HEADER).add("Code", number).add("Date", inv.get("Date"))
                .add("Total", inv.get("Total"));
        return Reply.ok().out(proxy.add(Node.of("Lines", lines)));
    }

    /** The address unit named name under parent (null: a city), or null. */
    static Record unit(Store s, String parent, String name)
    {
        return s.where("AddressUnits", "ParentID", parent).stream().filter(u -> u.get("Name").equals(name)).findFirst().orElse(null);
    }

    /** Approves an issued invoice with the header the technician checked (proxy); the sortie is then invoiced. */
    static Reply approveInvoice(SoapRequest req, Store s)
    {
        Record inv = s.find("Invoices", "Code", req.param("invoiceNumber"));
        if (inv == null || "Approved".equals(inv.get("Status")))
            return Reply.error("Invoice " + req.param("invoiceNumber") + " was not found or is already approved.");
        Record proxy = req.record("proxy");
        if (proxy != null)
            for (String f : HEADER)
                if (proxy.get(f) != null)
                    inv.set(f, proxy.get(f));
        if (proxy != null && proxy.get("Date") != null)
            inv.set("Date", proxy.get("Date"));
        inv.set("Status", "Approved");
        s.find("Sorties", "Code", inv.get("SortieCode")).set("HasInvoice", "true");
        return Reply.ok().info("Invoice " + inv.get("Code") + " has been approved.");
    }

    /** ReturnValue = the material's price and name (Materials table). */
    static Reply materialPrice(SoapRequest req, Store s)
    {
        Record mat = s.find("Materials", "Code", req.text("code").toUpperCase());
        if (mat == null || mat.get("Price") == null)
            return Reply.error("Material " + req.param("code") + " was not found.");
        return Reply.okString(ChargeMethods.tl(mat.num("Price")) + "  " + mat.get("Name"));
    }
}
