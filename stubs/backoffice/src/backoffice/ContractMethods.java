// Stand-in for the back office (MobileKDTSrvc): contract sales and automatic customer calls.
package backoffice;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * The SOAP methods of contract sales and automatic customer calls.
 * Prices come from the SLA lookups: an SLA is sold for the products of ServiceLevelAgreementProducts,
 * at the TotalPrice of its PaymentPlans (Method PaidCash = Price, CC = CCPrice; one stands in for a
 * missing other) whose AgeStart..AgeEnd holds the appliance's age in years. Sales and open offers are
 * records of the Contracts table (ApplianceID, Status, prices, a nested SLA). The IVR is played here:
 * a call's answer is its customer's CallAnswer (an AutoCallResult name; none = NoAnswer), an
 * auto-renewal approval the customer's RenewalConsent.
 */
final class ContractMethods
{
    /** How long the IVR rings a customer; the app polls every 10 s within it. */
    private static final int RING_SECONDS = 60;

    private ContractMethods()
    {
    }

    static void register(Methods m)
    {
        m.raw("GetMaxWarrantyWarning", ContractMethods::maxWarrantyWarning);
        m.raw("GetEligibleContracts", ContractMethods::eligibleContracts);
        m.wmr("EvaluateContractSales", ContractMethods::evaluate);
        m.wmr("RequestAutoRenewalAuth", ContractMethods::requestAutoRenewal);
        m.wmr("CheckAutoRenewalAuth", ContractMethods::checkAutoRenewal);
        m.wmr("DoContractSales", ContractMethods::sell);
        m.wmr("AutoCallCustomer", ContractMethods::autoCall);
        m.raw("QueryAutoCallResult", ContractMethods::autoCallResult);
        // a paybox with ContractPays collects contracts (cash and card totals); the charges area answers for the sortie's own charges
        Handler charges = m.find("EnsureCollection");
        m.wmr("EnsureCollection", (req, s) -> pays(req) == null ? charges.handle(req, s)
                : ChargeMethods.confirmation(req, s, due(s, req, "Price")));
        Handler options = m.find("GetPaymentOptions");
        m.raw("GetPaymentOptions", (req, s) -> pays(req) == null ? options.handle(req, s)
                : ChargeMethods.options(req, s, due(s, req, "CCPrice")));
    }

    private static Record pays(SoapRequest req)
    {
        Record pb = req.record("paybox");
        return pb == null || pb.kid("ContractPays") == null || pb.kid("ContractPays").kids.isEmpty() ? null : pb.kid("ContractPays");
    }

    /** The contracts' total (Price, or CCPrice) less their discounts; refuses the call when one can't be sold. */
    private static double due(Store s, SoapRequest req, String price)
    {
        Record so = s.byId("Sorties", req.param("sortieCode"));
        Record a = so == null ? null : s.byId("Appliances", so.get("ApplianceID"));
        double total = 0;
        for (Record pay : pays(req).kids)
        {
            Record c = a == null ? null : offer(s, a, pay.get("SlaId"));
            if (c == null)
                throw new Reply.Refusal("The contracts can't be sold for the appliance of sortie " + req.param("sortieCode") + ".");
            total += c.num(price) - pay.num("Discount");
        }
        return total;
    }

    /** The valid contract that covers the appliance longest, as a warning; none without one. */
    static Reply maxWarrantyWarning(SoapRequest req, Store s)
    {
        return Reply.primitive(s.where("Contracts", "ApplianceID", req.param("applianceID")).stream()
                .filter(c -> "Valid".equals(c.get("Status")) && c.get("EndDate") != null).max(Comparator.comparing(c -> c.get("EndDate")))
                .map(c -> "This appliance is under contract " + c.id() + " (" + c.kid("SLA").get("Name") + ") until "
                        + c.get("EndDate").substring(0, 10) + "; a new contract extends its warranty from then on.").orElse(null));
    }

    /** The SLAs sold for the appliance, priced for it. */
    static Reply eligibleContracts(SoapRequest req, Store s)
    {
        Record a = s.byId("Appliances", req.param("applianceID"));
        return Reply.raw(s.lookup("ServiceLevelAgreements").kids.stream().map(row -> a == null ? null : sla(s, a, row.id()))
                .filter(Objects::nonNull).map(sla -> Node.of("pSLA", sla)).toList());
    }

