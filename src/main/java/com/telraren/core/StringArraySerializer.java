package com.telraren.core;

import java.lang.reflect.Array;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

// A String[] parameter in the .NET (ASMX) form: <name><string>a</string><string>b</string></name>
public class StringArraySerializer
{
    public PropertyInfo ToPropertyInfo(String name, String[] values)
    {
        return toPropertyInfo(name, "ArrayOfString", "string", values);
    }

    // values: an array of any element type, each value written as an itemName element
    static PropertyInfo toPropertyInfo(String name, String arrayType, String itemName, Object values)
    {
        PropertyInfo info = new PropertyInfo();
        info.setName(name);
        info.setNamespace(XSoapEngine.NAMESPACE);
        if (values != null)
        {
            SoapObject array = new SoapObject(XSoapEngine.NAMESPACE, arrayType);
            for (int i = 0; i < Array.getLength(values); i++)
                array.addProperty(itemName, Array.get(values, i));
            info.setValue(array);
        }
        return info;
    }
}
