package com.ixderio.lg.interceptor.sdk;

import java.util.List;

/**
 *
 * The interface required to implement a Log Entry object.
 *
 */
public interface ILogEntry {

  	/**
  	 * Set the message.
  	 * @param pMessage the message object.
  	 */
  	public void setLogMessage(Object pMessage);
  	
  	/**
  	 * Set the Thread id
  	 */
  	public void setLogThreadID(String pThreadID);
	
	/**
	 * Set the Thread name
	 */
	public void setLogThreadName(String pThreadName);
	
	/**
	 * Set the categories
	 */	
	public void setLogCategories(List pCategories);
	
	/**
	 * Set the time
	 */	
	public void setLogTime(long pTime);
		
	/**
	 * Set the Loggers Name.
	 * @param pname the Loggers Name.
	 */
	public void setLoggerName(String pname);
  	
  	/**
  	 * Set the log level.
  	 * @param pLogLevel the log level.
  	 */
  	public void setLogLevel(LogLevel pLogLevel);
  	
  	/**
  	 * Set the methodName.
  	 * @param pMethodName the methodName.
  	 */
  	public void setLogMethodName(String pMethodName);
  	
	/**
	 * Set the ClassName.
	 * @param pName the className.
	 */
	public void setLogClassName(String pName);

  
  	/**
  	 * Finish the log with the current message.
  	 */
  	public boolean end();
}
