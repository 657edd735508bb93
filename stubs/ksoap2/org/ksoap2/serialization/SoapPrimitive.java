// Small stand-in for ksoap2-android, written for this app because no registry serves that library.
package org.ksoap2.serialization;

// A text-only element of a reply; toString() gives its text
public class SoapPrimitive
{
    private final String namespace;
    private final String name;
    private final String value;

    public SoapPrimitive(String namespace, String name, String value)
    {
        this.namespace = namespace;
        this.name = name;
        this.value = value;
    }

    public String getNamespace()
    {
        return namespace;
    }

    public String getName()
    {
        return name;
    }

    public String toString()
    {
        return value;
    }
}
