/*
 * Stand-in for com.brirenex.jasperreports.license.LicenseInfo,
 * the maker's report-library extensions. Only the members that the parts call.
 */
package com.brirenex.jasperreports.license;

public class LicenseInfo {
}
