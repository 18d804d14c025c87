package tonga.ctl.srv.interfaces;

import tonga.ctl.srv.ServiceProvider;

/**
 * Told of each new service provider; returns 1 to be removed after the call, 2 to stay.
 */
public interface NewServiceProviderListener
{
    public int haveNewServiceProvider(ServiceProvider sp);
}
