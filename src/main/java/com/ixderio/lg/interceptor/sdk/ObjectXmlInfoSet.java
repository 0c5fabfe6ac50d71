/*
 * Turns one intercepted call into a stream of XML events pushed to an IXmlInfoSetVisitor, one step
 * per process call: a request with its arguments, a reply with its return value and arguments, or
 * a fault with its throwable. The private startElement writes scalars, dates and byte arrays at
 * once, and pushes an IXmlElement onto itsStack for collections, maps, map entries, arrays, remote
 * objects and other objects. While that stack is not empty, process advances its top element, so
 * nested values are written depth-first. An identity map numbers each non-scalar object the first
 * time it is written, so later occurrences become ref attributes and cycles end there. Field and
 * property lists are cached per class in static weak maps.
 */
package com.ixderio.lg.interceptor.sdk;

import com.ixderio.GeneralUtil;
import com.ixderio.lg.interceptor.internal.Settings;
import com.ixderio.sdk.Log;
import com.ixderio.util.B64Code;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.Remote;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * XML info set representation of a method call (request, reply or fault) and of the objects it carries.
 * Call {@link #process(IXmlInfoSetVisitor)} repeatedly until it returns false.
 */
public class ObjectXmlInfoSet implements IXmlInfoSet {

	/**
	 * Read once at class load from a system property; when true, plain objects are written field
	 * by field through FieldsXmlElement instead of through bean getters.
	 */
	private static final boolean itMustUseFields = Boolean.getBoolean("com.ixderio.lg.interceptor.sdk.serializeFields");

	/**
	 * True unless the includeNonSerializable system property is set; while true, a plain object
	 * that is not Serializable gets an id but an empty element.
	 */
	private static final boolean itMustBeSerialiable = !Boolean.getBoolean("com.ixderio.lg.interceptor.sdk.includeNonSerializable");

	/**
	 * SimpleDateFormat is not thread-safe, so each use below is synchronized on it; the pattern
	 * gives local time with milliseconds and a numeric zone offset.
	 */
	private final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

	/**
	 * Loaded by name so that a missing class leaves this null; process then writes a notice
	 * instead of the call.
	 */
	private static final Class itsIdentityMapClass;

	static {
		Class identityMapClass;
		try {
			identityMapClass = Class.forName("java.util.IdentityHashMap");
		} catch (ClassNotFoundException cnfe) { // supports JDKs < 1.4
			identityMapClass = null;
		}
		itsIdentityMapClass = identityMapClass;
	}

	/**
	 * The bean's runtime class name becomes the service attribute, and the method signature
	 * becomes the op attribute.
	 */
	public static ObjectXmlInfoSet createFieldsRequest(Object bean, Method method, Object[] args) {
		return createFieldsRequest(bean.getClass().getName(), GeneralUtil.computeMethodSignature(method), args);
	}

	public static ObjectXmlInfoSet createFieldsRequest(String serviceClass, String operationSignature, Object[] args) {
		return new ObjectXmlInfoSet(MSG_TYPE_REQUEST, serviceClass, operationSignature, null, args);
	}

	public static ObjectXmlInfoSet createFieldsReply(Object bean, Method method, Object retVal, Object[] args) {
		return createFieldsReply(bean.getClass().getName(), GeneralUtil.computeMethodSignature(method), retVal, args);
	}

	public static ObjectXmlInfoSet createFieldsReply(String serviceClass, String operationSignature, Object retVal, Object[] args) {
		return new ObjectXmlInfoSet(MSG_TYPE_REPLY, serviceClass, operationSignature, retVal, args);
	}

	public static ObjectXmlInfoSet createFieldsFault(Object bean, Method method, Throwable error) {
		return createFieldsFault(bean.getClass().getName(), GeneralUtil.computeMethodSignature(method), error);
	}

	/**
	 * The throwable is stored in the return-value slot, where process reads its class and message;
	 * no arguments are kept.
	 */
	public static ObjectXmlInfoSet createFieldsFault(String serviceClass, String operationSignature, Throwable error) {
		return new ObjectXmlInfoSet(MSG_TYPE_FAULT, serviceClass, operationSignature, error, null);
	}

	public void setMaxOutputSize(int numBytes) {
		itsMaxOutputSize = numBytes;
	}

	public int getMaxOutputSize() {
		return itsMaxOutputSize;
	}

	private static final int MSG_TYPE_REQUEST = 0;
	private static final int MSG_TYPE_REPLY = 1;
	private static final int MSG_TYPE_FAULT = 2;

	/**
	 * Indexed by the MSG_TYPE constants to name the root element, e.g. MSG_TYPE_REPLY (1) gives
	 * "reply".
	 */
	private static final String[] MSG_TYPE_TO_STRING = new String[] { "request", "reply", "fault" };

	private final int itsMessageType;
	private final String itsClassImplName;
	private final String itsMethodSignature;
	private final Object itsReturnValue;
	private final Object[] itsArgs;

	private ObjectXmlInfoSet(int msgType, String className, String signature, Object returnValue, Object[] args) {
		itsMessageType = msgType;
		itsClassImplName = className;
		itsMethodSignature = signature;
		itsReturnValue = returnValue;
		itsArgs = args;
	}

	/**
	 * Fire the next event to the visitor.
	 * Call repeatedly until it returns false for there are no more events.
	 * Exceptions from the visitor are propagated.
	 */
	// The first call opens the root element. Afterwards, the element on top of the stack is processed;
	// when the stack is empty, the fault details, the return value or the next argument are written,
	// and once everything has been written the root element is closed and false is returned.
	public boolean process(IXmlInfoSetVisitor visitor) throws Exception {
		// A null stack means the root element has not been opened yet.
		if (itsStack != null) {
			// An empty stack means the previous top-level value is fully written, so the next one
			// is chosen here.
			if (itsStack.size() == 0) {
				// A fault writes class and message as leaf elements and closes the root in this
				// same call.
				if (itsMessageType == MSG_TYPE_FAULT) {
					if (visitor.startElement("class", null)) {
						visitor.cdata (itsReturnValue.getClass ().getName());
						visitor.endElement();
					}
					if (visitor.startElement("message", null)) {
						visitor.cdata (((Throwable)itsReturnValue).getMessage());
						visitor.endElement();
					}
				} else if (itsMessageType == MSG_TYPE_REPLY && !itHasSentReturnValue) {
					itHasSentReturnValue = true;
					startElement(visitor, "return", itsReturnValue, true);
					return true;
				} else if (itsArgIndex < GeneralUtil.length(itsArgs)) {
					startElement(visitor, "arg", itsArgs[itsArgIndex++], true);
					return true;
				}
				visitor.endElement();
				return false;
			} else {
				// The top element writes at most one child per call, which may push a further
				// element.
				IXmlElement item = (IXmlElement)itsStack.get(itsStack.size() - 1);
				if (item.process(visitor)) {
					return true;
				} else {
					// Once the top element has no children left, its XML element is closed and
					// popped, and true is returned so that its parent resumes on the next call.
					endElement(visitor);
					return true;
				}
			}
		} else if (visitor.startElement(MSG_TYPE_TO_STRING[itsMessageType], NAMESPACE_URI)){
			if (itsIdentityMapClass != null) {
				// The service attribute is written only if the op attribute was accepted.
				if (visitor.attribute("op", null, itsMethodSignature)) {
					visitor.attribute("service", null, itsClassImplName);
				}
				// The stack and the visited map exist only from here on, and startElement relies
				// on both.
				itsStack = new ArrayList();
				itsVisited = createIdentityMap();
				return true;
			} else {
				visitor.cdata("Sorry, this is unsupported for JDK 1.3. Please, contact Examplesoft support.");
				visitor.endElement();
				return false;
			}
		}
		return false;
	}

	// The first time an object is seen, write <name id="n">...</name>
	// Otherwise, write <name ref="n"/>
	private void startElement(IXmlInfoSetVisitor visitor, String tagName, Object value, boolean omitElementForNullValue) throws Exception {
		// Top-level values and fields pass true, so nulls disappear; collection and array items
		// pass false, so a null still gives an empty item and the positions are kept.
		if (value == null) {
			if (!omitElementForNullValue && visitor.startElement(tagName, null)) {
				visitor.endElement();
			}
			return;
		}

		// A declined element skips the whole value, and nothing is pushed.
		if (!visitor.startElement(tagName, null)) return;

		// Scalars are closed at once and get no id, so a repeated string is written out in full
		// each time.
		if (value instanceof String) {
			visitor.cdata(value.toString());
			visitor.endElement();
			return;
		}
		if (value instanceof Number) {
			visitor.cdata(value.toString());
			visitor.endElement();
			return;
		}
		if (value instanceof Boolean) {
			visitor.cdata(value.toString());
			visitor.endElement();
			return;
		}
		if (value instanceof Character) {
			visitor.cdata(value.toString());
			visitor.endElement();
			return;
		}
		if (value instanceof Throwable) {
			visitor.cdata(GeneralUtil.stackTrace((Throwable)value));
			visitor.endElement();
			return;
		}
		if (value instanceof Date) {
			String formatted;
			synchronized (DATE_FORMATTER) {
				formatted = DATE_FORMATTER.format((Date)value);
			}
			visitor.cdata(formatted);
			visitor.endElement();
			return;
		}
		if (value instanceof Calendar) {
			String formatted;
			synchronized (DATE_FORMATTER) {
				formatted = DATE_FORMATTER.format(((Calendar)value).getTime());
			}
			visitor.cdata(formatted);
			visitor.endElement();
			return;
		}

		// The lookup is by identity: if the same list holds one object twice, the first item gets
		// id="3" and the second is written as ref="3".
		Object refID;
		if ((refID = itsVisited.get(value)) != null) {
			visitor.attribute("ref", null, refID.toString());
			visitor.endElement();
			return;
		}
		// Ids count up from 0 in order of first appearance and are given before the type tests, so
		// arrays, remote objects and skipped non-serializable objects are numbered too.
		Integer newRefID = new Integer(itsNextRefID++);
		itsVisited.put(value, newRefID);
		visitor.attribute("id", null, newRefID.toString());

		// Composite values leave their element open; endElement closes it when process finds the
		// pushed element exhausted.
		if (value instanceof Collection) {
			itsStack.add(new CollectionXmlElement((Collection)value));
			return;
		}
		if (value instanceof Map) {
			itsStack.add(new MapXmlElement((Map)value));
			return;
		}
		// Entries come here from MapXmlElement, so each map entry is an item holding key and val
		// children.
		if (value instanceof Map.Entry) {
			itsStack.add(new MapEntryXmlElement((Map.Entry)value));
			return;
		}
		// Byte arrays are written at once as Base64 text rather than one item per byte.
		if (value instanceof byte[]) {
			visitor.cdata(new String(B64Code.encode((byte[])value)));
			visitor.endElement();
		}
		else if (value.getClass().isArray()) {
			itsStack.add(new ArrayXmlElement (value));
		} else if (value instanceof Remote) {
			itsStack.add(new RmiRemoteXmlElement(value));
		} else {
			// The element is closed empty, but the id is already recorded, so later occurrences
			// still become refs.
			if (itMustBeSerialiable && !(value instanceof Serializable)) {
				visitor.endElement();
				return;
			}

			if (itMustUseFields) {
				itsStack.add(new FieldsXmlElement(value));
			} else {
				itsStack.add(new BeanXmlElement(value));
			}
		}
	}

	/**
	 * Must pair with an element pushed by startElement: it closes the XML element opened there and
	 * pops it.
	 */
	private void endElement(IXmlInfoSetVisitor visitor) throws Exception {
		visitor.endElement();
		itsStack.remove(itsStack.size() - 1);
	}

	private boolean itHasSentReturnValue;
	private int itsArgIndex;
	private int itsNextRefID;
	/**
	 * Pending composite elements, innermost last; each one still has its XML element open.
	 */
	private ArrayList itsStack;
	private Map itsVisited; // IdentityHashMap
	private int itsMaxOutputSize;

	/**
	 * Writes one item per call, with null items as empty item elements.
	 */
	private class CollectionXmlElement implements IXmlElement {
		CollectionXmlElement(Collection c) {
			itsIterator = c.iterator();
		}
		public boolean process(IXmlInfoSetVisitor visitor) throws Exception {
			if (!itsIterator.hasNext()) return false;
			startElement(visitor, "item", itsIterator.next(), false);
			return true;
		}
		private final Iterator itsIterator;
	}

	private class MapXmlElement implements IXmlElement {
		MapXmlElement(Map m) {
			itsIterator = m.entrySet().iterator();
		}
		public boolean process(IXmlInfoSetVisitor visitor) throws Exception {
			if (!itsIterator.hasNext()) return false;
			startElement(visitor, "item", itsIterator.next(), false);
			return true;
		}
		private final Iterator itsIterator;
	}

	/**
	 * Writes the key on one call and the value on the next, clearing each field once it is
	 * written.
	 */
	private class MapEntryXmlElement implements IXmlElement {
		MapEntryXmlElement(Map.Entry entry) {
			itsKey = entry.getKey();
			itsValue = entry.getValue();
		}
		public boolean process(IXmlInfoSetVisitor visitor) throws Exception {
			// Null also marks a slot as done, so a null key or value is left out rather than
			// written empty.
			if (itsKey != null) {
				startElement(visitor, "key", itsKey, true);
				itsKey = null;
				return true;
			} else if (itsValue != null) {
				startElement(visitor, "val", itsValue, true);
				itsValue = null;
				return true;
			}
			return false;
		}
		private Object itsKey;
		private Object itsValue;
	}

	/**
	 * Array.get boxes primitives, so an int array {1, 2} gives items "1" and "2".
	 */
	private class ArrayXmlElement implements IXmlElement {
		ArrayXmlElement (Object array) {
			itsArray = array;
			itsArrayLength = Array.getLength(itsArray);
		}
		public boolean process(IXmlInfoSetVisitor visitor) throws Exception {
			if (itsIndex >= itsArrayLength) return false;
			Object item = Array.get(itsArray, itsIndex++);
			startElement(visitor, "item", item, false);
			return true;
		}
		private final Object itsArray;
		private final int itsArrayLength;
		private int itsIndex;
	}

	/**
	 * Remote objects are not introspected; only their toString text is written, as a single child.
	 */
	private class RmiRemoteXmlElement implements IXmlElement {
		RmiRemoteXmlElement(Object bean) {
			itsObject = bean;
		}
		public boolean process(IXmlInfoSetVisitor visitor) throws Exception {
			if (itsObject == null) return false;
			startElement(visitor, "toString", itsObject.toString(), false);
			itsObject = null;
			return true;
		}
		private Object itsObject;
	}

	private class FieldsXmlElement implements IXmlElement {
		FieldsXmlElement(Object bean) {
			itsObject = bean;
			itsFields = getDeclaredFields(itsObject.getClass());
			itsFieldsCount = GeneralUtil.length(itsFields);
		}
		public boolean process(IXmlInfoSetVisitor visitor) throws Exception {
			if (itsIndex >= itsFieldsCount) return false;
			Field field = itsFields[itsIndex++];
			// A null slot is a field found inaccessible earlier and is skipped; empty text is
			// written if it was the last slot.
			if (field == null) {
				if (itsIndex >= itsFieldsCount) {
					visitor.cdata("");
				}
				return true;
			}
			String fieldName = field.getName();
			Object value;
			try {
	            value = field.get(itsObject);
            } catch (Throwable te) {
				if (te instanceof IllegalAccessException) {
					// The array comes from the shared class cache, so nulling it here also skips
					// this field for later objects of the same class.
					itsFields[itsIndex - 1] = null;
					Log.WARNING.log("Unable to access " + fieldName + " on " + itsObject.getClass().getName());
					if (itsIndex >= itsFieldsCount) {
						visitor.cdata("");
					}
					return true;
				}
				// Virtual machine errors are rethrown; any other failure is written as the field's
				// text instead of its value.
				if (te instanceof VirtualMachineError) {
					throw (VirtualMachineError)te;
				}
				if (te instanceof InvocationTargetException) {
					te = ((InvocationTargetException)te).getTargetException();
				}
				String msg;
				// Debug mode writes the full stack trace; otherwise only the message, and a null
				// message omits the element.
				if (Settings.isDebugOn()) {
					msg = GeneralUtil.stackTrace(te);
				} else {
					msg = te.getMessage();
				}
				startElement(visitor, fieldName, msg, true);
	            return true;
            }
            startElement(visitor, fieldName, value, true);
            return true;
		}

		private final Object itsObject;
		private final Field[] itsFields;
		private final int itsFieldsCount;
		private int itsIndex;

		/**
		 * Recurses up to Object, puts the parent's fields first, drops static and transient
		 * fields, sorts by name and caches the result per class.
		 */
		private Field[] getDeclaredFields(Class clazz) {
			Field[] allFields;
			Reference fieldRef = (WeakReference)itsClassToFields.get(clazz);
			// The weak reference may have been cleared, in which case the array is rebuilt.
			if (fieldRef != null && (allFields = (Field[])fieldRef.get()) != null) { // cache hit
				return allFields;
			}
			if (clazz.equals(Object.class)) {
				allFields = EMPTY_FIELDS_ARRAY;
			} else {
				Field[] parentFields = getDeclaredFields(clazz.getSuperclass());
				Field[] classFields = clazz.getDeclaredFields();

				final int skippedModifiers = java.lang.reflect.Modifier.STATIC | java.lang.reflect.Modifier.TRANSIENT;

				ArrayList myFields = null;
				for (int i = 0; i < classFields.length; i++) {
					int modifiers = classFields[i].getModifiers();
					if ((modifiers & skippedModifiers) > 0) { // discard static and transient fields
						continue;
					}
					// The list is created only when this class keeps a field, so a class that adds
					// none reuses its parent's array as it is.
					if (myFields == null) {
						myFields = new ArrayList(); // created only once a field is kept
						if (parentFields.length > 0) {
							myFields.addAll(Arrays.asList(parentFields));
						}
					}
					// Makes private and protected fields readable through get.
					classFields[i].setAccessible(true);
					myFields.add(classFields[i]);
				}
				if (myFields == null) {
					allFields = parentFields;
				} else {
					// Sorting mixes parent and child fields, so a field "a" in the subclass and a
					// field "a" in the parent end up next to each other.
					Collections.sort(myFields, FIELD_COMPARATOR);
					allFields = new Field[myFields.size()];
					myFields.toArray(allFields);
				}
			}
			itsClassToFields.put(clazz, new WeakReference(allFields));
			return allFields;
		}
	}
	private class BeanXmlElement implements IXmlElement {
		BeanXmlElement(Object bean) {
			itsObject = bean;
			itsProps = getDeclaredProperties (itsObject.getClass());
			itsPropsCount = GeneralUtil.length(itsProps);
		}
		public boolean process(IXmlInfoSetVisitor visitor) throws Exception {
			if (itsIndex >= itsPropsCount) return false;
			PropertyDescriptor prop = itsProps[itsIndex++];
			if (prop == null) {
				if (itsIndex >= itsPropsCount) {
					visitor.cdata("");
				}
				return true;
			}
			String propName = prop.getName();
			Object value;
			try {
	            // Calls the getter with no arguments; an IllegalAccessException blanks the slot in
	            // the cached array, as for fields.
	            value = prop.getReadMethod().invoke(itsObject, null);
            } catch (Throwable te) {
				if (te instanceof IllegalAccessException) {
					itsProps[itsIndex - 1] = null;
					Log.WARNING.log("Unable to access " + propName + " on " + itsObject.getClass().getName());
					if (itsIndex >= itsPropsCount) {
						visitor.cdata("");
					}
					return true;
				}
				if (te instanceof VirtualMachineError) {
					throw (VirtualMachineError)te;
				}
				if (te instanceof InvocationTargetException) {
					te = ((InvocationTargetException)te).getTargetException();
				}
				String msg;
				if (Settings.isDebugOn()) {
					msg = GeneralUtil.stackTrace(te);
				} else {
					msg = te.getMessage();
				}
				startElement(visitor, propName, msg, true);
	            return true;
            }
            startElement(visitor, propName, value, true);
            return true;
		}

		private final Object itsObject;
		private final PropertyDescriptor[] itsProps;
		private final int itsPropsCount;
		private int itsIndex;

		/**
		 * Introspector already includes inherited getters, so unlike fields this needs no
		 * recursion; write-only properties and "class" are dropped.
		 */
		private PropertyDescriptor[] getDeclaredProperties(Class clazz) {
			PropertyDescriptor[] allProps;
			Reference propRef = (WeakReference)itsClassToProps.get(clazz);
			if (propRef != null && (allProps = (PropertyDescriptor[])propRef.get()) != null) { // cache hit
				return allProps;
			}
			if (clazz.equals(Object.class)) {
				allProps = EMPTY_PROPS_ARRAY;
			} else {
				try {
					PropertyDescriptor[] classProps = Introspector.getBeanInfo(clazz).getPropertyDescriptors();
					// Clears the Introspector's own cache for this class, leaving the weak cache
					// below as the only copy.
					Introspector.flushFromCaches(clazz);
					ArrayList myProps = new ArrayList(classProps.length);
					for (int i = 0; i < classProps.length; ++i) {
						if (classProps[i].getReadMethod() != null && !classProps[i].getName().equals("class")) {
							myProps.add(classProps[i]);
						}
					}
					if (myProps.size() == 0) {
						allProps = EMPTY_PROPS_ARRAY;
					} else {
						Collections.sort(myProps, PROP_COMPARATOR);
						allProps = new PropertyDescriptor[myProps.size()];
						myProps.toArray(allProps);
					}
				} catch (IntrospectionException ie) {
					allProps = EMPTY_PROPS_ARRAY;
				}
			}
			itsClassToProps.put(clazz, new WeakReference(allProps));
			return allProps;
		}
	}
	private interface IXmlElement {
		boolean process(IXmlInfoSetVisitor visitor) throws Exception;
	}

	/**
	 * Identity semantics mean that two distinct but equal objects each get their own id.
	 */
	private Map createIdentityMap() {
		try {
	        return  (Map)itsIdentityMapClass.newInstance();
		} catch (InstantiationException ie) { // highly unlikely
			return null;
        } catch (IllegalAccessException iae) { // highly unlikely
        	return null;
        }
	}

	private static final String NAMESPACE_URI = null;

	/**
	 * Shared by all instances and threads, hence the synchronized wrapper; the weak keys do not
	 * hold classes, and the values are weak references so the arrays can be collected.
	 */
	private static final Map itsClassToFields = Collections.synchronizedMap(new WeakHashMap());
	private static final Field[] EMPTY_FIELDS_ARRAY = new Field[0];
	private static final Comparator FIELD_COMPARATOR = new Comparator() {
		public int compare(Object arg0, Object arg1) {
			Field first = (Field)arg0;
			Field second = (Field)arg1;
			return (first.getName().compareTo(second.getName()));
		}
	};

	private static final Map itsClassToProps = Collections.synchronizedMap(new WeakHashMap());
	private static final PropertyDescriptor[] EMPTY_PROPS_ARRAY = new PropertyDescriptor[0];
	private static final Comparator PROP_COMPARATOR = new Comparator() {
		public int compare(Object arg0, Object arg1) {
			PropertyDescriptor first = (PropertyDescriptor)arg0;
			PropertyDescriptor second = (PropertyDescriptor)arg1;
			return (first.getName().compareTo(second.getName()));
		}
	};
}
