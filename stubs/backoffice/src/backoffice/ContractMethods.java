// Stand-in for the back office (MobileKDTSrvc): contract sales and automatic customer calls.
package backoffice;

/** The SOAP methods of contract sales and automatic customer calls. */
final class ContractMethods
{
    private ContractMethods()
    {
    }

    static void register(Methods m)
    {
    }
}
