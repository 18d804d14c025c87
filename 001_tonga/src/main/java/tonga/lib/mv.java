/*
 * Implements a move as a copy followed by a recursive delete of each source. mv checks the
 * arguments and decides the destination layout, then, for each source, calls checkAndCopy and,
 * only if that returns 0, removeFile. checkAndCopy either copies one file over a file path or
 * copies files into a directory through the recursive copyToDirectory; both end in copyToFile.
 * Every method reports problems as text on out or err and returns 0 for success and 1 for failure.
 */
package tonga.lib;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Implementation of the "mv" command.
 */
public class mv {
    public static int mv(PrintWriter out, PrintWriter err, String[] argv){
        if (argv.length < 2){
            out.println("mv: mv src [src] dest");
            return 1;
        }
        boolean dirCreated = false;
        File destFl = new File(argv[argv.length - 1]);
        // When more than one source is given, the last argument must already be an existing
        // directory; a single source may instead target a plain file path.
        if (!(destFl.exists() && destFl.isDirectory()) && argv.length - 1 > 1){
            out.println("Can not move: " + destFl + " should be a directory");
            return 1;
        }
        // If the destination is absent and the only source is a directory, the destination is
        // created and dirCreated makes the source's children be copied into it. For example, with
        // "mv a b", where a is a directory and b does not exist, b is created, a's entries are
        // copied into b, and then a is deleted.
        if (!destFl.exists() && (new File(argv[argv.length - 2])).isDirectory()){
            destFl.mkdir();
            dirCreated = true;
        }
        int res = 0;
        for(int i=0; i<argv.length-1 && res < 2; i++){
            try{
                File srcFile = new File(argv[i]);
                res = checkAndCopy(srcFile, destFl, dirCreated, out, err);
                if (res == 0){
                    // Each source is deleted only after a successful copy, with dirOpt true so
                    // directories go recursively; the copy result in res is then replaced by the
                    // delete result.
                    res = removeFile(srcFile, true, out, err);
                }
            } catch(IOException ioe){
                err.println("Exception during copying " + argv[i] + " to " + destFl);
                res = 1;
            }
        }
        return res;
    }

    private static int removeFile(File file, boolean dirOpt, PrintWriter out,
                                  PrintWriter err) throws IOException{
        if (file.isDirectory() && !dirOpt){
            out.println("rm: can not remove directory: " + file + ". Use -r option.");
            return 1;
        }
        else if (file.isDirectory()){
                int res = 0;
                File[] list = file.listFiles();
                for (int i=0; list!=null && i<list.length; i++){
                    // Children are removed depth-first; res keeps only the last child's result,
                    // and that result decides whether the directory itself is deleted.
                    res = removeFile(list[i], dirOpt, out, err);
                }
                // Return 0 if no error...
                if (res == 0){
                    return file.delete()?0:1;
                }
                else{
                    return res;
                }
        }
        try{
            return file.delete()?0:1;
        } catch(Exception e){
            return 1;
        }
    }

    protected static int checkAndCopy(File srcFile, File destFile, boolean dirCreated, 
            PrintWriter out, PrintWriter err) throws IOException{
        if (!srcFile.exists()){
            err.println("Can not copy file: " + srcFile + " does not exist.");
            return 1;
        }
        // A destination that is not a directory is treated as a file path, and its content is
        // replaced; a source directory cannot go there.
        if (!destFile.isDirectory()){
            try{
                if (!srcFile.isDirectory()){
                    copyToFile(srcFile, destFile);
                }
                else{
                    err.println("Can not copy directory: " + srcFile + " over existing file");
                    return 1;
                }
            } catch(IOException ioe){
                err.println(ioe.toString());
                return 1;
            }
        }
        else{
            try{
                // With dirCreated, the source's children are copied straight into destFile;
                // otherwise the source itself is copied into destFile under its own name.
                copyToDirectory(dirCreated?srcFile.listFiles():new File[]{srcFile}, destFile);
            } catch(IOException ioe){
                err.println(ioe.toString());
                return 1;
            }
        }
        return 0;
    }

    private static void copyToFile(File srcFile, File destFile) throws IOException{
        BufferedInputStream bis = new BufferedInputStream(new FileInputStream (srcFile));
        BufferedOutputStream bos = null;
        try{
            bos = new BufferedOutputStream(new FileOutputStream(destFile));
            byte[] buff = new byte[1024];
            int res = -1;
            while ((res    = bis.read(buff, 0, 1024)) != -1){
                bos.write(buff, 0, res);
            }
            // The output is closed inside the try so that flush errors propagate; the closes in
            // finally then run quietly, including when the FileOutputStream could not be opened.
            bos.close();
        } finally{
            try{  
                bis.close();
            } catch(IOException e){}
            try{
                if (bos != null){
                    bos.close();
                }
            } catch(IOException e){}
        }
    }

    private static void copyToDirectory(File[] fileList, File destFile) throws IOException{
        for(int i = 0; i<fileList.length; i++){
            File srcFile = fileList[i];
            if (srcFile.isDirectory()){
                File[] newFileList = srcFile.listFiles();
                // Child paths are built by joining the parent path, "/" and the source name, so
                // the tree is copied level by level.
                File newDestFile =  new File(destFile.getPath() + "/" + srcFile.getName());
                newDestFile.mkdir();
                copyToDirectory(newFileList, newDestFile);
            }
            else{
                copyToFile(srcFile, new File(destFile.getPath() + "/" + srcFile.getName()));
            }

        }
    }

    /**
     * Standalone entry point for testing the mv command.
     */
     public static void main(String[] argv){
        // These writers are created without autoflush, so they must be flushed before System.exit
        // or the buffered output is lost.
        PrintWriter out = new PrintWriter(System.out);
        PrintWriter err = new PrintWriter(System.err);
        int res = mv(out, err, argv);
        out.flush();
        err.flush();
        System.exit(res);
    }
}
