/*
 * Output sink that writeAsText code sends lines, integers, name declarations and function
 * definitions to.
 */
package com.ixderio.il;

public interface IILTextCtx {

  public void writeln(String line);

  public void writeInt(int i);
  
  public void declare(String theName, ILPrimitive prim);

  public void define(ILCorePrimitive.FunctionSignature sig); 
  
}
