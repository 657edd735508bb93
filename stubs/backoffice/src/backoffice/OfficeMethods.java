// Stand-in for the back office (MobileKDTSrvc): supervisor dispatch, invoicing, material prices.
package backoffice;

/** The SOAP methods of supervisor dispatch, invoicing, material prices. */
final class OfficeMethods
{
    private OfficeMethods()
    {
    }

    static void register(Methods m)
    {
    }
}
