/*
 * Gives host objects from SAAJ, JAX-RPC and the servlet API the ixderio_ interfaces that the
 * helpers call, through dynamic proxies. weave picks the first row of KINDS whose host type the
 * object belongs to and wraps the object. Each call on the proxy drops the ixderio_ prefix,
 * unwraps any woven arguments, finds a public host method by name and argument fit, and invokes it
 * on the wrapped object. Results typed as a com.ixderio. type, and the items of any returned
 * Iterator, are woven in turn, so a helper walking the message sees host objects only through
 * their ixderio_ interfaces.
 */
package com.ixderio.lg.interceptor.sdk.helpers;

import com.ixderio.lg.interceptor.sdk.helpers.InterHelpJaxJIT.IMimeHeaders;
import com.ixderio.lg.interceptor.sdk.helpers.InterHelpJaxJIT.IName;
import com.ixderio.lg.interceptor.sdk.helpers.InterHelpJaxJIT.INode;
import com.ixderio.lg.interceptor.sdk.helpers.InterHelpJaxJIT.ISOAPElement;
import com.ixderio.lg.interceptor.sdk.helpers.InterHelpJaxJIT.ISOAPEnvelope;
import com.ixderio.lg.interceptor.sdk.helpers.InterHelpJaxJIT.ISOAPHeader;
import com.ixderio.lg.interceptor.sdk.helpers.InterHelpJaxJIT.ISOAPHeaderElement;
import com.ixderio.lg.interceptor.sdk.helpers.InterHelpJaxJIT.ISOAPMessage;
import com.ixderio.lg.interceptor.sdk.helpers.InterHelpJaxJIT.ISOAPMessageContext;
import com.ixderio.lg.interceptor.sdk.helpers.InterHelpJaxJIT.ISOAPPart;
import com.ixderio.lg.interceptor.sdk.helpers.http.IHttpServletRequest;
import com.ixderio.lg.interceptor.sdk.helpers.http.IServletContext;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Iterator;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.Name;
import javax.xml.soap.Node;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

/**
 * Stands in for the weaving that gives host classes the helpers' ixderio_* interfaces: each
 * ixderio_x call goes to the host's own x, and what comes back is woven in its turn.
 */
final class Woven implements InvocationHandler {

	/** Host type and the interface it gets; the more specific host types come first. */
	private static final Class[][] KINDS = {
		{ SOAPMessageContext.class, ISOAPMessageContext.class },
		{ SOAPMessage.class, ISOAPMessage.class },
		{ SOAPPart.class, ISOAPPart.class },
		{ SOAPEnvelope.class, ISOAPEnvelope.class },
		{ SOAPHeader.class, ISOAPHeader.class },
		{ SOAPHeaderElement.class, ISOAPHeaderElement.class },
		{ SOAPElement.class, ISOAPElement.class },
		{ Node.class, INode.class },
		{ Name.class, IName.class },
		{ MimeHeaders.class, IMimeHeaders.class },
		{ HttpServletRequest.class, IHttpServletRequest.class },
		{ ServletContext.class, IServletContext.class },
	};

	private final Object itsTarget;
	/**
	 * This is the host type from the KINDS row that matched; its public methods are searched,
	 * rather than those of the target's runtime class.
	 */
	private final Class itsHostType;

	private Woven(Object target, Class hostType) {
		itsTarget = target;
		itsHostType = hostType;
	}

	/** The woven form of a host object, or the object itself when it is of no woven kind. */
	static Object weave(Object target) {
		// Null stays null, so host methods that return null hand null back to the helper.
		if (target == null)
			return null;
		for (int i = 0; i < KINDS.length; i++) {
			if (KINDS[i][0].isInstance(target))
				return Proxy.newProxyInstance(Woven.class.getClassLoader(),
						new Class[] { KINDS[i][1] }, new Woven(target, KINDS[i][0]));
		}
		// An object of no listed kind, such as a String, is returned as it is.
		return target;
	}

	/**
	 * Gives back the host object behind a Woven proxy, so host methods get their own types as
	 * arguments; anything else passes through.
	 */
	private static Object unweave(Object o) {
		if (o != null && Proxy.isProxyClass(o.getClass())
				&& Proxy.getInvocationHandler(o) instanceof Woven)
			return ((Woven) Proxy.getInvocationHandler(o)).itsTarget;
		return o;
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		String name = method.getName();
		// equals compares the host objects after unwrapping the other side, hashCode is the
		// host's, and any other Object method gives the host's toString.
		if (method.getDeclaringClass() == Object.class) {
			if ("equals".equals(name))
				return Boolean.valueOf(itsTarget.equals(unweave(args[0])));
			if ("hashCode".equals(name))
				return Integer.valueOf(itsTarget.hashCode());
			return itsTarget.toString();
		}
		// For example, ixderio_getSOAPHeader becomes getSOAPHeader; a name without the prefix is
		// used as it is.
		if (name.startsWith("ixderio_"))
			name = name.substring("ixderio_".length());
		int count = args == null ? 0 : args.length;
		Object[] hostArgs = new Object[count];
		for (int i = 0; i < count; i++)
			hostArgs[i] = unweave(args[i]);

		Object result;
		try {
			result = hostMethod(name, hostArgs).invoke(itsTarget, hostArgs);
		} catch (InvocationTargetException e) {
			// The host's own exception is thrown, not the reflection wrapper.
			throw e.getCause();
		}
		if (result instanceof Iterator) {
			final Iterator hostIter = (Iterator) result;
			// Items are woven as they are taken, and remove goes to the host iterator.
			return new Iterator() {
				public boolean hasNext() { return hostIter.hasNext(); }
				public Object next() { return weave(hostIter.next()); }
				public void remove() { hostIter.remove(); }
			};
		}
		// Only results whose declared type lies in a com.ixderio. package are woven; others, such
		// as String, come back unchanged.
		if (method.getReturnType().getName().startsWith("com.ixderio."))
			return weave(result);
		return result;
	}

	private Method hostMethod(String name, Object[] args) throws NoSuchMethodException {
		Method[] methods = itsHostType.getMethods();
		for (int i = 0; i < methods.length; i++) {
			Class[] types = methods[i].getParameterTypes();
			if (!methods[i].getName().equals(name) || types.length != args.length)
				continue;
			boolean fits = true;
			for (int j = 0; j < types.length && fits; j++)
				fits = types[j].isPrimitive() || args[j] == null || types[j].isInstance(args[j]);
			if (fits)
				return methods[i];
		}
		throw new NoSuchMethodException(itsHostType.getName() + "." + name);
	}
}
