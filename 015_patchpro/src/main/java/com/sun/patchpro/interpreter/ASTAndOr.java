package com.sun.patchpro.interpreter;

/**
 * Parse tree node for an and-or list: an optional Not child, a command, and
 * when an "&&" or "||" follows, the rest of the list as a second operand.
 */
public class ASTAndOr extends SimpleNode {
	private static final int NONE = 0;
	private static final int AND = 1;
	private static final int OR = 2;

	/**
	 * NONE when the list has a single command and no second operand; only the last setter call
	 * counts.
	 */
	private int operator = NONE;

	public ASTAndOr(int id) {
		super(id);
	}

	public ASTAndOr(PatchListExpressionTree p, int id) {
		super(p, id);
	}

	/** Marks the operator between the two operands as "&&". */
	public void setAnd() {
		operator = AND;
	}

	/** Marks the operator between the two operands as "||". */
	public void setOr() {
		operator = OR;
	}

	/** True if the operands are joined by "&&". */
	public boolean isAnd() {
		return operator == AND;
	}

	/** True if the operands are joined by "||". */
	public boolean isOr() {
		return operator == OR;
	}

	/** @see com.sun.patchpro.interpreter.SimpleNode#toString */
	public String toString() {
		// Appends " &&" or " ||" after the node name, and nothing for a single command.
		return super.toString() + (isAnd() ? " &&" : isOr() ? " ||" : "");
	}

	/** @see com.sun.patchpro.interpreter.SimpleNode#jjtAccept */
	public Object jjtAccept(PatchListExpressionTreeVisitor visitor, Object data) {
		return visitor.visit(this, data);
	}
}
