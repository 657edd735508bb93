// Stand-in for the back office (MobileKDTSrvc): receipts, device history, product documents, Z reports, bonus data, replaced parts and return orders.
package backoffice;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/** The SOAP methods of receipts, device history, product documents, Z reports, bonus data, replaced parts and return orders. */
final class PrintMethods
{
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    private static final DateTimeFormatter DAY_TIME = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");

    private PrintMethods()
    {
    }

    static void register(Methods m)
    {
        m.primitive("GetSortieReceipt", PrintMethods::sortieReceipt);
        m.raw("GetApplianceHistory", PrintMethods::applianceHistory);
        m.raw("GetProductDocuments", (req, s) -> files(s, "MaterialDocument", "ProductCode", req.param("productCode")));
        m.raw("GetFilesUploadedInBackOffice", (req, s) -> files(s, "Regular", "subjectId", req.param("subjectID")));
        m.wmr("QueryZReport", PrintMethods::queryZReport);
        m.wmr("GetZReport", PrintMethods::issueZReport);
        m.primitive("GetBonusData", PrintMethods::bonusData);
        m.primitive("GetReturnOrderOutput", PrintMethods::returnOrderOutput);
        m.raw("QueryReplacedParts", PrintMethods::replacedParts);
        m.wmr("CreateReturnOrder", PrintMethods::createReturnOrder);
        m.raw("QueryDeclinedParts", PrintMethods::declinedParts);
        m.wmr("ObjectToDeclinedPart", PrintMethods::objectToDeclinedPart);
    }

    private static String money(double v)
    {
        return String.format(Locale.ROOT, "%.2f TL", v);
    }

    private static double amount(Record r, String field)
    {
        String v = r.get(field);
        return v == null || v.isEmpty() ? 0 : Double.parseDouble(v.replace(',', '.'));
    }

    /**
     * The receipt text of one of the technician's sorties (quantity copies), printed as is by the app.
     * The first print records a Receipt that the day's Z report sums up.
     */
    static Reply sortieReceipt(SoapRequest req, Store s)
    {
        Record so = s.find("Sorties", "Code", req.param("sortieCode"));
        if (so == null || !req.technician().id().equals(so.get("Technician")))
            return Reply.none();
        Record c = s.byId("Customers", so.get("CustomerID"));
        Record a = s.byId("Appliances", so.get("ApplianceID"));
        StringBuilder b = new StringBuilder("SERVICE RECEIPT\nSortie: ").append(so.get("Code"))
                .append("  ").append(LocalDateTime.now().format(DAY_TIME)).append('\n');
        if (c != null)
            b.append("Customer: ").append(c.get("FullName")).append('\n');
        if (a != null)
            b.append("Device: ").append(a.get("ProductCode", "")).append(' ').append(a.get("SerialNumber", "")).append('\n');
        Record ops = so.kid("Operations");
        double total = amount(so, "PaidForLabour") + amount(so, "PaidForTransport") + amount(so, "PaidForVat");
        for (Record o : ops == null ? new ArrayList<Record>() : ops.kids)
        {
            b.append(" - ").append(o.get("ClosingCodeText", o.get("ClosingCode", ""))).append(' ')
             .append(o.get("InventoryItemCode", "")).append(' ').append(money(amount(o, "MaterialCharge"))).append('\n');
            total += amount(o, "MaterialCharge");
        }
        b.append("Labour: ").append(money(amount(so, "PaidForLabour"))).append("\nTransport: ")
         .append(money(amount(so, "PaidForTransport"))).append("\nVAT: ").append(money(amount(so, "PaidForVat")))
         .append("\nTOTAL: ").append(money(total)).append("\nTechnician: ").append(req.technician().get("Name")).append("\n\n");
        if (s.find("Receipts", "Sortie", so.get("Code")) == null)
            s.table("Receipts").add(new Record("Receipt").set("Sortie", so.get("Code")).set("Technician", req.technician().id())
                    .set("Amount", total).set("PrintedAt", Store.now()));
        return Reply.primitive(b.toString().repeat(Math.max(1, req.intParam("quantity", 1))));
    }

