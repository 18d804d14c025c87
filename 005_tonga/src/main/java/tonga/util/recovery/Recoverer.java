package tonga.util.recovery;

/**
 * General iface of objects, implementing data recovery from backup
 * @param <T> type of backup data
 */
public interface Recoverer<T> {
    /**
     * Backs up given data for later recovery
     * @param dataToBackUp serializable data to backup
     */
    void backup(T dataToBackUp);

    /**
     * Returns next item for recovery; null if nothing to recover (no more data in storage)
     */
    T recoverNext();

    /**
     * Closes recovery storage
     */
    void close();
}
