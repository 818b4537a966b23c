package com.sun.patchpro.interpreter;

import com.sun.patchpro.host.ReadOnlyHost;
import com.sun.patchpro.host.Realization;
import com.sun.patchpro.host.SoftwarePackage;
import com.sun.patchpro.host.UnknownRealizationException;
import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.patch.PatchID;

/**
 * This class executes patchlist expressions.  It defines a visiting traversal
 * to traverse the AST abstract syntax trees.
 */
class InterpretPatchListExpression implements PatchListExpressionTreeVisitor {

	public InterpretPatchListExpression() {}

	/**
	 * Shell convention: exit code 0 means true, and every check below uses trueExit + 1 (1) for
	 * false.
	 */
	static private int trueExit = 0;
	private PatchProLog log = PatchProLog.getInstance();

	/**
	 * Default SimpleNode visit.  We log that the visit was called.
	 */
	public Object visit(SimpleNode node, Object data) {
		
		log.println(this, 6 ,
			"Interpreter: Visit called with SimpleNode. (not a failure, but not expected)");
		// Unknown node kinds still visit their children so nested commands keep running.
		return node.childrenAccept(this, data);
	}
	
	/**
	 * Default CaseItem visit.  We don't process Case Statements yet.
	 * We log that the visit was called.
	 */
	public Object visit(ASTCaseItem caseStatement, Object data) {

		log.println(this, 6 ,
			"Interpreter: Visit called with CaseItem.(Not Yet Implemented) (not a failure, but not expected)");

		return caseStatement.childrenAccept(this, data);	
	}	
	
	
	/**
	 * Default Switch visit.  We don't process Switch Statements yet.
	 * We log that the visit was called.
	 */
	public Object visit(ASTSwitch switchStatement, Object data) {

		log.println(this, 6 ,
			"Interpreter: Visit called with Switch.(Not Yet Implemented) (not a failure, but not expected)");

		return switchStatement.childrenAccept(this, data);
	}
	
	/**
	 * We process the if block here.  It needs at least two children; any
	 * failure is thrown as an InterpretError.
	 * The condition is evaluated first, then the children decide where to go.
	 */
	public Object visit(ASTIfClause ifClause, Object data) {

		int nodeCnt = ifClause.jjtGetNumChildren();
		
		try {
			// The condition runs in a fresh state so its echo output and exit code do not leak
			// into the caller's state.
			EnvState dataEnv = new EnvState(((EnvState) data).getHost()); 			
			// first child is a CompoundList, that must have a final exit code
			Object returnObj = ((ASTCompoundList) ifClause.jjtGetChild(0)).jjtAccept(this,
																						dataEnv);

			// if we got a trueExit thats a 0.
			if (((EnvState) returnObj).getExitCode() == trueExit )  {
				// Child 1 is the then-body; it runs against the caller's state so its output is
				// kept.
				return (ifClause.jjtGetChild(1)).jjtAccept(this, data);
			} else if (nodeCnt < 3)  {
				((EnvState) data).exitCode(trueExit);
				// An if with no else and a false condition counts as success, as in a shell.
				return data;
			} else if (nodeCnt == 3)  {
				(ifClause.jjtGetChild(2)).jjtAccept(this, data);
				return data;
			} else {
				// Children from index 2 on are elif blocks and maybe a final else; the first one
				// returning exit code 0 ends the chain. An elif block returns its condition state,
				// so a taken elif stops the loop.
				for (int i = 2; i < nodeCnt; i++) {
					if (((EnvState) (ifClause.jjtGetChild(i)).jjtAccept(this,
																			data))
								.getExitCode() == trueExit) {
						return data;
					}
				}
				// When no branch matches, data keeps whatever exit code it had before this if.
				return data;
			}									 
		} catch (Exception x) {
		throw new InterpretError(
			"Failure in IfClause: " + x.getMessage());
		}
	}
  
	
	/**
	 * Here we process the ElifBlock.  The condition is evaluated in a fresh
	 * state; if it gives a 0 exit code and there is a second child, that child
	 * is visited.  The condition state is returned.  Failures are thrown as
	 * InterpretError.
	 */
	public Object visit(ASTElifBlock elifBlock, Object data) {

		int nodeCnt = elifBlock.jjtGetNumChildren();
		
		try {
			// Condition state is separate from data; only the body, run on data, adds output.
			EnvState dataEnv = new EnvState(((EnvState) data).getHost()); 			
			(elifBlock.jjtGetChild(0)).jjtAccept(this,
													dataEnv);
			// if we got a trueExit thats a 0.
			if (dataEnv.getExitCode() == trueExit) {
				if (nodeCnt > 1) {
					(elifBlock.jjtGetChild(1)).jjtAccept(this, data);
				}
			}
		// The condition state is returned, not data, so the enclosing if can tell whether this
		// branch was taken.
		return dataEnv;
		
		} catch (Exception x) {
		throw new InterpretError(
			"Failure in ElifBlock: " + x.getMessage());
		}
	}

	
	/**
	 * Process ElseBlock here.  No condition to check, if we are at an else block
	 * its body is always visited.
	 */
	public Object visit(ASTElseBlock ifBlock, Object data){
		
			try {
				(ifBlock.jjtGetChild(0)).jjtAccept(this, data);
				return data;
			} catch (Exception x) {
			throw new InterpretError(
					"Failure in ElseBlock: " + x.getMessage());
			}
	}
	
