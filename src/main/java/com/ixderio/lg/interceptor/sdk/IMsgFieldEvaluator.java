package com.ixderio.lg.interceptor.sdk;

/**
 * The interface implemented by an object that can evaluate expressions against fields of a message.
 */
public interface IMsgFieldEvaluator {
	/**
	 * This method evaluates an expression against a field of a message.
	 *
	 * @param fieldValue   Current value of field against which the expression is to be evaluated.
	 * @param matchPattern Expression to evaluate against the field.
	 * @return the result of the evaluation.
	 */
	public String eval(String fieldValue, String matchPattern);
}
