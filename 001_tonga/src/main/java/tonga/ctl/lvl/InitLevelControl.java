/*
 * Builds and runs the top configuration level of a Tonga run. The constructor applies any
 * name-table file, then either locates the ini file in the init directory or, in simple mode,
 * generates TongaSetup.ini by sourcing the testbase's Run_component.sh with settings probed from
 * the target JDK's `java -version` output. It then parses that file into the level's command tree,
 * puts any `-env` entries at the top, and may recreate the results directory. prepareToRun must be
 * called next: it opens a service channel and builds the env table, output and executor on it,
 * then returns the level's thread. run closes the channel and env table once the inherited run
 * returns.
 */
package tonga.ctl.lvl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import tonga.ctl.srv.ServiceProvider;
import tonga.util.Subprocess;
import tonga.util.env.EnvTable;
import tonga.util.logger.Logger;
import tonga.util.logger.share.RunDescription;
import tonga.util.misc.ArrayOps;
import tonga.util.misc.FileOps;
import tonga.util.nametable.ObjectNameTable;
import tonga.util.output.interfaces.Output;
import tonga.util.parser.EnvParser;
import tonga.util.parser.lcomponent.ExecStatment;
import tonga.util.parser.ltree.CommandTreeStorage;

/**
 * Class that is responsible for configuration of Tonga environment.<br>
 * In order to set up and use this class properly you will need following parameters:  
 *<pre>
 *   String _iniFileName - Name of initialization file to load
 *   String _iniDir - directory where _iniFileName locates
 *   String _workDir - working directory for test/harness execution 
 *   int _cfgType - The type of INI (configuration) file
 *</pre>
 */  
public class InitLevelControl extends LevelControl {

    /**
     * Appended to the work directory in postEnvInit to form init.output.dir; for example a work
     * dir "/w" gives "/w/tonga.output".
     */
    public static final String outputDirName = "tonga.output";

    /**
     * Equivalent to InitLevelControl(_iniFileName, _iniDir, _workDir, _cfgType, false, ...) with no parameters.
     * @param _iniFileName Name of initialization file to load
     * @param _iniDir directory where _iniFileName locates
     * @param _workDir working directory for test/harness execution 
     * @param _cfgType The type of INI (configuration) file
     * @throws Exception if anything goes wrong   
     */
    public InitLevelControl(String _iniFileName
                            , String _iniDir
                            , String _workDir
                            , int _cfgType
                            ) throws Exception{
      // Passes harnessType false and an empty table, so simple mode, legacy wrapper, `-env` and
      // `-resdel` never apply; the ini file must therefore already exist in _iniDir.
      this(_iniFileName
            , _iniDir
            , _workDir
            , _cfgType
            , false
            , new Hashtable());
    }

    /**
     * See InitLevelControl(_iniFileName, _iniDir, _workDir, _cfgType);
     * @param _iniFileName Name of initialization file to load
     * @param _iniDir directory where _iniFileName locates
     * @param _workDir working directory for test/harness execution 
     * @param _cfgType The type of INI (configuration) file
     * @param harnessType passed to the configuration parser
     * @param param Hashtable - parameters of the test/harness execution command
     * @throws Exception if anything goes wrong 
     */

    public InitLevelControl(String _iniFileName
                            , String _iniDir
                            , String _workDir
                            , int _cfgType
                            , boolean harnessType
                            , Hashtable param
                            ) throws Exception{
      // These fields must be set first because getCfgFile, addInitParam and prepareFSToRun below
      // read them.
      levelName = _iniFileName;
      levelInitDirName = _iniDir;
      levelWorkDirName = _workDir;
      levelConfigFileType = _cfgType;        
       
      // Only the presence of the key is checked; its value is ignored.
      if( param.get("-useLegacyWrapper") != null ) {
          ExecStatment.setLegacyMode();
      }
      
      // modify ObjectNameTable before parsing of configuration file.
      File ntFile = getNTFile(levelName, levelInitDirName);
      if (ntFile != null) {
        ObjectNameTable.updateNameTable(ntFile);
      }

      File cfgFile;
      // In simple mode a null result means the helper has already printed the reason, so the JVM
      // exits with status 1 instead of throwing; `-suiteDir` is then forced to "src", replacing
      // any user value.
      if (param.get("-simple") != null ) {
        cfgFile = generateCfgFileForSimpleMode(param);
        if (cfgFile == null) {
          System.exit(1);
        }
        param.put("-suiteDir", "src");
      } else {
        // Normal mode looks for iniDir + "/" + name and turns a missing file into an exception.
        cfgFile = getCfgFile(levelName, levelInitDirName);
        if (cfgFile == null) {
          throw new Exception("No " + levelName + " was found in " + levelInitDirName + " directory");
        }
      }

      EnvParser parser = new EnvParser(cfgFile, harnessType);

      // The tree must exist before addInitParam, which adds the `-env` entries onto it;
      // prepareFSToRun runs last, after parsing has succeeded.
      levelCmdTree = parser.parseIt(levelConfigFileType);
      levelFunctionMap = parser.getFunctionMap();
      addInitParam(param, harnessType);
      prepareFSToRun(param);
    }
    
