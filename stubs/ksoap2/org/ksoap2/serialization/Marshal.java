// Small stand-in for ksoap2-android, written for this app because no registry serves that library.
package org.ksoap2.serialization;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

// Writes request values of one Java type. Replies are not read through marshals: text stays SoapPrimitive.
public interface Marshal
{
    // Writes the element's text; the element and its xsi:type are written by the envelope
    void writeInstance(XmlSerializer writer, Object instance) throws IOException;

    // Calls envelope.addMapping(namespace, typeName, javaClass, this)
    void register(SoapSerializationEnvelope envelope);
}
