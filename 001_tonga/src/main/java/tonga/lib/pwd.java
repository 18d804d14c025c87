/*
 * Writes the text of each named file, in argument order, to the given output writer and returns 0,
 * or returns 1 if any file fails. Read errors are printed to err, and the remaining files are
 * still processed.
 */
package tonga.lib;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

/**
 * Implementation of "cat" command.
 */
public class pwd {
    /**
     * Implementation of the Unix command "cat". Returns 0 if success and 1 if error.
     */
   public static int cat(PrintWriter out, PrintWriter err, String[] arg){
       // With no file names, 1 is returned and nothing is printed.
       if(arg.length==0){
           return 1;
       }
       boolean res = true;
       for(int i=0; i<arg.length; i++){

            try{
                printOutFile(arg[i], out, err);
            } catch(IOException ioe){
                err.println(ioe.toString());
                res = false;
            }
        }
        // Any single failure makes the result 1, even if later files succeed.
        return res?0:1;
   }

   /**
    * Used for standalone testing of the command.
    */
   public static void main(String[] argv){
       PrintWriter out = new PrintWriter(System.out);
       PrintWriter err = new PrintWriter(System.err);
       int res = cat(out, err, argv);
       out.flush();
       err.flush();
       System.exit(res);
   }

   private static void printOutFile(String fileName, PrintWriter out, PrintWriter err)
                                                                    throws IOException{	
       BufferedInputStream bs = new BufferedInputStream(new FileInputStream(fileName));
       // Bytes are decoded with the platform default charset.
       InputStreamReader rd = new InputStreamReader(bs);
       char[] buff = new char[1024];
       int res = -1;
       try{
           while ((res    = rd.read(buff, 0, 1024)) != -1){
               out.print(new String(buff, 0, res));
           }
       } finally{
           try{
               // Closing the reader also closes the buffered and file streams beneath it.
               rd.close();
           } catch(IOException e){}
       }
   }
}
