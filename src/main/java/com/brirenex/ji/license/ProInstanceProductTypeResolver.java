/*
 * Resolves the instance's product type with two extra marketplace types and caches whether the
 * current type is one of them. A single lazily created instance registers both product codes
 * before running the inherited initialization. The two flags are refreshed whenever the type is
 * overridden. It also reports the product type name as a diagnostic attribute.
 */
package com.brirenex.ji.license;

import com.brirenex.jasperserver.api.engine.jasperreports.util.InstanceProductTypeResolver;
import com.brirenex.jasperserver.api.logging.diagnostic.domain.DiagnosticAttribute;
import com.brirenex.jasperserver.api.logging.diagnostic.helper.DiagnosticAttributeBuilder;
import com.brirenex.jasperserver.api.logging.diagnostic.service.Diagnostic;
import com.brirenex.jasperserver.api.logging.diagnostic.service.DiagnosticCallback;

import java.util.Map;

/**
 * Extends InstanceProductTypeResolver with the marketplace product types
 * PRO_HOURLY and BYOL.
 */
public class ProInstanceProductTypeResolver extends InstanceProductTypeResolver implements Diagnostic {

	/**
	 * Set only when the inherited isEC2 flag holds or after a non-empty override; otherwise it
	 * stays false.
	 */
	private boolean isByol = false;
	private boolean isPro = false;
	
	public static String MarketplaceProProductType  = "PRO_HOURLY";
	public static String MarketplaceByolProductType = "BYOL";
	
	private static String proProductCode  = "PRO_PRODUCT_CODE_PLACEHOLDER";
	private static String byolProductCode = "BYOL_PRODUCT_CODE_PLACEHOLDER";
	
	private static ProInstanceProductTypeResolver instance;
    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized ProInstanceProductTypeResolver getInstance() {
        if (instance == null) {
            instance = new ProInstanceProductTypeResolver();
        }
        return instance;
    }
    
    private ProInstanceProductTypeResolver() {
    	// Registered before super.init() so the inherited initialization sees the marketplace
    	// codes.
    	mpProductCodes.put(MarketplaceProProductType, proProductCode);
    	mpProductCodes.put(MarketplaceByolProductType, byolProductCode);
    	super.init();
    	if (isEC2) {
    		isByol = getProductTypeName().equals(MarketplaceByolProductType);
    		isPro = getProductTypeName().equals(MarketplaceProProductType);
    	}
    }
    
    public boolean isByolMpAmi() {
    	return isByol;
    }
    
    public boolean isProMpAmi() {
    	return isPro;
    }
    
    public void setOverrideProductType(String productTypeName) {
    	super.setOverrideProductType(productTypeName);
    	// An empty name leaves both flags as they were.
    	if (!productTypeName.equals("")) {
    		isByol = getProductTypeName().equals(MarketplaceByolProductType);
    		isPro = getProductTypeName().equals(MarketplaceProProductType);
    	}
    }

	public Map<DiagnosticAttribute, DiagnosticCallback> getDiagnosticData() {
		
		DiagnosticAttributeBuilder builder = new DiagnosticAttributeBuilder();
		
        // The callback reads the product type when the diagnostic is queried, so it reflects later
        // overrides.
        builder.addDiagnosticAttribute("ProductTypeName", new DiagnosticCallback<String>(){
                public String getDiagnosticAttributeValue() {
                return getProductTypeName();
            }});
         
        return builder.build();
	}
    
}