    /**
     * Prepare this initialization level to run and return new working thread
     * @param sp ServiceProvider service provider of simple commands (cat FILE etc)
     * @param fileName String name of configuration (ini) file at this level
     * @param out OutputStream output stream of current level
     * @param err OutputStream errput stream of current level
     * @return new working thread
     * @throws Exception if anything goes wrong
     */
    public Thread prepareToRun(ServiceProvider sp
                                , String fileName
                                , OutputStream out
                                , OutputStream err
                                ) throws Exception{
      // The channel id is taken first because the env table, output and executor are each created
      // on it; postEnvInit needs the env table but runs before the output exists.
      levelSrvProvider = sp;
      levelChannelId = sp.getNewServiceChannel();  //get new service channel for this level
      levelEnvTable = sp.createAssociatedEnv(null, levelChannelId); //create associated env
      postEnvInit();
      levelOutput = sp.createAssociatedOutput(out, err, fileName, levelChannelId); //create associated output stream 
      levelExecutor = sp.createAssociatedObjExecutor(levelEnvTable, levelOutput, levelChannelId);

      // Registers this level for the executor's callbacks and hands the level to createLevelThread
      // to build the thread the caller will start.
      levelExecutor.addCallBackListener(this);
      return createLevelThread(this);
    }
    
    @Override
    public void run() {
      // Cleanup runs only after the inherited run returns; because run cannot throw checked
      // exceptions, a failure while closing is logged and not rethrown.
      super.run();
      try {
        levelSrvProvider.closeChannel(levelChannelId, true); //close the service channel of this level
        levelEnvTable.close();
      } catch(Exception e) {
        Logger.reportException(e);
      }

    }

     public Output getLevelOutput(){
       return levelOutput;
     }

     public EnvTable getLevelEnv(){
       return levelEnvTable;
     }
    
    /**
     * Closes the output and env table created in prepareToRun, so it requires that method to have
     * been called.
     */
    public void initLvlShutdown() throws Exception {
      levelOutput.close(); //close output of init lvl
      levelEnvTable.close();
    }
    
     /**
      * Returns null instead of throwing when the file is absent; the constructor converts that
      * null into an exception.
      */
     protected static File getCfgFile(String _levelName, String _levelDirName) throws FileNotFoundException{
       File fl = new File(_levelDirName + "/" + _levelName);
       if(fl.exists())
          return fl;
       else {
         return null;
       }
     }

     @Override
     protected void postEnvInit() throws Exception{
       // Only server-type configurations get init.work.dir, built from client.work.dir plus
       // constructWorkDirName(); all three values are set with read access only.
       if(levelConfigFileType == CommandTreeStorage.INI_CONFIG_SERVER){
         levelEnvTable.setEnvWithAccessCheck("init.work.dir"
                                             , levelEnvTable.getEnv("client.work.dir") + "/" + constructWorkDirName()
                                             , EnvTable.R_ACCESS);
       }
       levelEnvTable.setEnvWithAccessCheck("init.ini.dir"
                                            , levelInitDirName
                                            , EnvTable.R_ACCESS);
       levelEnvTable.setEnvWithAccessCheck("init.output.dir"
                                           , levelWorkDirName + "/" + outputDirName
                                           , EnvTable.R_ACCESS);

       //set OS/architecture-specific stuff
     
       setGlobalVariables((String) levelEnvTable.getEnv("os.name"));

     }