	/**
	 * Process the AndOr Node.  If this is a Not Node, we process and then negate
	 * the logical state of the Evaluation visitors State.
	 */
	public Object visit(ASTAndOr andOrOp, Object data) {
		int cc = 0, nodeCnt = andOrOp.jjtGetNumChildren();
		boolean negate = false;
		Object retVal;
		
		try {
			// A leading Not child only marks negation; the real operands start at index 1 and the
			// count excludes it.
			if (andOrOp.jjtGetChild(cc) instanceof ASTNot) {
				cc = 1;
				nodeCnt--;
				negate = true;
			}
			
			retVal = andOrOp.jjtGetChild(cc++).jjtAccept(this, data);
			
			// if we have another node and we are an AND and the exit code 
			// of the first is a true, do second, or if we an OR and the
			// first was false, then do second
			if (nodeCnt > 1) {		
				// Short-circuit: the second operand runs only if the first was true for AND, or
				// false for OR. It runs on the first operand's state.
				if ((andOrOp.isAnd()) && (((EnvState) retVal).getExitCode() == trueExit)) {
					retVal = andOrOp.jjtGetChild(cc++).jjtAccept(this, retVal);
				} else if ((andOrOp.isOr()) && (((EnvState) retVal).getExitCode() != trueExit)) {
					retVal = andOrOp.jjtGetChild(cc++).jjtAccept(this, retVal);
				}
			}
			if (negate) {
				// Negation applies to the whole result, after any short-circuit, so !a && b
				// negates (a && b).
				bang(retVal);
			}
			return retVal;
		} catch (Exception x) {
			throw new InterpretError("Failure in AndOr: " + x.getMessage());		
		}
	}
	

/* ================== Commands =====================================================*/
	/**
	 * This visit sends the string output to state accumulator.
	 */
	public Object visit(ASTEcho node, Object data) {

		try {
			EnvState dataEnv= (EnvState) data;
			int nodeCnt = node.jjtGetNumChildren();
			for (int i = 0; i < nodeCnt; i++) {
				try {
					// Every child must be a word; each is echoed followed by a space.
					// Interpreter.interpret trims the trailing space.
					dataEnv.echo(((ASTAWord) node.jjtGetChild(i)).getName());
					dataEnv.echo(" ");
					// An echo with no arguments leaves the exit code unchanged.
					dataEnv.exitCode(trueExit);	
				} catch (ClassCastException e) {
					throw new InterpretError("Internal Echo command failure: " + e.getMessage()); 
				}
			}
		return data;
		} catch (java.lang.Exception e) {
			throw new InterpretError("Failure in Echo command: " + e.getMessage()); 
		}
	}	

	
	/**
	 * This visit sends the string output of the packages version found to accumulator
	 * in state.
	 */
	public Object visit(ASTGetPackageVersion node, Object data) {

		String rev;
		try {
			EnvState dataEnv = (EnvState) data;
			ReadOnlyHost host = dataEnv.getHost();
			String packageName = ((ASTAWord) node.jjtGetChild(0)).getName();
			
			rev = host.getSoftwarePackageRev(packageName);
			if (rev != null) {
				dataEnv.echo(rev);
				dataEnv.exitCode(trueExit);
			} else {
				// A missing package gives exit code 1 (false) and no output, not an error.
				dataEnv.exitCode(trueExit + 1);
			}
		return data;
		} catch (java.lang.Exception e) {
			throw new InterpretError("Failure in GetPackageVersion: " + e.getMessage()); 
		}
 }
 
 
	/**
	 * This visit sends the string output of the patch version found to accumulator
	 * in state. 
	 */
	public Object visit(ASTGetPatchVersion node, Object data) {

		String rev;
		try {
			EnvState dataEnv = (EnvState) data;
			ReadOnlyHost host = dataEnv.getHost();
			String patchId = ((ASTAWord) node.jjtGetChild(0)).getName();
			rev = host.getPatchRev(patchId);
		
			if (rev != null) {
				dataEnv.echo(rev);
				dataEnv.exitCode(trueExit);
			} else {
				dataEnv.exitCode(trueExit+1);
			}
		return data;	
		
		} catch (java.lang.Exception e) {
			throw new InterpretError("Failure in GetPatchVersion: " + e.getMessage()); 
		}
 }

 
 	/**
	 * This visit sends the string output of the realization version found to accumulator
	 * in state.  If not found, exit code is false.
	 */
	public Object visit(ASTGetRealizationVersion node, Object data) {

		Realization realization;
		try {
			EnvState dataEnv = (EnvState) data;
			ReadOnlyHost host = dataEnv.getHost();
			String depString = ((ASTAWord) node.jjtGetChild(0)).getName();
			realization = host.getRealizationByName(depString);
		
			if (realization != null) {
				// Prints only the version string of the found realization.
				dataEnv.echo(realization.getVersion().getVersion());
				dataEnv.exitCode(trueExit);
			} else {
				dataEnv.exitCode(trueExit+1);
			}
		return data;	
		
		} catch (java.lang.Exception e) {
			throw new InterpretError("Failure in GetRealizationVersion: " + e.getMessage()); 
		}
	}



	
 	/**
	 * This visit sends the string output of the osname to accumulator
	 * in state. 
	 */
	public Object visit(ASTOsName node, Object data) {
		try {
			EnvState dataEnv = (EnvState) data;
			dataEnv.echo(dataEnv.getHost().getOperatingSystem());
			dataEnv.exitCode(trueExit);
			return data;
			} catch (java.lang.Exception e) {
			throw new InterpretError("Failure in OsName: " + e.getMessage()); 
			}
 }