    /** The last n completed sorties of the appliance, newest first. */
    static Reply applianceHistory(SoapRequest req, Store s)
    {
        List<Record> done = new ArrayList<>();
        for (Record so : s.where("Sorties", "ApplianceID", req.param("applianceID")))
            if (so.is("IsCompleted"))
                done.add(so);
        done.sort(Comparator.comparing((Record so) -> so.get("ActualStartDateTime", "")).reversed());
        List<Node> items = new ArrayList<>();
        for (Record so : done.subList(0, Math.min(done.size(), req.intParam("n", 5))))
            items.add(SortieMethods.sortie(s, so, "pSortie"));
        return Reply.raw(items);
    }

    /** The files of a kind attached to a product or subject (back office uploads only), as TextValuePair {name, id}. */
    static Reply files(Store s, String kind, String field, String value)
    {
        List<Node> items = new ArrayList<>();
        for (Record f : s.where("Files", field, value))
            if (kind.equals(f.get("Kind", "Regular")) && f.get("UploadedBy") == null)
                items.add(new Node("TextValuePair").add("Text", f.get("Name")).add("Value", f.id()));
        return Reply.raw(items);
    }

    /** The technician's receipts of a day, and the Z report issued that day if any. */
    static Reply queryZReport(SoapRequest req, Store s)
    {
        LocalDateTime d = req.date("date");
        if (d == null || d.toLocalDate().isAfter(LocalDate.now()))
            return Reply.error("Choose a day that is not in the future.");
        String day = d.toLocalDate().toString();
        int count = 0;
        double total = 0;
        for (Record r : s.where("Receipts", "Technician", req.technician().id()))
            if (r.get("PrintedAt").startsWith(day))
            {
                count++;
                total += amount(r, "Amount");
            }
        StringBuilder b = new StringBuilder("Z report of ").append(d.format(DAY)).append(": ").append(count)
                .append(" receipt(s), total ").append(money(total)).append('.');
        for (Record z : s.where("ZReports", "Technician", req.technician().id()))
            if (z.get("IssuedAt").startsWith(day))
                b.append("\nIssued as ").append(z.id()).append(" at ").append(z.get("IssuedAt").substring(11, 16)).append('.');
        return Reply.okString(b.toString());
    }

    /** Issues today's Z report over the receipts not yet reported; once a day. */
    static Reply issueZReport(SoapRequest req, Store s)
    {
        String today = LocalDate.now().toString();
        for (Record z : s.where("ZReports", "Technician", req.technician().id()))
            if (z.get("IssuedAt").startsWith(today))
                return Reply.error("The Z report of today was already issued (" + z.id() + ").");
        Record z = new Record("ZReport").set("ID", s.nextId("Z")).set("Technician", req.technician().id()).set("IssuedAt", Store.now());
        int count = 0;
        for (Record r : s.where("Receipts", "Technician", req.technician().id()))
            if (r.get("ZReport") == null)
            {
                r.set("ZReport", z.id());
                count++;
            }
        s.table("ZReports").add(z.set("Receipts", count));
        return Reply.ok().info("Z report " + z.id() + " issued over " + count + " receipt(s).");
    }

    /** {"Results":{"Hedef":{..},"Gerceklesen":{..},"H/G":{..},"Score":{..},"Result":".."}} from the technician's targets; none: no Result. */
    static Reply bonusData(SoapRequest req, Store s)
    {
        List<Record> rows = s.where("Bonus", "Technician", req.technician().id());
        if (rows.isEmpty())
            return Reply.none();
        StringBuilder h = new StringBuilder(), g = new StringBuilder(), hg = new StringBuilder(), sc = new StringBuilder();
        double score = 0;
        for (Record r : rows)
        {
            String k = "\"" + r.get("Key") + "\":";
            double ratio = amount(r, "Gerceklesen") / amount(r, "Hedef");
            double points = Math.min(ratio, 1.2) * amount(r, "Weight");
            score += points;
            h.append(h.length() == 0 ? "" : ",").append(k).append('"').append(r.get("Hedef")).append('"');
            g.append(g.length() == 0 ? "" : ",").append(k).append('"').append(r.get("Gerceklesen")).append('"');
            hg.append(hg.length() == 0 ? "" : ",").append(k).append('"').append(Math.round(ratio * 100)).append("%\"");
            sc.append(sc.length() == 0 ? "" : ",").append(k).append('"').append(Math.round(points)).append('"');
        }
        return Reply.primitive("{\"Results\":{\"Hedef\":{" + h + "},\"Gerceklesen\":{" + g + "},\"H/G\":{" + hg
                + "},\"Score\":{" + sc + "},\"Result\":\"" + Math.round(score) + " points\"}}");
    }

