/*
 * Parse-tree node for an OS version query that carries no data of its own and defers evaluation to
 * the visitor.
 */
package com.sun.patchpro.interpreter;

public class ASTOsVersion  extends SimpleNode {
	  public ASTOsVersion(int id) {
	    super(id);
	  }

	  public ASTOsVersion(PatchListExpressionTree p, int id) {
	    super(p, id);
	  }

	   /** 	@see com.sun.patchpro.interpreter.SimpleNode#jjtAccept	 */
	  public Object jjtAccept(PatchListExpressionTreeVisitor visitor, Object data) {
	    // The static type of this selects the ASTOsVersion overload, which in the interpreter
	    // echoes the host's OS release.
	    return visitor.visit(this, data);
	  }
}
