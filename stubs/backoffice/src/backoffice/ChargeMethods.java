// Stand-in for the back office (MobileKDTSrvc): operations, completing the service, charges, authorisation, collecting money and follow-up sorties.
package backoffice;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.w3c.dom.Element;

/**
 * The SOAP methods of operations, completing the service, charges, authorisation, collecting money and follow-up sorties.
 * Prices come from the seed: Tariffs (record "Service": Trip, LabourPerHour, VatRate, SMSSeconds, Chargeable closing
 * codes), Materials (Price, Products, Reclamations), Discounts, PayOptions (per bank card), Slots (follow-up visits).
 * A sortie's charges are kept on its record: PaidForLabour, PaidForVat, Total, Discount, IsCostSaved, AuthCode
 * (the SMS code, sent to the SMS table), Authorized, IsPaymentSaved; payments go to the Payments table.
 */
final class ChargeMethods
{
    private static final Random RANDOM = new Random();

    private ChargeMethods()
    {
    }

    static void register(Methods m)
    {
        m.raw("QueryRelevantMaterials", (req, s) -> Reply.raw(having(s, "Materials", "Products", Arrays.asList(req.param("productCode")))
                .stream().map(mat -> Node.pair(mat.get("Name"), mat.get("Code"))).toList()));
        m.raw("QueryRelevantReclamations", ChargeMethods::relevantReclamations);
        m.raw("GetRequiredDeviceDetails", (req, s) -> {
            Record p = s.row("Products", "Code", req.param("productCode"));
            return Reply.primitive(p == null ? null : p.get("RequiredDetails", "0"));
        });
        m.raw("GetPlumbingSystems", (req, s) -> Reply.raw(having(s, "PlumbingSystems", "Products", Arrays.asList(req.param("productCode")))
                .stream().map(p -> Node.of("pPlumbingSystem", p, "ID", "Name", "ParamsToMeasure")).toList()));
        m.raw("GetControlLists", (req, s) -> Reply.raw(having(s, "ControlLists", "ClosingCodes", req.list("closingCodes")).stream()
                .map(c -> Node.of("pControlList", c, "ID", "Header", "Text", "DocUrl", "DocType", "RequireRead")).toList()));
        m.wmr("CompleteSortie", ChargeMethods::completeSortie);
        m.wmr("SaveSortieCharges", ChargeMethods::saveCharges);
        m.wmr("EnsureCollection", (req, s) -> {
            Record so = req.own(s, "Sorties", req.param("sortieCode"));
            return so.get("Total") == null ? Reply.error("The charges of sortie " + so.id() + " are not saved yet.")
                    : confirmation(req, s, due(so));
        });
        m.raw("GetPhoneNumbers", (req, s) -> Reply.strings(SortieMethods.phones(s, req.own(s, "Sorties", req.param("sortieCode")))));
        m.wmr("ResendSMSCode", ChargeMethods::resendCode);
        m.wmr("AuthorizeSortie", ChargeMethods::authorize);
        m.raw("GetBillingInfo", (req, s) -> {
            Record c = s.byId("Customers", req.own(s, "Sorties", req.param("sortieCode")).get("CustomerID"));
            return c == null || c.kid("BillingInfo") == null ? Reply.none() : Reply.object(Node.of("pBillingInfo", c.kid("BillingInfo")));
        });
        m.wmr("SaveBillingInfo", ChargeMethods::saveBillingInfo);
        m.raw("GetPaymentOptions", (req, s) -> options(req, s, due(req.own(s, "Sorties", req.param("sortieCode")))));
        m.wmr("CollectSortiePayment", ChargeMethods::collect);
        m.raw("GetDevicesToFollowUpSortie", ChargeMethods::followUpDevices);
        m.wmr("CreateFollowUpSortie", ChargeMethods::createFollowUp);
    }

    // ---- operations (A1.14)

