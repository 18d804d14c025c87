package tonga.util.svm;

import java.io.PrintWriter;

public class Test {
    public static final Boolean tsyncObject = new Boolean(true);
    private PrintWriter threadOutput=null;
    public Test() {
    }
    public void run() {
	int loops=0;
	while(loops++ < 10) {
	    threadOutput.println("Thread: "+Thread.currentThread());
	    synchronized(tsyncObject) {
		for(int i=0;i<loops;i++) {
		    threadOutput.println(
			Thread.currentThread()+
			": Hanging on object: "+tsyncObject);
		    try {
			Thread.sleep(100);
		    } catch(Exception e) {
			;
		    }
		}
	    }
	    threadOutput.flush();
	}
    }
    /**
     * The writer must be set before run, as both invoke methods do.
     */
    public void invoke(PrintWriter pw) {
	threadOutput=pw;
	threadOutput.println("Invoking...");
	run();
    }
    public void invokeNP() {
	threadOutput=new PrintWriter(System.out);
	threadOutput.println("Invoking...");
	run();
    }
    public static void main(String argv[]) {
	Test test=new Test();
    }
}
