package tonga.external.appsync.interfaces;

/**
 * The sync markers, for tested programs: the same as the harness side's.
 */
public interface Defs extends tonga.util.appctl.sync.interfaces.Defs
{
}
