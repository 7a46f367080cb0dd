// Stand-in for ksoap2-android's SoapObject (ksoap2 is not served here): a named XML element whose
// properties are its children, in order.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
    protected String namespace;
    protected String name;
    protected List<PropertyInfo> properties = new ArrayList<PropertyInfo>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    public SoapObject addProperty(PropertyInfo propertyInfo) {
        properties.add(propertyInfo);
        return this;
    }

    /**
     * The type stays null here, whereas ksoap2 sets it from the value's class.
     */
    public SoapObject addProperty(String name, Object value) {
        PropertyInfo propertyInfo = new PropertyInfo();
        propertyInfo.setName(name);
        propertyInfo.setValue(value);
        return addProperty(propertyInfo);
    }

    public int getPropertyCount() {
        return properties.size();
    }

    public PropertyInfo getPropertyInfo(int index) {
        return properties.get(index);
    }

    public Object getProperty(int index) {
        return properties.get(index).getValue();
    }

    // throws when there is no property of that name
    public Object getProperty(String name) {
        PropertyInfo propertyInfo = find(name);
        if (propertyInfo == null) throw new RuntimeException("illegal property: " + name);
        return propertyInfo.getValue();
    }

    public boolean hasProperty(String name) {
        return find(name) != null;
    }

    private PropertyInfo find(String name) {
        for (PropertyInfo propertyInfo : properties) {
            if (propertyInfo.getName().equals(name)) return propertyInfo;
        }
        return null;
    }
}
