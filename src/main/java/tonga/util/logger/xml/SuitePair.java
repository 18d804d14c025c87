package tonga.util.logger.xml;

/**
 * A testsuite element and its tests element.
 */
class SuitePair {
    XmlElement suite = null;
    XmlElement testlist = null;
}
