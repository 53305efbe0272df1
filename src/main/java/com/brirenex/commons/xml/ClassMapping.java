package com.brirenex.commons.xml;

/**
 * Ties an XML element name to a class, and optionally to the (prototype) bean that creates its
 * instances when read.
 */
public class ClassMapping {

    private String beanName;
    private String fullClassName;
    private String elementName;

    public ClassMapping() {
    }

    public ClassMapping(String elementName, String fullClassName, String beanName) {
        this.elementName = elementName;
        this.fullClassName = fullClassName;
        this.beanName = beanName;
    }

    public String getBeanName() {
        return beanName;
    }

    public void setBeanName(String beanName) {
        this.beanName = beanName;
    }

    public String getFullClassName() {
        return fullClassName;
    }

    public void setFullClassName(String fullClassName) {
        this.fullClassName = fullClassName;
    }

    public String getElementName() {
        return elementName;
    }

    public void setElementName(String elementName) {
        this.elementName = elementName;
    }
}
