package tonga.ctl.lvl;

import tonga.util.logger.Logger;

/**
 * This is a base class for all specific things running at test level.
 * This is abstract class. User must to inherits it in order to use this class.
 */
public abstract class TestLevelControl extends LevelControl {

    /**
     * Creates an uninitialized test level control.
     */
    public TestLevelControl() { }

    /**
     * Creates test level control for the given level.
     * @param _levelName node name.
     * @param _levelInitName dir in the source location
     * @param _parentInitDir init program source location
     * @param parent parent level control
     * @param configFileType type of the configuration file
     */
    public TestLevelControl(String _levelName, 
			    String _levelInitName, 
			    String _parentInitDir,
			    LevelControl parent,
			    int configFileType) 
	throws Exception {
	super(_levelName, _levelInitName, _parentInitDir, parent, configFileType);
    }
    
    
    /**
     * Subclasses put the test body here. run is final, so the cleanup below cannot be skipped by
     * overriding.
     */
    protected abstract void runTest();
    
    @Override
    public final void run() {
	try {
	    runTest();
	} finally {

	try {
	    // Output and environment table are closed in finally, even when closing the channel
	    // throws.
	    levelSrvProvider.closeChannel(levelChannelId, true);
	} catch(Exception e) {
	    Logger.reportException(e);
	} finally {
	    levelOutput.close(levelExecutor.getUsedVarSet());
	    levelEnvTable.close();
	}
	}
    }
}
