/*
 * Builds an action list from a text file. Each line names a ProcessAction class, followed by its
 * arguments. The class is loaded by name and created with its no-arg constructor, given the
 * arguments through init, and appended in file order. The file name comes from a system property
 * and defaults to a relative name in the working directory.
 */
package jrockit.qa.tools.processhandler.actions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.ArrayList;

public class FileActionList extends ActionList {

    public static final String SYSTEM_PROPERTY_KEY_FILE_NAME = "jrockit.qa.tools.processhandler.actionfilename";

    public static final String DEFAULT_FILE_NAME = "processhandler.actions";

    public FileActionList() throws IOException, IllegalAccessException, InstantiationException, ClassNotFoundException {
        this(new File(genConfigFileName()));
    }

    public FileActionList(File actionFile) throws IOException, IllegalAccessException, InstantiationException,
            ClassNotFoundException {
        BufferedReader reader = new BufferedReader(new FileReader(actionFile));
        StreamTokenizer tokenizer = new StreamTokenizer(reader);
        tokenizer.commentChar('#');
        tokenizer.eolIsSignificant(true);
        tokenizer.lowerCaseMode(false);
        // Digits, dots and dashes lose number parsing here and are then made word characters by
        // the range below. So tokens like -out or 1.5 stay single words.
        tokenizer.ordinaryChars('0', '9');
        tokenizer.ordinaryChar('.');
        tokenizer.ordinaryChar('-');
        tokenizer.wordChars('!', '!');
        tokenizer.wordChars('$', '&');
        tokenizer.wordChars('(', '_');
        tokenizer.wordChars('a', '~');

        try {
            while ((tokenizer.nextToken()) != StreamTokenizer.TT_EOF) {
                // Blank and comment-only lines arrive as end-of-line tokens with no string value
                // and are skipped.
                if (tokenizer.sval != null) {
                    String className = tokenizer.sval;
                    ArrayList args = new ArrayList();
                    // Stops at end of line or end of file, so a last line without a newline still
                    // gets its arguments.
                    while (tokenizer.nextToken() != StreamTokenizer.TT_EOL && tokenizer.ttype != StreamTokenizer.TT_EOF) {
                        args.add(tokenizer.sval);
                    }
                    addActionByName(className, args);
                }
            }
        } finally {
            reader.close();
        }
    }

    private void addActionByName(String className, ArrayList args) throws ClassNotFoundException,
            IllegalAccessException, InstantiationException {
        // The name must be fully qualified; any failure here leaves the constructor and aborts the
        // whole list.
        Class actionClass = Class.forName(className);
        ProcessAction action = (ProcessAction) actionClass.newInstance();
        action.init((String[]) args.toArray(new String[args.size()]));
        addAction(action);
    }

    public static boolean configFileExists() {
        return new File(genConfigFileName()).isFile();
    }

    private static String genConfigFileName() {
        return System.getProperty(SYSTEM_PROPERTY_KEY_FILE_NAME, DEFAULT_FILE_NAME);
    }

}
