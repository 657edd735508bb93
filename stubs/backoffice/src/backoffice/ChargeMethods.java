// Stand-in for the back office (MobileKDTSrvc): operations, completing the service, charges, authorisation, collecting money and follow-up sorties.
package backoffice;

/** The SOAP methods of operations, completing the service, charges, authorisation, collecting money and follow-up sorties. */
final class ChargeMethods
{
    private ChargeMethods()
    {
    }

    static void register(Methods m)
    {
    }
}
