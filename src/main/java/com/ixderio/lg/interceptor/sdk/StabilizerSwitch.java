package com.ixderio.lg.interceptor.sdk;

public class StabilizerSwitch {

	/**
	 * Get the Boolean value for the StabilizerSwitch specified by name. If no value for the switch is found, return false.
	 * @param name of the StabilizerSwitch
	 * @return boolean value of the boolean registered in StabilizerSwitch called name. False if not found.
	 * @throws Exception if the value cannot be obtained from the Analyzer
	 */
	public static boolean getBooleanValue(String name) throws Exception {
		// A value that is present but not a Boolean throws ClassCastException instead of returning
		// false.
		Boolean isTrue = (Boolean) Analyzer.singleton().getStabilizerValue(name);
		if ( null == isTrue ) {
			isTrue = false;
		}
		return isTrue;
	}
}
