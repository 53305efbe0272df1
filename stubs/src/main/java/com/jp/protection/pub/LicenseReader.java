/*
 * Stand-in for com.jp.protection.pub.LicenseReader,
 * the outside licence library (it never finds a valid licence). Only the members that the parts call.
 */
package com.jp.protection.pub;

public class LicenseReader {
}