    /**
     * Only server-type configurations touch the file system, and `-resdel no` skips it; otherwise
     * workDir/constructWorkDirName() is deleted recursively and recreated with mkdir, so its
     * parent directory must already exist.
     */
    protected void prepareFSToRun(Hashtable param) throws IOException{
      if(levelConfigFileType != CommandTreeStorage.INI_CONFIG_SERVER) return;
      if (param.get("-resdel") != null && ((String)param.get("-resdel")).equals("no")) return;

      File resDir = new File(levelWorkDirName + "/" + constructWorkDirName());
      // The message is printed even when no old directory exists and nothing is deleted.
      Logger.printlnToOut("Deleting results directory: " + levelWorkDirName + "/" + constructWorkDirName());
      if(resDir.exists()){
        if(!FileOps.deleteDir(resDir))
          throw new IOException("Can not delete old result directory: " + resDir.getName());
      }
      if(!resDir.mkdir())
        throw new IOException("Can not create result directory: " + resDir.getName());
    }

    @Override
    public Object getLogDescription(){
      // TESTBASE is expected to hold an Object[] in the env table; the array is joined into one
      // string for the log.
      RunDescription rd = new RunDescription();
      rd.addItem("operator", (String) levelEnvTable.getEnv("user.name"));
      rd.addItem("testbase", ArrayOps.arrToStr((Object[]) levelEnvTable.getEnv("TESTBASE")));
      rd.addItem("result_dir_name", constructWorkDirName());
      rd.addItem("workdir", (String) levelEnvTable.getEnv("client.work.dir"));
      return rd;
    }
    
    private void addInitParam(Hashtable param, boolean harnessType) throws Exception{
      
     Vector vec;
      
     // Returns quietly when there are no parameters or when `-env` is missing or empty, leaving
     // the parsed tree unchanged.
     if(param == null || param.size() == 0 || (vec = (Vector)param.get("-env")) == null || vec.size() == 0)
       return;
 
      // Each entry becomes one line, so ["A=1", "B=2"] yields "A=1\nB=2\n", which is parsed as a
      // small configuration of the same type.
      String buff = "";
      Enumeration e = vec.elements();
      while(e.hasMoreElements())
        buff += (e.nextElement()).toString() + "\n";
      BufferedReader br = new BufferedReader(new StringReader(buff));
     EnvParser parser = new EnvParser(br, harnessType); 

    // The parsed entries are attached with addToTop instead of being appended.
    levelCmdTree.addToTop(parser.parseIt(levelConfigFileType));
    
    }

protected void setGlobalVariables(String _osName) {

        // Spaces become underscores before matching, so "Windows XP" becomes "windows_xp" and "Mac
        // OS X" becomes "mac_os_x".
        String osName = _osName.replace(' ', '_');
        if (osName.toLowerCase().equals("windows_98") ||
                osName.toLowerCase().equals("win95") ||
                osName.toLowerCase().equals("windows_me") ||
                osName.toLowerCase().equals("windows_xp")) {
            levelEnvTable.setEnv("ARCH", new String[]{"wintel"});
        } else if (osName.toLowerCase().equals("nt") ||
                 (osName.toLowerCase().indexOf("windows")==0) ||
                 (osName.toLowerCase().indexOf("2000")!=-1) ||
                 (osName.toLowerCase().indexOf("2003")!=-1)) {
            levelEnvTable.setEnv("ARCH", new String[]{"wintel"});
        } else if (osName.toLowerCase().indexOf("linux")!=-1) {
            levelEnvTable.setEnv("ARCH", new String[]{"linux"});
        } else if (osName.toLowerCase().indexOf("mac_os_x")!=-1) {
            levelEnvTable.setEnv("ARCH", new String[]{"mac_os_x"});
        } else if (osName.toLowerCase().indexOf("hp-ux")!=-1) {
            levelEnvTable.setEnv("ARCH", new String[]{"hp-ux"});
          } else if(((String)levelEnvTable.getEnv("os.arch")).equals("sparc")){
            levelEnvTable.setEnv("ARCH", new String[]{"sparc"});
          } else if(((String)levelEnvTable.getEnv("os.arch")).equals("ppc")){
            levelEnvTable.setEnv("ARCH", new String[]{"ppc"});
          } else if(((String)levelEnvTable.getEnv("os.arch")).equals("x86")){
            levelEnvTable.setEnv("ARCH", new String[]{"intel"});
          }

        // For Windows we should set TEMP variable properly
        if (levelEnvTable.getEnv("TEMP") == null) {
          levelEnvTable.setEnv("TEMP",
              new String[]{System.getProperty("java.io.tmpdir").replaceAll("\\\\", "/")}
          );
        }
        levelEnvTable.setExported("TEMP");
    }
    
