package com.telraren.core;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

// A String[] parameter in the .NET (ASMX) form: <name><string>a</string><string>b</string></name>
public class StringArraySerializer
{
    public PropertyInfo ToPropertyInfo(String name, String[] values)
    {
        PropertyInfo info = new PropertyInfo();
        info.setName(name);
        info.setNamespace(XSoapEngine.NAMESPACE);
        if (values != null)
        {
            SoapObject array = new SoapObject(XSoapEngine.NAMESPACE, "ArrayOfString");
            for (String value : values)
                array.addProperty("string", value);
            info.setValue(array);
        }
        return info;
    }
}
