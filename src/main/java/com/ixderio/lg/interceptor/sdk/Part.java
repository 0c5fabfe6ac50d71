package com.ixderio.lg.interceptor.sdk;

import java.util.Arrays;
import java.util.Map;

/**
 * A content entity with its content type, encoding and ID.
 */
public abstract class Part {

	/**
	 * This subclass property specifies the standard mime content type of the associated subpart.
	 * @return The standard mime content type of the subpart.
	 */
	public abstract String getContentType();

	/**
	 * This subclass property specifies the standard mime content encoding of the subpart.
	 * @return String The standard mime content encoding of the subpart.
	 */
	public abstract String getContentEncoding();

	/**
	 * This subclass property specifies the content-ID of the associated subpart.
	 * @return The content-ID of the subpart.
	 */
	public abstract String getContentID();

	/**
	 * This subclass property specifies the size of the subpart content.
	 */
	public abstract long getContentSize();

	/**
	 * @return The meta-data of this part; null by default.
	 */
	public Map getMetaData() {
		// Subclasses override this to expose metadata.
		return null;
	}

	/**
	 * @return A part whose content can be captured.
	 */
	public abstract Part mustCapture();

	/**
	 * This method writes the Part content to a content object.
	 * @param content The content object used to consume the Part.
	 * @throws Exception If the content cannot be written.
	 */
	public abstract void writeContentTo(IPartContent content) throws Exception;

	/**
	 * Releases the content held by this part.
	 */
	public abstract void release();

	/**
	 * Two parts are equal if and only if their content type, content encoding, and content ID are equal.
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Part)) {
			return false;
		}
		Part that = (Part)obj;
		if (!equals(this.getContentType(), that.getContentType())) {
			return false;
		}
		if (!equals(this.getContentEncoding(), that.getContentEncoding())) {
			return false;
		}
		if (!equals(this.getContentID(), that.getContentID())) {
			return false;
		}
		return true;
	}

	/**
	 * Hashes the content type, content encoding, and content ID, so equal parts hash alike.
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		return Arrays.hashCode(new Object[] { getContentType(), getContentEncoding(), getContentID() });
	}

	/**
	 * Two nulls compare equal; a null and a non-null value do not.
	 */
	private static boolean equals(Object obj1, Object obj2) {
		if (obj1 == obj2) {
			return true;
		}
		if (obj1 == null) {
			return false;
		}
		return obj1.equals(obj2);
	}
}
