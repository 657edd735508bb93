// Stand-in for the back office (MobileKDTSrvc): receipts, device history, product documents, Z reports, bonus data, replaced parts and return orders.
package backoffice;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.StringJoiner;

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
        m.raw("GetSortieReceipt", PrintMethods::sortieReceipt);
        m.raw("GetApplianceHistory", PrintMethods::applianceHistory);
        m.raw("GetProductDocuments", (req, s) -> files(s, "MaterialDocument", "ProductCode", req.param("productCode")));
        m.raw("GetFilesUploadedInBackOffice", (req, s) -> files(s, "Regular", "subjectId", req.param("subjectID")));
        m.wmr("QueryZReport", PrintMethods::queryZReport);
        m.wmr("GetZReport", PrintMethods::issueZReport);
        m.raw("GetBonusData", PrintMethods::bonusData);
        m.raw("GetReturnOrderOutput", PrintMethods::returnOrderOutput);
        m.raw("QueryReplacedParts", (req, s) -> parts(partsIn(req, s, false)));
        m.raw("QueryPendingReplacedParts", (req, s) -> parts(partsIn(req, s, true)));
        m.wmr("CreateReturnOrder", PrintMethods::createReturnOrder);
        m.raw("QueryDeclinedParts", (req, s) -> Reply.raw(s.where("DeclinedParts", "Technician", req.technician().id()).stream()
                .map(d -> Node.of("DeclinedPart", d)).toList()));
        m.wmr("ObjectToDeclinedPart", PrintMethods::objectToDeclinedPart);
    }

    /**
     * The receipt text of one of the technician's sorties (quantity copies), printed as is by the app.
     * The first print records a Receipt that the day's Z report sums up.
     */
    static Reply sortieReceipt(SoapRequest req, Store s)
    {
        Record so = req.own(s, "Sorties", req.param("sortieCode"));
        Record c = s.byId("Customers", so.get("CustomerID"));
        Record a = s.byId("Appliances", so.get("ApplianceID"));
        StringBuilder b = new StringBuilder("SERVICE RECEIPT\nSortie: ").append(so.get("Code"))
                .append("  ").append(LocalDateTime.now().format(DAY_TIME)).append('\n');
        if (c != null)
            b.append("Customer: ").append(c.get("FullName")).append('\n');
        if (a != null)
            b.append("Device: ").append(a.get("ProductCode", "")).append(' ').append(a.get("SerialNumber", "")).append('\n');
        Record ops = so.kid("Operations");
        double total = so.num("PaidForLabour") + so.num("PaidForTransport") + so.num("PaidForVat") - so.num("Discount");
        for (Record o : ops == null ? new ArrayList<Record>() : ops.kids)
        {
            b.append(" - ").append(o.get("ClosingCodeText", o.get("ClosingCode", ""))).append(' ')
             .append(o.get("InventoryItemCode", "")).append(' ').append(ChargeMethods.tl(o.num("MaterialCharge"))).append('\n');
            total += o.num("MaterialCharge");
        }
        b.append("Labour: ").append(ChargeMethods.tl(so.num("PaidForLabour")))
         .append("\nTransport: ").append(ChargeMethods.tl(so.num("PaidForTransport")))
         .append("\nVAT: ").append(ChargeMethods.tl(so.num("PaidForVat")))
         .append("\nDiscount: ").append(ChargeMethods.tl(so.num("Discount")))
         .append("\nTOTAL: ").append(ChargeMethods.tl(total)).append("\nTechnician: ").append(req.technician().get("Name")).append("\n\n");
        if (s.find("Receipts", "Sortie", so.get("Code")) == null)
            s.table("Receipts").add(new Record("Receipt").set("Sortie", so.get("Code")).set("Technician", req.technician().id())
                    .set("Amount", total).set("PrintedAt", Store.now()));
        return Reply.primitive(b.toString().repeat(Math.max(1, req.intParam("quantity", 1))));
    }

    /** The last n completed sorties of the appliance, newest first. */
    static Reply applianceHistory(SoapRequest req, Store s)
    {
        return Reply.raw(s.where("Sorties", "ApplianceID", req.param("applianceID")).stream().filter(so -> so.is("IsCompleted"))
                .sorted(Comparator.comparing((Record so) -> so.get("ActualStartDateTime", "")).reversed())
                .limit(req.intParam("n", 5)).map(so -> SortieMethods.sortie(s, so, "pSortie")).toList());
    }

    /** The files of a kind attached to a product or subject (back office uploads only), as TextValuePair {name, id}. */
    static Reply files(Store s, String kind, String field, String value)
    {
        return Reply.raw(s.where("Files", field, value).stream()
                .filter(f -> kind.equals(f.get("Kind", "Regular")) && f.get("UploadedBy") == null).map(f -> Node.pair(f.get("Name"), f.id())).toList());
    }

    /** The technician's receipts of a day, and the Z report issued that day if any. */
    static Reply queryZReport(SoapRequest req, Store s)
    {
        LocalDateTime d = req.date("date");
        if (d == null || d.toLocalDate().isAfter(LocalDate.now()))
            return Reply.error("Choose a day that is not in the future.");
        String day = d.toLocalDate().toString();
        List<Record> receipts = s.where("Receipts", "Technician", req.technician().id()).stream()
                .filter(r -> r.get("PrintedAt").startsWith(day)).toList();
        String text = "Z report of " + d.format(DAY) + ": " + receipts.size() + " receipt(s), total "
                + ChargeMethods.tl(receipts.stream().mapToDouble(r -> r.num("Amount")).sum()) + ".";
        Record z = zReport(req, s, day);
        return Reply.okString(z == null ? text : text + "\nIssued as " + z.id() + " at " + z.get("IssuedAt").substring(11, 16) + ".");
    }

    /** The technician's Z report issued on the day (yyyy-MM-dd), or null. */
    private static Record zReport(SoapRequest req, Store s, String day)
    {
        return s.where("ZReports", "Technician", req.technician().id()).stream().filter(z -> z.get("IssuedAt").startsWith(day))
                .findFirst().orElse(null);
    }

    /** Issues today's Z report over the receipts not yet reported; once a day. */
    static Reply issueZReport(SoapRequest req, Store s)
    {
        Record issued = zReport(req, s, LocalDate.now().toString());
        if (issued != null)
            return Reply.error("The Z report of today was already issued (" + issued.id() + ").");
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
        StringJoiner h = new StringJoiner(","), g = new StringJoiner(","), hg = new StringJoiner(","), sc = new StringJoiner(",");
        double score = 0;
        for (Record r : rows)
        {
            String k = "\"" + r.get("Key") + "\":\"";
            double ratio = r.num("Gerceklesen") / r.num("Hedef");
            double points = Math.min(ratio, 1.2) * r.num("Weight");
            score += points;
            h.add(k + r.get("Hedef") + '"');
            g.add(k + r.get("Gerceklesen") + '"');
            hg.add(k + Math.round(ratio * 100) + "%\"");
            sc.add(k + Math.round(points) + '"');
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

    /** The technician's replaced parts (pendingOnly: not on a return order yet) dated in [startDate, endDate] when given. */
    private static List<Record> partsIn(SoapRequest req, Store s, boolean pendingOnly)
    {
        LocalDateTime from = req.date("startDate"), to = req.date("endDate");
        return s.where("ReplacedParts", "Technician", req.technician().id()).stream().filter(p -> {
            LocalDateTime d = Store.parse(p.get("Date"));
            return d != null && (from == null || !d.isBefore(from))
                    && (to == null || d.isBefore(to.toLocalDate().plusDays(1).atStartOfDay())) && (!pendingOnly || p.get("ReturnOrderID") == null);
        }).toList();
    }

    static Reply parts(List<Record> parts)
    {
        return Reply.raw(parts.stream()
                .map(p -> Node.of("ReplacedPart", p, "Code", "Name", "Quantity", "Customer", "Sortie", "Date", "Checked")).toList());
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

    /** An objection to a declined part: once, while it is declined. */
    static Reply objectToDeclinedPart(SoapRequest req, Store s)
    {
        Record d = req.own(s, "DeclinedParts", req.param("id"));
        String objection = req.text("objection");
        if (!"Declined".equals(d.get("Status")))
            return Reply.error("An objection can only be made to a declined part; this one is " + d.get("Status") + ".");
        if (objection.isEmpty())
            return Reply.error("Write your objection.");
        d.set("Objection", objection).set("Status", "Objected").set("StatusText", "Objected, waiting for review");
        return Reply.ok().info("Your objection was recorded.");
    }
}
