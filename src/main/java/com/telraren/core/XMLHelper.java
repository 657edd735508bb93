package com.telraren.core;

import android.util.Log;
import android.util.Pair;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XML files (parameters, messages) in the app-internal files directory (BinaryFileHelper).
 * A file holds one root element whose child elements are the records; a record's
 * columns are its attributes.
 */
public class XMLHelper
{
    public static synchronized void writeToFile(String fileName, String xml)
    {
        BinaryFileHelper.writeToFile(fileName, xml.getBytes(StandardCharsets.UTF_8));
    }

    public static boolean existsXML(String fileName)
    {
        return BinaryFileHelper.exists(fileName);
    }

    public static void createXML(String fileName, String rootElement)
    {
        writeToFile(fileName, "<" + rootElement + "/>");
    }

    /**
     * @return the parsed file, or null when it is missing or unreadable
     */
    public static synchronized Document getDocument(String fileName)
    {
        try
        {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(BinaryFileHelper.getFile(fileName));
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
            result.add(new Pair<String, String>(record.getAttribute(firstAttr), record.getAttribute(secondAttr)));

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
            if (!record.getAttribute(filterAttr).equals(filterValue))
                continue;

            for (String attr : returnAttrs)
                result.add(record.getAttribute(attr));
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
            TransformerFactory.newInstance().newTransformer()
                    .transform(new DOMSource(doc), new StreamResult(BinaryFileHelper.getFile(fileName)));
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
}
