package com.ixderio.lg.interceptor.sdk;

import java.util.Map;

/**
 * Runs compiled XPath expressions over an info set.
 */
public interface IXPathEngine {
	/**
	 * @param pInfoSet to XPath.
	 * @return a Map of name -> value pairs.
	 */
	public Map execute(IXmlInfoSet pInfoSet);
}