	/**
	  * This visit sends the string output of the osversion to accumulator
	  * in state. 
	  */
	 public Object visit(ASTOsVersion node, Object data) {

		try {
			EnvState dataEnv = (EnvState) data;
			dataEnv.echo(dataEnv.getHost().getOSRelease());
			dataEnv.exitCode(trueExit);
			return data;
		} catch (java.lang.Exception e) {
			throw new InterpretError("Failure in OsVersion: " + e.getMessage()); 
		}    
	 }	


	 /**
	  * This visit sends the string output of the platform to accumulator
	  * in state.
	  */
	 public Object visit(ASTPlatform node, Object data) {

		try {
			EnvState dataEnv = (EnvState) data;
			dataEnv.echo(dataEnv.getHost().getPlatform());
			dataEnv.exitCode(trueExit);
			return data;
		} catch (java.lang.Exception e) {
			throw new InterpretError("Failure in Platform: " + e.getMessage()); 
		}
	 }	



	/**
	 * This visit checks if the host has the SoftwarePackage and sets
	 * the exit code to success or failure.
	 */
	public Object visit(ASTHasPackage node, Object data) {

		String packageName, rev;
		SoftwarePackage hsp;
		try {
			EnvState dataEnv = (EnvState) data;
			packageName = ((ASTAWord) node.jjtGetChild(0)).getName();
			rev = ((ASTAWord) node.jjtGetChild(1)).getName();			
		
			hsp =  new SoftwarePackage(packageName,rev);
			if (dataEnv.getHost().hasExactSoftwarePackage(hsp)) {
				dataEnv.exitCode(trueExit);
			} else {
				dataEnv.exitCode(trueExit+1);
			}
		return data;
		} catch (java.lang.Exception e) {
			throw new InterpretError("Failure in HasPackage: " + e.getMessage()); 
		}
 }

