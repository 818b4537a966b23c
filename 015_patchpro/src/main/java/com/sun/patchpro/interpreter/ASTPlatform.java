/*
 * Parse-tree node for a platform query that carries no data of its own and defers evaluation to
 * the visitor.
 */
package com.sun.patchpro.interpreter;

public class ASTPlatform extends SimpleNode {
	public ASTPlatform(int id) {
    super(id);
  }

  public ASTPlatform(PatchListExpressionTree p, int id) {
    super(p, id);
  }

    /**	@see com.sun.patchpro.interpreter.SimpleNode#jjtAccept	 */
  public Object jjtAccept(PatchListExpressionTreeVisitor visitor, Object data) {
    // The interpreter's overload echoes the host platform into the shared state and sets exit code
    // 0.
    return visitor.visit(this, data);
  }
}
