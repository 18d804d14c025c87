package tonga.util.objexec.interfaces;

import tonga.util.parser.lcomponent.LangComponent;

/**
 * Asked by the executor before a component runs (execPoint 1 before preparation, 2 before a
 * native start); returns 0 to go on, or 5/1/2 when the listener handled or stopped it.
 */
public interface ExecCallBackListener
{
    public long checkExecItem(LangComponent component, int execPoint);
}
