package com.ixderio.lg.interceptor.sdk;

/**
 * 
 * This interface must be implemented by an XML Processor
 */
public interface IXmlInfoSetVisitor {

		/**
		 * This must be called by an IXmlInfoSet in order
		 * to notify that a new element has been found.
		 */
		public boolean startElement(String pNamespace, String pName) throws Exception;
		
		/**
		 * This must be called before the endElement to notify of any attributes.
		 */
		public boolean attribute(String pName, String pLocalName, String pValue)  throws Exception; 
		
		/**
		 * This must be called by an IXmlInfoSet in order 
		 * to notify that a character section is found 
		 */
		public void cdata(String pName) throws Exception;
		
		/**
		 * This must be called by an IXmlInfoSet in order
		 * to notify that the current element has ended.
		 */
		public void endElement() throws Exception;
		
}
