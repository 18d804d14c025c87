/*
 * Keeps a file of Java-serialized objects so that items passed to backup can be read back one at a
 * time with recoverNext after a restart. The file sits in the directory named by the ser.dir
 * environment entry. Output is opened at construction. If the file already exists, its objects are
 * first copied into a fresh stream, so new writes extend one readable stream. Input is opened
 * lazily on the first recoverNext, and close releases both sides. The public methods are
 * synchronized on the instance, so backup, recovery and close calls on one recoverer never run at
 * the same time.
 */
package tonga.util.recovery;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PushbackInputStream;
import java.io.Serializable;

import tonga.util.env.EnvTable;
import tonga.util.logger.Logger;
import tonga.util.misc.StrUtil;

/**
 * Implementation of {@link Recoverer} based on object Serialization
 *
 */
public class SerializedRecoverer<T extends Serializable> implements Recoverer<T> {

    /**
     * Fixed at construction; every stream here reads or writes this path, apart from the temporary
     * ".old" copy made while rewriting.
     */
    private File serFile;
    /**
     * Wraps the raw file input so hasMore can peek one byte, while ois decodes objects on top of
     * it; both stay null until openIn and are reset together by closeIn.
     */
    private PushbackInputStream pbis;
    private ObjectInputStream ois;
    /**
     * Null after closeOut; the next backup reopens it.
     */
    private ObjectOutputStream oos;

    /**
     * Throws IllegalArgumentException when ser.dir or the file name is empty, before any file is
     * touched.
     */
    SerializedRecoverer(EnvTable env, String serFileStr) {
        String serDirStr = (String)env.getEnv(RecoveryManager.PROP_SER_DIR);
        if (StrUtil.isEmpty(serDirStr)) {
            throw new IllegalArgumentException("Env property is not set: " + RecoveryManager.PROP_SER_DIR);
        }
        if(StrUtil.isEmpty(serFileStr)) {
            throw new IllegalArgumentException("File name not provided");
        }
        serFile = new File(serDirStr, serFileStr);
        openOut(); // Opening storage for write right away
    }

    /**
     * Flushing after each object pushes its bytes to the file before backup returns.
     */
    public synchronized void backup(T tListItem) {
        // Reached after close; because the file now exists, reopening goes through
        // reSerializeStorage.
        if (oos == null) {
            openOut();
        }
        try {
            oos.writeObject(tListItem);
            oos.flush();
        } catch (IOException e) {
            throw new RecoveryException("Backup failed for data: [" + tListItem.toString() + "]", e);
        }
    }

    public synchronized T recoverNext() {
        // No file means nothing was ever backed up, so null is returned and no file is created.
        if (!serFile.exists()) {
            return null;
        }
        if(pbis == null) {
            openIn();
        }
        Object obj;
        try {
            if (!hasMore()) {
                Logger.debugMessageOut("RECOVERY: nothing to recover -- no more data in storage");
                return null;
            }
            // Any read failure, including an unknown class, surfaces as RecoveryException.
            obj = ois.readObject();
            Logger.debugMessageOut("RECOVERY: got data: " + obj.toString());
        } catch(Exception e) {
            throw new RecoveryException("Error reading from serialized recovery storage", e);
        }
        try {
            T res = (T)obj;
            return res;
        } catch (ClassCastException e) {
            throw new RecoveryException("Data of incorrect type found in storage", e);
        }
    }

    /**
     * After close, backup reopens output and recoverNext reopens input at the start of the file.
     */
    public synchronized void close() {
        closeIn();
        closeOut();
    }

    private boolean hasMore() {
        return hasMore(pbis);
    }

    /**
     * Reads one byte: -1 means the stream is exhausted; otherwise the byte is pushed back so
     * ObjectInputStream still sees it.
     */
    private boolean hasMore(PushbackInputStream pbis) {
        try {
            int i = pbis.read();
            if(i == -1) {
                return false;
            }
            pbis.unread(i);
            return true;
        } catch(IOException e) {
            throw new RecoveryException(e);
        }
    }

