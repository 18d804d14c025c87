/*
 * Runs a command as a child process on its own thread. Two pumper threads copy the child's output
 * and error streams into files. The thread waits for both pumpers and then for the process, and
 * finally closes the files and the process. Exec starts this thread and joins it with a timeout,
 * then interrupts it if it is still alive. The interrupt makes the wait kill the child's process
 * tree.
 */
package jrockit.qa.tools.processhandler.actions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import jrockit.qa.tools.processhandler.HandledProcess;
import jrockit.qa.tools.processhandler.ProcessHandler;
import jrockit.qa.tools.processhandler.ProcessHandlerFactory;
import jrockit.qa.tools.processhandler.utils.StreamPumper;

/**
 * Helper class used by Exec.
 * 
 */
public class ActionThread extends Thread {

    private String[] commandLocal;

    private String launchDirLocal;

    private HandledProcess myProcess = null;

    FileOutputStream outStream = null;
    FileOutputStream errStream = null;
    StreamPumper outPumper = null;
    StreamPumper errPumper = null;
    String outFileNameLocal;
    String errFileNameLocal;

    public ActionThread(String[] commandLocal, String launchDirLocal, String outFileNameLocal, String errFileNameLocal) {
        this.commandLocal = commandLocal;
        this.launchDirLocal = launchDirLocal;
        this.outFileNameLocal = outFileNameLocal;
        this.errFileNameLocal = errFileNameLocal;
    }

    public void run() {
        try {
            outStream = new FileOutputStream(outFileNameLocal);
            if (errFileNameLocal != null) {
                errStream = new FileOutputStream(errFileNameLocal);
            } else {
                // With no error file name, both pumpers write into the one output file, so error
                // output is mixed into it.
                errStream = outStream;
            }

            ProcessHandler processHandler = ProcessHandlerFactory.createProcessHandler();
            processHandler.setCommand(commandLocal);
            processHandler.setDir(new File(launchDirLocal));
            myProcess = processHandler.execute();

            outPumper = new StreamPumper(myProcess.getInputStream(), outStream);
            errPumper = new StreamPumper(myProcess.getErrorStream(), errStream);
            outPumper.start();
            errPumper.start();

            waitFor();
            return;
        } catch (IOException e) {
            System.err.println("Error while executing process");
            e.printStackTrace();
        } catch (InterruptedException e) {
        } finally {
            // Runs on every exit path, including a failure partway through setup, which is why
            // close checks each field for null.
            close();
        }
    }

    private void waitFor() throws IOException, InterruptedException {
        try {
            // The pumpers are joined before the process is waited on, so all copied output has
            // reached the files first.
            outPumper.join();
            errPumper.join();
            myProcess.waitFor();
        } catch (InterruptedException e) {
            // On interrupt, the tree is killed and the process reaped before rethrowing, so run
            // can reach close with the child gone.
            kill();
            myProcess.waitFor();
            throw e;
        }
    }

    private void close() {
        try {
            if (outStream != null) {
                outStream.close();
            }
            if (errStream != null) {
                errStream.close();
            }
            if (myProcess != null) {
                myProcess.close();
            }
        } catch (IOException e) {
        }
    }

    public void kill() {
        try {
            myProcess.killTree();
        } catch (IOException e) {
            System.err.println("Error while killing process");
            e.printStackTrace();
        } catch (InterruptedException e) {
            System.err.println("Error while killing process");
            e.printStackTrace();
        }
    }

    /**
     * Returns null until run has started the process.
     */
    HandledProcess getProcess() {
        return myProcess;
    }
}