    /**
     * Runs `isainfo -n`, reads all of its stdout in 256-char chunks and then waits for the
     * process; any Throwable, such as a missing command, yields false.
     */
    private boolean setSparcV9(){
      BufferedReader br = null;
      Process proc = null;
       try{
         String[] cmd ={"isainfo","-n"};
         proc =   Runtime.getRuntime().exec(cmd);
         br = new BufferedReader(new InputStreamReader(proc.getInputStream()));
         StringBuffer sb = new StringBuffer();
         char[] arr = new char[256];
         int read = 0;
         while( (read = br.read(arr, 0, arr.length)) != -1){
           sb.append(arr, 0, read);
         }
         try{
           proc.waitFor();
         }catch(InterruptedException e){
           return false;
         } finally {
           // Because this finally block always returns, its result replaces the false returned by
           // the catch block when the wait is interrupted.
           if(sb.toString().indexOf("sparcv9") != -1){
             levelEnvTable.setEnv("ARCH", "sparcv9");
             return true;
           }
           return false;
         }
       } catch(Throwable e){  //swallow anything
         return false;
       }

    }

    /**
     * Checks run in a fixed order (testbase, jdk, java binary, testlist, VM options,
     * Run_component.sh, JDK arch), and each failure prints a message and returns null; the file is
     * generated in the current directory.
     */
    private File generateCfgFileForSimpleMode(Hashtable param) throws IOException, InterruptedException {
        File cfgFile = new File("TongaSetup.ini");
        String s;

        String testbase = (String)param.get("-testbase");
        if (testbase == null) {
            Logger.printlnToOut("ERROR: No testbase was specified for simple Tonga execution mode. Use -testbase option");
            return null;
        }

        String jdkhome = (String)param.get("-jdk");
        if (jdkhome == null) {
            Logger.printlnToOut("ERROR: No jdk was specified for simple Tonga execution mode. Use -jdk option");
            return null;
        }
        if (!isJavaAvailable(jdkhome)) {
            Logger.printlnToOut("ERROR: /bin/java was not found in specified jdk location");
            return null;
        }

        String testlist;
        s = (String)param.get("-testlist");
        // With no `-testlist` but a `-test` option, an empty TESTLIST is passed; otherwise the
        // resolved absolute path replaces the user's value in param.
        if (s == null) {
            if (param.get("-test") == null) {
                Logger.printlnToOut("ERROR: No testlist was specified for simple Tonga execution mode. Use -testlist option");
                return null;
            } else {
                testlist = "";
            }
        } else {
            testlist = resolveTestlistLocation(s, testbase);
            if (!isFileExists(testlist)) {
                Logger.printlnToOut("ERROR: Testlist was not found");
                return null;
            }
            param.put("-testlist", testlist);
        }

        // Returns null when the JDK's java cannot start with the given options, so the result is
        // checked before use.
        String vmopts = mergeWithErgonomicVMOptions(jdkhome, (String)param.get("-vmopts"));
        if (vmopts == null) {
            return null;
        }

        String run_component = testbase + "/Run_component.sh";
        if (!isFileExists(run_component)) {
            Logger.printlnToOut("ERROR: Testbase path is incorrect. No Run_component.sh was found.");
            return null;
        }

        String jdkarch = getJdkArch(jdkhome, vmopts);
        if (jdkarch == null) {
            return null;
        }
        Logger.printlnToOut("JDK Arch: " + jdkarch);

        // Keywords from the script are combined with a user filter: user "a" and keywords "b" give
        // "(a)&&(b)". Empty keywords leave any user `-filter` unchanged.
        String filter = get_filter(run_component, jdkarch);
        if (!filter.equals("")) {
          s = (String)param.get("-filter");
          if (s != null) {
            filter = "(" + s + ")&&(" + filter + ")";
          }
          param.put("-filter", filter);
          Logger.printlnToOut("Filter: " + filter);
        }

        // Empty file used as known-fail and exclude lists
        File tmp_empty_file = new File("tmp-tonga.dummy");
        // Deleting before creating ensures the file is new and empty even if an earlier run left
        // it behind; it serves as both the known-fail and exclude list.
        tmp_empty_file.delete();
        tmp_empty_file.createNewFile();

        // Bash sources the script and calls its create_tonga_ini function with "TongaSetup.ini" as
        // the target path.
        String[] cmd = new String[] {
            "bash", "-c", "source " + run_component + "; create_tonga_ini " + cfgFile
        };
        // Save output in this file. Useful in case of problems.
        String iniLogFileName = "TongaSetup.ini.log";

        // Environment variables expected by Run_component.sh
        Map<String,String> envp = new HashMap();
        // HOME gets a trailing slash, and both ARCH and JDK_ARCH receive the probed value, for
        // example "linux-amd64".
        envp.put("PATH", System.getenv("PATH"));
        envp.put("HOME", System.getenv("HOME") + "/");
        envp.put("STABLE_JAVA", System.getProperty("java.home") + "/bin/java");
        envp.put("TESTBASE", getAbsolutePath(testbase));
        envp.put("DEBUGX", "-x");
        envp.put("JDK_ARCH", jdkarch);
        envp.put("ARCH", jdkarch);
        envp.put("TIMEOUT", "30");
        envp.put("TEST_JAVA_HOME", getAbsolutePath(jdkhome));
        envp.put("KNOWN_FAIL_LIST", tmp_empty_file.toString());
        envp.put("EXCLUDE_LIST", tmp_empty_file.toString());
        envp.put("TESTLIST", testlist);
        envp.put("VM_OPTS", vmopts);
        envp.put("TEMPDIR", System.getProperty("java.io.tmpdir"));

        // Add extra env vars from user (parsed from tonga command line)
        @SuppressWarnings("unchecked")
        Vector<String> env = (Vector<String>)param.get("-env");
        if (env != null) {
          // Each entry is split at its first '=', so "A=b=c" sets A to "b=c"; an entry must
          // contain '=', and because put overwrites, user entries replace defaults with the same
          // key.
          for (String envstr: env) {
            String[] arr = envstr.split("=", 2);
            envp.put(arr[0], arr[1]);
          }
        }

        Subprocess.Result result = Subprocess.call(cmd, envp);
        // The output log is written before the exit code is checked, so it is available on failure
        // too.
        result.save(iniLogFileName);
        tmp_empty_file.delete();

        if (result.exitcode != 0) {
            Logger.printlnToOut(String.format(
                        "TongaSetup.ini creation failed. Check options: -jdk. " +
                        "See %s for details", iniLogFileName));
            return null;
        }

        return cfgFile;
    }

