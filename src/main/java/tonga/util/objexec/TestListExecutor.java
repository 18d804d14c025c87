package tonga.util.objexec;

import tonga.ctl.srv.ServiceProvider;
import tonga.util.env.EnvTable;
import tonga.util.objexec.interfaces.ObjectExecutor;
import tonga.util.output.interfaces.Output;
import tonga.util.parser.lcomponent.ExecStatment;
import tonga.util.parser.lcomponent.LangComponent;
import tonga.util.parser.ltree.CommandTreeStorage;

/**
 * Executor of the test list level. It runs nothing: every statement goes to the callback
 * listeners (the test list level, which turns test entries into tests), and the statements found
 * between two entries (assignments, conditions, statements storing a value) are collected as the
 * command list of the next test.
 */
public class TestListExecutor extends LocalObjExec
{
    private CommandTreeStorage pendingList = new CommandTreeStorage(CommandTreeStorage.TESTLEVEL_CONFIG);

    public TestListExecutor(Output _output, EnvTable _env, ServiceProvider sp)
    {
        super(_output, _env, sp);
    }

    public long prepareObjExecution(LangComponent component) throws Exception
    {
        return prepareObjExecution(component, this);
    }

    public long prepareObjExecution(LangComponent component, ObjectExecutor objexec) throws Exception
    {
        // a clone: adding the component itself would cut the test list's own chain after it
        if (!ExecStatment.class.isInstance(component) || component.getRefVar() != null)
            pendingList.addNext(component.cloneComponent());

        long res = executorCallBack(component, 1);
        if (res == 1L || res == 2L)
            return res;
        return LangComponent.HAVE_NEXT_COMPONENT;
    }

    /**
     * The statements collected since the last call (never null); collecting starts anew.
     */
    public CommandTreeStorage getComponentListAndReset()
    {
        CommandTreeStorage list = pendingList;
        pendingList = new CommandTreeStorage(CommandTreeStorage.TESTLEVEL_CONFIG);
        return list;
    }
}
