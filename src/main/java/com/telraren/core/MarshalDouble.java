/*
 * Registers itself with a ksoap2 envelope so that Double request values are written as xsd:double
 * text via Double.toString, which always uses '.' and may give exponent forms such as 1.0E7.
 */
package com.telraren.core;

import java.io.IOException;

import org.ksoap2.serialization.Marshal;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlSerializer;

// Writes Double request values as xsd:double (locale-independent, '.' as decimal separator)
public class MarshalDouble implements Marshal
{
    public void writeInstance(XmlSerializer writer, Object instance) throws IOException
    {
        writer.text(instance.toString());
    }

    public void register(SoapSerializationEnvelope envelope)
    {
        envelope.addMapping(SoapSerializationEnvelope.XSD, "double", Double.class, this);
    }
}
