/*
 * Deletes files as a small rm command and returns an exit status, 0 on success and nonzero on
 * usage errors or failures. The arguments are either one pattern containing the "(ASTERISK_SUBST)"
 * token, which deletes every matching name in one directory, or an optional -r, -f, -rf or -fr
 * flag followed by paths. Each path is handed to removeFile, which recurses into directories only
 * when -r is set. main runs it on standard output and error and exits with its result.
 */
package tonga.lib;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;

public class  rm{

    public static int rm(PrintWriter out, PrintWriter err, String[] argv){
           boolean dirOpt = false;
           boolean forceOpt = false;
           if (argv.length == 0){
                out.println("rm: rm [-r] file ...");
                return 1;
           }
           String rmStr = argv[0];
           // With exactly two arguments the second is taken as the path, for the case where the
           // first is a flag.
           if (argv.length == 2) rmStr = argv[1];
           int index = 0;
           // Wildcard path: flags are not consulted and it always returns 0. For
           // "logs/app(ASTERISK_SUBST).txt" the token starts at 8 and the last '/' before it is at
           // 4, so preStr is "app", postStr is ".txt" and "logs/" is listed.
           if( (index = rmStr.indexOf("(ASTERISK_SUBST)"))!=-1){
                   int prePathInd = rmStr.lastIndexOf((int)'/',index);
                   String preStr = null;
                   // A token right after the '/' or at the very start leaves preStr null, which
                   // matches any prefix.
                   if(prePathInd+1 != index)
                        preStr = rmStr.substring(prePathInd+1,index);
                   String postStr = null;
                   int postPathInd = -1;
                   if(rmStr.length() > (index + "(ASTERISK_SUBST)".length())){
                        // postStr stops at the next '/' after the token, if any, and stays null
                        // when the token ends the string.
                        postPathInd = rmStr.indexOf((int)'/',index);
                        if(postPathInd == -1)
                           postStr = rmStr.substring(index + "(ASTERISK_SUBST)".length());
                        else
                           postStr = rmStr.substring(index + "(ASTERISK_SUBST)".length(),postPathInd);
                   }
                   // A path with no slash is listed from "./".
                   String prePathStr = (prePathInd < 0 ? "./" : rmStr.substring(0,prePathInd+1));
                   File fl = new File(prePathStr);
                   class RMFNFilter implements FilenameFilter{
                         String preStr = null;
                         String postStr = null;
                         RMFNFilter(String prefix, String suffix){
                                preStr = prefix;
                                postStr = suffix;
                         }
                         /**
                          * Accepts names that start with preStr and end with postStr; a null part
                          * matches anything.
                          */
                         public boolean accept(File dir, String name){
                                if(preStr!=null && name.indexOf(preStr)!=0)
                                    return false;
                                if(postStr!=null && (postStr.length() > name.length()
                                        || name.lastIndexOf(postStr)!= name.length() - postStr.length()))
                                    return false;
                                return true;
                         }
                   }

                   RMFNFilter fnf = new RMFNFilter(preStr,postStr);
                   String[] flList = fl.list(fnf);
                   for(int i = 0; flList!=null && i < flList.length; i++){
                      flList[i] = prePathStr.concat(flList[i]);                      
                      File fn = new File(flList[i]);
                      // Only one level is cleared: the directory's direct entries are deleted,
                      // then the directory, so one holding a non-empty subdirectory stays.
                      if(fn.isDirectory()){
                         File[] list = fn.listFiles();
                         for(int k = 0; list!=null && k<list.length; k++)
                             list[k].delete();
                         fn.delete();
                      }
                      fn.delete();
                   }
                   return 0;
            }

            // -r counts only when more arguments follow; -rf and -fr set dirOpt whatever the
            // count.
            if( (argv.length > 1 && argv[0]!=null )  &&
                argv[0].equals("-r")   ||
                argv[0].equals("-rf")  ||
                argv[0].equals("-fr")){
                  dirOpt = true;
            }
            // -f, -rf and -fr skip missing files.
            if(argv[0].equals("-f") || argv[0].equals("-rf") || argv[0].equals("-fr")){
                  forceOpt = true;
            }

            // A lone "-r" is therefore treated as a file name, while a lone "-f" passes this
            // check, deletes nothing and returns 0.
            if(argv.length < (dirOpt==false ? 1 : 2) ){
                out.println("rm: rm [-r] file ...");
                return 1;
            }
            int res = 0;
            // The return code is that of the last failing argument, 0 if none failed.
            for(int i = (dirOpt==false && forceOpt==false ? 0 : 1); i<argv.length; i++){
                if(forceOpt && !(new File(argv[i])).exists())
                        continue;
                try{
                        int r = removeFile((new File(argv[i])), dirOpt, out, err);
                        if(r != 0) res = r;
                }catch(Exception ioe){
                          err.println("Exception during deleting "+argv[i]+": "+ioe);
                          ioe.printStackTrace();
                          res = 1;
                }
            }
            return res;
    }

      /**
       * A directory without -r is refused with 1. With -r every entry is removed first, and the
       * directory itself only if all entries returned 0; otherwise the summed failure count is
       * returned, so two undeletable files give 2.
       */
      private static int removeFile(File file, boolean dirOpt, PrintWriter out, PrintWriter err) throws IOException{
               if(file.isDirectory() && dirOpt==false){
                       out.println("rm: can not remove directory: "+file+". Use -r option.");
                       return 1;
               }
               if(file.isDirectory()){
                       int res = 0;
                       File[] list = file.listFiles();
                       for(int i = 0; list!=null && i < list.length; i++)
                               res += removeFile(list[i],dirOpt,out,err);
                       if(res==0)
                         return (file.delete() ? 0 : 1 );
                       return res;
               }
               try{
                  if(file.delete()) return 0;
                  err.println("rm: can not remove: "+file+". Reason: unknown");
                  return 1;
               }catch(Exception e){
                  err.println("rm: can not remove: "+file+". Reason: "+e);
                  return 1;
               }
      }

      /**
       * The writers autoflush, so output is written before System.exit ends the process.
       */
      public static void main(String[] argv){
            System.exit(rm(new PrintWriter(System.out, true), new PrintWriter(System.err, true), argv));
      }

}