    /** The reclamations the material is replaced for (names from the Reclamations lookup). */
    static Reply relevantReclamations(SoapRequest req, Store s)
    {
        Record mat = s.byId("Materials", req.text("materialCode"));
        List<Node> list = new ArrayList<>();
        for (String code : words(mat == null ? null : mat.get("Reclamations")))
        {
            Record r = s.row("Reclamations", "Code", code);
            list.add(Node.pair(r == null ? code : r.get("Name"), code));
        }
        return Reply.raw(list);
    }

    // ---- completing the service (A1.15)

    /** Checks and stores the completed sortie, prices its operations and answers it as pSortie. */
    static Reply completeSortie(SoapRequest req, Store s)
    {
        Record p = req.record("proxy");
        Record so = req.own(s, "Sorties", p == null ? null : p.get("Code"));
        if (so.is("IsCostSaved") || so.is("Immutable"))
            return Reply.error("The charges of sortie " + so.id() + " are saved: it can't be changed any more.");
        Record in = p.kid("Operations");
        if (in == null || in.kids.isEmpty())
            return Reply.error("Add at least one operation before completing sortie " + so.id() + ".");
        if (p.get("DefectNote", "").trim().length() < 20)
            return Reply.error("The defect note must have at least 20 characters.");
        if (p.getInt("DriveEndGaugeValue") < p.getInt("DriveStartGaugeValue"))
            return Reply.error("The odometer at the end can't be less than at the start.");
        Record errors = p.kid("ErrorCodes");
        if (errors != null)
            for (Record e : errors.kids)
                if (s.row("ErrorCodes", "Code", e.get("Code")) == null)
                    return Reply.error("Unknown error code " + e.get("Code") + ".");
        List<String> codes = in.kids.stream().map(op -> op.get("ClosingCode")).toList();
        List<String> approved = new ArrayList<>();
        Element list = Xml.child(req.element("proxy"), "ApprovedControlLists");
        if (list != null)
            for (Element e : Xml.children(list))
                approved.add(e.getTextContent());
        for (Record c : having(s, "ControlLists", "ClosingCodes", codes))
            if (!approved.contains(c.id()))
                return Reply.error("The control list \"" + c.get("Header") + "\" must be approved.");

        Record tariff = s.byId("Tariffs", "Service");
        List<String> chargeable = words(tariff.get("Chargeable"));
        double material = 0, minutes = 0;
        Record ops = new Record("Operations");
        for (Record op : in.kids)
        {
            boolean paid = chargeable.contains(op.get("ClosingCode"));
            String item = op.get("InventoryItemCode", "").trim();
            double charge = 0;
            if (!item.isEmpty())
            {
                Record mat = s.byId("Materials", item);
                if (mat == null)
                    return Reply.error("Material " + item + " is unknown.");
                charge = paid ? round(mat.num("Price") * Math.max(1, op.getInt("InventoryItemQuantity"))) : 0;
            }
            Record o = op.copy(op.name).set("MaterialCharge", money(charge)).set("LabourCharge", "0.00")
                    .set("Started", Store.local(op.get("Started"))).set("Finished", Store.local(op.get("Finished")));
            if (paid && o.get("Started") != null && o.get("Finished") != null)
                minutes += ChronoUnit.MINUTES.between(Store.parse(o.get("Started")), Store.parse(o.get("Finished")));
            material += charge;
            ops.kids.add(o);
        }
        double labour = round(minutes / 60 * tariff.num("LabourPerHour"));
        double trip = material + labour > 0 ? tariff.num("Trip") : 0;
        double vat = round((material + labour + trip) * tariff.num("VatRate"));
        Record cost = new Record("Cost").set("Trip", money(trip)).set("Labour", money(labour))
                .set("Material", money(material)).set("Vat", money(vat));
        so.set("IsCompleted", "true").set("Status", "Completed").set("CompletedAt", Store.now())
          .set("DefectNote", p.get("DefectNote").trim()).set("NoteHeaderID", p.get("NoteHeaderID"))
          .set("DriveStartGaugeValue", p.getInt("DriveStartGaugeValue")).set("DriveEndGaugeValue", p.getInt("DriveEndGaugeValue"))
          .set("DriveStartDateTime", Store.local(p.get("DriveStartDateTime")))
          .set("ActualStartDateTime", Store.local(p.get("ActualStartDateTime")))
          .set("PaidForLabour", money(trip + labour)).set("PaidForVat", money(vat)).set("TaxOnService", tariff.get("VatRate"));
        so.put(ops);
        so.put(cost);
        for (String kid : new String[] { "ErrorCodes", "DeviceDetail", "PlumbingSystemInfo" })
            if (p.kid(kid) != null)
                so.put(p.kid(kid));
        Record device = s.byId("Appliances", so.get("ApplianceID"));
        Record detail = p.kid("DeviceDetail");
        if (device != null && detail != null && detail.get("HeatingType") != null)
            device.set("HeatingType", detail.get("HeatingType"));
        if (device != null && device.get("ActivatedAt") == null && codes.contains("Activation"))
            device.set("ActivatedAt", Store.now()).set("Activator", req.technician().get("Name"));
        return SortieMethods.ok(s, so).info("Sortie " + so.id() + " is completed. Charges: " + tl(material + labour + trip + vat) + ".");
    }

