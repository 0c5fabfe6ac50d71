/*
 * Serializes a stream of XML info-set events into XML text on a Writer. The static dump methods
 * call process on an IXmlInfoSet with one visitor until it returns false, and the visitor's
 * callbacks write tags as they arrive. A stack holds two entries for each open element: its
 * written name and a state marker. With these, a start tag gets its '>' only once content follows,
 * and an element with no content is closed as '/>'.
 */
package com.ixderio.lg.interceptor.sdk.helpers;

import com.ixderio.lg.interceptor.sdk.IXmlInfoSet;
import com.ixderio.lg.interceptor.sdk.IXmlInfoSetVisitor;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;

public class DumpXmlVisitor implements IXmlInfoSetVisitor {
	/**
	 * Read once at class load from a system property, with a default of 64. Element text longer
	 * than this may be written as a CDATA section instead of being escaped.
	 */
	private static final int CDATA_THRESHOLD = Integer.getInteger("com.ixderio.lg.interceptor.sdk.xmldump.cdata.threshold", 64).intValue();
	/**
	 * The markers are compared by identity. IS_EMPTY_ELEMENT and HAS_ATTRIBUTES both mean the
	 * start tag is still open, so endElement writes '/>'. HAS_CDATA means '>' was written, so a
	 * closing tag is needed.
	 */
	private static final Object IS_EMPTY_ELEMENT = new Object();
	private static final Object HAS_ATTRIBUTES = new Object();
	private static final Object HAS_CDATA = new Object();
	private static final char MAX_ENTRIES = 128;
	
	private static final String[] ESCAPE_ELEMENTS = buildEscapes(false);
	private static final String[] ESCAPE_ATTRIBUTES = buildEscapes(true);

	public static void dump(OutputStream stream, IXmlInfoSet infoSet) throws Exception {
		// Flushes the writer but leaves the stream open for the caller.
		OutputStreamWriter writer = new OutputStreamWriter(stream, "UTF-8");
		dump(writer, infoSet);
		writer.flush();
	}
	public static void dump(Writer writer, IXmlInfoSet infoSet) throws Exception {
		// Holding the writer's lock for the whole traversal keeps one document's output
		// contiguous. The visitor methods take the same lock again, which is allowed because Java
		// monitors are reentrant.
		synchronized(writer) {
			DumpXmlVisitor visitor = new DumpXmlVisitor(writer);
			while (infoSet.process(visitor)) {
				// keep going
			}
		}
	}
	
	private Writer itsOutput;
	private ArrayList itsStack;
	
	public DumpXmlVisitor(Writer output) {
		itsOutput = output;
		itsStack = new ArrayList();
	}
	public boolean startElement(String localName, String namespaceURI) throws IOException {
		synchronized(itsOutput) {
			// A child arriving means the parent has content, so the parent's start tag is closed
			// and the parent is marked as needing an end tag.
			if (itsStack.size() > 0 && itsStack.get(itsStack.size() - 1) != HAS_CDATA) {
				itsOutput.write(">");
				itsStack.set(itsStack.size() - 1, HAS_CDATA);
			}
			if (namespaceURI == null) {
				itsOutput.write('<');
				itsOutput.write(localName);
				itsStack.add(localName);
			} else {
				// A namespaced element always binds the prefix tns on itself, e.g. <tns:Order
				// xmlns:tns='urn:x'. The prefixed name is stacked so that the end tag matches.
				itsOutput.write("<tns:");
				itsOutput.write(localName);
				itsOutput.write(" xmlns:tns='");
				itsOutput.write(namespaceURI);
				itsOutput.write('\'');
				itsStack.add("tns:" + localName);
			}
			itsStack.add(IS_EMPTY_ELEMENT);
		}
		return true;
	}
	public boolean attribute(String name, String namespaceURI, String value) throws IOException {
		synchronized(itsOutput) {
			if (namespaceURI == null) {
				itsOutput.write(' ');
			} else {
				itsOutput.write(" xmlns:");
				itsOutput.write(name);
				itsOutput.write("='");
				itsOutput.write(namespaceURI);
				itsOutput.write("' ");
				itsOutput.write(name);
				itsOutput.write(":");
			}
			itsOutput.write(name);
			itsOutput.write("='");
			itsOutput.write(escape(value, true));
			itsOutput.write('\'');
			itsStack.set(itsStack.size() - 1, HAS_ATTRIBUTES);
		}
		return true;
	}
	public void cdata(String cdata) throws IOException {
		synchronized(itsOutput) {
			if (itsStack.get(itsStack.size() - 1) != HAS_CDATA) {
				itsOutput.write('>');
			}
			itsOutput.write(escape(cdata, false));
			itsStack.set(itsStack.size() - 1, HAS_CDATA);
		}
	}
	public void endElement() throws IOException {
		synchronized(itsOutput) {
			int index = itsStack.size();
			Object isEmpty = itsStack.remove(--index);
			String localName = (String) itsStack.remove(--index);
			if (isEmpty == HAS_CDATA) {
				itsOutput.write("</");
				itsOutput.write(localName);
				itsOutput.write('>');
			} else {
				itsOutput.write("/>");
			}
		}
	}
	
	/**
	 * Escapes &, <, > and control characters, and both quotes in attribute form, which InterHelpBase's manifest
	 * also uses for element text. Long element text is wrapped in a CDATA section instead.
	 */
	static String escape(String text, boolean isAttribute) {
		if (text == null) {
			return "";
		} else if (!isAttribute && (text.length() > CDATA_THRESHOLD) && (text.indexOf("<![CDATA[") < 0) && (text.indexOf("]]>") < 0)) {
			return "<![CDATA[" + text + "]]>";
		}
		// The buffer is created only at the first character that needs an escape, so text with
		// none is returned as the same instance.
		StringBuffer buffer = null;
		int lastEscapeIndex = 0;
		String[] escapes = isAttribute ? ESCAPE_ATTRIBUTES : ESCAPE_ELEMENTS;
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (ch < MAX_ENTRIES && escapes[ch] != null) {
				if (buffer == null) {
					buffer = new StringBuffer((int) (text.length() * 1.2));
				}
				if (lastEscapeIndex < i) {
					buffer.append(text.substring(lastEscapeIndex, i));
				}
				buffer.append(escapes[ch]);
				lastEscapeIndex = i + 1;
			}
		}
		// lastEscapeIndex stays 0 only when nothing was escaped, because any escape sets it to at
		// least 1. For example, 'a<b' becomes 'a' + '&lt;' + 'b'.
		if (lastEscapeIndex == 0) {
			return text;
		} else {
			if (lastEscapeIndex < text.length()) {
				buffer.append(text.substring(lastEscapeIndex));
			}
			return buffer.toString();
		}
	}
	private static String[] buildEscapes(boolean isAttribute) {
		String[] escapes = new String[MAX_ENTRIES];
		for (char i = 0; i < MAX_ENTRIES; i++) {
			if (i == '&') {
				escapes[i] = "&amp;";
			} else if (i == '<') {
				escapes[i] = "&lt;";
			} else if (i == '>') {
				escapes[i] = "&gt;";
			} else if (isAttribute && (i == '"')) {
				escapes[i] = "&quot;";
			} else if (isAttribute && (i == '\'')) {
				escapes[i] = "&apos;";
			} else if (i < 32 && i != '\t' && (isAttribute || (i != '\n' && i != '\r'))) {
				escapes[i] = "&#" + ((int) i) + ';';
			} else {
				escapes[i] = null;
			}
		}
		return escapes;
	}
}
