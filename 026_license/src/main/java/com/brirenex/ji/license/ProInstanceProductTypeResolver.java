/*
 * Singleton that works out which marketplace or VM image product type this instance runs as,
 * adding per-product flags to the inherited resolver. The constructor puts the product codes into
 * the inherited mpProductCodes map, then calls super.init() and derives the flags from
 * getProductTypeName. setOverrideProductType recomputes the flags, and the heartbeat name reports
 * VM_IMAGE whenever vmImage is set. The product type name is also exposed as a diagnostic
 * attribute.
 */
package com.brirenex.ji.license;

import com.brirenex.jasperserver.api.engine.jasperreports.util.InstanceProductTypeResolver;
import com.brirenex.jasperserver.api.logging.diagnostic.domain.DiagnosticAttribute;
import com.brirenex.jasperserver.api.logging.diagnostic.helper.DiagnosticAttributeBuilder;
import com.brirenex.jasperserver.api.logging.diagnostic.service.Diagnostic;
import com.brirenex.jasperserver.api.logging.diagnostic.service.DiagnosticCallback;

import java.io.File;
import java.util.Map;

public class ProInstanceProductTypeResolver extends InstanceProductTypeResolver implements Diagnostic {

	private boolean byolMpAmi; // true if on AWS BYOL product
	private boolean proMpAmi; // true if on AWS Hourly Pro product
	private boolean entMpAmi; // true if on AWS Hourly Enterprise product
	/**
	 * Set from the trigger file only when not on EC2, or later through a non-empty override.
	 */
	private boolean vmImage;

	public static String MarketplaceProProductType = "PRO_HOURLY";
	public static String MarketplaceEntProductType = "ENT_HOURLY";
	public static String MarketplaceByolProductType = "BYOL";
	public static String VmImageProductType = "VM_IMAGE";
	public static String VmImageTrigerFile = "/etc/js_vm_image";

	// Product Codes
	private static String proProductCode = "YOUR_PRO_PRODUCT_CODE";
	private static String entProductCode = "YOUR_ENT_PRODUCT_CODE";
	private static String byolProductCode = "YOUR_BYOL_PRODUCT_CODE";


	private static ProInstanceProductTypeResolver instance;
	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized ProInstanceProductTypeResolver getInstance() {
		if (instance == null) {
			instance = new ProInstanceProductTypeResolver();
		}
		return instance;
	}

	// private c'tor enforces Singleton pattern
	private ProInstanceProductTypeResolver() {
		// Codes are keyed by product type name and registered before super.init() runs.
		mpProductCodes.put(MarketplaceProProductType, proProductCode);
		mpProductCodes.put(MarketplaceEntProductType, entProductCode);
		mpProductCodes.put(MarketplaceByolProductType, byolProductCode);

		// Initializes other stuff including setting productTypeName and isEC2
		super.init();

		// marketplace flags on EC2, otherwise detect a VM image by its trigger file
		if (isEC2) {
			// Each flag compares against a different constant, so at most one is true; on EC2 the
			// trigger file is never checked and vmImage stays false.
			byolMpAmi = getProductTypeName().equals(MarketplaceByolProductType);
			proMpAmi = getProductTypeName().equals(MarketplaceProProductType);
			entMpAmi = getProductTypeName().equals(MarketplaceEntProductType);
		} else {
			// Off EC2 the three marketplace flags keep their default false.
			if (new File(VmImageTrigerFile).exists()) {
				vmImage = true;
			}
		}
	}

	public boolean isVmImage() {
		return vmImage;
	}

	@Override
	public String getAwsProductNameForHeartBeat() {
		// A VM image takes precedence over the inherited heartbeat name.
		if(isVmImage()) return VmImageProductType;
		return super.getAwsProductNameForHeartBeat();
	}

	public boolean isByolMpAmi() {
		return byolMpAmi;
	}

	public boolean isProMpAmi() {
		return proMpAmi;
	}

	@Override
	public void setOverrideProductType(String overrideProductType) {
		super.setOverrideProductType(overrideProductType);
		// An empty override leaves the flags untouched. A non-empty one recomputes all four flags:
		// if the resulting type name is BYOL, byolMpAmi becomes true and the other three false,
		// which clears a vmImage flag set earlier from the trigger file.
		if (!overrideProductType.equals("")) {
			byolMpAmi = getProductTypeName().equals(MarketplaceByolProductType);
			proMpAmi = getProductTypeName().equals(MarketplaceProProductType);
			entMpAmi = getProductTypeName().equals(MarketplaceEntProductType);
			vmImage = getProductTypeName().equals(VmImageProductType);
		}
	}

	@Override
	public Map<DiagnosticAttribute, DiagnosticCallback> getDiagnosticData() {
		DiagnosticAttributeBuilder attributeBuilder = new DiagnosticAttributeBuilder();
		// The value is computed each time the callback is invoked, not when the map is built, so
		// it reflects later overrides.
		attributeBuilder.addDiagnosticAttribute("ProductTypeName", new DiagnosticCallback<String>() {
			@Override
			public String getDiagnosticAttributeValue() {
				return getProductTypeName();
			}
		});

		return attributeBuilder.build();
	}

}
