/*
 * Hosts SameVMExternal in an applet: init connects on the fixed port 31801, starts the processing
 * thread and shrinks the applet to zero size, and start launches the receiver and sender threads.
 */
package tonga.util.svm;

import java.applet.Applet;

public class SameVMExternalApplet extends Applet {
    private boolean threadsStarted = false;

    public SameVMExternalApplet() {
    }

    public void init() {

        SameVMExternal svm = null;
        try {
            svm = SameVMExternal.initSameVM(31801);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        Thread svmThread = new Thread(svm, "SameVM main thread.");
        svmThread.start();

        resize(0, 0);
    }

    public void start() {
        // start can be called repeatedly during the applet's life, so the flag keeps the receiver
        // and sender from being launched twice.
        if (threadsStarted) {
            return;
        }
        threadsStarted = true;
        Thread rth = new Thread() {
            public void run() {
                SameVMExternal.runReceiver();
            }
        };

        Thread sth = new Thread() {
            public void run() {
                SameVMExternal.runSender();
            }
        };

        rth.start();
        sth.start();
    }

}
