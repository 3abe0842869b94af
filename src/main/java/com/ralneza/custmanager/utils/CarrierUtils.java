/*
 * Holds only a log tag constant and has no methods.
 */
package com.ralneza.custmanager.utils;

public class CarrierUtils {
	
	private static final String SUB_TAG = "[CarrierUtils] ";
	
}