    /** The basket priced for the appliance: one open contract per SLA ID; the first continues openContractID. */
    static Reply evaluate(SoapRequest req, Store s)
    {
        Record a = s.byId("Appliances", req.param("applianceID"));
        if (a == null)
            return Reply.error("Appliance " + req.param("applianceID") + " was not found.");
        String openID = req.param("openContractID");
        if (openID != null && !isOpen(s.byId("Contracts", openID), a))
            return Reply.error("Contract " + openID + " is not an open contract of this appliance.");
        Node list = new Node("ReturnValue").withType("ArrayOfPContract");
        for (String type : req.list("contractTypes"))
        {
            Record c = offer(s, a, type);
            if (c == null)
                return Reply.error("Contract type " + type + " can't be sold for this appliance.");
            list.add(Node.of("pContract", c.set("ID", list.children.isEmpty() ? openID : null)));
        }
        return Reply.ok(list);
    }

    static Reply requestAutoRenewal(SoapRequest req, Store s)
    {
        Record so = req.own(s, "Sorties", req.param("sortieCode"));
        String phone = req.param("phone");
        if (phone == null || !phone.startsWith("(5"))
            return Reply.error("The approval SMS needs a mobile phone number.");
        Record r = new Record("AutoRenewalAuth").set("ID", s.nextId("AR")).set("SortieCode", so.id())
                .set("CustomerID", so.get("CustomerID")).set("Phone", phone);
        s.table("AutoRenewalAuths").add(r);
        return Reply.okString(r.id()).info("The approval SMS has been sent to " + phone + ".");
    }

    /** Approved once the customer's RenewalConsent says so. */
    static Reply checkAutoRenewal(SoapRequest req, Store s)
    {
        Record r = s.byId("AutoRenewalAuths", req.param("id"));
        if (r == null)
            return Reply.error("Authorisation request " + req.param("id") + " was not found.");
        Record c = s.byId("Customers", r.get("CustomerID"));
        boolean approved = c != null && c.is("RenewalConsent");
        r.set("Approved", approved);
        return Reply.ok(Node.typed("xsd:boolean", approved)).info(approved
                ? "The customer has approved automatic renewal." : "The customer hasn't approved automatic renewal yet.");
    }

    /** Sells the paybox's ContractPays: Valid when paid (cash/card), Open while a payment link waits. */
    static Reply sell(SoapRequest req, Store s)
    {
        Record so = req.own(s, "Sorties", req.param("sortieCode"));
        Record a = s.byId("Appliances", req.param("productInstanceID"));
        Record pb = req.record("paybox"), pays = pays(req);
        if (a == null)
            return Reply.error("Appliance " + req.param("productInstanceID") + " was not found.");
        if (pays == null || pb.get("Method") == null)
            return Reply.error("There is no contract or no payment method to collect.");
        String method = pb.get("Method");
        boolean paid = method.equals("PaidCash") || method.equals("CC");
        Record pan = pb.kid("Pan");
        if (method.equals("CC") && (pan == null || pan.get("Number", "").trim().isEmpty()))
            return Reply.error("The card number is missing.");
        String auth = pb.get("AutoRenewAuthID");
        Record ar = s.byId("AutoRenewalAuths", auth);
        if (auth != null && (ar == null || !ar.is("Approved")))
            return Reply.error("The customer hasn't approved automatic renewal.");
        double discount = pb.num("DiscountAmount");
        List<Record> sold = new ArrayList<>();
        for (Record pay : pays.kids)
        {
            Record c = offer(s, a, pay.get("SlaId"));
            Record old = pay.get("Id") == null ? null : s.byId("Contracts", pay.get("Id"));
            if (c == null || (pay.get("Id") != null && !isOpen(old, a)))
                return Reply.error("Contract " + pay.get("Id", pay.get("SlaId")) + " can't be sold for this appliance.");
            if (old != null)
                s.table("Contracts").remove(old);
            c.set("ID", old != null ? old.id() : s.nextId("K")).set("Status", paid ? "Valid" : "Open")
                    .set("SortieCode", so.id()).set("PaymentMethod", method).set("AutoRenewal", auth != null);
            if (paid)
            {
                LocalDateTime start = LocalDateTime.now();
                c.set("PaidAmount", Math.max(0, c.num(method.equals("CC") ? "CCPrice" : "Price") - discount))
                        .set("StartDate", Store.format(start))
                        .set("EndDate", Store.format(start.plusMonths(c.kid("SLA").getInt("Duration"))));
                discount = 0;
            }
            s.table("Contracts").add(c);
            sold.add(c);
            if (so.kid("Agreement") != null && c.id().equals(so.kid("Agreement").id()))
                so.put(c.copy("Agreement"));
        }
        Reply r = Reply.ok(Node.list("ReturnValue", "pContract", sold).withType("ArrayOfPContract"));
        for (Record c : sold)
            r.info("Contract " + c.id() + " (" + c.kid("SLA").get("Name") + "): " + (paid ? "paid." : "the payment link has been sent."));
        return r;
    }

