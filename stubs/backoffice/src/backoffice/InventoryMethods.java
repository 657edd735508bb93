// Stand-in for the back office (MobileKDTSrvc): stock, transfers, receivings, material orders and van moves.
package backoffice;

/** The SOAP methods of stock, transfers, receivings, material orders and van moves. */
final class InventoryMethods
{
    private InventoryMethods()
    {
    }

    static void register(Methods m)
    {
    }
}
