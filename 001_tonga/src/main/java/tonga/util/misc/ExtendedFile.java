package tonga.util.misc;

import java.io.File;
import java.io.IOException;

/**
 * This is a convenient extension of {@link File} class with some useful
 * features not provided in the java.io original.
 */
public class ExtendedFile extends File {

    public ExtendedFile(String name) {
        super(name);
    }

    /**
     * Creates directory. Makes repeated attempts to do so.
     * @return <tt>true</tt> if directory is successfully created.
     */
    @Override
    public boolean mkdir() {
        try {
            new Attempt() {

                @Override
                public void attempt() throws IOException {
                    // ExtendedFile.super reaches File.mkdir; calling mkdir() here would recurse
                    // into this override. File.mkdir also returns false when the directory already
                    // exists, so that case is accepted as success.
                    if (!ExtendedFile.super.mkdir() && !ExtendedFile.this.isDirectory()) {
                        throw new IOException("Cannot create directory: " + ExtendedFile.this + ". Possible connection problem.");
                    }
                }
            }.perform();
        } catch (AttemptExpirationException e) {
            return false;
        }
        return true;
    }
}