    /** The records of the table whose field (words separated by blanks or commas) holds one of the words. */
    static List<Record> having(Store s, String table, String field, List<String> words)
    {
        return s.table(table).stream().filter(r -> !Collections.disjoint(words(r.get(field)), words)).toList();
    }

    // ---- charges (A1.16) and the customer's authorisation (A1.17)

    /**
     * Prices the completed sortie again with the labour the technician entered; the second call
     * (requestAuthCode) also takes the discount, saves the cost and sends the customer an SMS code:
     * ReturnValue "immutable[,code:seconds]".
     */
    static Reply saveCharges(SoapRequest req, Store s)
    {
        Record p = req.record("proxy");
        Record so = req.own(s, "Sorties", p == null ? null : p.get("Code"));
        if (!so.is("IsCompleted"))
            return Reply.error("Sortie " + so.id() + " is not completed yet.");
        if (so.is("IsPaymentSaved"))
            return Reply.error("The payment of sortie " + so.id() + " is already collected.");
        double material = operationsCharge(so);
        double labour = round(Math.max(0, p.num("PaidForLabour")));
        double vat = round((material + labour) * s.byId("Tariffs", "Service").num("VatRate"));
        double total = round(material + labour + vat);
        so.set("PaidForLabour", money(labour)).set("PaidForVat", money(vat)).set("Total", money(total))
          .set("WayBillNumber", p.get("WayBillNumber"));
        if (!req.boolParam("requestAuthCode"))
        {
            so.set("Discount", "0").set("DiscountID", null).set("IsCostSaved", "false").set("Authorized", "false");
            return Reply.ok().info("The charges of sortie " + so.id() + " are saved: " + tl(total) + ".");
        }
        double discount = req.doubleParam("discount", 0);
        String discountId = req.param("discountID");
        if (discount > 0)
        {
            Record d = s.byId("Discounts", discountId);
            if (d == null)
                return Reply.error("Choose the reason of the discount.");
            if (discount > round(total * d.num("MaxRate")))
                return Reply.error("The discount \"" + d.get("Text") + "\" can be at most " + tl(round(total * d.num("MaxRate"))) + ".");
            int rights = req.technician().getInt("DiscountRights");
            if (rights <= 0)
                return Reply.error("You have no discount rights left.");
            req.technician().set("DiscountRights", rights - 1);
        }
        so.set("Discount", money(discount)).set("DiscountID", discount > 0 ? discountId : null)
          .set("IsCostSaved", "true").set("Authorized", "false");
        boolean immutable = total - discount <= 0;
        String phone = so.get("ContactPhone", "");
        if (!phone.startsWith("(5"))
            return Reply.okString(Boolean.toString(immutable)).info("The charges of sortie " + so.id()
                    + " are saved. The customer has no mobile phone: upload the signed printed receipt.");
        return Reply.okString(immutable + "," + sendCode(s, so, phone)).info("The charges of sortie " + so.id()
                + " are saved. The authorisation code was sent to " + phone + ".");
    }

