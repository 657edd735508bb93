// Small stand-in for ksoap2-android, written for this app because no registry serves that library.
package org.ksoap2.serialization;

import android.util.Base64;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

// byte[] values as xsd:base64Binary
public class MarshalBase64 implements Marshal
{
    public void writeInstance(XmlSerializer writer, Object instance) throws IOException
    {
        writer.text(Base64.encodeToString((byte[]) instance, Base64.NO_WRAP));
    }

    public void register(SoapSerializationEnvelope envelope)
    {
        envelope.addMapping(SoapSerializationEnvelope.XSD, "base64Binary", byte[].class, this);
    }
}
