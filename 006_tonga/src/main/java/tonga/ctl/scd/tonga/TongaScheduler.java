/*
 * Runs the prepared test list with up to TEST_CONCURRENCY tests at once, using a producer thread
 * and a polling consumer. The inner TestPreparator thread walks TestList, readies each test's
 * suite, picks a runner and appends a TestRunSet to the shared preparedTestVec, pausing while the
 * queue holds maxPrep entries. _runScheduler moves entries from the head of that queue into free
 * runningTestSet slots and starts their threads. For each finished thread it writes resultTL.tl,
 * logs the result and calls finish. Every access to preparedTestVec locks the vector itself, and
 * initTestConcurancy must run before either side touches the queue or the slots.
 */
package tonga.ctl.scd.tonga;

import com.sun.jsd.jpr.ccr.reslog.ResultData;

import java.util.Vector;

import tonga.ctl.flow.ServerFlowControl;
import tonga.ctl.lvl.InitLevelControl;
import tonga.ctl.lvl.SuiteLevelControl;
import tonga.ctl.lvl.tlc.DTongaTestLevelControl;
import tonga.ctl.lvl.tlc.JckTestLevelControl;
import tonga.ctl.lvl.tlc.JtregTestLevelControl;
import tonga.ctl.lvl.tlc.TongaTestLevelControl;
import tonga.ctl.srv.SrvProvControlUnit;
import tonga.util.env.EnvTable;
import tonga.util.logger.Logger;
import tonga.util.logger.share.TestDescription;
import tonga.util.output.FileOutputStreamStd;
import tonga.util.output.interfaces.Output;
import tonga.util.testlist.TestList;
import tonga.util.testlist.interfaces.TestListItem;

public class TongaScheduler extends TongaTestScheduler {
    /**
     * Number of slots in runningTestSet, so the most tests that run at once; stays 1 unless
     * TEST_CONCURRENCY parses as an integer.
     */
    protected int testConcur = 1;
    /**
     * FIFO queue shared with TestPreparator: it appends at the tail and the scheduler removes
     * index 0, each time while holding the vector's lock.
     */
    protected Vector preparedTestVec = null;
    /**
     * Null means the slot is free; a slot is set back to null only after its result has been
     * written and finish called.
     */
    protected TestRunSet[] runningTestSet = null;
    /**
     * Value of the -execution parameter, empty when absent; it is passed to each runner, and
     * "precompile" turns result removal off.
     */
    protected String comporexecoverride = "";

