/*
 * Extends the web-service licensing facade so that each request parameter map built by the
 * superclass also carries this machine's processor count. When LicenseManager.isAwsMpAMI() is
 * true, it also carries an AWS account, instance and region string under the host-name key. The
 * AWS values come from a bean in the statically held application context, so that context must be
 * set before a map is prepared.
 */
package com.brirenex.ji.license;

import com.brirenex.jasperserver.api.common.util.spring.StaticApplicationContext;
import com.brirenex.jasperserver.api.engine.jasperreports.util.AwsEc2MetadataClient;
import com.jp.protection.pub.pro.integration.LicensingFacadeResult;
import com.jp.protection.pub.pro.integration.ws.LicensingFacadeWS;

import dev.entities.Customer;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;

public class LicenseActivationFacade extends LicensingFacadeWS {

    private static final Log log = LogFactory.getLog(LicenseActivationFacade.class);
    public LicenseActivationFacade(URL url) {
		super(url);
	}

	public LicenseActivationFacade(URL url, String usr, String pwd) {
		super(url, usr, pwd);
	}

	@Override
	protected HashMap prepareMap(Map parameters) {
		HashMap result = super.prepareMap(parameters);
        // The cpus entry is always 0; only the cores entry reflects the machine.
        result.put("$com.brirenex.cpus$", 0);
		// Counts logical processors visible to the JVM at call time.
		result.put("$com.brirenex.cores$", Runtime.getRuntime().availableProcessors());
        ApplicationContext applicationContext = StaticApplicationContext.getApplicationContext();
        if (LicenseManager.isAwsMpAMI()) {
            AwsEc2MetadataClient bean = (AwsEc2MetadataClient) applicationContext.getBean("awsEc2MetadataClient", AwsEc2MetadataClient.class);
            if (bean != null) {
                // For example, account 111, instance i-9 and region eu-west-1 give
                // 111_i-9_eu-west-1.
                String awsValue = bean.getAwsAccountId() + "_" + bean.getEc2InstanceId() + "_" + bean.getEc2InstanceRegion();
                // HashMap.put replaces any host name already placed under this key.
                result.put("$hostName$", awsValue);
            }
        }


        return result;
	}


    @Override
    public LicensingFacadeResult activateLicense(byte[] licContents, Customer customer, String oldKey,
                                                 String userId, String hostname, Map extraParams) {
        // The result is returned unchanged; all parameter additions happen in prepareMap.
        LicensingFacadeResult result = super.activateLicense(licContents, customer, oldKey, userId, hostname, extraParams);
        return result;
    }
    }
