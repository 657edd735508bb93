// Stand-in for the back office (MobileKDTSrvc): receipts, device history, product documents, Z reports, bonus data, replaced parts and return orders.
package backoffice;

/** The SOAP methods of receipts, device history, product documents, Z reports, bonus data, replaced parts and return orders. */
final class PrintMethods
{
    private PrintMethods()
    {
    }

    static void register(Methods m)
    {
    }
}
