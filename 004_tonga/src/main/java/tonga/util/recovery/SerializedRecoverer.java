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
 * This class is a file-based Recoverer implementation. It's purpose is to save objects to a 
 * local file in the serialized form. It then can recover saved data in the form of
 * the same objects.
 * 
 * Objects are written to a file in the ${ser.dir} location. The file name is
 * specified when Recoverer is created.
 * 
 * When ${ser.dir} already has a file w/ the same name -- this class first renames the
 * storage file to "&lt;name&gt;.old", creates a new storage file with the old name and
 * copies all readable objects from the old file into it. The old file is removed afterwards.
 */
public class SerializedRecoverer<T extends Serializable> implements Recoverer<T> {
	/** Serialized data file of backup/recovery objects */
	private File serFile;
	/** Input stream to re-read the data back */
	private PushbackInputStream pbis;
	/** Object stream to read recovered objects from */
	private ObjectInputStream ois;
	/** Object out stream to write backup data to */
	private ObjectOutputStream oos;

	/**
	 * Package protected constructor.
	 * 
	 * @param env the environment holding the <b>ser.dir</b> property
	 * @param serFileStr the file name to backup/recover objects to/from
	 * @throws IllegalArgumentException if location for storage file is not provided
	 *                      in the Env Property set named <b>ser.dir</b>
	 * @throws IllegalArgumentException if storage file name is not provided
	 */
	SerializedRecoverer(EnvTable env, String serFileStr) {
		String serDirStr = (String) env.getEnv("ser.dir");
		if (StrUtil.isEmpty(serDirStr))
			throw new IllegalArgumentException("Env property is not set: " + "ser.dir");
		if (StrUtil.isEmpty(serFileStr))
			throw new IllegalArgumentException("File name not provided");
		serFile = new File(serDirStr, serFileStr);
		openOut();
	}

	/**
	 * Backup a single Serializable object.
	 * 
	 * @param data the object that implements Serializable interface
	 */
	public synchronized void backup(T data) {
		if (oos == null)
			openOut();
		try {
			oos.writeObject(data);
			oos.flush();
		} catch (IOException e) {
			throw new RecoveryException("Backup failed for data: [" + data.toString() + "]", e);
		}
	}

	/**
	 * Recover the next object from the recovery storage.
	 * 
	 * @throws RecoveryException if reading from the storage fails or if cast
	 *             exception (wrong data type) was encountered
	 * @return next recovered object from recovery storage or <b>null</b> if there
	 *         is nothing to recover anymore or the storage doesn't exist
	 */
	public synchronized T recoverNext() {
		if (!serFile.exists())
			return null;
		if (pbis == null)
			openIn();

		Object obj;
		try {
			if (!hasMore()) {
				Logger.debugMessageOut("RECOVERY: nothing to recover -- no more data in storage");
				return null;
			}

			obj = ois.readObject();
			Logger.debugMessageOut("RECOVERY: got data: " + obj.toString());
		} catch (Exception e) {
			throw new RecoveryException("Error reading from serialized recovery storage" , e);
		}
		try {
			@SuppressWarnings("unchecked")
			T res = (T)obj; 
			return res;
		} catch (ClassCastException e) {
			throw new RecoveryException("Data of incorrect type found in storage",e);
		}
	}

	/**
	 * Close recovery storage closing open file descriptors.
	 */
	public synchronized void close() {
		closeIn();
		closeOut();
	}

	private boolean hasMore() {
		return hasMore(pbis);
	}

	private boolean hasMore(PushbackInputStream pbis) {
		int i;
		try {
			i = pbis.read();
			if (i == -1)
				return false;
			pbis.unread(i);
		} catch (IOException e) {
			throw new RecoveryException(e);
		}
		return true;
	}

	private void openOut() {
		if (oos == null) {
			if (!serFile.exists()) {
				FileOutputStream fos;
				try {
					fos = new FileOutputStream(serFile);
					oos = new ObjectOutputStream(fos);
				} catch (IOException e) {
					throw new RecoveryException("Error creating serialized recovery storagee" , e);
				}
			} else
				reSerializeStorage();
		}
	}

	private void closeOut() {
		if (oos != null) {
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
		if (pbis == null) {
			try {
				FileInputStream fis = new FileInputStream(serFile);
				pbis = new PushbackInputStream(fis);
				ois = new ObjectInputStream(pbis);
			} catch (IOException e) {
				throw new RecoveryException("Error opening serialized recovery storage for read" , e);
			}
		}
	}

	private void closeIn() {
		if (pbis != null) {
			try {
				pbis.close();
			} catch (IOException e) {
				Logger.reportException(e);
			}
			pbis = null;
			ois = null;
		}
	}

	private void reSerializeStorage() {
		Logger.debugMessageOut("Loading objects from storage... ");
		closeIn();
		closeOut();
		File oldSerFile = new File(serFile.getAbsolutePath() + ".old");
		if (oldSerFile.exists() && !oldSerFile.delete())
			throw new RecoveryException("Unable to delete old backup storage");
		if (!serFile.renameTo(oldSerFile))
			throw new RecoveryException("Unable to replace backup storage");
		PushbackInputStream pbisOld;
		ObjectInputStream oisOld;
		try {
			pbisOld = new PushbackInputStream(new FileInputStream(oldSerFile));
			oisOld = new ObjectInputStream(pbisOld);
		} catch (IOException e) {
			throw new RecoveryException("Error opening serialized recovery storage for read" , e);
		}
		int recoCnt;
		boolean isError;
		try {
			oos = new ObjectOutputStream(new FileOutputStream(serFile));
			recoCnt = 0;
			isError = false;
		} catch (IOException e) {
			throw new RecoveryException("Error creating serialized recovery storage" , e);
		}
		while (hasMore(pbisOld)) {
			Object o;
			try {
				o = oisOld.readObject();
				oos.writeObject(o);
				++recoCnt;
			} catch (IOException e) {
				Logger.printlnToOut(
						"Storage is broken: (possibly due to forced shutdown). Objects read so far: " + recoCnt);
				isError = true;
				break;
			} catch (ClassNotFoundException e) {
				try {
					oisOld.close();
				} catch (IOException ce) {
					Logger.reportException(ce);
				}
				closeOut();
				throw new RecoveryException( e );
			}
		}
		try {
			oisOld.close();
			oos.flush();
		} catch (IOException e) {
			Logger.reportException(e);
		}
		if (!isError)
			Logger.debugMessageOut(recoCnt + " objects done");
		if (oldSerFile.exists() && !oldSerFile.delete())
			Logger.debugMessageOut("Unable to remove file: " + oldSerFile.getAbsolutePath());
	}

}
