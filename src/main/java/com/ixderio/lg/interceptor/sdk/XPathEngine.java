/*
 * Runs the compiled paths over one info set with a new visitor per call, so the engine can be
 * reused across info sets. process is repeated until every key has a value or process returns
 * false, and any throwable is logged and turned into a null result.
 */
package com.ixderio.lg.interceptor.sdk;

import com.ixderio.sdk.Log;

import java.util.Map;

public class XPathEngine implements IXPathEngine
{
	private final XmlInfoSetVisitor.XElement itsTree;
	private final int itsPathsCount;
	
	public XPathEngine(XmlInfoSetVisitor.XElement root, int count)
	{
		itsTree = root;
		itsPathsCount = count;
	}
	
	public Map execute(IXmlInfoSet infoSet)
	{
		XmlInfoSetVisitor visitor = new XmlInfoSetVisitor(itsTree);
		
		while (itsPathsCount > visitor.getValues().size())
		{
			try
			{
				boolean done = infoSet.process(visitor);
				if (!done) break;
			}
			catch (Throwable ouch)
			{
				Log.WARNING.log(ouch);
				return null;
			}
		}
		
		return visitor.getValues();
	}
}
