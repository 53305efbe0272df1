/*
 * Stand-in for com.jp.protection.pub.pro.integration.ws.LicensingFacadeWS,
 * the outside licence library (it never finds a valid licence). Only the members that the parts call.
 */
package com.jp.protection.pub.pro.integration.ws;

import com.jp.protection.pub.pro.integration.LicensingFacadeResult;

import dev.entities.Customer;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class LicensingFacadeWS {

    public LicensingFacadeWS(URL url) {
    }

    public LicensingFacadeWS(URL url, String user, String password) {
    }

    protected HashMap prepareMap(Map parameters) {
        return parameters == null ? new HashMap() : new HashMap(parameters);
    }

    /**
     * Every activation refuses: the result never carries success nor licence contents.
     */
    public LicensingFacadeResult activateLicense(byte[] licContents, Customer customer, String oldKey,
                                                 String userId, String hostname, Map extraParams) {
        return new LicensingFacadeResult();
    }
}
