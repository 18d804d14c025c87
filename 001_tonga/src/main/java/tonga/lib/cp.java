/*
 * Copies files, or with a leading -R or -r whole directory trees, taking the last argument as the
 * destination, in the manner of a shell cp command. The cp method checks the arguments, decides
 * whether the destination is a directory to copy into or a file to overwrite, then loops over the
 * sources. It calls copyToDirectory for a directory destination and copyToFile otherwise. Errors
 * are reported per source and the loop goes on; the status is 0 only if no source failed. main
 * binds the standard streams and exits with that status.
 */
package tonga.lib;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

public class cp{
    
    // == Public methods ================================================
    
    public static int cp(PrintWriter out, PrintWriter err, String[] argv){
        
        boolean dirOpt = false;
        // -R (or -r) is recognised only as the first argument and only when at least one more
        // argument follows.
        if ((argv.length > 1) && (argv[0] != null) && (argv[0].equals("-R") || argv[0].equals("-r"))){
            dirOpt = true;
        }
        // With the option, the minimum is three arguments: the option, one source and the
        // destination. Without it, the minimum is two. The usage text goes to out, not err.
        if (argv.length < (!dirOpt?2:3)){
            out.println("cp: cp src [src] dest");
            return 1;
        }
        boolean dirCreated = false;
        File destFile = new File(argv[argv.length - 1]);
        if ((!destFile.exists()) || (!destFile.isDirectory())){
            // This counts the sources: more than one source requires the destination to be an
            // existing directory.
            if((argv.length - (!dirOpt?1:2)) > 1){
                out.println("Can not copy: " + destFile + " should be a directory");
                return 1;
            }
            else if(dirOpt && !destFile.exists() && new File(argv[argv.length - 2]).isDirectory()){
                destFile.mkdir();
                dirCreated = true;
            }
        }
        
        int res = 0;
        for (int i = !dirOpt?0:1; (i < (argv.length - 1) && (res < 2)); i++){
            File srcFile = new File(argv[i]);
            if (!srcFile.exists()){
                err.println("Can not copy file: " + srcFile + " does not exist.");
                res = 1;
                continue;
            }
            if (srcFile.isDirectory() && !dirOpt){
                err.println("Can not copy file: " + srcFile + " is a directory: user -R option");
                res = 1;
                continue;
            }
            if (destFile.isDirectory()){
                try{
                    copyToDirectory(dirCreated ? srcFile.listFiles() : new File[]{srcFile}, destFile);
                }
                catch(IOException ioe){
                    err.println(ioe.toString());
                    res = 1;
                }
            }
            else{
                try{
                    // This is reached when a -R directory source meets an existing plain file, or
                    // when the mkdir above did not create the destination.
                    if (srcFile.isDirectory()){
                        err.println("Can not copy directory: " + srcFile + " over existing file");
                        res = 1;
                    }
                    else{
                        copyToFile(srcFile, destFile);
                    }
                }
                catch(IOException ioe){
                    err.println(ioe.toString());
                    res = 1;
                }
            }
        }
        return res;
    }
    
    /**
     * Copies raw bytes in chunks of up to 1024. FileOutputStream truncates an existing
     * destination, so its old contents are replaced.
     */
    private static void copyToFile(File srcFile, File destFile) throws IOException{

        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(srcFile));
        try{
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(destFile));
            try{
                byte[] buff = new byte[1024];
                int res = -1;
                while ((res = bis.read(buff, 0, 1024)) != -1){
                    bos.write(buff, 0,res);
                }
                bos.close();
            }
            finally{
                try{bos.close();}catch(IOException e){};
            }
        }
        finally{
            try{bis.close();}catch(IOException e){};
        }
    }
    
    /**
     * Walks the tree depth first, creating each subdirectory under destFile before copying its
     * entries into it; paths are joined with "/".
     */
    private static void copyToDirectory(File[] fileList, File destFile) throws IOException{
        for (int i = 0; i < fileList.length; i++){
            File srcFile = fileList[i];
            if (srcFile.isDirectory()){
                File[] newFileList = srcFile.listFiles();
                File newDestFile = new File(destFile.getPath() + "/" + srcFile.getName());
                newDestFile.mkdir();
                copyToDirectory(newFileList, newDestFile);
            }
            else{
                copyToFile(srcFile, new File(destFile.getPath() + "/" + srcFile.getName()));
            }
        }
    }
    
    public static void main(String[] argv){
        PrintWriter out = new PrintWriter(System.out);
        PrintWriter err = new PrintWriter(System.err);
        int res = cp(out, err, argv);
        out.flush();
        err.flush();
        System.exit(res);
    }
}
