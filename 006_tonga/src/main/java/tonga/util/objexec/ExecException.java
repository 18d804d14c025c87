package tonga.util.objexec;

public class ExecException extends Exception {
  public ExecException(String str) {
    super(str);
  }
}
