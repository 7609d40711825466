/*
 * Tests the RunSwapNut launcher by starting it as a separate JVM whose working directory is a
 * temporary folder holding a copy of target/SwapNut.jar. install copies the jar before each test,
 * then run launches the given main class with the arguments "hello world", sends all output to a
 * log file and returns it. The tests check the printed start message, that x.txt takes the content
 * of x.txt.new and that the .new and .download files are removed, and that a bad MAIN_CLASS in
 * swapnut.props ends in an error dialog.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.Timer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the launcher as its own process in a temporary install folder
 * that holds the stand-in for SwapNut in a jar.
 */
public class RunSwapNutTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    Path dir;
    /**
     * Absolute, because the child process runs in dir, where a relative path would resolve
     * differently.
     */
    String classes = new File("target/classes").getAbsolutePath();

    @Before
    public void install() throws Exception {
        dir = folder.getRoot().toPath();
        Files.copy(Paths.get("target/SwapNut.jar"), dir.resolve("SwapNut.jar"));
    }

    String run(String classpath, String mainClass) throws Exception {
        // TemporaryFolder.newFile throws if "log" already exists, so run can be called once per
        // test.
        File log = folder.newFile("log");
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", classpath, mainClass, "hello", "world")
            .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(log).start();
        boolean ended = p.waitFor(60, TimeUnit.SECONDS);
        // Kills a child still running after the timeout, so it cannot outlive the test.
        p.destroyForcibly();
        String out = Files.readString(log.toPath());
        // The log is the failure message, so a hang shows what was printed.
        assertTrue(out, ended);
        return out;
    }

    @Test
    public void startsSwapNutFromTheJarsInItsFolder() throws Exception {
        String out = run(classes, "RunSwapNut");
        assertTrue(out, out.contains("SwapNut started with arguments: hello world"));
    }

    @Test
    public void appliesPendingUpdates() throws Exception {
        Files.writeString(dir.resolve("x.txt"), "old");
        Files.writeString(dir.resolve("x.txt.new"), "new");
        Files.writeString(dir.resolve("x.txt.download"), "part");
        run(classes, "RunSwapNut");
        assertEquals("new", Files.readString(dir.resolve("x.txt")));
        assertFalse(Files.exists(dir.resolve("x.txt.new")));
        assertFalse(Files.exists(dir.resolve("x.txt.download")));
    }

    @Test
    public void reportsAFailedStartInADialog() throws Exception {
        Files.writeString(dir.resolve("swapnut.props"), "MAIN_CLASS=no.such.Main\n");
        // test-classes is added so the child JVM can load the nested DialogReader class.
        String out = run(classes + File.pathSeparator + new File("target/test-classes").getAbsolutePath(),
            "RunSwapNutTest$DialogReader");
        assertTrue(out, out.contains("SwapNut has encountered the following error:\n"
            + " java.lang.ClassNotFoundException: no.such.Main"));
    }

    /**
     * Runs the launcher, prints the message of the dialog it shows and
     * ends the JVM there, since clicking OK would exit through System.exit(1).
     */
    public static class DialogReader {

        public static void main(String args[]) {
            // Polls every 100 ms on the Swing event thread until the dialog appears.
            new Timer(100, e -> {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog) {
                        System.out.println(((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).getMessage());
                        Runtime.getRuntime().halt(1);
                    }
                }
            }).start();
            RunSwapNut.main(args);
        }
    }
}