    /** Makes a new 6-digit code for the sortie, sends it (SMS table) and answers "code:seconds". */
    static String sendCode(Store s, Record so, String phone)
    {
        String code = String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1000000));
        int seconds = s.byId("Tariffs", "Service").getInt("SMSSeconds");
        so.set("AuthCode", code).set("AuthCodeExpires", Store.format(LocalDateTime.now().plusSeconds(seconds)));
        s.table("SMS").add(new Record("SMS").set("Sortie", so.id()).set("Phone", phone).set("Code", code)
                .set("Text", "Service " + so.id() + ": " + tl(due(so)) + ". Your approval code is " + code + "."));
        return code + ":" + seconds;
    }

    /** The amount to collect, the discounts the technician may give and the rights left (sortie or contracts). */
    static Reply confirmation(SoapRequest req, Store s, double total)
    {
        return Reply.ok(new Node("ReturnValue").withType("pPaymentConfirmation").add("TotalAmount", money(total))
                .add("DiscountRights", req.technician().getInt("DiscountRights"))
                .add(Node.list("ApplicableDiscounts", "pDiscount", s.table("Discounts"))));
    }

    static Reply resendCode(SoapRequest req, Store s)
    {
        Record so = req.own(s, "Sorties", req.param("sortieCode"));
        String phone = req.param("phone");
        if (!SortieMethods.isPhoneOf(s, so, phone) || !phone.startsWith("(5"))
            return Reply.error(phone + " is not a mobile phone of the customer.");
        if (!so.is("IsCostSaved"))
            return Reply.error("The charges of sortie " + so.id() + " are not saved yet.");
        return Reply.okString(sendCode(s, so, phone)).info("A new code was sent to " + phone + ".");
    }

    /** The SMS code the customer gave (checked with its expiry), or a printed receipt uploaded for the sortie. */
    static Reply authorize(SoapRequest req, Store s)
    {
        Record so = req.own(s, "Sorties", req.param("sortieCode"));
        if (req.boolParam("receiptUploaded"))
        {
            if (s.where("Files", "subjectId", so.id()).stream().noneMatch(f -> "SortiePrintedReceipts".equals(f.get("subjectType"))))
                return Reply.error("No printed receipt of sortie " + so.id() + " was uploaded.");
            so.set("AuthorizedWith", "Receipt");
        }
        else
        {
            LocalDateTime expires = Store.parse(so.get("AuthCodeExpires"));
            if (so.get("AuthCode") == null || !so.get("AuthCode").equals(req.param("authCode")))
                return Reply.error("The approval code of sortie " + so.id() + " is wrong.");
            if (expires == null || expires.isBefore(LocalDateTime.now()))
                return Reply.error("The approval code of sortie " + so.id() + " has expired.");
            so.set("AuthorizedWith", "SMS");
        }
        so.set("Authorized", "true");
        return Reply.ok().info("The customer approved the charges of sortie " + so.id() + ".");
    }

    // ---- collecting money (A1.18)

    static Reply saveBillingInfo(SoapRequest req, Store s)
    {
        Record c = s.byId("Customers", req.param("customerID"));
        Record in = req.record("billingInfo");
        if (c == null || in == null)
            return Reply.error("Customer " + req.param("customerID") + " was not found.");
        if (in.is("eBillObligant") && !in.get("TaxNumber", "").matches("\\d{10,11}"))
            return Reply.error("The tax number must have 10 (company) or 11 (person) digits.");
        c.put(in.copy("BillingInfo"));
        return Reply.ok();
    }

    /** The instalment plans of the bank card for the amount to collect (sortie or contracts). */
    static Reply options(SoapRequest req, Store s, double due)
    {
        return Reply.raw(s.where("PayOptions", "BankCardID", req.param("bankCardID")).stream()
                .map(o -> Node.of("pPayOption", o, "ID", "Description", "Instalments", "InterestRate")
                        .add("Amount", money(due * (1 + o.num("InterestRate"))))).toList());
    }

    /** Records the payment (Payments table) of the saved and approved charges; ReturnValue: immutable. */
    static Reply collect(SoapRequest req, Store s)
    {
        Record so = req.own(s, "Sorties", req.param("code"));
        if (!so.is("IsCostSaved"))
            return Reply.error("The charges of sortie " + so.id() + " are not saved yet.");
        if (so.is("IsPaymentSaved"))
            return Reply.error("The payment of sortie " + so.id() + " is already collected.");
        if (!so.is("Authorized"))
            return Reply.error("The customer has not approved the charges of sortie " + so.id() + " yet.");
        Record box = req.record("payBox");
        String method = box == null ? "" : box.get("Method", "");
        double due = due(so);
        Record pay = new Record("Payment").set("ID", s.nextId("PAY")).set("Sortie", so.id()).set("Method", method)
                .set("Technician", req.technician().id());
        if (method.equals("CC"))
        {
            Record pan = box.kid("Pan");
            if (pan == null || !pan.get("Number", "").replace(" ", "").matches("\\d{15,16}"))
                return Reply.error("The card number is not valid.");
            if (!pan.get("CVV", "").matches("\\d{3,4}") || pan.get("Owner", "").trim().isEmpty())
                return Reply.error("Enter the card owner and the CVV.");
            LocalDate now = LocalDate.now();
            if (pan.getInt("ExpireYear") * 12 + pan.getInt("ExpireMonth") < now.getYear() * 12 + now.getMonthValue())
                return Reply.error("The card has expired.");
            Record plan = s.byId("PayOptions", pan.get("PlanID"));
            if (plan != null && !plan.get("BankCardID").equals(pan.get("BankCardID")))
                return Reply.error("The plan " + plan.get("Description") + " is not offered for this card.");
            if (plan != null)
                due = round(due * (1 + plan.num("InterestRate")));
            String number = pan.get("Number").replace(" ", "");
            pay.set("Card", "**** " + number.substring(number.length() - 4)).set("BankCardID", pan.get("BankCardID"))
               .set("PlanID", pan.get("PlanID")).set("Instalments", plan == null ? "1" : plan.get("Instalments"));
        }
        else if (method.startsWith("Link"))
        {
            String phone = box.get("Phone", method.equals("LinkAgent") ? req.technician().get("MobilePhone") : "");
            if (!phone.startsWith("(5"))
                return Reply.error("Choose the mobile phone the payment link is sent to.");
            pay.set("Phone", phone).set("DueDate", box.get("DueDate")).set("Note", box.get("Note")).set("Status", "LinkSent");
        }
        else if (!method.equals("PaidCash") && !method.equals("Remittance"))
            return Reply.error("Choose a payment method.");
        s.table("Payments").add(pay.set("Amount", money(due)));
        so.set("IsPaymentSaved", "true").set("Immutable", "true").set("PaymentReference", pay.id());
        return Reply.ok(Node.typed("xsd:boolean", true)).info(method.startsWith("Link")
                ? "A payment link for " + tl(due) + " was sent to " + pay.get("Phone") + "."
                : tl(due) + " received for sortie " + so.id() + " (" + pay.id() + ").");
    }

    // ---- follow-up sortie (A1.19)

    /** The appliances of the sortie's customer as TextValuePair {product name (serial), ID}. */
    static Reply followUpDevices(SoapRequest req, Store s)
    {
        List<Node> list = new ArrayList<>();
        for (Record a : s.where("Appliances", "CustomerID", req.own(s, "Sorties", req.param("sortieCode")).get("CustomerID")))
        {
            Record p = s.row("Products", "Code", a.get("ProductCode"));
            list.add(Node.pair((p == null ? a.get("ProductCode") : p.get("Name")) + " (" + a.get("SerialNumber") + ")", a.id()));
        }
        return Reply.raw(list);
    }

    /**
     * Without slotInfo: the free slots (seed Slots minus the sorties already planned in them) on the
     * requested day as ArrayOfSlotInfo; when none is free, an unplanned follow-up sortie for dispatch.
     * With slotInfo: a follow-up sortie planned in that slot, if it is still free.
     */
    static Reply createFollowUp(SoapRequest req, Store s)
    {
        Record so = req.own(s, "Sorties", req.param("sortieCode"));
        Record device = s.byId("Appliances", req.param("deviceID"));
        Record type = s.row("RequestTypes", "Code", req.param("type"));
        LocalDateTime date = req.date("requestDate");
        if (device == null || !so.get("CustomerID").equals(device.get("CustomerID")))
            return Reply.error("Choose an appliance of the customer.");
        if (type == null)
            return Reply.error("Choose the type of the sortie.");
        if (date == null || date.toLocalDate().isBefore(LocalDate.now()))
            return Reply.error("The follow-up sortie can't be planned for a past day.");
        String day = date.toLocalDate().toString();
        Node free = new Node("ReturnValue").withType("ArrayOfSlotInfo");
        List<String> codes = new ArrayList<>();
        for (Record slot : s.table("Slots"))
        {
            String label = slot.get("Start") + "-" + slot.get("End");
            long taken = s.where("Sorties", "TimeSlot", label).stream().filter(o -> SortieMethods.plannedOn(o, date)).count();
            if (taken < slot.getInt("Capacity") && codes.add(day + "/" + label))
                free.add(new Node("SlotInfo").add("DocID", slot.id()).add("UniqueCode", day + "/" + label)
                        .add("StartTime", slot.get("Start") + ":00").add("EndTime", slot.get("End") + ":00")
                        .add("Rating", money(1 - (double) taken / slot.getInt("Capacity"))));
        }
        Record chosen = req.record("slotInfo");
        if (chosen == null && !codes.isEmpty())
            return Reply.ok(free);
        Record follow = new Record("Sortie").set("Code", s.nextId("S")).set("CustomerID", so.get("CustomerID"))
                .set("ApplianceID", device.id()).set("RequestType", type.get("Code")).set("ServiceRequestType", type.get("Name"))
                .set("RequestDateTime", Store.now()).set("ContactPhone", so.get("ContactPhone"))
                .set("Note", req.param("note")).set("FollowUpOf", so.id()).set("CreatedBy", req.technician().id());
        if (chosen == null)
        {
            s.table("Sorties").add(follow.set("Status", "Unplanned").set("PlannedStartDateTime", day + "T00:00:00"));
            return Reply.ok().info("No slot is free on " + day + ": follow-up sortie " + follow.id() + " waits for dispatch.");
        }
        String code = chosen.get("UniqueCode", "");
        String label = code.substring(code.indexOf('/') + 1);
        if (!codes.contains(code))
            return Reply.error("The slot " + label + " on " + day + " is no longer free.");
        s.table("Sorties").add(follow.set("Status", "Planned").set("TimeSlot", label)
                .set("PlannedStartDateTime", day + "T" + label.substring(0, 5) + ":00"));
        return Reply.ok().info("Follow-up sortie " + follow.id() + " is planned for " + day + " " + label + ".");
    }

    // ---- helpers

    /** The amount the customer pays for the sortie: its saved total less the discount. */
    static double due(Record so)
    {
        return round(so.num("Total") - so.num("Discount"));
    }

    /** What the sortie's operations charge (their material and labour charges). */
    static double operationsCharge(Record so)
    {
        double charge = 0;
        if (so.kid("Operations") != null)
            for (Record op : so.kid("Operations").kids)
                charge += op.num("MaterialCharge") + op.num("LabourCharge");
        return charge;
    }

    static List<String> words(String v)
    {
        return v == null || v.trim().isEmpty() ? new ArrayList<>() : Arrays.asList(v.trim().split("[\\s,]+"));
    }

    static double round(double v)
    {
        return Math.round(v * 100) / 100.0;
    }

    static String money(double v)
    {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    static String tl(double v)
    {
        return money(v) + " TL";
    }
}
