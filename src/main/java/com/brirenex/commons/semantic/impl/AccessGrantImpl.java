/*
 * Access grant that adds a principal expression, mapped to an XML element. copyFrom copies the
 * identified-object fields and then the expression, but the expression only when the source is an
 * AccessGrant.
 */
package com.brirenex.commons.semantic.impl;

import com.brirenex.commons.semantic.AccessGrant;
import com.brirenex.commons.semantic.SemanticObject;
import com.brirenex.commons.xml.EasyXML;

public class AccessGrantImpl extends IdentifiedObjectImpl implements
		AccessGrant {

	private String principalExpression;
	
	public AccessGrantImpl() {
		super();
	}

	@EasyXML.MapToElement
	public String getPrincipalExpression() {
		return principalExpression;
	}

	public void setPrincipalExpression(String principalExpression) {
		this.principalExpression = principalExpression;
	}

	public void copyFrom(SemanticObject obj) {
		super.copyFrom(obj);
		if (obj instanceof AccessGrant) {
			AccessGrant grantObj = (AccessGrant) obj;
			this.setPrincipalExpression(grantObj.getPrincipalExpression());
		}
	}
}
