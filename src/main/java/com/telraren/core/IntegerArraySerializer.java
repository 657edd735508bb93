package com.telraren.core;

import org.ksoap2.serialization.PropertyInfo;

// An int[] parameter in the .NET (ASMX) form: <name><int>1</int><int>2</int></name>
public class IntegerArraySerializer
{
    public PropertyInfo ToPropertyInfo(String name, int[] values)
    {
        return StringArraySerializer.toPropertyInfo(name, "ArrayOfInt", "int", values);
    }
}
