// Stand-in for the back office (MobileKDTSrvc): a SOAP method implementation.
package backoffice;

/** Answers one SOAP call from the request and the in-memory state (it may change the state). */
@FunctionalInterface
public interface Handler
{
    Reply handle(SoapRequest request, Store store) throws Exception;
}
