/*
 * Splits a suite-level command list into four segments, using marker commands named SUITE_PROLOG:,
 * TEST_PROLOG:, TEST_EPILOG: and SUITE_EPILOG: as separators. prepareToRunSuite unlinks the
 * markers from the list and stores, for each of the three later markers, the component that
 * followed it as a boundary pointer. executeTree(objExec, id) then runs one segment and
 * getTreePart clones one, both using the same boundary rules, so prepareToRunSuite has to run
 * first or the boundaries stay null. execPointTrack records which segments have started running.
 */
package tonga.util.parser.ltree;

import tonga.util.logger.Logger;
import tonga.util.objexec.interfaces.ExecCallBackListener;
import tonga.util.objexec.interfaces.ObjectExecutor;
import tonga.util.parser.lcomponent.ExecStatment;
import tonga.util.parser.lcomponent.LangComponent;

public class SuiteCommandTreeStorage extends CommandTreeStorage
         implements ExecCallBackListener
{
    public final static String SUITE_PRE_EXEC_POINT_IDENT = "SUITE_PROLOG:";
    public final static String TEST_PRE_EXEC_POINT_IDENT = "TEST_PROLOG:";
    public final static String TEST_POST_EXEC_POINT_IDENT = "TEST_EPILOG:";
    public final static String SUITE_POST_EXEC_POINT_IDENT = "SUITE_EPILOG:";

    /**
     * These ids double as indexes into execPointTrack after subtracting 21, and 21 and 22 are also
     * the values that make the inherited executeTree return early when prepareObjExecution yields
     * them.
     */
    public final static long SUITE_PRE_EXEC = 21L;
    public final static long TEST_PRE_EXEC = 22L;
    public final static long TEST_POST_EXEC = 23L;
    public final static long SUITE_POST_EXEC = 24L;
    /**
     * Index = execType - 21, so TEST_POST_EXEC (23) maps to slot 2; any id outside 21..24 throws
     * ArrayIndexOutOfBoundsException.
     */
    private boolean[] execPointTrack = {false, false, false, false};
    /**
     * Each boundary is the component that followed its marker, or null when the marker is absent
     * or was the last component.
     */
    private LangComponent beginPreTestPoint = null;
    private LangComponent startTestPoint = null;
    private LangComponent endPostTestPoint = null;

    public SuiteCommandTreeStorage()
    {
        // Starts with an empty list typed SUITELEVEL_CONFIG; components are added through the
        // inherited list methods before prepareToRunSuite splits them.
        super(SUITELEVEL_CONFIG);
    }

    /**
     * Process the commandTree for different segment
     * beginPreSuiteExecPoint, execSuiteNode, endPostSuiteExecPt.
     */
    public void prepareToRunSuite()
    {
        execPointsIdent();
    }

    /**
     * Retrive the boolean value for specific execution poin type
     * @return boolean; true means already executed; false means not executed
     */
    public boolean hadExecution(long execType)
    {
        // Overloads the inherited no-argument hadExecution, which reports whether anything ran at
        // all, with a per-segment answer.
        return execPointTrack[(int)execType - 21];
    }

    private void setHadExecution(long execType)
    {
        execPointTrack[(int)execType - 21] = true;
    }

    private void setHadExecution(long execType, boolean status)
    {
        execPointTrack[(int)execType - 21] = status;
    }

    /**
     * This executes the suite related tree some subtree among
     * beginPreSuiteExecPoint, execSuiteNode, endPostSuiteExecPt
     * orded without any validation, it executes the slice of tree without
     * roles.
     * @param objExec ObjectExecutor to be used to execute commands
     * @param execSuiteId long the state of execution
     * @return 0 for successful execution; otherwise error info
     */
    public long executeTree(ObjectExecutor objExec, long execSuiteId)
                throws Exception
    {
        LangComponent runPointer;
        long execId = 0;

        // The suite prolog runs from head up to whichever boundary comes first, so it is empty
        // when beginPreTestPoint equals head.
        if (execSuiteId == SUITE_PRE_EXEC)
        {
            runPointer = head;
            while ((runPointer != null) &&
                   (runPointer != beginPreTestPoint) &&
                   (runPointer != startTestPoint) &&
                   (runPointer != endPostTestPoint))
            {
                Logger.debugMessage("SUITE LEVEL: SUITE_PRE_EXEC: Have " +
                             "LangComponent for exec: " + runPointer);

                // The flag is set before preparation, so it stays true even if this segment then
                // fails or returns early; an empty segment never sets it.
                setHadExecution(SUITE_PRE_EXEC);
                execId = objExec.prepareObjExecution(runPointer);
                // A result of 1 from preparation aborts the segment before anything is logged or
                // executed.
                if (execId == 1L)
                    return execId;
                if (execId != LangComponent.HAVE_NEXT_COMPONENT)
                {
                    printComponentToTlog(objExec, runPointer);
                    execId = objExec.executeComponent(execId);
                    // Any result other than HAVE_NEXT_COMPONENT ends the segment and is handed
                    // back to the caller; unlike the inherited executeTree, no exit status is
                    // saved and no JAVAC-failure skipping is done.
                    if (execId == LangComponent.HAVE_NEXT_COMPONENT)
                        runPointer = runPointer.getNext();
                    else
                        return execId;
                }
                else
                    runPointer = runPointer.getNext();
            }
            return 0;
        }
        else if (execSuiteId == TEST_PRE_EXEC)
        {
            // With no TEST_PROLOG marker but a SUITE_PROLOG marker, beginPreTestPoint is null and
            // this segment runs nothing.
            runPointer = beginPreTestPoint;
            while ((runPointer != null) &&
                   (runPointer != startTestPoint) &&
                   (runPointer != endPostTestPoint))
            {
                Logger.debugMessage("SUITE LEVEL: TEST_PRE_EXEC: Have " +
                             "LangComponent for exec: " + runPointer);

                setHadExecution(TEST_PRE_EXEC);
                execId = objExec.prepareObjExecution(runPointer);
                if (execId == 1L)
                    return execId;
                if (execId != LangComponent.HAVE_NEXT_COMPONENT)
                {
                    printComponentToTlog(objExec, runPointer);
                    execId = objExec.executeComponent(execId);
                    if (execId == LangComponent.HAVE_NEXT_COMPONENT)
                        runPointer = runPointer.getNext();
                    else
                        return execId;
                }
                else
                    runPointer = runPointer.getNext();
            }
            return 0;
        }
        else if (execSuiteId == TEST_POST_EXEC)
        {
            // The TEST_EPILOG segment runs from startTestPoint up to endPostTestPoint, or to the
            // end of the list when there is no SUITE_EPILOG marker.
            runPointer = startTestPoint;
            while ((runPointer != null) && (runPointer != endPostTestPoint))
            {
                Logger.debugMessage("SUITE LEVEL: TEST_POST_EXEC: Have " +
                             "LangComponent for exec: " + runPointer);

                setHadExecution(TEST_POST_EXEC);
                execId = objExec.prepareObjExecution(runPointer);
                if (execId == 1L)
                    return execId;
                if (execId != LangComponent.HAVE_NEXT_COMPONENT)
                {
                    printComponentToTlog(objExec, runPointer);
                    execId = objExec.executeComponent(execId);
                    if (execId == LangComponent.HAVE_NEXT_COMPONENT)
                        runPointer = runPointer.getNext();
                    else
                        return execId;
                }
                else
                    runPointer = runPointer.getNext();
            }
            return 0;
        }
        else if (execSuiteId == SUITE_POST_EXEC)
        {
            // The suite epilog has no upper boundary and runs to the end of the list.
            runPointer = endPostTestPoint;
            while (runPointer != null)
            {
                Logger.debugMessage("SUITE LEVEL: SUITE_POST_EXEC: Have " +
                             "LangComponent for exec: " + runPointer);

                setHadExecution(SUITE_POST_EXEC);
                execId = objExec.prepareObjExecution(runPointer);
                if (execId == 1L)
                    return execId;
                if (execId != LangComponent.HAVE_NEXT_COMPONENT)
                {
                    printComponentToTlog(objExec, runPointer);
                    execId = objExec.executeComponent(execId);
                    if (execId == LangComponent.HAVE_NEXT_COMPONENT)
                        runPointer = runPointer.getNext();
                    else
                        return execId;
                }
                else
                    runPointer = runPointer.getNext();
            }
            return 0;
        }

        // An id other than the four constants runs nothing and reports success.
        return 0;
    }


    public CommandTreeStorage getTreePart(long execSuiteId)
    {
        // The slice is a plain CommandTreeStorage with the default TESTLEVEL_CONFIG type, filled
        // with each component's cloneComponent() result using the same boundaries as executeTree.
        CommandTreeStorage cts = new CommandTreeStorage();
        LangComponent runPointer;
        if (execSuiteId == SUITE_PRE_EXEC)
        {
            runPointer = head;
            while ((runPointer != null) &&
                   (runPointer != beginPreTestPoint) &&
                   (runPointer != startTestPoint) &&
                   (runPointer != endPostTestPoint))
            {
                cts.addNext(runPointer.cloneComponent());
                runPointer = runPointer.getNext();
            }
            return cts;
        }
        else if (execSuiteId == TEST_PRE_EXEC)
        {
            runPointer = beginPreTestPoint;
            while ((runPointer != null) &&
                   (runPointer != startTestPoint) &&
                   (runPointer != endPostTestPoint))
            {
                cts.addNext(runPointer.cloneComponent());
                runPointer = runPointer.next;
            }
            return cts;
        }
        else if (execSuiteId == TEST_POST_EXEC)
        {
            runPointer = startTestPoint;
            while ((runPointer != null) && (runPointer != endPostTestPoint))
            {
                cts.addNext(runPointer.cloneComponent());
                runPointer = runPointer.getNext();
            }
            return cts;
        }
        else if (execSuiteId == SUITE_POST_EXEC)
        {
            runPointer = endPostTestPoint;
            while (runPointer != null)
            {
                cts.addNext(runPointer.cloneComponent());
                runPointer = runPointer.getNext();
            }
            return cts;
        }
        // Unlike executeTree, which returns 0, an unknown id here yields null.
        return null;
    }

    /**
     * No extra check is done for suite components; always returns 0.
     * @param component LangComponent which is to be checked
     * @param execPoint int state of execution for that componenet
     */
    @Override
    public long checkExecItem(LangComponent component, int execPoint)
    {
        return 0;
    }

    /**
     * Read to and process dummy tag like SUITE_PRE_EXEC,
     * TEST_PRE_EXEC, TEST_POST_EXEC, SUITE_POST_EXEC
     */
    protected void execPointsIdent()
    {
        LangComponent runPointer;
        LangComponent prevPointer;
        boolean foundSuitPre = false;

        // prevPointer trails runPointer as the last kept component, so a marker is removed by
        // pointing prevPointer.next past it.
        prevPointer = head;
        runPointer = head;

        while (runPointer != null)
        {
            Logger.debugMessage("Head: " + head + "; prevPointer: " + prevPointer);
            Logger.debugMessage("Checking: " + runPointer);
            if (ExecStatment.class.isInstance(runPointer))
            {
                String cmd = ((ExecStatment)runPointer).getModuleName();
                Logger.debugMessage("Checking command: " + cmd);
                // Markers are matched by exact, case-sensitive equality on the module name,
                // trailing colon included.
                if (cmd.equals(SUITE_PRE_EXEC_POINT_IDENT))
                {
                    Logger.debugMessage("Got  SUITE_PRE_EXEC:");
                    foundSuitPre = true;
                    // When the marker is the head, head moves forward and prevPointer is reset to
                    // it; for example [SUITE_PROLOG:, a, TEST_PROLOG:, b] first makes a the head.
                    if (head == runPointer)
                    {
                        head = runPointer.getNext();
                        prevPointer = head;
                    }
                    else
                        prevPointer.next = runPointer.getNext();
                    // The loop continues without advancing prevPointer, because the removed marker
                    // must not become the predecessor of the next component.
                    runPointer = runPointer.getNext();
                    continue;
                }
                else if (cmd.equals(TEST_PRE_EXEC_POINT_IDENT))
                {
                    Logger.debugMessage("Got  TEST_PRE_EXEC:");
                    if (head == runPointer)
                    {
                        head = runPointer.getNext();
                        prevPointer = head;
                    }
                    else
                    {
                        prevPointer.next = runPointer.getNext();
                    }
                    runPointer = runPointer.getNext();

                    // The component right after TEST_PROLOG: opens the test prolog; in the example
                    // above beginPreTestPoint becomes b.
                    beginPreTestPoint = runPointer;
                    continue;
                }
                else if (cmd.equals(TEST_POST_EXEC_POINT_IDENT))
                {
                    Logger.debugMessage("Got  TEST_POST_EXEC:");
                    if (head == runPointer)
                    {
                        head = runPointer.getNext();
                        prevPointer = head;
                    }
                    else
                    {
                        prevPointer.next = runPointer.getNext();
                    }
                    runPointer = runPointer.getNext();

                    // The component after TEST_EPILOG: is stored as startTestPoint, which
                    // executeTree and getTreePart use as the start of the TEST_POST_EXEC segment.
                    startTestPoint = runPointer;
                    continue;
                }
                else if (cmd.equals(SUITE_POST_EXEC_POINT_IDENT))
                {
                    Logger.debugMessage("Got  SUITE_POST_EXEC:");
                    if (head == runPointer)
                    {
                        head = runPointer.getNext();
                        prevPointer = head;
                    }
                    else
                    {
                        prevPointer.next = runPointer.getNext();
                    }

                    runPointer = runPointer.getNext();

                    // The component after SUITE_EPILOG: begins the suite epilog, which runs to the
                    // end of the list.
                    endPostTestPoint = runPointer;
                    continue;
                }
            }
            prevPointer = runPointer;
            runPointer = runPointer.getNext();
        }

        // With neither SUITE_PROLOG: nor TEST_PROLOG: present, the whole front of the list becomes
        // the test prolog: for [a, b] the suite prolog runs nothing and the test prolog runs a
        // then b.
        if ((beginPreTestPoint == null) && (!foundSuitPre))
            beginPreTestPoint = head;

        // The walk below only logs the components left after the markers were removed and changes
        // nothing.
        runPointer = head;
        while (runPointer != null)
        {
            Logger.debugMessage("Component left: " + runPointer.toString());
            runPointer = runPointer.next;
        }
    }
}
