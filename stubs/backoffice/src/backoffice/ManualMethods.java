// Stand-in for the back office (MobileKDTSrvc): the last completed sortie, manual sorties and located customers.
package backoffice;

/** The SOAP methods of the last completed sortie, manual sorties and located customers. */
final class ManualMethods
{
    private ManualMethods()
    {
    }

    static void register(Methods m)
    {
    }
}
