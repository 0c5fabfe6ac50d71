package com.ixderio.lg.interceptor.sdk;

import java.io.OutputStream;

/**
 * An Interface representing the content of a message part
 */
public interface IPartContent {

	/**
	 * Set the content of this part.
	 */
	public void giveMutableBytes(byte[] pBytes) throws Exception;

	/**
	 * Sets content from pLength bytes of pBytes starting at pOffset.
	 */
	public void giveMutableBytes(byte[] pBytes, int pOffset, int pLength) throws Exception;

	/**
	 * Immutable variants give content that should not be modified.
	 */
	public void giveImmutableBytes(byte[] pBytes) throws Exception;

	public void giveImmutableBytes(byte[] pBytes, int pOffset, int pLength) throws Exception;

	/**
	 * pIsMutable tells whether the info set may be modified.
	 */
	public void giveXmlInfoSet(IXmlInfoSet pContent, boolean pIsMutable) throws Exception;

	/**
	 * Gets an output stream that the content can be written into.
	 * 
	 * @param pIsHint
	 *            true/false to indicate whether the output stream maybe large
	 * @param pSize
	 *            size of output stream
	 * @throws Exception
	 *             if output stream is not supported
	 * @return OutputStream associated with IPartContent
	 */
	public OutputStream getOutputStream(boolean pIsHint, int pSize) throws Exception;
}
