/*
 * Castor XML class descriptor that maps DashboardResource to an element named dashboardResource.
 * The constructor sets only the element name and marks it as not an element definition. The
 * namespace prefix, namespace URI and identity field are never assigned here, so their getters
 * return null.
 */
package com.brirenex.ji.legacy.export.descriptors;

public class DashboardResourceDescriptor extends org.exolab.castor.xml.util.XMLClassDescriptorImpl{
	
	private java.lang.String _nsPrefix;
    private java.lang.String _nsURI;
    private java.lang.String _xmlName;
    private boolean _elementDefinition;
    private org.exolab.castor.xml.XMLFieldDescriptor _identity;
    
    
	public DashboardResourceDescriptor() {
		super();
		_xmlName = "dashboardResource";
        _elementDefinition = false;
	}
	
    public org.exolab.castor.mapping.AccessMode getAccessMode(
    ) {
        return null;
    }

    public org.exolab.castor.mapping.FieldDescriptor getIdentity(
    ) {
        return _identity;
    }

    public java.lang.Class getJavaClass(
    ) {
        return com.brirenex.ji.legacy.export.DashboardResource.class;
    }

    public java.lang.String getNameSpacePrefix(
    ) {
        return _nsPrefix;
    }

    public java.lang.String getNameSpaceURI(
    ) {
        return _nsURI;
    }

    /**
     * Returns the descriptor itself as its own type validator, so validation goes through the
     * behaviour inherited from XMLClassDescriptorImpl.
     */
    public org.exolab.castor.xml.TypeValidator getValidator(
    ) {
        return this;
    }

    public java.lang.String getXMLName(
    ) {
        return _xmlName;
    }

    public boolean isElementDefinition(
    ) {
        return _elementDefinition;
    }

}
