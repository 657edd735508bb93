// Stand-in for the back office (MobileKDTSrvc): stock, transfers, receivings, material orders and van moves.
package backoffice;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * The SOAP methods of stock, transfers, receivings, material orders and van moves.
 * Stock lines (table Stock) belong to a warehouse (WarehouseID); the technician's own warehouse
 * (his van) is Technicians.WarehouseID. A shipment takes the stock out of the van and puts it
 * into a transfer pending at the destination; confirming the receiving books it there.
 */
final class InventoryMethods
{
    private InventoryMethods()
    {
    }

    static void register(Methods m)
    {
        m.wmr("QueryInventory", InventoryMethods::queryInventory);
        m.wmr("CheckInventoryItem", InventoryMethods::checkInventoryItem);
        m.wmr("CreateTransfer", InventoryMethods::createTransfer);
        m.raw("QueryTransfers", InventoryMethods::queryTransfers);
        m.wmr("ConfirmReceiving", InventoryMethods::confirmReceiving);
        m.wmr("EnsureInventoryItemNotExistInKit", InventoryMethods::ensureNotInKit);
        m.wmr("CreateInventoryOrder", InventoryMethods::createInventoryOrder);
        m.wmr("CreateVehicleActivity", InventoryMethods::createVehicleActivity);
    }

    /** One message per stock line: "Code Name: quantity in warehouse"; an empty code lists the warehouse. */
    static Reply queryInventory(SoapRequest req, Store s)
    {
        String wh = req.param("warehouseID");
        String code = req.text("inventoryCode");
        Record w = s.row("Warehouses", "ID", wh);
        if (w == null)
            return Reply.error("Warehouse " + wh + " was not found.");
        String in = ": %d in " + w.get("Name");
        if (!code.isEmpty())
        {
            Record mat = stock(s, null, code);
            if (mat == null)
                return Reply.error("Material " + code + " was not found.");
            Record line = stock(s, wh, mat.get("Code"));
            return Reply.ok().info(label(mat) + String.format(in, line == null ? 0 : line.getInt("Quantity")));
        }
        Reply r = Reply.ok();
        for (Record line : s.where("Stock", "WarehouseID", wh))
            r.info(label(line) + String.format(in, line.getInt("Quantity")));
        return r.messages.isEmpty() ? r.info("No stock in " + w.get("Name") + ".") : r;
    }

    /** A barcode (or code) of the technician's stock, as the pStockItem to ship. */
    static Reply checkInventoryItem(SoapRequest req, Store s)
    {
        String barcode = req.param("barcodeNumber");
        Record line = stock(s, req.technician().get("WarehouseID"), barcode);
        if (line == null || line.getInt("Quantity") <= 0)
            return Reply.error("Barcode " + barcode + " is not in your stock.");
        return Reply.ok(stockItem(line));
    }

    /** Takes the items out of the technician's warehouse into a transfer pending at the destination. */
    static Reply createTransfer(SoapRequest req, Store s)
    {
        String from = req.technician().get("WarehouseID");
        String to = req.param("destinationID");
        String waybill = req.text("wayBillNumber");
        List<String> barcodes = req.list("spBarcodeNumbers");
        List<String> quantities = req.list("quantities");
        Record dest = s.row("Warehouses", "ID", to), source = s.row("Warehouses", "ID", from);
        Record require = s.row("AppSettings", "Key", "RequireWaybill");
        if (barcodes.isEmpty())
            return Reply.error("The shipment has no items.");
        if (waybill.isEmpty() && require != null && require.is("Value"))
            return Reply.error("The waybill number is missing.");
        if (dest == null || to.equals(from))
            return Reply.error("Warehouse " + to + " can't receive this shipment.");
        Record tr = new Record("Transfer").set("ID", s.nextId("TR")).set("WayBillNumber", waybill)
                .set("Source", source == null ? from : source.get("Name")).set("SourceID", from)
                .set("DestinationID", to).set("CreateDate", Store.now()).set("Status", "PendingApproval");
        Record items = tr.kidOrNew("Items");
        List<Record> lines = new ArrayList<>();
        for (int i = 0; i < barcodes.size(); i++)
        {
            Record line = stock(s, from, barcodes.get(i));
            int q = Integer.parseInt(quantities.get(i));
            if (line == null || q <= 0 || q > line.getInt("Quantity"))
                return Reply.error("You can't ship " + q + " of " + barcodes.get(i) + " (in stock: "
                        + (line == null ? 0 : line.getInt("Quantity")) + ").");
            lines.add(line);
            items.kids.add(new Record("pTransferItem").set("Code", line.get("Code")).set("Name", line.get("Name"))
                    .set("BarcodeNumber", line.get("BarcodeNumber")).set("Quantity", q).set("Healthy", q)
                    .set("Scrap", 0).set("CancelledQuantity", 0));
        }
        for (int i = 0; i < lines.size(); i++)
            lines.get(i).set("Quantity", lines.get(i).getInt("Quantity") - items.kids.get(i).getInt("Quantity"));
        s.table("Transfers").add(tr);
        return Reply.ok().info("Transfer " + tr.id() + " (waybill " + waybill + ") to " + dest.get("Name")
                + " has been created.");
    }

