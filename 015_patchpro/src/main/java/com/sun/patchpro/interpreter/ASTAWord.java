package com.sun.patchpro.interpreter;

/**
 * Parse tree node for a word argument.  Its name is the word with the shell
 * quoting already removed by the parser.
 */
public class ASTAWord extends SimpleNode {
	/**
	 * Null until the parser calls setName; toString then prints "null".
	 */
	private String name;

	public ASTAWord(int id) {
		super(id);
	}

	public ASTAWord(PatchListExpressionTree p, int id) {
		super(p, id);
	}

	/** Sets the unquoted text of the word. */
	public void setName(String name) {
		this.name = name;
	}

	/** Returns the unquoted text of the word. */
	public String getName() {
		return name;
	}

	/** @see com.sun.patchpro.interpreter.SimpleNode#toString */
	public String toString() {
		// Prints the unquoted word, so quoting in the source is not visible in a tree dump.
		return super.toString() + " " + name;
	}

	/** @see com.sun.patchpro.interpreter.SimpleNode#jjtAccept */
	public Object jjtAccept(PatchListExpressionTreeVisitor visitor, Object data) {
		return visitor.visit(this, data);
	}
}
