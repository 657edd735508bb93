// Stand-in for the back office (MobileKDTSrvc): the day's sorties, the sortie screen's info and customer tabs, start off and the device of a virtual appliance.
package backoffice;

/** The SOAP methods of the day's sorties, the sortie screen's info and customer tabs, start off and the device of a virtual appliance. */
final class SortieMethods
{
    private SortieMethods()
    {
    }

    static void register(Methods m)
    {
    }
}
