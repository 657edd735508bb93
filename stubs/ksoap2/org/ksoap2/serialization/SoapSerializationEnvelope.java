// Small stand-in for ksoap2-android, written for this app because no registry serves that library.
package org.ksoap2.serialization;

import java.io.IOException;
import java.util.ArrayList;

import org.ksoap2.SoapFault;
import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

// SOAP 1.1 envelope: writes the request (headerOut + the output SoapObject) and reads the reply into bodyIn
public class SoapSerializationEnvelope
{
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    public static final String XSD = "http://www.w3.org/2001/XMLSchema";

    // .NET (ASMX) style; the only style written here: no SOAP encoding attributes, method in a default namespace
    public boolean dotNet;
    public Element[] headerOut;
    // The first Body child of the reply as a SoapObject, or a SoapFault
    public Object bodyIn;

    private Object bodyOut;
    private final ArrayList<Mapping> mappings = new ArrayList<Mapping>();

    private static class Mapping
    {
        String namespace;
        String name;
        Class<?> clazz;
        Marshal marshal;
    }

    // Only SOAP 1.1 (version 110) is written
    public SoapSerializationEnvelope(int version)
    {
    }

    public void setOutputSoapObject(Object soapObject)
    {
        bodyOut = soapObject;
    }

    // Only kept: the app builds its out-parameter stubs itself from the SoapObjects of the reply
    public void addMapping(String namespace, String name, Class<?> clazz)
    {
        addMapping(namespace, name, clazz, null);
    }

    // Values that are instances of clazz are written by the marshal, with xsi:type namespace:name
    public void addMapping(String namespace, String name, Class<?> clazz, Marshal marshal)
    {
        Mapping mapping = new Mapping();
        mapping.namespace = namespace;
        mapping.name = name;
        mapping.clazz = clazz;
        mapping.marshal = marshal;
        mappings.add(mapping);
    }

    public void write(XmlSerializer writer) throws IOException
    {
        writer.setPrefix("i", XSI);
        writer.setPrefix("d", XSD);
        writer.setPrefix("v", ENV);
        writer.startTag(ENV, "Envelope");

        if (headerOut != null && headerOut.length > 0)
        {
            writer.startTag(ENV, "Header");
            for (Element element : headerOut)
            {
                writer.setPrefix("", element.getNamespace());
                element.write(writer);
            }
            writer.endTag(ENV, "Header");
        }

        writer.startTag(ENV, "Body");
        SoapObject request = (SoapObject) bodyOut;
        writer.setPrefix("", request.getNamespace());
        writer.startTag(request.getNamespace(), request.getName());
        writeProperties(writer, request);
        writer.endTag(request.getNamespace(), request.getName());
        writer.endTag(ENV, "Body");

        writer.endTag(ENV, "Envelope");
        writer.flush();
    }

    private void writeProperties(XmlSerializer writer, SoapObject owner) throws IOException
    {
        for (PropertyInfo info : owner.properties)
        {
            String namespace = info.namespace != null ? info.namespace : owner.getNamespace();
            writer.startTag(namespace, info.name);
            writeValue(writer, info.name, info.value);
            writer.endTag(namespace, info.name);
        }
    }

    private void writeValue(XmlSerializer writer, String elementName, Object value) throws IOException
    {
        if (value == null)
        {
            writer.attribute(XSI, "null", "true");
            return;
        }

        if (value instanceof SoapObject)
        {
            SoapObject soapObject = (SoapObject) value;
            // An element named after its object (addSoapObject) needs no type
            if (!soapObject.getName().equals(elementName))
                writeType(writer, soapObject.getNamespace(), soapObject.getName());
            writeProperties(writer, soapObject);
            return;
        }

        for (Mapping mapping : mappings)
        {
            if (mapping.marshal != null && mapping.clazz.isInstance(value))
            {
                writeType(writer, mapping.namespace, mapping.name);
                mapping.marshal.writeInstance(writer, value);
                return;
            }
        }

        String type = value instanceof Integer ? "int"
                : value instanceof Long ? "long"
                : value instanceof Boolean ? "boolean"
                : "string";
        writeType(writer, XSD, type);
        writer.text(value.toString());
    }

    private void writeType(XmlSerializer writer, String namespace, String name) throws IOException
    {
        // The request's namespace is the default one inside the Body
        String prefix = namespace.equals(((SoapObject) bodyOut).getNamespace()) ? "" : writer.getPrefix(namespace, true);
        writer.attribute(XSI, "type", prefix == null || prefix.length() == 0 ? name : prefix + ":" + name);
    }

    // Reads a SOAP 1.1 reply; the parser must have namespace processing on
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, ENV, "Envelope");
        parser.nextTag();
        if (parser.getEventType() == XmlPullParser.START_TAG && ENV.equals(parser.getNamespace())
                && "Header".equals(parser.getName()))
        {
            skip(parser);
            parser.nextTag();
        }
        parser.require(XmlPullParser.START_TAG, ENV, "Body");

        bodyIn = null;
        if (parser.nextTag() == XmlPullParser.START_TAG)
        {
            if (ENV.equals(parser.getNamespace()) && "Fault".equals(parser.getName()))
                bodyIn = readFault(parser);
            else
                bodyIn = readElement(parser);
        }
    }

    private static void skip(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        int depth = parser.getDepth();
        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != depth)
        {
        }
    }

    private static SoapFault readFault(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        String code = null;
        String text = null;
        while (parser.nextTag() == XmlPullParser.START_TAG)
        {
            if ("faultcode".equals(parser.getName()))
                code = parser.nextText();
            else if ("faultstring".equals(parser.getName()))
                text = parser.nextText();
            else
                skip(parser);
        }
        return new SoapFault(code, text);
    }

    // Reads the element the parser is on, up to its end tag:
    // xsi:nil/xsi:null="true" -> null; child elements -> SoapObject (named after its xsi:type if any,
    // else after the element); no text and no simple xsd type -> empty SoapObject; text -> SoapPrimitive
    private static Object readElement(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        String namespace = parser.getNamespace();
        String name = parser.getName();

        if ("true".equals(parser.getAttributeValue(XSI, "nil")) || "true".equals(parser.getAttributeValue(XSI, "null")))
        {
            skip(parser);
            return null;
        }

        String typeNamespace = namespace;
        String typeName = name;
        String type = parser.getAttributeValue(XSI, "type");
        if (type != null)
        {
            int colon = type.indexOf(':');
            typeNamespace = parser.getNamespace(colon < 0 ? null : type.substring(0, colon));
            typeName = type.substring(colon + 1);
        }

        SoapObject complex = null;
        StringBuilder text = new StringBuilder();
        while (parser.next() != XmlPullParser.END_TAG)
        {
            if (parser.getEventType() == XmlPullParser.START_TAG)
            {
                if (complex == null)
                    complex = new SoapObject(typeNamespace, typeName);
                PropertyInfo info = new PropertyInfo();
                info.namespace = parser.getNamespace();
                info.name = parser.getName();
                info.value = readElement(parser);
                complex.addProperty(info);
            }
            else if (parser.getEventType() == XmlPullParser.TEXT)
            {
                text.append(parser.getText());
            }
        }

        if (complex != null)
            return complex;
        if (text.toString().trim().length() == 0 && !XSD.equals(typeNamespace))
            return new SoapObject(typeNamespace, typeName);
        return new SoapPrimitive(namespace, name, text.toString());
    }
}
