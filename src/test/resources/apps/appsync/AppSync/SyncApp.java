import java.io.Reader;

import tonga.external.appsync.ApplicationSync;
import tonga.external.appsync.interfaces.SyncEventListener;

/** A tested program: answers each event posted to it with "got:<event>" and echoes its input lines. */
public class SyncApp {
    public static void main(String[] args) throws Exception {
        ApplicationSync as = ApplicationSync.initApplicationSync(new SyncEventListener() {
            public void eventReceived(String event) {
                ApplicationSync.getApplicationSync().postEvent("got:" + event);
                if (event.equals("quit"))
                    ApplicationSync.getApplicationSync().shutDown();
            }
        });
        as.start();
        as.postEvent("ready");
        Reader in = as.getStdInputReader();
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            if (c != '\n') {
                line.append((char) c);
                continue;
            }
            System.out.println("line:" + line);
            line.setLength(0);
        }
        System.out.println("end of input");
    }
}