    /** queryInTransfers: the transfers on their way to the technician's warehouse; otherwise those it sent. */
    static Reply queryTransfers(SoapRequest req, Store s)
    {
        boolean in = req.boolParam("queryInTransfers");
        LocalDateTime start = req.date("startDate");
        LocalDateTime end = req.date("endDate");
        String wh = req.technician().get("WarehouseID");
        return Reply.raw(s.where("Transfers", in ? "DestinationID" : "SourceID", wh).stream().filter(tr -> {
            LocalDate day = Store.parse(tr.get("CreateDate")).toLocalDate();
            return (!in || "PendingApproval".equals(tr.get("Status"))) && (start == null || !day.isBefore(start.toLocalDate()))
                    && (end == null || !day.isAfter(end.toLocalDate()));
        }).map(InventoryMethods::transfer).toList());
    }

    /** Books the healthy quantities of a pending transfer into the technician's warehouse. */
    static Reply confirmReceiving(SoapRequest req, Store s)
    {
        String wh = req.technician().get("WarehouseID");
        Record tr = s.byId("Transfers", req.param("transferID"));
        if (tr == null || !wh.equals(tr.get("DestinationID")))
            return Reply.error("Transfer " + req.param("transferID") + " was not found.");
        if (!"PendingApproval".equals(tr.get("Status")))
            return Reply.error("Transfer " + tr.id() + " has already been received.");
        List<String> barcodes = req.list("materialCodes");
        List<String> healthy = req.list("healthyQuantities");
        List<String> scrap = req.list("scrapQuantities");
        List<Record> items = new ArrayList<>();
        for (int i = 0; i < barcodes.size(); i++)
        {
            Record item = null;
            for (Record k : tr.kidOrNew("Items").kids)
                if (barcodes.get(i) != null && barcodes.get(i).equals(k.get("BarcodeNumber")))
                    item = k;
            int h = Integer.parseInt(healthy.get(i));
            int x = Integer.parseInt(scrap.get(i));
            if (item == null || h < 0 || x < 0 || h + x > item.getInt("Quantity"))
                return Reply.error("Material " + barcodes.get(i) + " doesn't match transfer " + tr.id() + ".");
            items.add(item.set("Healthy", h).set("Scrap", x));
        }
        int booked = 0;
        for (Record item : items)
        {
            Record line = stock(s, wh, item.get("Code"));
            if (line == null)
                s.table("Stock").add(line = new Record("StockItem").set("WarehouseID", wh).set("Code", item.get("Code"))
                        .set("Name", item.get("Name")).set("BarcodeNumber", item.get("BarcodeNumber")).set("Quantity", 0));
            line.set("Quantity", line.getInt("Quantity") + item.getInt("Healthy"));
            booked += item.getInt("Healthy");
        }
        tr.set("Status", "Approved");
        return Reply.ok().info("Transfer " + tr.id() + " (waybill " + tr.get("WayBillNumber") + ") has been received: "
                + booked + " item(s) booked.");
    }

