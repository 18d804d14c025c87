package tonga.dist;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import external.interfaces.AgentLauncher;
import external.interfaces.CallInterface;

/**
 * A host program: runs the server through runService of the entry class args[0] (Tonga or
 * DTonga) on port args[1]; its launcher starts one client JVM per role the deployments ask for.
 */
public class LauncherHost {

    public static void main(String[] args) throws Exception {
        List<Process> clients = new ArrayList<>();
        Set<String> started = new HashSet<>();
        AgentLauncher launcher = (request, clientArgs) -> {
            String[] role = (String[]) request.get("ROLE");
            String ini = "client-" + (role == null ? "one" : role[0]) + ".ini";
            if (!started.add(ini))
                return 1;
            List<String> cmd = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "-cp", System.getProperty("java.class.path"), "DTonga", "-workdir", "C-" + ini, "-inifile", ini));
            clientArgs.forEach((k, v) -> {
                cmd.add((String) k);
                if (!"".equals(v))
                    cmd.add((String) v);
            });
            System.out.println("launching " + cmd.subList(3, cmd.size()));
            clients.add(new ProcessBuilder(cmd).inheritIO().start());
            return 0;
        };
        Hashtable params = new Hashtable();
        params.put("-workdir", "S");
        params.put("-inifile", "server.ini");
        params.put("-port", args[1]);
        CallInterface harness = (CallInterface) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        harness.runService(launcher, params);
        for (Process p : clients)
            System.out.println("client exit " + p.waitFor());
    }
}
