/*
 * Callback NetIOControl.run invokes for each received NetCtlTransferObj.
 */
package tonga.net.io.interfaces;

import tonga.net.io.NetCtlTransferObj;

public interface NetCtlPkgReceiver {
    public void checkNetCtlObject(NetCtlTransferObj object);
}
