package tonga.util.logger.share;

/**
 * Container class for the data of the whole run (annotations).
 * Extends ResultData through TestDescription.
 *
 */
public class RunDescription extends TestDescription {
}
