package com.telraren.core;

import android.util.Log;
import android.util.Pair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XML files (parameters, messages) in the app-internal files directory.
 * A file holds one root element whose child elements are the records; a record's
 * column is its attribute, or else its child element of that name.
 */
public class XMLHelper
{
    private static File getFile(String fileName)
    {
        return new File(ActivityBroker.getInstance().current().getFilesDir(), fileName);
    }

    public static synchronized void writeToFile(String fileName, String xml)
    {
        try
        {
            OutputStream out = new FileOutputStream(getFile(fileName));
            try
            {
                out.write(xml.getBytes("UTF-8"));
            }
            finally
            {
                out.close();
            }
        }
        catch (IOException ex)
        {
            Log.e("XMLHelper", "cannot write " + fileName, ex);
        }
    }

    public static boolean existsXML(String fileName)
    {
        return getFile(fileName).exists();
    }

    public static synchronized void createXML(String fileName, String rootElement)
    {
        try
        {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            doc.appendChild(doc.createElement(rootElement));
            save(doc, fileName);
        }
        catch (Exception ex)
        {
            Log.e("XMLHelper", "cannot create " + fileName, ex);
        }
    }

    /**
     * @return the parsed file, or null when it is missing or unreadable
     */
    public static synchronized Document getDocument(String fileName)
    {
        File file = getFile(fileName);
        if (!file.exists())
            return null;

        try
        {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
        }
        catch (Exception ex)
        {
            Log.e("XMLHelper", "cannot read " + fileName, ex);
            return null;
        }
    }

    public static Element getRootNodeOf(String fileName)
    {
        Document doc = getDocument(fileName);
        return doc == null ? null : doc.getDocumentElement();
    }

    /**
     * @return one (firstAttr, secondAttr) pair per record, empty when the file is missing
     */
    public static ArrayList<Pair<String, String>> readXML(String fileName, String firstAttr, String secondAttr)
    {
        ArrayList<Pair<String, String>> result = new ArrayList<Pair<String, String>>();

        for (Element record : getRecords(fileName))
            result.add(new Pair<String, String>(valueOf(record, firstAttr), valueOf(record, secondAttr)));

        return result;
    }

    /**
     * @return the values of returnAttrs, in that order, of each record whose filterAttr
     *         equals filterValue, one record after the other; empty when nothing matches
     */
    public static Object[] selectDataFromXML(String fileName, String filterAttr, String filterValue,
                                             String... returnAttrs)
    {
        ArrayList<Object> result = new ArrayList<Object>();

        for (Element record : getRecords(fileName))
        {
            if (!valueOf(record, filterAttr).equals(filterValue))
                continue;

            for (String attr : returnAttrs)
                result.add(valueOf(record, attr));
        }

        return result.toArray();
    }

    /**
     * appends a record with the given attributes under the root and saves the document
     */
    @SafeVarargs
    public static synchronized void updateXML(Document doc, String fileName, String elementName,
                                              Pair<String, String>... attributes)
    {
        Element record = doc.createElement(elementName);
        for (Pair<String, String> attribute : attributes)
            record.setAttribute(attribute.first, attribute.second == null ? "" : attribute.second);

        doc.getDocumentElement().appendChild(record);

        try
        {
            save(doc, fileName);
        }
        catch (Exception ex)
        {
            Log.e("XMLHelper", "cannot save " + fileName, ex);
        }
    }

    private static ArrayList<Element> getRecords(String fileName)
    {
        ArrayList<Element> records = new ArrayList<Element>();
        Element root = getRootNodeOf(fileName);
        if (root == null)
            return records;

        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++)
        {
            if (children.item(i).getNodeType() == Node.ELEMENT_NODE)
                records.add((Element) children.item(i));
        }
        return records;
    }

    private static String valueOf(Element record, String name)
    {
        if (record.hasAttribute(name))
            return record.getAttribute(name);

        NodeList children = record.getChildNodes();
        for (int i = 0; i < children.getLength(); i++)
        {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(child.getNodeName()))
                return child.getTextContent();
        }
        return "";
    }

    private static void save(Document doc, String fileName) throws Exception
    {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

        OutputStream out = new FileOutputStream(getFile(fileName));
        try
        {
            transformer.transform(new DOMSource(doc), new StreamResult(out));
        }
        finally
        {
            out.close();
        }
    }
}
