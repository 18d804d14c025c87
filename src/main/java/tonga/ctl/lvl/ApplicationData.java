package tonga.ctl.lvl;

/**
 * A deployed application as its level registers it: the application's level control and the
 * thread that runs it.
 */
public class ApplicationData
{
    public ApplicationLevelControl applInfo = null;
    public Thread applThread = null;

    public ApplicationData(ApplicationLevelControl alc, Thread th)
    {
        applInfo = alc;
        applThread = th;
    }
}
