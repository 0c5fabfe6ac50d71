package com.ixderio.lg.interceptor.sdk;

/**
 * This interface should be implemented by a content object in order to be
 * able to interface with an XML processor.
 */
public interface IXmlInfoSet {

		/**
		 *
		 * Tells the content object to process itself
		 * using the provided visitor.
		 */
		public boolean process(IXmlInfoSetVisitor pVisitor) throws Exception;
	
}
