/*
 * Exposes an OperatorDefinition to JAXB as a "function" element whose only mapped property is the
 * operator's name.
 */
package com.brirenex.ji.jaxrs.adhoc;

import com.brirenex.commons.dataset.expr.OperatorDefinition;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "function")
public class JsonOperatorDefinition {
    private OperatorDefinition opDef;

    @XmlElement
    public String getName() {
        // The name is read from the wrapped definition on each call, so an instance made through
        // the private constructor has a null opDef here.
        return opDef.getName();
    }


    /** JAXB asks for a no-argument constructor; these are only written. */
    private JsonOperatorDefinition() {
    }

    public JsonOperatorDefinition(OperatorDefinition opDef) {
        this.opDef = opDef;
    }
}
