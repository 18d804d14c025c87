/** A tested program: hands objects from a producer thread to main through both ThreadsSync classes. */
public class TSync {
    public static void main(String[] args) throws Exception {
        final Object relay = new Object();
        Thread producer = new Thread() {
            public void run() {
                for (int i = 1; i <= 3; i++)
                    tonga.external.tsync.ThreadsSync.setObjectAndNotifyThread(relay, "item" + i);
                tonga.util.tsync.ThreadsSync.setObjectAndNotifyThread(this, "done");
            }
        };
        producer.start();
        for (int i = 1; i <= 3; i++)
            System.out.println("got " + tonga.external.tsync.ThreadsSync.getThRelaitedObjectOrWait(relay));
        System.out.println("got " + tonga.util.tsync.ThreadsSync.getThRelaitedObjectOrWait(producer));
        try {
            tonga.external.tsync.ThreadsSync.startWaiting(relay, 300);
        } catch (tonga.external.tsync.TimeOutReachedException e) {
            System.out.println("external: " + e.getMessage());
        }
        try {
            tonga.util.tsync.ThreadsSync.startWaiting(producer, 300);
        } catch (tonga.util.tsync.TimeOutReachedException e) {
            System.out.println("harness: " + e.getMessage());
        }
    }
}
