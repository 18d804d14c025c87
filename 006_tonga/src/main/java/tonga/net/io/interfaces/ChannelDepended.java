package tonga.net.io.interfaces;

/**
 * interface for all channel related objects
 * which are object can be use over the channel 
 * and the connection has to detect it by ID<br>
 */
public interface ChannelDepended {
    public long getChannelId();
    public void setChannelId(long id);
}
