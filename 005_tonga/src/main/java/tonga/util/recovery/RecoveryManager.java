package tonga.util.recovery;

import com.sun.jsd.jpr.ccr.reslog.ResultData;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import tonga.util.env.EnvTable;
import tonga.util.testlist.interfaces.TestListItem;

/**
 * Singleton responsible for preparing and handing out objects for
 * data recovery with requested parameters
 */
public class RecoveryManager {

    /// Parameter for Ser. recovery storage directory
    public static final String PROP_SER_DIR = "ser.dir";

    /**
     * Created eagerly, so instance() never returns null and needs no locking.
     */
    private static final RecoveryManager instance = new RecoveryManager();

    private EnvTable env = null;
    /**
     * Keyed by the RecoveryType constants, compared by identity. One recoverer per type is cached,
     * so every caller shares the same open storage file.
     */
    private Map<RecoveryType, Recoverer> recoMap = new HashMap<>();

    /**
     * Holds no state. Instances serve only as typed identity tokens, and getRecoverer accepts only
     * TLI and COF.
     */
    public static class RecoveryType<T> {
        public static final RecoveryType<TestListItem> TLI = new RecoveryType<>();
        public static final RecoveryType<ResultData> COF = new RecoveryType<>();
    }

    private RecoveryManager() {
    }
    
    public static RecoveryManager instance() {
        return instance;
    }

    /**
     * Initializes preparer
     * @param env Sets Environment table
     */
    public void init(EnvTable env) {
        // init may run only once; a second call throws even when given the same table.
        if(this.env != null) {
            throw new IllegalStateException("Already initialized");
        }
        this.env = env;
    }

    /**
     * Returns recoverer for given recovery type; creates one if does not exist yet
     */
    public <E extends Serializable> Recoverer<E> getRecoverer(RecoveryType<E> type) {
        if(env == null) {
            throw new IllegalStateException("Not initialized");
        }
        Recoverer<E> r = recoMap.get(type);
        if(r == null) {
            if(type == RecoveryType.TLI){
                // Creating a recoverer opens its file for writing at once, so an existing file is
                // rewritten before this returns.
                r = new SerializedRecoverer<>(env, "reco_tli.ser");
            } else if(type == RecoveryType.COF) {
                r = new SerializedRecoverer<>(env, "reco_cof.ser");
            } else {
                throw new IllegalArgumentException();
            }
            recoMap.put(type, r);
        }
        return r;
    }
}
