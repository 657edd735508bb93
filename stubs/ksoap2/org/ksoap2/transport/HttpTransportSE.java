// Small stand-in for ksoap2-android, written for this app because no registry serves that library.
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

// Posts a SOAP 1.1 envelope over HttpURLConnection and parses the reply into the envelope
public class HttpTransportSE
{
    private final String url;
    private final int timeout;

    // When set, the reply text is kept in responseDump
    public boolean debug;
    /**
     * Only the reply is dumped in this stub, unlike ksoap2's Transport, which also keeps the
     * request text in requestDump when debug is set.
     */
    public String responseDump;

    public HttpTransportSE(String url, int timeout)
    {
        this.url = url;
        this.timeout = timeout;
    }

    public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException, XmlPullParserException
    {
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        KXmlSerializer writer = new KXmlSerializer();
        writer.setOutput(request, "UTF-8");
        envelope.write(writer);
        byte[] requestBytes = request.toByteArray();

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        byte[] reply;
        int status;
        try
        {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("SOAPAction", soapAction);
            connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            connection.setFixedLengthStreamingMode(requestBytes.length);

            OutputStream os = connection.getOutputStream();
            os.write(requestBytes);
            os.close();

            // A SOAP fault comes with status 500; read the error body then
            status = connection.getResponseCode();
            InputStream is = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (is == null)
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage());

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int n; (n = is.read(chunk)) != -1; )
                buffer.write(chunk, 0, n);
            is.close();
            reply = buffer.toByteArray();
        }
        finally
        {
            connection.disconnect();
        }

        if (debug)
            responseDump = new String(reply, "UTF-8");

        KXmlParser parser = new KXmlParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new ByteArrayInputStream(reply), null);
        try
        {
            envelope.parse(parser);
        }
        catch (XmlPullParserException ex)
        {
            if (status >= 400)
                throw new IOException("HTTP " + status + ": not a SOAP reply");
            throw ex;
        }
    }
}