	/**
	 * This visit checks if the host has the Patch and sets
	 * the exit code to success or failure.  The host's revision for the
	 * patch's base code must be numerically at least the requested revision.
	 */
	public Object visit(ASTHasPatch node, Object data) {

		String pid, revision, baseCode;
		PatchID patchId;
		try {
			EnvState dataEnv = (EnvState) data;
			pid = ((ASTAWord) node.jjtGetChild(0)).getName();
			patchId = new PatchID(pid);
			ReadOnlyHost host = dataEnv.getHost();
			revision = patchId.getRevision();
			// Looks up the installed revision of the patch's base code, so a higher installed
			// revision still counts as having the patch. Example: installed 05 satisfies a request
			// for revision 03.
			String host_Revison = host.getPatchRev(patchId.getBasecode());
			if (host_Revison != null) {
				// Turn them into integers
				if ((Integer.parseInt(host_Revison)) >= (Integer.parseInt(revision))) {
					dataEnv.exitCode(trueExit); // matching exit code, hasPatch is true
				} else {
					dataEnv.exitCode(trueExit+1);
				}
			} else {
				dataEnv.exitCode(trueExit+1);
			}
				return data;
		} catch (java.lang.Exception e) {
			throw new InterpretError("Failure in HasPatch: " +
															 e.getMessage()); 
		}
}

/**
	 * This visit checks if the host has exactly the given patch ID and sets
	 * the exit code to success or failure.
	 */
public Object visit(ASTHasExactPatch node, Object data) {

		String pid;
		try {
			EnvState dataEnv = (EnvState) data;
			pid = ((ASTAWord) node.jjtGetChild(0)).getName();
			PatchID patchId = new PatchID(pid);
			if (((EnvState)data).getHost().hasExactPatchID(patchId)) {
				dataEnv.exitCode(trueExit);
			} else {
				dataEnv.exitCode(trueExit+1);
			}		
			return dataEnv;
		} catch (java.lang.Exception e) {
			throw new InterpretError("Failure in HasExactPatch: " + e.getMessage()); 
		}
}


	
  /**
	 * This visit checks if the host has the Patch by looking for the basecode
	 * and sets the exit code to success or failure.
	 */
public Object visit(ASTHasPatchBaseCode node, Object data) {

		String patchId;
		try {
			EnvState dataEnv = (EnvState) data;
			patchId = ((ASTAWord) node.jjtGetChild(0)).getName();
			// The raw word is passed as is; no PatchID parsing happens here.
			if (((EnvState)data).getHost().hasPatchID(patchId)) {
				dataEnv.exitCode(trueExit);
			} else {
				dataEnv.exitCode(trueExit+1);
			}		
			return dataEnv;
		} catch (java.lang.Exception e) {
			throw new InterpretError("Failure in HasPatchBaseCode: " + e.getMessage()); 
		}
}


	/**
	 * This visit compares the hosts os name with the name given and sets the 
	 * exit code accoriding to whether strings match
	 */
public Object visit(ASTIsOsName node, Object data) {

		String osName;
		String comparOsName;
		try {
			EnvState dataEnv = (EnvState) data;
			osName = ((EnvState)data).getHost().getOperatingSystem();
			// A host without an OS name is an interpreter error, not a false result.
			if (osName == null) {
				throw new InterpretError("Host does not have OS name set.");
			} else {
				comparOsName = ((ASTAWord) node.jjtGetChild(0)).getName();
				// The comparison ignores case, so "SunOS" matches "sunos".
				if (osName.toLowerCase().compareTo(comparOsName.toLowerCase()) == 0) {
					dataEnv.exitCode(trueExit);
				} else {
					dataEnv.exitCode(trueExit+1);
				}		
				return dataEnv;			
			}
		} catch (java.lang.Exception e) {
			throw new InterpretError("Failure in IsOsName: " + e.getMessage()); 
		}
}


