package jrockit.qa.tools.processhandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import jrockit.qa.tools.processhandler.utils.StreamPumper;

/**
 * Common functionality for ProcessHandlers.
 */
public class Utils {
  /**
   * Replaces all occurrences of a token in a string with a replacement. The
   * original string can be any length.
   * 
   * @param original
   *          The original string.
   * @param token
   *          The token to replace.
   * @param replacement
   *          The string to use instead of the token.
   * @return A new string where all occurrences of token are replaced by
   *         replacement.
   */
  public static String replace(String original, String token, String replacement) {
    StringBuffer ret = new StringBuffer();

    int lastEndIndex = 0;
    int startIndex;

    // The search resumes after each matched token, so matches never overlap and the replacement
    // text is never searched again. For example, "aaa" with "aa" replaced by "b" gives "ba".
    while ((startIndex = original.indexOf(token, lastEndIndex)) != -1) {
      ret.append(original.substring(lastEndIndex, startIndex));
      lastEndIndex = startIndex + token.length();

      // Watch out so we won't replace the replacement!
      ret.append(replacement);
    }

    ret.append(original.substring(lastEndIndex));

    return ret.toString();
  }

  /**
   * Deletes a directory with all its content. Exception is thrown on delete
   * failure.
   * 
   * @param file
   *          The directory or file to delete.
   */
  public static void deleteRecursive(File file) throws IOException {
    // Children go first because a directory can only be deleted once it is empty. The first
    // failure stops the walk and leaves the rest in place.
    if (file.isDirectory()) {
      File[] files = file.listFiles();

      for (int i = 0; i < files.length; ++i) {
        deleteRecursive(files[i]);
      }
    }

    if (!file.delete()) {
      throw new IOException("Cannot delete file " + file.getAbsolutePath());
    }
  }

  /**
   * Executes the command string array and returns the output (both stdout and
   * stderr).
   * 
   * @return The output of the command.
   */
  public static String getOutputFromExec(String[] cmdLine) throws IOException,
                                                          InterruptedException {
    ByteArrayOutputStream ret = new ByteArrayOutputStream();

    // The array form passes each element as one argument, with no shell parsing.
    Process process = Runtime.getRuntime().exec(cmdLine);

    // Both streams are pumped at once so the child cannot block on a full pipe. Both write into
    // one buffer, so stdout and stderr chunks may interleave.
    StreamPumper outPumper = new StreamPumper(process.getInputStream(), ret);
    StreamPumper errPumper = new StreamPumper(process.getErrorStream(), ret);

    outPumper.start();
    errPumper.start();

    process.waitFor();

    // Joining after waitFor ensures all output still in the pipes has been copied before the
    // buffer is read.
    outPumper.join();
    errPumper.join();

    // Decoded with the platform default charset.
    return ret.toString();
  }
}
