/*
 * Holds a part's content in a byte array given at construction and hands that same array to
 * IPartContent.giveImmutableBytes. The size is taken once from the array length, so it stays after
 * release drops the array. Equality adds a byte-by-byte content comparison to the type, encoding
 * and ID test in Part.
 */
package com.ixderio.lg.interceptor.sdk;

import java.util.Arrays;
import java.util.Map;

/**
 * This built-in implementation of a part stores byte contents using a byte array.
 */
public final class PartBytes extends Part {

	public PartBytes(byte[] bytes, String contentType, String contentEncoding) {
		this(bytes, contentType, contentEncoding, null);
	}

	/**
	 * Content and type are required, while encoding and ID may be null.
	 */
	public PartBytes(byte[] content, String contentType, String contentEncoding, String contentId) {
		if (content == null) throw new IllegalArgumentException("Parameter 'bytes' cannot be null.");
		if (contentType == null) throw new IllegalArgumentException("Parameter 'contentType' cannot be null.");
		itsContentBytes = content;
		itsContentSize = content.length;
		itsContentType = contentType;
		itsContentEncoding = contentEncoding;
		itsContentID = contentId;
	}

	public String getContentType() {
		return itsContentType;
	}

	public String getContentEncoding() {
		return itsContentEncoding;
	}

	public String getContentID() {
		return itsContentID;
	}

	public long getContentSize() {
		return itsContentSize;
	}

	public Map getMetaData() {
		return itsMetaData;
	}

	public void setMetaData(Map metaData) {
		itsMetaData = metaData;
	}

	/**
	 * The content is already in memory, so the part itself is returned.
	 */
	public Part mustCapture() {
		return this;
	}

	public void writeContentTo(IPartContent content) throws Exception {
		content.giveImmutableBytes(itsContentBytes);
	}

	/**
	 * getContentSize keeps reporting the original length after this.
	 */
	public void release() {
        itsContentBytes = null;
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		if (!super.equals(obj)) {
			return false;
		}
		if (!(obj instanceof PartBytes)) {
			return false;
		}
		PartBytes that = (PartBytes)obj;
		// Arrays.equals treats two null arrays as equal, so two released parts with matching type,
		// encoding and ID compare equal.
		return Arrays.equals(this.itsContentBytes, that.itsContentBytes);
	}

	private final int itsContentSize;
	private final String itsContentType;
	private final String itsContentEncoding;
	private final String itsContentID;
	private byte[] itsContentBytes;
	private Map itsMetaData;
}
