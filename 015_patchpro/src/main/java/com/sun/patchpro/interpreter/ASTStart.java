/*
 * Root node returned by the parser's Start(), where a visitor's walk over an expression begins.
 */
package com.sun.patchpro.interpreter;

public class ASTStart  extends SimpleNode {

  public ASTStart(int id) {
    super(id);
  }

  public ASTStart(PatchListExpressionTree p, int id) {
    super(p, id);
  }

  /**	@see com.sun.patchpro.interpreter.SimpleNode#jjtAccept	 */
  public Object jjtAccept(PatchListExpressionTreeVisitor visitor, Object data) {
 	// The interpreter's ASTStart overload passes the same state to each child through
 	// childrenAccept.
 	return visitor.visit(this,data);
  }
}
