package jrockit.qa.tools.processhandler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jrockit.qa.tools.processhandler.actions.FileActionList;

class ProcessHandlerTest {

    private static HandledProcess start(String script) throws IOException {
        ProcessHandler handler = ProcessHandlerFactory.createProcessHandler();
        handler.setCommand(new String[] { "bash", "-c", script });
        return handler.execute();
    }

    @Test
    void executeReportsPidLivenessAndExitValue() throws Exception {
        HandledProcess p = start("echo $$; read x; exit 3");
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
        assertEquals(String.valueOf(p.getProcessID()), out.readLine());
        assertTrue(p.isAlive());
        p.getOutputStream().close();
        assertEquals(3, p.waitFor());
        assertEquals(3, p.exitValue());
        assertFalse(p.isAlive());
        p.close();
    }

    @Test
    void killTreeReachesGrandchildren() throws Exception {
        HandledProcess p = start("sleep 30 & sleep 30 & wait");
        List<Integer> pids = new ArrayList<Integer>();
        for (int i = 0; i < 50 && pids.size() < 2; i++) {
            Thread.sleep(100);
            ProcessSnapshotNode node = p.getProcessHandler().createProcessSnapshotTree().findProcess(p);
            pids.clear();
            if (node.getChildren() != null) {
                for (Object child : node.getChildren()) {
                    pids.add(((ProcessSnapshotNode) child).getProcessID());
                }
            }
        }
        assertEquals(2, pids.size());
        p.killTree();
        assertEquals(137, p.waitFor());
        // A killed grandchild belongs to init now and may stay a zombie until it is reaped.
        for (int pid : pids) {
            Path stat = new File("/proc/" + pid + "/stat").toPath();
            String state = null;
            for (int i = 0; i < 50; i++) {
                try {
                    state = Files.readString(stat).replaceFirst(".*\\) ", "").substring(0, 1);
                } catch (IOException e) {
                    state = "gone";
                }
                if (!state.equals("S") && !state.equals("T") && !state.equals("R")) {
                    break;
                }
                Thread.sleep(100);
            }
            assertTrue(state.equals("gone") || state.equals("Z"), pid + " is still " + state);
        }
        p.close();
    }

    @Test
    void runActionsExecutesActionsFile(@TempDir File dir) throws Exception {
        File actions = new File(dir, FileActionList.DEFAULT_FILE_NAME);
        Files.writeString(actions.toPath(), "# dump the pid\njrockit.qa.tools.processhandler.actions.Exec -out "
                + dir + "/@cmd@.@pid@.out -cmd echo target @pid@\n");
        System.setProperty(FileActionList.SYSTEM_PROPERTY_KEY_FILE_NAME, actions.getPath());
        HandledProcess p = start("read x");
        try {
            p.runActions();
            File out = new File(dir, "bash." + p.getProcessID() + ".out");
            assertTrue(out.isFile());
            assertEquals("target " + p.getProcessID() + "\n", Files.readString(out.toPath()));
            assertTrue(p.isAlive());
        } finally {
            System.clearProperty(FileActionList.SYSTEM_PROPERTY_KEY_FILE_NAME);
            p.killTree();
            p.close();
        }
    }

    @Test
    void snapshotTreeBreaksParentCycles() throws Exception {
        // with reused pids two processes can name each other as parent; pids above the kernel's
        // limit never exist
        ProcessHandler handler = ProcessHandlerFactory.createProcessHandler();
        ArrayList<ProcessSnapshot> list = new ArrayList<ProcessSnapshot>();
        list.add(new ProcessSnapshot(handler, 4194401, 4194402, 0, "a"));
        list.add(new ProcessSnapshot(handler, 4194402, 4194401, 0, "b"));
        list.add(new ProcessSnapshot(handler, 4194403, 4194401, 0, "c"));
        ProcessSnapshotTree tree = new ProcessSnapshotTree(list);
        assertEquals(2, tree.getTreeRoots().length);
        assertEquals(4194401, tree.findProcess(4194403).getParent().getProcessID());
        assertEquals(0, tree.findProcess(4194401).killTree());
    }
}