    /**
     * Return KEYWORDS from run_component
     */
    private static String get_filter(String run_component, String jdk_arch)
                                     throws IOException, InterruptedException {
        // Sources the script, runs component_initialize with its output discarded, and echoes
        // KEYWORDS; only JDK_ARCH is supplied in the map.
        String[] cmd = new String[] {
            "bash", "-c", (String.format(
                    "source %s; component_initialize &> /dev/null; echo $KEYWORDS",
                      run_component))
        };
        Map<String,String> envp = new HashMap();
        envp.put("JDK_ARCH", jdk_arch);
        Subprocess.Result result = Subprocess.call(cmd, envp);
        // A failing script yields an empty filter, which the caller treats as no keywords.
        if (result.exitcode != 0) {
            return "";
        }
        return result.output.trim();
    }

    /**
     * Absolute path with backslashes turned into forward slashes, for example "C:\tb" becomes
     * "C:/tb".
     */
    private static String getAbsolutePath(String path) {
        return new File(path).getAbsolutePath().replace('\\', '/');
    }

    /**
     * Try to find testlist.
     * 1) find it as is (it can be either absolute path or relative to current
     *    working directory)
     * 2) treat it as testlist name from testbase/testlist
     */
    private static String resolveTestlistLocation(String testlistPath,
                                                  String testbasePath) {
      // Example: "quick" that does not exist in the current directory, with testbase "tb",
      // resolves to the absolute form of "tb/testlist/quick". Only that fallback path gets the
      // slash replacement.
      File file = new File(testlistPath);

      if (file.exists()) {
        return file.getAbsolutePath();
      }

      // treat testlist as name inside testbase/testlist
      return getAbsolutePath(testbasePath + "/testlist/" + testlistPath);
    }

