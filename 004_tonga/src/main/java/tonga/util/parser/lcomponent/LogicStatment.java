/*
 * Runs one command of a chain joined by && or || and picks which component runs after it. The
 * command's exit status, with 0 as success, is stored as a Boolean in the reference variable named
 * by exitStatRefVar, and the environment's exit status is then set to 0. executeComponent chooses
 * the follow-on component and leaves it in nextComp, which the next getNext call returns once.
 * prepareToExecuteComponent has to run first so that levelHandled is set. State is written and
 * read as the reference variable name, the connector flag, then the parent's fields.
 */
package tonga.util.parser.lcomponent;

import java.io.IOException;
import java.util.HashSet;
import java.util.Vector;

import tonga.net.io.os.ObjectInputStream;
import tonga.net.io.os.ObjectOutputStream;
import tonga.util.logger.Logger;
import tonga.util.objexec.interfaces.ObjectExecutor;

public class LogicStatment extends ExecStatment
{
/**
 * Connector that follows this statement: OR for ||, AND for &&; logConnection starts as OR.
 */
public final static boolean OR =  false;
public final static boolean AND = true;

private String exitStatRefVar    = null;
private boolean logConnection    = false;

/**
 * One-shot successor chosen by executeComponent; getNext hands it out once and clears it.
 */
private LangComponent nextComp   = null;

/**
 * Set during preparation when the level already ran the statement; executeComponent then reads $?
 * instead of running it.
 */
private boolean levelHandled     = false;

public LogicStatment() { super("test");}

public LogicStatment(String cmd) {super(cmd);}

public LogicStatment(Vector _param, boolean lconnect, String refVar)
{
super("test", _param);

logConnection = lconnect;

exitStatRefVar  = refVar;

}

public void setLogicConnect(boolean lconnect){logConnection = lconnect;}

public boolean getLogicConnect() {return logConnection;}

public void setRefVar(String varName){exitStatRefVar = varName;}

public String getRefVar() {return exitStatRefVar;}

public LangComponent cloneComponent()
{
// The parameter Vector is shallow-cloned, so the copy shares its elements; nextComp and
// levelHandled are not copied and start fresh.
LogicStatment ls = new LogicStatment(parameters == null ? null : (Vector) parameters.clone(), logConnection, exitStatRefVar);
ls.moduleName = moduleName;
ls.setOutputRedir(mergeOutObj);
ls.setErrorRedir(mergeErrObj);
return ls;
}


/**
 * A statement that the level runs itself (cd, export, shift ...) is done during preparation, which
 * then answers 5; it is still queued, and its execution only takes the exit status it left.
 */
public long prepareToExecuteComponent(ObjectExecutor objExec, boolean execFlag) throws Exception
{
long res = super.prepareToExecuteComponent(objExec, execFlag);
levelHandled = res == HAVE_NEXT_COMPONENT && exitStatRefVar != null;
return levelHandled ? componentId : res;
}

public long executeComponent(ObjectExecutor objExec) throws Exception
{
int eStatus = levelHandled ? ((Integer) objExec.getEnv().getEnv("?")).intValue() : _executeComponent(objExec);

if(exitStatRefVar == null)
	{
	Logger.reportError("Internal exception: exitStatRefVar is null");
	return next == null ? NO_MORE_COMPONENTS : HAVE_NEXT_COMPONENT;
	}

boolean currStatus = false;



// For ||, success skips to the part after the next && connector. Failure goes on with the next statement.
if(logConnection == OR)
	{
	if(eStatus == 0)
		{
		currStatus = true;

		nextComp   = scrollTo(LogicStatment.AND);
		}
	else
		{
		currStatus = false;

		nextComp   = next;
		}
	}
else
	{
	// For &&, success goes on with the next statement and failure skips past the next ||
	// connector: in "a && b || c", a failing makes scrollTo(OR) stop at b and return c.
	if(eStatus == 0)
		{
		currStatus = true;

		nextComp   = next;
		}
	else
		{
		currStatus = false;

		nextComp   = scrollTo(LogicStatment.OR);
		}
	}


// The truth value goes to the reference variable, and the chain's own exit status is reset to 0
// whatever the command returned.
objExec.getEnv().setEnvRefVar(exitStatRefVar, new Boolean(currStatus));
objExec.getEnv().setExitStat(0);

// A null successor, e.g. a || succeeding with no && after it, ends execution.
return nextComp == null ? NO_MORE_COMPONENTS : HAVE_NEXT_COMPONENT;
}

public void addNext(LangComponent comp)
{
next = comp;
}

/**
 * Returns the component after the first following statement whose connector matches. Components
 * that are not LogicStatments (a back-quoted command of a later part) are walked over.
 */
public LangComponent scrollTo(boolean lgConn)
{
LangComponent runPointer = next;

while(runPointer != null)
	{
	// In "a || b && c", scrollTo(AND) called from a finds b and returns c.
	if(runPointer instanceof LogicStatment && ((LogicStatment )runPointer).getLogicConnect() == lgConn)
		return runPointer.getNext();

	runPointer = runPointer.getNext();
	}

return null;
}

public LangComponent getNext()
{
// Clearing nextComp makes the override apply to one traversal only; later calls fall back to next.
if(nextComp != null)
	{
	LangComponent tempCom = nextComp;
	nextComp = null;

	return tempCom;
	}

return next;
}


public String toString(Object env)
{
return null;
}

public String toString(HashSet refVarSet, StringBuffer excludeVarName)
{
return null;
}

public String toString()
{
return exitStatRefVar + " = " + super.toString() + " " + (logConnection ? "&&" : "||");
}

public void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
{
// Fields are read in the order writeObject writes them: name, connector, then the parent's state.
exitStatRefVar = ois.readObjString();

logConnection = ois.readObjBoolean();

super.readObject(ois);
}

public void writeObject(ObjectOutputStream oos) throws IOException
{
oos.writeObjString(exitStatRefVar);

oos.writeObjBoolean(logConnection);

super.writeObject(oos);
}



}
