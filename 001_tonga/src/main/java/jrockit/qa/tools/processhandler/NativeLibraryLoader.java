package jrockit.qa.tools.processhandler;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;

/**
 * Helpers for unpacking the native library files bundled in the jar-file
 * into a temporary directory.
 *
 * Old extraction directories in the temp directory that are not marked as
 * in use by another vm can be deleted, and a new directory is created to
 * unpack the files into.
 */
public class NativeLibraryLoader {
    /**
     * This file is written if the library is in use. The file is deleted
     * when the vm exits.
     * Other vms checks for the existence of this file when trying to delete
     * old library directories.
     */
    private static final String MARKER_FILE_NAME = "libraries.in.use";


    /**
     * Extraction directories are named with this prefix plus a counter, e.g.
     * processhandler-libraries0, processhandler-libraries1.
     */
    private static final String LIBRARY_EXTRACT_DIR_PREFIX =
        "processhandler-libraries";
    
    final static String NATIVE_LIB_BASE_NAME = "processhandler";

    /**
     * This method deletes a directory and it's content. If passed a file
     * that is not a directory it is deleted.
     */
    protected static void deleteAll(File file) {
        if (file.isFile()) {
            if (!file.delete()) {
                System.err.println("WARNING: Couldn't delete file: "
                                   + file.getAbsolutePath());
            }
        } else if (file.isDirectory()) {
            // It's a directory.
            File[] files = file.listFiles();

            // listFiles returns null if the directory can't be read; then only the directory
            // itself is deleted.
            if (files != null) {
                // Delete all in this directory first.
                for (int i = 0; i < files.length; i++) {
                    deleteAll(files[i]);
                }
            }

            // The directory is hopefully empty now, delete it.
            if (!file.delete()) {
                System.err.println("WARNING: Couldn't delete file: "
                                   + file.getAbsolutePath());
            }
        } else {
            // Not a file or dir?
            throw new IllegalArgumentException("WARNING: The file doesn't exist: "
                                               + file.getAbsolutePath());
        }
    }

    /**
     * Writes the in-use marker file, which is deleted when the vm exits.
     */
    protected static void createInUseMarker(File directory) throws IOException {
        File marker = new File(directory, MARKER_FILE_NAME);
        // deleteOnExit removes the marker when this vm exits, so the directory becomes deletable
        // by later vms.
        marker.createNewFile();
        marker.deleteOnExit();
    }

    /**
     * Deletes any old directories from the temp directory containing
     * library data.
     */
    protected static void deleteOldTempDirs() throws IOException {
        File tempDir = new File(System.getProperty("java.io.tmpdir"));
        File[] tempDirs = tempDir.listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                return pathname.isDirectory()
                    && pathname.getName().startsWith(LIBRARY_EXTRACT_DIR_PREFIX);
            }
        });
        for (int i = 0; i < tempDirs.length; i++) {
            // First determine if the dir is in use by other vms.
            if (!isInUse(tempDirs[i])) {
                deleteAll(tempDirs[i]);
            }
        }
    }

    /**
     * Returns a empty temporary directory suitable for unpacking libraries to.
     */
    protected static File getTempDirectory() {
        File tempDir = new File(System.getProperty("java.io.tmpdir"));
        File libDir = null;
        int index = 0;
        // Make sure we don't pick an existing dir.
        do {
            libDir = new File(tempDir, LIBRARY_EXTRACT_DIR_PREFIX+index);
            index++;
        } while (libDir.exists());

        if (!libDir.mkdir()) {
            throw new RuntimeException("Couldn't create directory "
                                       + "for native libraries: "
                                       + libDir.getAbsolutePath());
        }
        return libDir;
    }

    /**
     * Returns true if the native libraries extracted in this dir
     * are in use by other vms, that is if the marker-file exists.
     */
    private static boolean isInUse(File directory) {
        File marker = new File(directory, MARKER_FILE_NAME);
        // A directory counts as in use only while the marker file exists.
        return marker.isFile();
    }

    /**
     * Copies the files to the directory
     */
    protected static void unpackFiles(File directory, ArrayList files) {
        for (int i = 0; i < files.size(); i++) {
            unpackFile(directory, (String)files.get(i));
        }
    }

    /**
     * Copies a file to a directory
     */
    protected static void unpackFile(File directory, String library) {
        InputStream in = null;
        PrintStream out = null;
        File targetFile = new File(directory, library);
        try {
            in = NativeLibraryLoader.class.getResourceAsStream("/"+library);
            // A file missing from the jar is skipped.
            if (in == null) {
                return;
            }
            out = new PrintStream((new FileOutputStream(targetFile)));
            byte[] buffer = new byte[4096];
            int readBytes;
            // Copies in 4 KB chunks until read reports end of stream.
            while ((readBytes=in.read(buffer)) > 0) {
                out.write(buffer, 0, readBytes);
            }
            in.close();
            out.close();
            if (out.checkError()) {
                throw new IOException("Couldn't write file: "
                                      + targetFile.getAbsolutePath());
            }
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        } finally {
            if (out != null) {
                out.close();
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // Nothing more can be done here.
                }
            }
        }
    }
}
