/*
 * Stand-in for com.brirenex.jasperserver.api.engine.jasperreports.util.InstanceProductTypeResolver,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.engine.jasperreports.util;

import java.util.HashMap;
import java.util.Map;

public class InstanceProductTypeResolver {

    protected Map<String, String> mpProductCodes = new HashMap<String, String>();
    protected boolean isEC2;
    private String productTypeName = "";
    private String overrideProductType = "";

    protected InstanceProductTypeResolver() {
    }

    /**
     * The stand-in does no instance detection: it reports an instance that is not on EC2, so no
     * marketplace product type applies.
     */
    protected void init() {
        isEC2 = false;
        productTypeName = "";
    }

    public String getProductTypeName() {
        return isOverriding() ? overrideProductType : productTypeName;
    }

    public void setOverrideProductType(String productTypeName) {
        this.overrideProductType = productTypeName == null ? "" : productTypeName;
    }

    public boolean isOverriding() {
        return overrideProductType.length() > 0;
    }

    public boolean isEC2() {
        return isEC2;
    }

    public boolean isMpAmi() {
        return isEC2 && mpProductCodes.containsKey(getProductTypeName());
    }
}
