/*
 * Parse-tree node for the literal true, which has no children or data.
 */
package com.sun.patchpro.interpreter;

public class ASTTrue  extends SimpleNode {
  public ASTTrue(int id) {
    super(id);
  }

  public ASTTrue(PatchListExpressionTree p, int id) {
    super(p, id);
  }

  public Object jjtAccept(PatchListExpressionTreeVisitor visitor, Object data) {
    // The interpreter's overload sets exit code 0 on the shared state.
    return visitor.visit(this, data);
  }
}
