package com.telraren.core;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.ksoap2.serialization.Marshal;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlSerializer;

// Writes java.util.Date request values as xsd:dateTime "yyyy-MM-ddTHH:mm:ss" without a zone, from the
// Date's device-local fields (callers that need GMT pass Utility.toGMTDateTime(date)). Replies are read
// the same way by StubBase (first 19 characters, device-local).
public class MarshalDate implements Marshal
{
    public void writeInstance(XmlSerializer writer, Object instance) throws IOException
    {
        // A new formatter per call, as SimpleDateFormat is not thread-safe; Locale.US keeps ASCII
        // digits. A local time of 14:07:09 is sent as "…T14:07:09" whatever the device zone.
        writer.text(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format((Date) instance));
    }

    public void register(SoapSerializationEnvelope envelope)
    {
        // Once registered on the envelope, every java.util.Date in a request is written by
        // writeInstance.
        envelope.addMapping(SoapSerializationEnvelope.XSD, "dateTime", Date.class, this);
    }
}
