/*
 * A checked exception that carries only a message and adds no state of its own.
 */
package jrockit.qa.tools.processhandler;

public class NoNewGroupException extends Exception {

  public NoNewGroupException(String message) {
    super(message);
  }
}
