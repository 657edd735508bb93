package com.telraren.core;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

// An int[] parameter in the .NET (ASMX) form: <name><int>1</int><int>2</int></name>
public class IntegerArraySerializer
{
    public PropertyInfo ToPropertyInfo(String name, int[] values)
    {
        PropertyInfo info = new PropertyInfo();
        info.setName(name);
        info.setNamespace(XSoapEngine.NAMESPACE);
        if (values != null)
        {
            SoapObject array = new SoapObject(XSoapEngine.NAMESPACE, "ArrayOfInt");
            for (int value : values)
                array.addProperty("int", value);
            info.setValue(array);
        }
        return info;
    }
}