    private static boolean isFileExists(String path) {
      return new File(path).exists();
    }

    private static boolean isJavaAvailable(String javahome) {
      // Accepts either the Unix or the Windows launcher name.
      return isFileExists(javahome + "/bin/java") ||
             isFileExists(javahome + "/bin/java.exe");
    }

    /**
     * Merge opts with the VM type and mode reported by jdkhome/bin/java -version.
     */
    private static String mergeWithErgonomicVMOptions(String jdkhome, String opts)
                                                      throws IOException, InterruptedException {
        if (opts == null) {
            opts = "";
        }

        // Runs the target java with the user options, so invalid options fail here with its output
        // shown.
        Subprocess.Result result = Subprocess.call(
                String.format("%s/bin/java %s -version", jdkhome, opts));
        if (result.exitcode != 0) {
            Logger.printlnToOut("\n" + result.output);
            Logger.printlnToOut("ERROR: java cannot start");
            return null;
        }

        String vmopts = "";
        // Example: output containing "Client VM" and "mixed mode" gives "-client -Xmixed"; with
        // opts "-Xmx1g" the result is "-client -Xmixed -Xmx1g", and with no opts it ends in a
        // space.
        if (result.output.contains("Client VM")) {
            vmopts += "-client";
        } else {
            // no client VM reported, assume server VM
            vmopts += "-server";
        }
        if (result.output.contains("interpreted mode")) {
            vmopts += " -Xint";
        } else if (result.output.contains("compiled mode")) {
            vmopts += " -Xcomp";
        } else {
            vmopts += " -Xmixed";
        }

        return String.format("%s %s", vmopts, opts);
    }

    /**
     * Return architecture from jdkhome/java -version.
     */
    private static String getJdkArch(String jdkhome, String vmopts)
                                     throws IOException, InterruptedException {
        // Runs the target java again, now with the merged options, and detects 64-bit from
        // "64-Bit" in its output.
        Subprocess.Result result = Subprocess.call(jdkhome + "/bin/java " + vmopts + " -version");
        if (result.exitcode != 0) {
            Logger.printlnToOut("\n" + result.output);
            Logger.printlnToOut("Incorrect VM options");
            return null;
        }

        String jdkarch = null;

        // The OS name and arch come from the JVM running Tonga, not from the probed JDK; only the
        // 64-bit flag comes from the probe.
        String osname = System.getProperty("os.name").toLowerCase();
        String osarch = System.getProperty("os.arch").toLowerCase();
        boolean is_64_bit = result.output.contains("64-Bit");

        // Convert to OS name as it is in JDK_ARCH variable
        if (osname.startsWith("linux")) {
            osname = "linux";
        } else if (osname.startsWith("windows")) {
            osname = "windows";
        } else if (osname.startsWith("sunos")) {
            osname = "solaris";
        } else if (osname.startsWith("mac os x")) {
            osname = "macosx";
        } else {
            // An unrecognised OS throws an unchecked exception that propagates out of the
            // constructor.
            throw new RuntimeException("Unknown OS: " + osname);
        }

        // Examples: "amd64" with 64-bit output gives "linux-amd64" and without it "linux-i586"; an
        // unlisted arch such as "aarch64" gives "linux-aarch64".
        if (osarch.equals("i386")) {
            jdkarch = osname + "-i586";
        } else if (osarch.equals("amd64")) {
            jdkarch = osname + (is_64_bit ? "-amd64" : "-i586");
        } else if (osarch.equals("sparc")) {
            jdkarch = osname + (is_64_bit ? "-sparcv9" : "-sparc");
        } else if (osarch.equals("x86_64")) {
            jdkarch = osname + "-amd64";
        } else {
            // unknown - use architecture string
            jdkarch = osname + "-" + osarch;
        }

        return jdkarch;
    }

}