    /** Starts the IVR call of the sortie's contact phone: ReturnValue "callId|ring seconds". */
    static Reply autoCall(SoapRequest req, Store s)
    {
        Record so = req.own(s, "Sorties", req.param("code"));
        if (so.get("ContactPhone", "").isEmpty())
            return Reply.error("Sortie " + so.id() + " has no contact phone to call.");
        Record call = new Record("AutoCall").set("ID", s.nextId("AC")).set("SortieCode", so.id())
                .set("Phone", so.get("ContactPhone")).set("Minutes", req.intParam("minutes", 0))
                .set("Result", "Processing");
        s.table("AutoCalls").add(call);
        return Reply.okString(call.id() + "|" + RING_SECONDS);
    }

    /** Processing until the first query after the call started; then the customer's answer, kept on the sortie. */
    static Reply autoCallResult(SoapRequest req, Store s)
    {
        Record call = s.byId("AutoCalls", req.param("id"));
        if (call == null)
            return Reply.none();
        if (call.get("Result").equals("Processing"))
        {
            Record so = s.byId("Sorties", call.get("SortieCode"));
            Record c = s.byId("Customers", so.get("CustomerID"));
            call.set("Result", c == null ? "NoAnswer" : c.get("CallAnswer", "NoAnswer"));
            so.set("CallResult", call.get("Result"));
        }
        return Reply.primitive(call.get("Result"));
    }

    // ---- prices

    private static boolean isOpen(Record c, Record a)
    {
        return c != null && "Open".equals(c.get("Status")) && a.id().equals(c.get("ApplianceID"));
    }

    /** An open contract of the SLA for the appliance, priced for its age; null when it can't be sold. */
    private static Record offer(Store s, Record a, String slaId)
    {
        Record sla = sla(s, a, slaId);
        if (sla == null)
            return null;
        Record c = new Record("pContract").set("Status", "Open").set("ApplianceID", a.id())
                .set("Price", sla.get("Price")).set("CCPrice", sla.get("CCPrice")).set("PricingAge", age(a)).set("Discount", 0);
        c.kids.add(sla);
        return c;
    }

    /** The SLA row with the appliance's Price and CCPrice; null when not sold for it. */
    private static Record sla(Store s, Record a, String id)
    {
        Double cash = price(s, a, id, "PaidCash");
        Double cc = price(s, a, id, "CC");
        Record row = s.row("ServiceLevelAgreements", "ID", id);
        if (row == null || cash == null && cc == null)
            return null;
        return row.copy("SLA").set("Price", cash == null ? cc : cash).set("CCPrice", cc == null ? cash : cc)
                .set("AutoRenewal", row.is("AutoRenewal"));
    }

    /** The plan price of the SLA for the appliance's product and age by the method; null when none. */
    private static Double price(Store s, Record a, String slaId, String method)
    {
        boolean forProduct = s.lookup("ServiceLevelAgreementProducts").kids.stream()
                .anyMatch(p -> p.get("SLAID").equals(slaId) && p.get("ProductCode").equals(a.get("ProductCode")));
        int age = age(a);
        for (Record link : s.lookup("ServiceLevelAgreementPaymentPlans").kids)
            for (Record plan : s.lookup("PaymentPlans").kids)
                if (forProduct && link.get("SLAID").equals(slaId) && plan.id().equals(link.get("PaymentPlanID"))
                        && method.equals(plan.get("Method")) && plan.getInt("AgeStart") <= age && age <= plan.getInt("AgeEnd"))
                    return Double.valueOf(plan.get("TotalPrice").replace(".", "").replace(',', '.'));
        return null;
    }

    /** Whole years since the appliance was activated. */
    private static int age(Record a)
    {
        LocalDateTime at = Store.parse(a.get("ActivatedAt"));
        return at == null ? 0 : (int) ChronoUnit.YEARS.between(at, LocalDateTime.now());
    }
}
