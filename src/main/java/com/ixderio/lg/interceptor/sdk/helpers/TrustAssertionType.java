/*
 * Provides three named trust-assertion modes as fixed constants; nothing outside can create more,
 * so callers pick one of DEFAULT, ALWAYS or NEVER.
 */
package com.ixderio.lg.interceptor.sdk.helpers;

/**
 * Class that parameterizes behavior for the Trust Assertion
 */
public class TrustAssertionType {
    public static final TrustAssertionType DEFAULT = new TrustAssertionType("DEFAULT");
	public static final TrustAssertionType ALWAYS = new TrustAssertionType("ALWAYS");
	public static final TrustAssertionType NEVER = new TrustAssertionType("NEVER");

	private String itsName;

	/**
	 * Private, so the three constants above are the only instances; the name is used only by
	 * toString.
	 */
	private TrustAssertionType(String name) { itsName = name;}
	public String toString() { return itsName;}
}