	/**
	 * This visit compares the hosts os release version with the name given and sets the 
	 * exit code accoriding to whether strings match
	 */
public Object visit(ASTIsOsVersion node, Object data) {

		String osRelease;
		String comparOsRelease;
		try {
			EnvState dataEnv = (EnvState) data;
			osRelease = ((EnvState) data).getHost().getOSRelease();
			if (osRelease == null) {
				throw new InterpretError("Host does not have OS version set.");
			} else {
				comparOsRelease = ((ASTAWord) node.jjtGetChild(0)).getName();
				if ((osRelease.toLowerCase()).compareTo(comparOsRelease.toLowerCase()) == 0) {
					dataEnv.exitCode(trueExit);
				} else {
					dataEnv.exitCode(trueExit+1);
				}		
				return dataEnv;			
			}
		} catch (java.lang.Exception e) {
			throw new InterpretError("Failure in IsOsVersion: " + e.getMessage()); 
		}
}
	
/**
	 * This visit compares the hosts platform with the name given and sets the 
	 * exit code accoriding to whether strings match
	 */
public Object visit(ASTIsPlatform node, Object data) {

		String platform;
		String targPlatform;
		try {
			EnvState dataEnv = (EnvState) data;
			platform = ((EnvState) data).getHost().getPlatform();
			if (platform == null) {
				throw new InterpretError("Host does not have platform set.");
			} else {
				targPlatform = ((ASTAWord) node.jjtGetChild(0)).getName();
				if ((platform.toLowerCase()).compareTo(targPlatform.toLowerCase()) == 0) {
					dataEnv.exitCode(trueExit);
				} else {
					dataEnv.exitCode(trueExit+1);
				}		
				return dataEnv;			
			}
		} catch (java.lang.Exception e) {
			throw new InterpretError("Failure in IsPlatform: " + e.getMessage()); 
		}
}	


/**
	 * This visit compares the hosts architecture with the name given and sets the 
	 * exit code accoriding to whether strings match
	 */
public Object visit(ASTIsArchitecture node, Object data) {

		String architecture;
		String targArchitecture;
		try {
			EnvState dataEnv = (EnvState) data;
			architecture = ((EnvState) data).getHost().getArchitecture();
			if (architecture == null) {
				throw new InterpretError("Host does not have architecture set.");
			} else {
				targArchitecture = ((ASTAWord) node.jjtGetChild(0)).getName();
				if ((architecture.toLowerCase()).compareTo(targArchitecture.toLowerCase()) == 0) {
					dataEnv.exitCode(trueExit);
				} else {
					dataEnv.exitCode(trueExit+1);
				}		
				return dataEnv;			
			}
		} catch (java.lang.Exception e) {
			throw new InterpretError("Failure in IsArchitecture: " + e.getMessage()); 
		}
}	


/**
	 * This visit check for the realization and sets the exit code
	 * according to match
	 */
	public Object visit(ASTHasRealization node, Object data) {

		String depString;
		try {
			EnvState dataEnv = (EnvState) data;
			depString = ((ASTAWord) node.jjtGetChild(0)).getName();
			Realization rValue = new Realization(depString);

			// An unknown realization name counts as false rather than as an interpreter error.
			try {
				if (((EnvState)data).getHost().hasRealization(rValue)) {
					dataEnv.exitCode(trueExit);
				} else {
					dataEnv.exitCode(trueExit+1);
				}					
			} catch (UnknownRealizationException x) {
				dataEnv.exitCode(trueExit+1);		
			}				
			return dataEnv;
		} catch (java.lang.Exception e) {
			throw new InterpretError("Failure in HasRealization: " + e.getMessage()); 
		}
	}

	/**
	 * This visit check for the exact realization and sets the exit code
	 * according to match
	 */
	public Object visit(ASTHasExactRealization node, Object data) {

		EnvState dataEnv = (EnvState) data;
		String depString;
		try {
			try {
				depString = ((ASTAWord) node.jjtGetChild(0)).getName();
				Realization rValue = new Realization(depString);

				if (dataEnv.getHost().hasExactRealization(rValue)) {
					dataEnv.exitCode(trueExit);
				} else {
					dataEnv.exitCode(trueExit+1);
				}	
				//the purpose of the catch is to make the difference
				//between the two cases; but in both cases the result
				//is HasExactRealization is unvalid and thus the same
				//thing has to be done		
			} catch (UnknownRealizationException x) {
				dataEnv.exitCode(trueExit+1);		
			}	
			return dataEnv;
		} catch (java.lang.Exception e) {
			throw new InterpretError("Failure in HasExactRealization: " + e.getMessage()); 
		}
	}

