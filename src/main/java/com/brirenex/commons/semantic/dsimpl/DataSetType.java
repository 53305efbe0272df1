/*
 * Holds a data set type's element name, template bean name and class name, and turns them into an
 * EasyXML ClassMapping so that elements with that name map to the class.
 */
package com.brirenex.commons.semantic.dsimpl;

import com.brirenex.commons.xml.ClassMapping;

import java.io.Serializable;

public class DataSetType implements Serializable {

	private String typeName;
	private String templateBeanName;
	private String className;
	
	public String getTypeName() {
		return typeName;
	}
	
	public void setTypeName(String elementName) {
		this.typeName = elementName;
	}
	
	public String getTemplateBeanName() {
		return templateBeanName;
	}
	public void setTemplateBeanName(String beanName) {
		this.templateBeanName = beanName;
	}
	
	public String getClassName() {
		return className;
	}
	public void setClassName(String className) {
		this.className = className;
	}
	
	public ClassMapping getEasyXMLClassMapping(){
		// Builds a new mapping on each call; typeName becomes the element name.
		ClassMapping m = new ClassMapping();
		m.setBeanName(this.templateBeanName);
		m.setFullClassName(this.className);
		m.setElementName(this.typeName);
		return m;
	}
}
