package tonga.ctl.srv.interfaces;

import tonga.ctl.srv.ServiceProvider;

/**
 * Told when a channel of a service provider opens (41) or closes (42).
 */
public interface ChannelListener
{
    public void notifyChannelListener(ServiceProvider sp, long channelId, int operation);
}
