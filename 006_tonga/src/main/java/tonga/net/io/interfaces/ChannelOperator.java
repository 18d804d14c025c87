package tonga.net.io.interfaces;

import java.io.IOException;

public interface ChannelOperator {
    /**
     * check the incoming object and put it directly to the object
     * receiver or to wait if the receiver is not exist<br>
     * @param obj
     */
    void checkChannelData(ChannelDepended obj);
    /**
     * sending this object to the NetIO (the other partner of a channel)<br>
     * @param writeObj
     * @throws IOException
     */
    public void writeObject(Object writeObj) throws IOException;
    /**
     * register new ObjectReceiver for receiving data from one other channel
     * refresh the last input data for the new receiver<br>
     * @param newObject
     * @param channelId
     */
    public void addObjectReceiver(ObjectReceiver newObject, long channelId);
    
    
    /**
     * Registers a thread object for a Channel<br>
     * @param channelId
     * @param syncObject
     */
    public void registerChannelThreadObject(long channelId, Object syncObject);
    
    /**
     * Removes a registered thread object of a Channel<br>
     * @param channelId
     * @param syncObject
     */
    public void removeChannelThreadObject(long channelId, Object syncObject);
    
    public Object getChannelProperty(String propertyVar);
}
