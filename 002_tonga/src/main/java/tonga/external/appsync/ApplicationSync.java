/*
 * Runs one background thread that reads input through a SyncInputStream up to 10 characters at a
 * time. It picks out messages framed as "@SYNC_DATA:" up to the next "@" and hands their payload
 * to a SyncEventListener, while the surrounding text goes to the stream's archive. The static init
 * methods create the single shared instance, start() runs the scan in run, and getStdInputReader
 * exposes the same stream for reading. postEvent writes messages in that framing to standard
 * output, and shutDown stops the scan before its next read and closes the stream.
 */
package tonga.external.appsync;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import tonga.external.appsync.interfaces.Defs;
import tonga.external.appsync.interfaces.SyncEventListener;

public class ApplicationSync extends Thread {

      private static ApplicationSync thisObject = null;
      private SyncEventListener registredListenner = null;
      private SyncInputStream inputReader = null;
      private char[] buff = new char[10];
      private boolean close = false;

      protected ApplicationSync() throws IOException {
         inputReader = new SyncInputStream();
      }

      protected ApplicationSync(SyncEventListener _isl) throws IOException {
         registredListenner = _isl;
         inputReader = new SyncInputStream();
      }

      protected ApplicationSync(SyncEventListener _isl, InputStream _istream) throws IOException {
         registredListenner = _isl;
         inputReader = new SyncInputStream(_istream);
      }

      /**
       * Only the first call creates the instance; later calls return it and ignore their
       * arguments.
       */
      public static ApplicationSync initApplicationSync() throws IOException {
         if(thisObject == null) thisObject = new ApplicationSync();
         return thisObject;
      }

      public static ApplicationSync initApplicationSync(SyncEventListener isl) throws IOException {
         if(thisObject == null) thisObject = new ApplicationSync(isl);
         return thisObject;
      }

      public static ApplicationSync initApplicationSync(SyncEventListener isl, InputStream istream) throws IOException {
         if(thisObject == null) thisObject = new ApplicationSync(isl,istream);
         return thisObject;
      }

      public static ApplicationSync getApplicationSync(){
           return thisObject;
      }

      // Set some data to tonga
      public void postEvent(String event){
            System.out.println("@SYNC_DATA:"+event+"@");
            System.out.flush();
      }

      /**
       * The scan loop tests close before every read, so it ends on its next pass.
       */
      public void shutDown(){
            close = true;
            inputReader.close();
      }
      
      public Reader getStdInputReader(){
           return inputReader;
      }

      /**
       * Closes the stream once scanning ends, whether by end of input, shutDown or an IOException.
       */
      public void run(){
            try{
                lookForCmdString();
            }catch(IOException ioe){
                inputReader.close();
                ioe.printStackTrace();
            }
            inputReader.close();
      }

     /**
      * Needs a listener given at creation; the no-argument init leaves registredListenner null.
      */
     private void notifyListenner(String str){
         registredListenner.eventReceived(str);
     }

      /**
       * Works on str, the held-back tail plus the newest chunk, so text cut by a read is searched
       * again. For each complete marker, the text from resB+Defs.BASE_LENGTH up to the closing "@"
       * goes to the listener. Always returns null; its output is the listener calls and the
       * archive.
       */
      protected String lookForCmdString() throws IOException{
            System.out.println("lookForCmdString: ");
            int readRes = 0;
            char[] buff = new char[10];
            String savedTail = null;
            while(!close && (readRes = inputReader.syncRead(buff,0,buff.length))!=-1){
                    System.err.println("GOT : "+new String(buff,0,readRes));
                    String str = (savedTail==null ?"":savedTail) + new String(buff,0,readRes);
                    savedTail = null;
                    int resB = 0;
                    int resE = 0;
                    System.err.println("IN: "+str);
                    while((resB = str.indexOf("@SYNC_DATA:",resE))!=-1){
                          if((resE = str.indexOf("@",resB+1))==-1){
                              // incomplite base commander command
                              updateArchive(str,0,resB);
                              // An opened but unclosed marker is kept as the tail and joined to
                              // the next chunk, so a message split across reads is still found.
                              savedTail = str.substring(resB);
                              System.err.println("Incomplite: "+savedTail);
                              break;
                          }
                          updateArchive(str,0,resB);
                          String found = str.substring(resB+Defs.BASE_LENGTH,resE);
                          System.out.println("Found: "+found);
                          notifyListenner(found);
                          // Moves past the closing "@" so the next search starts after this
                          // message.
                          resE++;
                    }
                    if(savedTail==null){
                             // save tail if full command was not match
                             System.err.println("Not match: "+str);
                             // With no open marker, a remainder longer than Defs.BASE_LENGTH is
                             // archived except for its last Defs.BASE_LENGTH characters, which are
                             // held back to be searched with the next chunk; a shorter remainder
                             // is held back whole.
                             if((str.length()-resE) > Defs.BASE_LENGTH){
                                int wrlen = str.length()-Defs.BASE_LENGTH;
                                savedTail = str.substring(wrlen);
                                updateArchive(str.substring(0,wrlen));
                             }else{
                               //full command was not match and will be checked in further attempts.
                                savedTail = str.substring(resE);
                             }
                    }
            }
            return null;
      }

     private void updateArchive(String str){
         char[] chArr = new char[str.length()];
         str.getChars(0,str.length(),chArr,0);
         inputReader.updateArchive(chArr,0,chArr.length);
     }

     private void updateArchive(String str,int offset,int length){
         char[] chArr = new char[length];
         str.getChars(offset,length,chArr,0);
         inputReader.updateArchive(chArr,0,chArr.length);
     }


     /**
      * Demo: prints each message the listener receives and every chunk read back through
      * getStdInputReader until end of stream.
      */
     public static void main(String[] argv){
           ApplicationSync as = null;
           try{
             as = ApplicationSync.initApplicationSync(
               new SyncEventListener(){
                   public void eventReceived(String str){
                     System.out.println("Recieve event: "+str);
                   }
               });
           }catch(IOException ioe){ioe.printStackTrace();return;}
           as.start();
           int res = -1;
           char[] chArr = new char[256];
           Reader rd = as.getStdInputReader();
           try{
                while((res = rd.read(chArr,0,chArr.length))!=-1){
                    System.out.println("Output: "+res+" : \""+new String(chArr,0,res)+"\"");
                }
           }catch(Exception e){
                   e.printStackTrace();
           }
     }

}