    /**
     * Both queue and slots start as null, so this must run before they are used. A
     * TEST_CONCURRENCY of {"4"} gives four slots; a missing or unparsable value is swallowed and
     * leaves one.
     */
    protected void initTestConcurancy(EnvTable env){
        comporexecoverride = (String)params.get("-execution");
        if(comporexecoverride == null){
            comporexecoverride = "";
        }
        try{
            Object[] obj = (Object [])env.getEnv("TEST_CONCURRENCY");          
            if(obj != null){ testConcur = Integer.parseInt(obj[0].toString()); }
        } catch(Exception e) {}
        preparedTestVec = new Vector();
        runningTestSet = new TestRunSet[testConcur];
    }


    
    /**
     * Loops filling free slots, reaping finished threads and waiting, until the preparator has
     * ended and the queue is empty, then joins leftover tests and updates the map file. Any
     * exception is printed and not rethrown.
     */
    protected void _runScheduler(ServerFlowControl flowCtrl, InitLevelControl initControl, 
                                 SrvProvControlUnit sCtrlUnit) throws Exception
    {
        try {

            ServerFlowControl.launchAllServiceProviders();

            EnvTable env = initControl.getEnvTable();
            Output initOutput = initControl.getLevelOutput();

            initTestConcurancy(env);
            
            int i, readyTestsNum = 0; 
            boolean newLoop = false;
            

            // Bit mask from TONGA_REMOVE (see getResRemove) passed to every finish call; forced to
            // 0 below for a precompile run.
            byte testResRemove = getResRemove( (Object[])env.getEnv("TONGA_REMOVE") );


            //
            //------------------------------------- Init test preparation control & wait for 1st test
            //
            
            if(comporexecoverride!=null && comporexecoverride.equals("precompile")) testResRemove=0;
            // Preparation runs on its own thread so suite setup overlaps with running tests;
            // TEST_CONCURRENT_PREP bounds how many prepared tests may wait in the queue.
            TestPreparator tp = new TestPreparator(initControl, sCtrlUnit, 
                                                   ((Object[])env.getEnv("TEST_CONCURRENT_PREP")), 
                                                   testResRemove);
            tp.start();

            synchronized (preparedTestVec) { readyTestsNum = preparedTestVec.size(); }
            // Poll every 50 ms until a test is queued or the preparator has ended; if it ends with
            // nothing queued, readyTestsNum stays 0 and the main loop is skipped.
            while( tp.isAlive() && readyTestsNum == 0) { 
                synchronized (preparedTestVec) { readyTestsNum = preparedTestVec.size(); }
                Thread.sleep(50L); 
            }
            // Read again after the wait, since the preparator may have queued its last test just
            // before it stopped being alive.
            synchronized (preparedTestVec) { readyTestsNum = preparedTestVec.size(); }

            
            //
            //------------------------------------ Now we are waiting for 1st prepared test to run
            //
        

            while( readyTestsNum > 0 )
                {
                    // Set when a slot is freed in this pass, which skips the join waits and sends
                    // the loop back to filling slots.
                    newLoop = false;

                    //----------------- run at least:
                    //----------------- tasks as much as there are free threads AND
                    //----------------- if there are ready tasks
                    if(readyTestsNum > 0) {
                        // Slots are filled in index order from the head of the queue; the break
                        // leaves the for loop once the queue is empty, so later free slots stay
                        // empty until the next pass.
                        for(i=0; i<testConcur; i++){
                            if(runningTestSet[i] == null){
                                synchronized (preparedTestVec) {
                                    if(preparedTestVec.size() > 0){
                                        runningTestSet[i] = (TestRunSet)preparedTestVec.remove(0);
                                        runningTestSet[i].testThread.start();
                                    } else {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    
                    //----------------- Process test runner complete events
                    for(i=0; i<testConcur; i++){
                        // A thread that has ended is reaped: its result list goes to
                        // <init.work.dir>/<test work dir>/resultTL.tl, then the log data, then
                        // finish with a label such as "TEST 3/10 25/200 name ".
                        if(runningTestSet[i] != null && !runningTestSet[i].testThread.isAlive()) 
                            {
                                String resDir = (String)env.getEnv("init.work.dir")+"/"+
                                    runningTestSet[i].testItem.getTestWorkDir() + "/" +
                                    "resultTL.tl";
                                initOutput.addStreamAbsPath(resDir);
                                TestList.writeResultTestlist(
                                                             (FileOutputStreamStd) initOutput.getStream(resDir), 
                                                             runningTestSet[i].testItem);
                                initOutput.closeStream(resDir);
                                Logger.logData((ResultData)runningTestSet[i].testLevel.getLogDescription());
                                runningTestSet[i].finish(initOutput, testResRemove,
                                                         "TEST "+getNumbers(runningTestSet[i].testItem)+" "+
                                                         runningTestSet[i].testItem.toString()+" ");
                                runningTestSet[i] = null;
                                newLoop = true;
			    }
                    }
		    
                    synchronized (preparedTestVec) {readyTestsNum = preparedTestVec.size();}
                    // A slot was freed and work is waiting, so restart the pass to fill it at
                    // once.
                    if(newLoop && readyTestsNum > 0) continue; 




                    //----------------- wait for 0.1 sec for any thread to complete
		    for(i=0; i< testConcur && !newLoop; i++){
                        if(runningTestSet[i] != null)
			    if(runningTestSet[i].testThread.isAlive()) 
                                {
				    // Otherwise wait up to 100 ms on each running thread in turn, stopping at the
				    // first that ends; with all slots busy this keeps the loop from spinning.
				    try {runningTestSet[i].testThread.join(100L);} catch(Exception e) {}
                                    if(!runningTestSet[i].testThread.isAlive()) {
                                        String resDir = (String)env.getEnv("init.work.dir")+"/"+
                                            runningTestSet[i].testItem.getTestWorkDir() + "/" +
                                            "resultTL.tl";
                                        initOutput.addStreamAbsPath(resDir);
                                        TestList.writeResultTestlist(
                                                                     (FileOutputStreamStd) initOutput.getStream(resDir), 
                                                                     runningTestSet[i].testItem);
                                        initOutput.closeStream(resDir);
                                        Logger.logData((ResultData)runningTestSet[i].testLevel.getLogDescription());
                                        runningTestSet[i].finish(initOutput, testResRemove,
                                                                 "TEST "+getNumbers(runningTestSet[i].testItem)+" "+
                                                                 runningTestSet[i].testItem.toString()+" ");
                                        runningTestSet[i] = null;
                                        newLoop = true;
                                    }
                                }
                    }




                    
                    //----------------- now check 'readyTestsNum' one more time
                    //----------------- thats loop cycle happens only if no tests completes
                    synchronized (preparedTestVec) {readyTestsNum = preparedTestVec.size();}

                    // With the queue empty, wait for the preparator to queue more or to end; the
                    // outer loop therefore exits only once it has ended with nothing queued.
                    while( tp.isAlive() && readyTestsNum == 0) { 
                        synchronized (preparedTestVec) { readyTestsNum = preparedTestVec.size(); }
                        Thread.sleep(50L); 
                    }

                    synchronized (preparedTestVec) {readyTestsNum = preparedTestVec.size();}


                    
                }
            



            //----------------- no more tests for run
            //----------------- wait for running tasks completion
            for(i=0; i< testConcur; i++) 
                if(runningTestSet[i] != null)
                    {
                        // No tests remain to start, so each occupied slot is joined with no time
                        // limit and then logged, written and finished.
                        if(runningTestSet[i].testThread.isAlive()) {
                            try {runningTestSet[i].testThread.join();} catch(Exception e) {}
                        }
                        Logger.logData((ResultData)runningTestSet[i].testLevel.getLogDescription());
                        String resDir = (String)env.getEnv("init.work.dir")+"/"+
                            runningTestSet[i].testItem.getTestWorkDir() + "/" +
                            "resultTL.tl";
                        initOutput.addStreamAbsPath(resDir);
                        TestList.writeResultTestlist(
                                                     (FileOutputStreamStd) initOutput.getStream(resDir), 
                                                     runningTestSet[i].testItem);
                        initOutput.closeStream(resDir);
                        runningTestSet[i].finish(initOutput, testResRemove,
                                                 "TEST "+getNumbers(runningTestSet[i].testItem)+" "+
                                                 runningTestSet[i].testItem.toString()+" ");
                        runningTestSet[i] = null;
                    }




            updateMapFile(env);

        } catch(Exception ere) { ere.printStackTrace(); }

        return;
    }



    /**
     * Suite order/suite total, then overall order/overall total: 3rd of 10 in its suite and 25th
     * of 200 overall gives "3/10 25/200".
     */
    private String getNumbers(TestListItem tls){
	return tls.getSuiteOrderNumber()+"/"+tls.getSuiteTotalNumber()
	    +" "+
	    tls.getTotalOrderNumber()+"/"+ TestList.getTotalTestNumber();
    }

    class TestPreparator extends Thread {
        InitLevelControl initControl = null;
        SrvProvControlUnit sCtrlUnit = null;
        Output initOutput = null;
        EnvTable env = null;
        /**
         * Taken from the first element of TEST_CONCURRENT_PREP; stays 1 when that is absent or
         * unparsable.
         */
        private int maxPrep = 1;
        private byte testResRemove = 0;

        public TestPreparator(InitLevelControl initControl, SrvProvControlUnit sCtrlUnit, Object[] obj, byte testRemove){
            this.initControl = initControl;
            this.sCtrlUnit = sCtrlUnit;
            this.initOutput = initControl.getLevelOutput();
            this.env = initControl.getEnvTable();
            this.testResRemove = testRemove;
            if(obj != null && obj[0] != null) {
                try{ maxPrep = Integer.parseInt(obj[0].toString());  }
                catch(Exception e) {}
            }
        }


        /**
         * Tests whose suite cannot be readied or whose runner cannot be built are finished here
         * and never queued; only a TestRunSet whose thread has been created is queued.
         */
        public void run(){
            TestRunSet trs = null;
            TestListItem currTest = null;
            TestListItem prevTest = null;

            while ((currTest = TestList.getNextTest()) != null) {
                // Keeps the last test read, so finishSuite after the loop acts on that test's
                // suite.
                prevTest = currTest;

                trs = null;
                DTongaTestLevelControl tlc = null;
                try {
                    SuiteLevelControl slc = null;
                    // initSuite returns the cached suite for this test's base and suite name when
                    // there is one; a null or failed suite means the test is logged as WAS_NOT_RUN
                    // and skipped.
                    if( (slc = initSuite(currTest, initControl, sCtrlUnit)) == null || slc.initFailed()) {
                        Logger.debugMessage("Suite `"+currTest.getTestSuite()+"' skipped: can not make suite ready.");
                        TestDescription testDescription = currTest.getTestDescription(slc != null ? slc.getEnvTable() : env);
                        if(slc != null) testDescription.addAppDescr((java.util.Vector)slc.getLogDescription());
                        Logger.logData(testDescription);
                        TestRunSet.finish(currTest, testResRemove, initOutput,
                                          "TEST "+currTest.toString(), "WAS_NOT_RUN");
                        continue;    
                    }

                    // ------- getting Test Runner
                    if(currTest.getTestType().indexOf("jck") == 0){
                        // The runner depends on how the test type begins: "jck" gets the JCK
                        // runner, "jtreg" or "globalsuite" the jtreg runner, anything else the
                        // Tonga runner.
                        tlc = new JckTestLevelControl(currTest, (String)env.getEnv("init.work.dir"), slc, 
                                                      sCtrlUnit, initOutput, comporexecoverride);
                    }
                    else if(currTest.getTestType().indexOf("jtreg") == 0 || 
                            currTest.getTestType().indexOf("globalsuite") == 0){  
                        tlc = new JtregTestLevelControl(currTest, (String)env.getEnv("init.work.dir"), slc, 
                                                        sCtrlUnit, initOutput, comporexecoverride);
                    }
                    else{
                        tlc = new TongaTestLevelControl(currTest, (String)env.getEnv("init.work.dir"), slc, 
                                                        sCtrlUnit, initOutput, comporexecoverride);
                    }
                    
                    // ------- appending suite info to test tlog
                    slc.updateTlogWithTestInfo(currTest.getTestWorkDir(), currTest.getTestName());

                    // ------- creating test run set
                    trs = new TestRunSet(currTest, tlc, slc);
                    // The thread is only created here; the scheduler starts it when a slot is
                    // free.
                    trs.createThread(sCtrlUnit.getLocalServiceProvider());
                } catch(Exception e) {
                    // Logs the description from the most fully built object, finishes the test and
                    // sets status 2 so it is not queued.
                    Logger.reportException(e);
                    if (trs != null)  {
                        Logger.logData( (ResultData)((DTongaTestLevelControl)trs.testLevel).getLogDescription() );
                    } else if (  tlc != null )  {
                        Logger.logData( (ResultData)tlc.getLogDescription() );
                    } else {
                        Logger.printToOut("Got Exception " + e + " while running test" + currTest);
                    }

                    TestRunSet.finish(currTest, testResRemove, initOutput,
                                      "TEST "+getNumbers(currTest)+" "+
                                      currTest.toString()+" ");
                    currTest.setTestStatus((byte) 2);
                    continue;
                }

                int qTests = 0;
                synchronized (preparedTestVec) {qTests = preparedTestVec.size();}
                // With maxPrep 1, the preparator waits in 100 ms steps until the scheduler has
                // taken the queued test before it adds the next.
                while( qTests >= maxPrep ) {
                    try{ currentThread(); Thread.sleep(100L); } catch(Exception e) { }
                    synchronized (preparedTestVec) {qTests = preparedTestVec.size();}
                }

                synchronized (preparedTestVec) { preparedTestVec.add(trs); }
            }
            // Called once, for the suite of the last test read.
            finishSuite(prevTest, testResRemove);
        }
    }

}
