// Small stand-in for ksoap2-android, written for this app because no registry serves that library.
package org.ksoap2.serialization;

// One named value of a SoapObject. A null namespace means "the namespace of the owning SoapObject".
public class PropertyInfo
{
    /**
     * Unlike ksoap2's PropertyInfo, this stub has no getters and no type.
     */
    String name;
    String namespace;
    Object value;

    public void setName(String name)
    {
        this.name = name;
    }

    public void setNamespace(String namespace)
    {
        this.namespace = namespace;
    }

    public void setValue(Object value)
    {
        this.value = value;
    }
}
