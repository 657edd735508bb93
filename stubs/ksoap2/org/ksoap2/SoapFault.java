// Small stand-in for ksoap2-android, written for this app because no registry serves that library.
package org.ksoap2;

import java.io.IOException;

// A SOAP 1.1 <Fault> read from a reply; HttpTransportSE puts it into envelope.bodyIn
public class SoapFault extends IOException
{
    public String faultcode;
    public String faultstring;

    public SoapFault(String faultcode, String faultstring)
    {
        super(faultstring);
        this.faultcode = faultcode;
        this.faultstring = faultstring;
    }
}