    /** The printout of the technician's last return order; none: no Result. */
    static Reply returnOrderOutput(SoapRequest req, Store s)
    {
        List<Record> orders = s.where("ReturnOrders", "Technician", req.technician().id());
        if (orders.isEmpty())
            return Reply.none();
        Record o = orders.get(orders.size() - 1);
        StringBuilder b = new StringBuilder("RETURN ORDER ").append(o.id()).append('\n')
                .append(Store.parse(o.get("CreatedAt")).format(DAY_TIME)).append("\nCargo: ").append(o.get("CargoNumber", "none")).append('\n');
        for (Record p : s.where("ReplacedParts", "ReturnOrderID", o.id()))
            b.append(p.get("Code")).append(' ').append(p.get("Name")).append(" x").append(p.get("Quantity"))
             .append("  ").append(p.get("Sortie")).append('\n');
        return Reply.primitive(b.append("Technician: ").append(req.technician().get("Name")).append("\n\n").toString());
    }

    /** The technician's pending replaced parts dated in [startDate, endDate] (end day included). */
    private static List<Record> partsIn(SoapRequest req, Store s, boolean pendingOnly)
    {
        LocalDateTime from = req.date("startDate"), to = req.date("endDate");
        List<Record> list = new ArrayList<>();
        for (Record p : s.where("ReplacedParts", "Technician", req.technician().id()))
        {
            LocalDateTime d = Store.parse(p.get("Date"));
            if (d != null && from != null && to != null && !d.isBefore(from) && d.isBefore(to.toLocalDate().plusDays(1).atStartOfDay())
                    && (!pendingOnly || p.get("ReturnOrderID") == null))
                list.add(p);
        }
        return list;
    }

    static Reply replacedParts(SoapRequest req, Store s)
    {
        List<Node> items = new ArrayList<>();
        for (Record p : partsIn(req, s, false))
            items.add(Node.of("ReplacedPart", p, "Code", "Name", "Quantity", "Customer", "Sortie", "Date", "Checked"));
        return Reply.raw(items);
    }

    /** Puts the pending parts of the interval on a new return order; ReturnValue = the order's ID. */
    static Reply createReturnOrder(SoapRequest req, Store s)
    {
        String cargo = req.param("cargoNumber");
        if (cargo != null && cargo.trim().isEmpty())
            return Reply.error("Enter the cargo number, or tick 'no cargo'.");
        List<Record> parts = partsIn(req, s, true);
        if (parts.isEmpty())
            return Reply.error("There is no replaced part to return in this interval.");
        Record o = new Record("ReturnOrder").set("ID", s.nextId("RO")).set("Technician", req.technician().id())
                .set("CargoNumber", cargo).set("CreatedAt", Store.now());
        s.table("ReturnOrders").add(o);
        for (Record p : parts)
            p.set("ReturnOrderID", o.id());
        return Reply.okString(o.id()).info("Return order " + o.id() + " was created with " + parts.size() + " part(s).");
    }

    static Reply declinedParts(SoapRequest req, Store s)
    {
        List<Node> items = new ArrayList<>();
        for (Record d : s.where("DeclinedParts", "Technician", req.technician().id()))
        {
            Node n = Node.of("DeclinedPart", d);
            n.children.removeIf(c -> c.name.equals("Technician"));
            items.add(n);
        }
        return Reply.raw(items);
    }

    /** An objection to a declined part: once, while it is declined. */
    static Reply objectToDeclinedPart(SoapRequest req, Store s)
    {
        Record d = s.byId("DeclinedParts", req.param("id"));
        String objection = req.param("objection");
        if (d == null || !req.technician().id().equals(d.get("Technician")))
            return Reply.error("Declined part " + req.param("id") + " was not found.");
        if (!"Declined".equals(d.get("Status")))
            return Reply.error("An objection can only be made to a declined part; this one is " + d.get("Status") + ".");
        if (objection == null || objection.trim().isEmpty())
            return Reply.error("Write your objection.");
        d.set("Objection", objection.trim()).set("Status", "Objected").set("StatusText", "Objected, waiting for review");
        return Reply.ok().info("Your objection was recorded.");
    }
}
