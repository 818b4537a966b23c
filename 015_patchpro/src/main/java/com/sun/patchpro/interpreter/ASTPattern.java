/*
 * Parse-tree node for a pattern, with no fields of its own, that defers evaluation to the visitor.
 */
package com.sun.patchpro.interpreter;

public class ASTPattern  extends SimpleNode {
	  public ASTPattern(int id) {
	    super(id);
	  }

	  public ASTPattern(PatchListExpressionTree p, int id) {
	    super(p, id);
	  }

	    /** @see com.sun.patchpro.interpreter.SimpleNode#jjtAccept	 */
	public Object jjtAccept(PatchListExpressionTreeVisitor visitor, Object data) {
	    // The interpreter's ASTPattern overload only logs the visit and returns the state
	    // unchanged, without visiting any children.
	    return visitor.visit(this, data);
	}
}
