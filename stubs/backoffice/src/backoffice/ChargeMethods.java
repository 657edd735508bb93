// Stand-in for the back office (MobileKDTSrvc): operations, completing the service, charges, authorisation, collecting money and follow-up sorties.
package backoffice;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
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
        m.raw("QueryRelevantMaterials", ChargeMethods::relevantMaterials);
        m.raw("QueryRelevantReclamations", ChargeMethods::relevantReclamations);
        m.primitive("GetRequiredDeviceDetails", (req, s) -> {
            Record p = row(s, "Products", "Code", req.param("productCode"));
            return Reply.primitive(p == null ? null : p.get("RequiredDetails", "0"));
        });
        m.raw("GetPlumbingSystems", (req, s) -> {
            List<Node> list = new ArrayList<>();
            for (Record p : s.table("PlumbingSystems"))
                if (has(p.get("Products"), req.param("productCode")))
                    list.add(Node.of("pPlumbingSystem", p, "ID", "Name", "ParamsToMeasure"));
            return Reply.raw(list);
        });
        m.raw("GetControlLists", (req, s) -> {
            List<Node> list = new ArrayList<>();
            for (Record c : controlLists(s, req.list("closingCodes")))
                list.add(Node.of("pControlList", c, "ID", "Header", "Text", "DocUrl", "DocType", "RequireRead"));
            return Reply.raw(list);
        });
        m.wmr("CompleteSortie", ChargeMethods::completeSortie);
        m.wmr("SaveSortieCharges", ChargeMethods::saveCharges);
        m.wmr("EnsureCollection", ChargeMethods::ensureCollection);
        m.raw("GetPhoneNumbers", ChargeMethods::phoneNumbers);
        m.wmr("ResendSMSCode", ChargeMethods::resendCode);
        m.wmr("AuthorizeSortie", ChargeMethods::authorize);
        m.raw("GetBillingInfo", (req, s) -> {
            Record so = s.byId("Sorties", req.param("sortieCode"));
            Record c = so == null ? null : s.byId("Customers", so.get("CustomerID"));
            Record bi = c == null ? null : c.kid("BillingInfo");
            return bi == null ? Reply.none() : Reply.object(Node.of("pBillingInfo", bi));
        });
        m.wmr("SaveBillingInfo", ChargeMethods::saveBillingInfo);
        m.raw("GetPaymentOptions", ChargeMethods::paymentOptions);
        m.wmr("CollectSortiePayment", ChargeMethods::collect);
        m.raw("GetDevicesToFollowUpSortie", ChargeMethods::followUpDevices);
        m.wmr("CreateFollowUpSortie", ChargeMethods::createFollowUp);
    }

    // ---- operations (A1.14)

    /** The materials whose Products list the product, as TextValuePair {Text=name, Value=code}. */
    static Reply relevantMaterials(SoapRequest req, Store s)
    {
        List<Node> list = new ArrayList<>();
        for (Record mat : s.table("Materials"))
            if (has(mat.get("Products"), req.param("productCode")))
                list.add(pair(mat.get("Name"), mat.get("Code")));
        return Reply.raw(list);
    }

    /** The reclamations the material is replaced for (names from the Reclamations lookup). */
    static Reply relevantReclamations(SoapRequest req, Store s)
    {
        List<Node> list = new ArrayList<>();
        Record mat = s.byId("Materials", req.param("materialCode") == null ? null : req.param("materialCode").trim());
        if (mat != null)
            for (String code : words(mat.get("Reclamations")))
            {
                Record r = row(s, "Reclamations", "Code", code);
                list.add(pair(r == null ? code : r.get("Name"), code));
            }
        return Reply.raw(list);
    }

    // ---- completing the service (A1.15)

    /** Checks and stores the completed sortie, prices its operations and answers it as pSortie. */
    static Reply completeSortie(SoapRequest req, Store s)
    {
        Record p = req.record("proxy");
        Record so = p == null ? null : s.byId("Sorties", p.get("Code"));
        Reply refused = check(req, so, p == null ? null : p.get("Code"));
        if (refused != null)
            return refused;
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
                if (row(s, "ErrorCodes", "Code", e.get("Code")) == null)
                    return Reply.error("Unknown error code " + e.get("Code") + ".");
        List<String> codes = new ArrayList<>();
        for (Record op : in.kids)
            codes.add(op.get("ClosingCode"));
        List<String> approved = new ArrayList<>();
        Element list = Xml.child(req.element("proxy"), "ApprovedControlLists");
        if (list != null)
            for (Element e : Xml.children(list))
                approved.add(e.getTextContent());
        for (Record c : controlLists(s, codes))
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
                charge = paid ? round(num(mat.get("Price")) * Math.max(1, op.getInt("InventoryItemQuantity"))) : 0;
            }
            Record o = op.copy().set("MaterialCharge", money(charge)).set("LabourCharge", "0.00")
                    .set("Started", local(op.get("Started"))).set("Finished", local(op.get("Finished")));
            if (paid && o.get("Started") != null && o.get("Finished") != null)
                minutes += ChronoUnit.MINUTES.between(Store.parse(o.get("Started")), Store.parse(o.get("Finished")));
            material += charge;
            ops.kids.add(o);
        }
        double labour = round(minutes / 60 * num(tariff.get("LabourPerHour")));
        double trip = material + labour > 0 ? num(tariff.get("Trip")) : 0;
        double vat = round((material + labour + trip) * num(tariff.get("VatRate")));
        Record cost = new Record("Cost").set("Trip", money(trip)).set("Labour", money(labour))
                .set("Material", money(material)).set("Vat", money(vat));
        so.set("IsCompleted", "true").set("Status", "Completed").set("CompletedAt", Store.now())
          .set("DefectNote", p.get("DefectNote").trim()).set("NoteHeaderID", p.get("NoteHeaderID"))
          .set("DriveStartGaugeValue", p.getInt("DriveStartGaugeValue")).set("DriveEndGaugeValue", p.getInt("DriveEndGaugeValue"))
          .set("DriveStartDateTime", local(p.get("DriveStartDateTime"))).set("ActualStartDateTime", local(p.get("ActualStartDateTime")))
          .set("PaidForLabour", money(trip + labour)).set("PaidForVat", money(vat)).set("TaxOnService", tariff.get("VatRate"));
        put(so, ops);
        put(so, cost);
        for (String kid : new String[] { "ErrorCodes", "DeviceDetail", "PlumbingSystemInfo" })
            if (p.kid(kid) != null)
                put(so, p.kid(kid));
        Record device = s.byId("Appliances", so.get("ApplianceID"));
        Record detail = p.kid("DeviceDetail");
        if (device != null && detail != null && detail.get("HeatingType") != null)
            device.set("HeatingType", detail.get("HeatingType"));
        if (device != null && device.get("ActivatedAt") == null && codes.contains("Activation"))
            device.set("ActivatedAt", Store.now()).set("Activator", req.technician().get("Name"));
        return Reply.ok(SortieMethods.sortie(s, so, "ReturnValue").withType("pSortie"))
                .info("Sortie " + so.id() + " is completed. Charges: " + money(material + labour + trip + vat) + " TL.");
    }

    /** The control lists of the seed whose ClosingCodes meet one of the codes. */
    static List<Record> controlLists(Store s, List<String> codes)
    {
        List<Record> found = new ArrayList<>();
        for (Record c : s.table("ControlLists"))
            for (String code : words(c.get("ClosingCodes")))
                if (codes.contains(code) && !found.contains(c))
                    found.add(c);
        return found;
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
        Record so = p == null ? null : s.byId("Sorties", p.get("Code"));
        Reply refused = check(req, so, p == null ? null : p.get("Code"));
        if (refused != null)
            return refused;
        if (!so.is("IsCompleted"))
            return Reply.error("Sortie " + so.id() + " is not completed yet.");
        if (so.is("IsPaymentSaved"))
            return Reply.error("The payment of sortie " + so.id() + " is already collected.");
        Record tariff = s.byId("Tariffs", "Service");
        double material = 0;
        if (so.kid("Operations") != null)
            for (Record op : so.kid("Operations").kids)
                material += num(op.get("MaterialCharge")) + num(op.get("LabourCharge"));
        double labour = round(Math.max(0, num(p.get("PaidForLabour"))));
        double vat = round((material + labour) * num(tariff.get("VatRate")));
        double total = round(material + labour + vat);
        so.set("PaidForLabour", money(labour)).set("PaidForVat", money(vat)).set("Total", money(total))
          .set("WayBillNumber", p.get("WayBillNumber"));
        if (!req.boolParam("requestAuthCode"))
        {
            so.set("Discount", "0").set("DiscountID", null).set("IsCostSaved", "false").set("Authorized", "false");
            return Reply.ok().info("The charges of sortie " + so.id() + " are saved: " + money(total) + " TL.");
        }
        double discount = req.doubleParam("discount", 0);
        String discountId = req.param("discountID");
        if (discount > 0)
        {
            Record d = s.byId("Discounts", discountId);
            if (d == null)
                return Reply.error("Choose the reason of the discount.");
            if (discount > round(total * num(d.get("MaxRate"))))
                return Reply.error("The discount \"" + d.get("Text") + "\" can be at most " + money(round(total * num(d.get("MaxRate")))) + " TL.");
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
        s.table("SMS").add(new Record("SMS").set("Sortie", so.id()).set("Phone", phone).set("Code", code).set("SentAt", Store.now())
                .set("Text", "Service " + so.id() + ": " + money(num(so.get("Total")) - num(so.get("Discount")))
                        + " TL. Your approval code is " + code + "."));
        return code + ":" + seconds;
    }

    /** The amount to collect, the discounts the technician may give and the rights left. */
    static Reply ensureCollection(SoapRequest req, Store s)
    {
        Record so = s.byId("Sorties", req.param("sortieCode"));
        Reply refused = check(req, so, req.param("sortieCode"));
        if (refused != null)
            return refused;
        if (so.get("Total") == null)
            return Reply.error("The charges of sortie " + so.id() + " are not saved yet.");
        Node pc = new Node("ReturnValue").withType("pPaymentConfirmation")
                .add("TotalAmount", money(num(so.get("Total")) - num(so.get("Discount"))))
                .add("DiscountRights", req.technician().getInt("DiscountRights"))
                .add(Node.list("ApplicableDiscounts", "pDiscount", s.table("Discounts")));
        return Reply.ok(pc);
    }

    static Reply phoneNumbers(SoapRequest req, Store s)
    {
        Record so = s.byId("Sorties", req.param("sortieCode"));
        Record c = so == null ? null : s.byId("Customers", so.get("CustomerID"));
        Record a = c == null ? null : c.kid("Address");
        List<String> list = new ArrayList<>();
        if (a != null)
            for (String[] kind : new String[][] { { "M", "MobilePhone" }, { "H", "HomePhone" }, { "W", "WorkPhone" } })
                if (a.get(kind[1]) != null)
                    list.add(kind[0] + ":" + a.get(kind[1]));
        return Reply.strings(list);
    }

    static Reply resendCode(SoapRequest req, Store s)
    {
        Record so = s.byId("Sorties", req.param("sortieCode"));
        Reply refused = check(req, so, req.param("sortieCode"));
        if (refused != null)
            return refused;
        String phone = req.param("phone");
        Record c = s.byId("Customers", so.get("CustomerID"));
        Record a = c == null ? null : c.kid("Address");
        boolean known = phone != null && (phone.equals(so.get("ContactPhone"))
                || (a != null && a.fields.containsValue(phone)));
        if (!known || !phone.startsWith("(5"))
            return Reply.error(phone + " is not a mobile phone of the customer.");
        if (!so.is("IsCostSaved"))
            return Reply.error("The charges of sortie " + so.id() + " are not saved yet.");
        return Reply.okString(sendCode(s, so, phone)).info("A new code was sent to " + phone + ".");
    }

    /** The SMS code the customer gave (checked with its expiry), or a printed receipt uploaded for the sortie. */
    static Reply authorize(SoapRequest req, Store s)
    {
        Record so = s.byId("Sorties", req.param("sortieCode"));
        Reply refused = check(req, so, req.param("sortieCode"));
        if (refused != null)
            return refused;
        if (req.boolParam("receiptUploaded"))
        {
            boolean uploaded = false;
            for (Record f : s.where("Files", "subjectType", "SortiePrintedReceipts"))
                uploaded |= so.id().equals(f.get("subjectId"));
            if (!uploaded)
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
        so.set("Authorized", "true").set("AuthorizedAt", Store.now());
        return Reply.ok().info("The customer approved the charges of sortie " + so.id() + ".");
    }

    // ---- collecting money (A1.18)

    static Reply saveBillingInfo(SoapRequest req, Store s)
    {
        Record c = s.byId("Customers", req.param("customerID"));
        Record in = req.record("billingInfo");
        if (c == null || in == null)
            return Reply.error("Customer " + req.param("customerID") + " was not found.");
        String tax = in.get("TaxNumber", "");
        if (in.is("eBillObligant") && !tax.matches("\\d{10,11}"))
            return Reply.error("The tax number must have 10 (company) or 11 (person) digits.");
        Record bi = new Record("BillingInfo");
        bi.fields.putAll(in.fields);
        for (Record k : in.kids)
            bi.kids.add(k.copy());
        put(c, bi);
        return Reply.ok();
    }

    /** The instalment plans of the bank card for the amount to collect. */
    static Reply paymentOptions(SoapRequest req, Store s)
    {
        Record so = s.byId("Sorties", req.param("sortieCode"));
        double due = so == null ? 0 : num(so.get("Total")) - num(so.get("Discount"));
        List<Node> list = new ArrayList<>();
        for (Record o : s.where("PayOptions", "BankCardID", req.param("bankCardID")))
            list.add(Node.of("pPayOption", o, "ID", "Description", "Instalments", "InterestRate")
                    .add("Amount", money(due * (1 + num(o.get("InterestRate"))))));
        return Reply.raw(list);
    }

    /** Records the payment (Payments table) of the saved and approved charges; ReturnValue: immutable. */
    static Reply collect(SoapRequest req, Store s)
    {
        Record so = s.byId("Sorties", req.param("code"));
        Reply refused = check(req, so, req.param("code"));
        if (refused != null)
            return refused;
        if (!so.is("IsCostSaved"))
            return Reply.error("The charges of sortie " + so.id() + " are not saved yet.");
        if (so.is("IsPaymentSaved"))
            return Reply.error("The payment of sortie " + so.id() + " is already collected.");
        if (!so.is("Authorized"))
            return Reply.error("The customer has not approved the charges of sortie " + so.id() + " yet.");
        Record box = req.record("payBox");
        String method = box == null ? "" : box.get("Method", "");
        double due = round(num(so.get("Total")) - num(so.get("Discount")));
        Record pay = new Record("Payment").set("ID", s.nextId("PAY")).set("Sortie", so.id()).set("Method", method)
                .set("Technician", req.technician().id()).set("CollectedAt", Store.now());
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
                due = round(due * (1 + num(plan.get("InterestRate"))));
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
                ? "A payment link for " + money(due) + " TL was sent to " + pay.get("Phone") + "."
                : money(due) + " TL received for sortie " + so.id() + " (" + pay.id() + ").");
    }

    // ---- follow-up sortie (A1.19)

    static Reply followUpDevices(SoapRequest req, Store s)
    {
        Record so = s.byId("Sorties", req.param("sortieCode"));
        List<Node> list = new ArrayList<>();
        if (so != null)
            for (Record a : s.where("Appliances", "CustomerID", so.get("CustomerID")))
            {
                Record p = row(s, "Products", "Code", a.get("ProductCode"));
                list.add(pair((p == null ? a.get("ProductCode") : p.get("Name")) + " (" + a.get("SerialNumber") + ")", a.id()));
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
        Record so = s.byId("Sorties", req.param("sortieCode"));
        Reply refused = check(req, so, req.param("sortieCode"));
        if (refused != null)
            return refused;
        Record device = s.byId("Appliances", req.param("deviceID"));
        Record type = row(s, "RequestTypes", "Code", req.param("type"));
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
            int taken = 0;
            for (Record o : s.where("Sorties", "TimeSlot", label))
                taken += o.get("PlannedStartDateTime", "").startsWith(day) ? 1 : 0;
            if (taken < slot.getInt("Capacity") && codes.add(day + "/" + label))
                free.add(new Node("SlotInfo").add("DocID", slot.id()).add("UniqueCode", day + "/" + label)
                        .add("StartTime", slot.get("Start") + ":00").add("EndTime", slot.get("End") + ":00")
                        .add("Rating", money(1 - (double) taken / slot.getInt("Capacity"))));
        }
        Record chosen = req.record("slotInfo");
        Record follow = new Record("Sortie").set("Code", s.nextId("S")).set("CustomerID", so.get("CustomerID"))
                .set("ApplianceID", device.id()).set("RequestType", type.get("Code")).set("ServiceRequestType", type.get("Name"))
                .set("RequestDateTime", Store.now()).set("ContactPhone", so.get("ContactPhone"))
                .set("Note", req.param("note")).set("FollowUpOf", so.id()).set("CreatedBy", req.technician().id());
        if (chosen == null && !codes.isEmpty())
            return Reply.ok(free);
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

    /** Refuses an unknown sortie or one of another technician; null when the call may go on. */
    static Reply check(SoapRequest req, Record so, String code)
    {
        if (so == null)
            return Reply.error("Sortie " + code + " was not found.");
        if (!req.technician().id().equals(so.get("Technician")))
            return Reply.error("Sortie " + code + " is not assigned to you.");
        return null;
    }

    /** Replaces the record's nested record of the same name. */
    static void put(Record owner, Record kid)
    {
        owner.kids.removeIf(k -> k.name.equals(kid.name));
        owner.kids.add(kid);
    }

    static Record row(Store s, String lookup, String field, String value)
    {
        Record l = s.lookup(lookup);
        if (l != null && value != null)
            for (Record r : l.kids)
                if (value.equals(r.get(field)))
                    return r;
        return null;
    }

    static Node pair(String text, String value)
    {
        return new Node("TextValuePair").add("Text", text).add("Value", value);
    }

    static List<String> words(String v)
    {
        return v == null || v.trim().isEmpty() ? new ArrayList<>() : Arrays.asList(v.trim().split("[\\s,]+"));
    }

    static boolean has(String list, String word)
    {
        return word != null && words(list).contains(word);
    }

    static double num(String v)
    {
        return v == null || v.isEmpty() ? 0 : Double.parseDouble(v);
    }

    static double round(double v)
    {
        return Math.round(v * 100) / 100.0;
    }

    static String money(double v)
    {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    /** The app sends dates of a proxy as GMT (Utility.toGMTDateTime); kept in local time like the seed's. */
    static String local(String gmt)
    {
        LocalDateTime t = Store.parse(gmt);
        return t == null ? null : Store.format(t.atOffset(ZoneOffset.UTC).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime());
    }
}
