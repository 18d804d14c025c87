/*
 * Prints the contents of each named file to out, in the manner of a shell cat command. The cat
 * method loops over the names and copies each file through printOutFile, reporting any IOException
 * on err and going on to the next file. main binds the standard streams, flushes both and exits
 * with the status.
 */
package tonga.lib;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

public class cat{
    
    // == Public methods ================================================
    
    public static int cat(PrintWriter out, PrintWriter err, String[] str){
        // With no file names, nothing is printed and the status is 1, the same as a failure.
        if (str.length == 0){
            return 1;
        }
        boolean res = true;
        
        for (int i = 0; i < str.length; i++){
            try{
                printOutFile(str[i], out, err);
            }
            catch(IOException ioe){
                err.println(ioe.toString());
                res = false;
            }
        }
        // One failing file is enough for status 1: for arguments a, missing, b, both a and b are
        // printed and 1 is returned.
        return res?0:1;
    }
    
    public static void main(String[] str){
        PrintWriter out = new PrintWriter(System.out);
        PrintWriter err = new PrintWriter(System.err);
        int res = cat(out, err, str);
        out.flush();
        err.flush();
        System.exit(res);
    }
    
    // == Private methods ===============================================
    
    private static void printOutFile(String fileName, PrintWriter out, PrintWriter err)
    throws IOException{
        BufferedInputStream bs = new BufferedInputStream(new FileInputStream(fileName));
        try{
            InputStreamReader rd = new InputStreamReader(bs);
            char[] buff = new char[1024];
            int res = -1;
            while ((res = rd.read(buff, 0, 1024)) != -1){
                // Bytes are decoded with the platform default charset as one continuous stream,
                // written out in chunks of up to 1024 characters.
                out.print(new String(buff, 0, res));
            }
        }
        finally{
            try{bs.close();}catch(IOException e){}
        }
    }
}