	/**
	 * This visit check for a realization and sets the exit code
	 * according to match
	 */
	public Object visit(ASTHasRealizationName node, Object data) {

		String depString;
		try {
			EnvState dataEnv = (EnvState) data;
			depString = ((ASTAWord) node.jjtGetChild(0)).getName();
			if (((EnvState)data).getHost().getRealizationByName(depString) != null) {
				dataEnv.exitCode(trueExit);
			} else {
				dataEnv.exitCode(trueExit+1);
			}	
			return dataEnv;
		} catch (java.lang.Exception e) {
			throw new InterpretError("Failure in HasRealizationName: " + e.getMessage()); 
		}
	}
	
	/**
	 * This Exit will throw ExitCondition exception.  Caller should catch this
	 * exception.
	 */
	public Object visit(ASTExit node, Object data){

			// Exit unwinds the whole traversal by throwing; Interpreter.interpret catches it and
			// records the code.
			int retCode = 0; // if no arg, exit is 0
			
			if (node.jjtGetNumChildren() != 0)  {
				try {
					retCode = Integer.parseInt(((ASTAWord) node.jjtGetChild(0)).getName());
				} catch (Exception x) {
					// A non-numeric argument, such as exit foo, gives exit code 1.
					retCode = 1; // if can't parse number passed as argument then exit with a 1
				}
			}
			throw new ExitCondition(retCode);
		}
	
	
	/*============== Boolean Primitive expressions ===========================*/
	/**
	 * Always returns true, with a zero exit code.
	 */
	public Object visit(ASTTrue node, Object data) {
		try {
			((EnvState)data).exitCode(trueExit);
			return data;
		} catch (java.lang.Exception e) {
			throw new InterpretError("Failure in True: " + e.getMessage()); 
		}
	}

	
	/**
	 * Always returns false, with a non-zero exit code.	 
	 */
	public Object visit(ASTFalse node, Object data) {
		try {
			((EnvState)data).exitCode(trueExit+1);
			return data;
		} catch (java.lang.Exception e) {
			throw new InterpretError("Failure in False: " + e.getMessage()); 
		}
	}

	/**
	 *	Simply visit children of Start Node
	 */
	public Object visit(ASTStart node, Object data) {

		return node.childrenAccept(this, data); 
	}		
	
	/**
	 * Simply visit children of a CompoundList.
	 */
	public Object visit(ASTCompoundList node, Object data) {

		return node.childrenAccept(this, data); 
	}		

	/**
	 * Default Pattern visit.  We don't process Pattern Statements yet.
	 * We log that the visit was called.
	 */
	public Object visit(ASTPattern pattern, Object data) {

		log.println(this, 6 ,
			"Interpreter: Visit called with Pattern. (not a failure, but not expected)");
		// Patterns are not evaluated and the exit code is left as is.
		return data;
	}

	/**
	 * Default Not visit.  We don't process First Not Statements.
	 * We log that the visit was called.
	 */
	public Object visit(ASTNot astnot, Object data) {

		log.println(this, 6 , 
			"Interpreter: Visit called with Not. (not a failure, but not expected)");
		// A Not is handled by the enclosing AndOr visit; reaching it here does nothing.
		return data;
	}
	
	/**
	 * Default AWord visit.  We don't process AWord Statements yet.
	 * We log that the visit was called.
	 */
	public Object visit(ASTAWord astAWord, Object data) {

		log.println(this, 6 ,
			"Interpreter: Visit called with AWord. (not a failure, but not expected)");
		return data;
	}	

	/**
	 * This is a utility method for the Not '!' operator 
	 * negates the logical state of the Evaluation visitors State.
	 */
	private void bang(Object bang) {

		try {
			EnvState dataEnv= (EnvState) bang;
			// Any non-zero code becomes 0, and 0 becomes 1; the original non-zero value is lost.
			if (dataEnv.getExitCode() != trueExit) {
				dataEnv.exitCode(trueExit);
			} else {
			dataEnv.exitCode(trueExit+1);
			}
		} catch (java.lang.Exception e) {
			throw new InterpretError("Failure in '!' operator: " + e.getMessage()); 
		}
	}	
}
