// Small stand-in for ksoap2-android, written for this app because no registry serves that library.
package org.ksoap2.serialization;

import java.util.ArrayList;

// A complex SOAP value: an ordered list of named properties. Requests are built from it and replies
// are parsed into it (see SoapSerializationEnvelope).
public class SoapObject
{
    private final String namespace;
    private final String name;
    final ArrayList<PropertyInfo> properties = new ArrayList<PropertyInfo>();

    public SoapObject(String namespace, String name)
    {
        this.namespace = namespace;
        this.name = name;
    }

    public String getNamespace()
    {
        return namespace;
    }

    public String getName()
    {
        return name;
    }

    public SoapObject addProperty(String name, Object value)
    {
        PropertyInfo info = new PropertyInfo();
        info.name = name;
        info.value = value;
        return addProperty(info);
    }

    public SoapObject addProperty(PropertyInfo info)
    {
        properties.add(info);
        return this;
    }

    // Adds a child element named (and namespaced) after the object itself
    public SoapObject addSoapObject(SoapObject soapObject)
    {
        PropertyInfo info = new PropertyInfo();
        info.name = soapObject.getName();
        info.namespace = soapObject.getNamespace();
        info.value = soapObject;
        return addProperty(info);
    }

    public int getPropertyCount()
    {
        return properties.size();
    }

    public Object getProperty(int index)
    {
        return properties.get(index).value;
    }

    private PropertyInfo find(String name)
    {
        for (PropertyInfo info : properties)
        {
            if (info.name.equals(name))
                return info;
        }
        return null;
    }

    public boolean hasProperty(String name)
    {
        return find(name) != null;
    }

    // null when there is no such property
    public Object getProperty(String name)
    {
        PropertyInfo info = find(name);
        return info == null ? null : info.value;
    }

    // null when there is no such property; an empty primitive for a nil or complex value
    public Object getPrimitiveProperty(String name)
    {
        PropertyInfo info = find(name);
        if (info == null)
            return null;
        if (info.value == null || info.value instanceof SoapObject)
            return new SoapPrimitive(info.namespace, name, "");
        return info.value;
    }

    // "anyType{}" when empty, else "name{prop=value; ...}"
    public String toString()
    {
        if (properties.isEmpty())
            return "anyType{}";

        StringBuilder sb = new StringBuilder(name).append('{');
        for (PropertyInfo info : properties)
            sb.append(info.name).append('=').append(info.value).append("; ");
        return sb.append('}').toString();
    }
}