    /**
     * An existing file is never appended to, because a second ObjectOutputStream writes a new
     * stream header mid-file that a single ObjectInputStream cannot read past.
     */
    private void openOut() {
        if(oos == null) {
            if (!serFile.exists()) {
                try {
                    FileOutputStream fos = new FileOutputStream(serFile);
                    oos = new ObjectOutputStream(fos);
                } catch (IOException e) {
                    throw new RecoveryException("Error creating serialized recovery storagee", e);
                }
            } else {
                reSerializeStorage();
            }
        }
    }

    /**
     * Flush and close errors are only logged, and oos is cleared either way.
     */
    private void closeOut() {
        if(oos != null) {
            try {
                oos.flush();
            } catch (IOException e) {
                Logger.reportException(e);
            }
            try {
                oos.close();
            } catch (IOException e) {
                Logger.reportException(e);
            }
            oos = null;
        }
    }

    private void openIn() {
        if(pbis == null) {
            try {
                FileInputStream fis = new FileInputStream(serFile);
                pbis = new PushbackInputStream(fis);
                ois = new ObjectInputStream(pbis);
            } catch (IOException e) {
                throw new RecoveryException("Error opening serialized recovery storage for read", e);
            }
        }
    }

    /**
     * Closing pbis closes the file; ois reads through it, so it is simply dropped.
     */
    private void closeIn() {
        if(pbis != null) {
            try {
                pbis.close();
            } catch (IOException e) {
                Logger.reportException(e);
            }
            pbis = null;
            ois = null;
        }
    }

    /**
     * Closes both sides, moves the file to name plus ".old" (removing any stale one), opens a
     * fresh output at the original name and copies objects across. For example, with three whole
     * objects followed by a truncated fourth, three are copied; the IOException on the fourth
     * stops the copy, leaving a readable file of three.
     */
    private void reSerializeStorage() {
        Logger.debugMessageOut("Loading objects from storage... ");
        closeIn();
        closeOut();
        File oldSerFile = new File(serFile.getAbsolutePath() + ".old");
        if (oldSerFile.exists() && !oldSerFile.delete()) {
            throw new RecoveryException("Unable to delete old backup storage");
        }
        if (!serFile.renameTo(oldSerFile)) {
            throw new RecoveryException("Unable to replace backup storage");
        }
        PushbackInputStream pbisOld;
        ObjectInputStream oisOld;
        try {
            pbisOld = new PushbackInputStream(new FileInputStream(oldSerFile));
            oisOld = new ObjectInputStream(pbisOld);
        } catch (IOException e) {
            throw new RecoveryException("Error opening serialized recovery storage for read", e);
        }
        int recoCnt;
        boolean isError;
        try {
            oos = new ObjectOutputStream(new FileOutputStream(serFile));
            recoCnt = 0;
            isError = false;
        } catch(IOException e) {
            throw new RecoveryException("Error creating serialized recovery storage", e);
        }
        // Copies until the peek finds end of stream.
        while(hasMore(pbisOld)) {
            try {
                Object o = oisOld.readObject();
                oos.writeObject(o);
                ++recoCnt;
            } catch(IOException e) {
                Logger.printlnToOut("Storage is broken: (possibly due to forced shutdown). Objects read so far: " + recoCnt);
                isError = true;
                break;
            } catch(ClassNotFoundException e) {
                try {
                    oisOld.close();
                } catch(IOException ce) {
                    Logger.reportException(ce);
                }
                // On an unknown class both streams are closed and the ".old" file is left in
                // place.
                closeOut();
                throw new RecoveryException(e);
            }
        }
        try {
            oisOld.close();
            oos.flush();
        } catch(IOException e) {
            Logger.reportException(e);
        }

        // The count is logged only when the whole old file was copied.
        if(!isError) {
            Logger.debugMessageOut(recoCnt + " objects done");
        }
        if(oldSerFile.exists() && !oldSerFile.delete()) {
            Logger.debugMessageOut("Unable to remove file: " + oldSerFile.getAbsolutePath());
        }
    }
}