    /** A known material that the technician's kit (his warehouse) doesn't hold, as a pStockItem. */
    static Reply ensureNotInKit(SoapRequest req, Store s)
    {
        String code = req.text("code");
        Record mat = stock(s, null, code);
        if (mat == null)
            return Reply.error("Material " + code + " was not found.");
        Record own = stock(s, req.technician().get("WarehouseID"), mat.get("Code"));
        if (own != null && own.getInt("Quantity") > 0)
            return Reply.error(label(mat) + " is already in your kit (" + own.getInt("Quantity") + ").");
        return Reply.ok(stockItem(mat)).withMessages();
    }

    static Reply createInventoryOrder(SoapRequest req, Store s)
    {
        List<String> codes = req.list("itemCodes");
        List<String> quantities = req.list("quantities");
        if (codes.isEmpty())
            return Reply.error("The order has no items.");
        Record order = new Record("InventoryOrder").set("ID", s.nextId("IO")).set("Technician", req.technician().id())
                .set("WarehouseID", req.technician().get("WarehouseID")).set("Date", Store.format(req.date("date")));
        for (int i = 0; i < codes.size(); i++)
        {
            Record mat = stock(s, null, codes.get(i));
            int q = Integer.parseInt(quantities.get(i));
            if (mat == null || q <= 0)
                return Reply.error("You can't order " + q + " of " + codes.get(i) + ".");
            order.kidOrNew("Items").kids.add(new Record("Item").set("Code", mat.get("Code")).set("Name", mat.get("Name"))
                    .set("Quantity", q));
        }
        s.table("InventoryOrders").add(order);
        return Reply.ok().info("Order " + order.id() + " for " + codes.size() + " material(s) has been created.");
    }

    static Reply createVehicleActivity(SoapRequest req, Store s)
    {
        Record reason = s.row("VehicleActivityReasons", "Code", req.param("reason"));
        LocalDateTime start = req.date("driveStartDateTime");
        LocalDateTime end = req.date("driveEndDateTime");
        int g0 = req.intParam("driveStartGaugeValue", 0);
        int g1 = req.intParam("driveEndGaugeValue", 0);
        if (reason == null)
            return Reply.error("The reason " + req.param("reason") + " is unknown.");
        if (start == null || end == null || end.isBefore(start))
            return Reply.error("The drive can't end before it starts.");
        if (g1 < g0)
            return Reply.error("The end odometer (" + g1 + ") is below the start odometer (" + g0 + ").");
        s.table("VehicleActivities").add(new Record("VehicleActivity").set("ID", s.nextId("VA"))
                .set("Technician", req.technician().id()).set("Reason", reason.get("Code")).set("Start", Store.format(start))
                .set("End", Store.format(end)).set("StartGauge", g0).set("EndGauge", g1)
                .set("Description", req.param("description")));
        return Reply.ok().info("The van move (" + reason.get("Name") + ", " + (g1 - g0) + " km) has been recorded.");
    }

    /** The stock line of the warehouse (any warehouse when null) whose Code or BarcodeNumber is code. */
    private static Record stock(Store s, String wh, String code)
    {
        return s.table("Stock").stream().filter(r -> (wh == null || wh.equals(r.get("WarehouseID"))) && code != null
                && (code.equals(r.get("Code")) || code.equals(r.get("BarcodeNumber")))).findFirst().orElse(null);
    }

    /** A transfer as pTransfer (also the pending-receivings poll's). */
    static Node transfer(Record tr)
    {
        return Node.of("pTransfer", tr, "ID", "WayBillNumber", "Source", "DestinationID", "CreateDate", "Status", "Items");
    }

    /** A stock line as the ReturnValue pStockItem. */
    private static Node stockItem(Record line)
    {
        return Node.of("ReturnValue", line, "Code", "Name").withType("pStockItem");
    }

    private static String label(Record line)
    {
        return line.get("Code") + " " + line.get("Name");
    }
}
