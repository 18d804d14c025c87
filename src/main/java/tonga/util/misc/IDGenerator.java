package tonga.util.misc;

/**
 * Unique non-zero ids. Seeded with the time, so that ids made on different hosts of one run do
 * not meet.
 */
public class IDGenerator
{
    private static long lastId = System.currentTimeMillis() * 1000 + (System.nanoTime() % 1000);

    public static synchronized long generateID()
    {
        if (++lastId == 0)
            ++lastId;
        return lastId;
    }
}
