/*
 * Parse-tree node for a switch statement whose evaluation is deferred to the visitor.
 */
package com.sun.patchpro.interpreter;

public class ASTSwitch  extends SimpleNode {
  public ASTSwitch(int id) {
    super(id);
  }

  public ASTSwitch(PatchListExpressionTree p, int id) {
    super(p, id);
  }
  
    /**	@see com.sun.patchpro.interpreter.SimpleNode#jjtAccept	 */
  public Object jjtAccept(PatchListExpressionTreeVisitor visitor, Object data) {
    // The interpreter only logs this visit and then visits the children, so no branch is selected.
    return visitor.visit(this, data);
  }
}
