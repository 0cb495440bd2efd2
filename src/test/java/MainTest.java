/*
 * Starts JFTGAL.main in a child JVM whose class path is built from the locations of JFTGAL and
 * joptsimple. Each child gets its own copy of the sample chip through jd2xx.chip. Keys are fed on
 * standard input, and standard error is merged into the captured output so that messages appear in
 * order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import joptsimple.OptionParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs that live in JFTGAL.main alone, which exits and waits for ENTER: run in a JVM of their
 * own, on a copy of the sample chip.
 */
public class MainTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** What the program prints, then "exit " and its exit code. */
    private String run(String keys, String... args) throws Exception {
        File chip = tmp.newFile();
        Files.copy(Paths.get("stubs/gal16v8b-blank.chip"), chip.toPath(), StandardCopyOption.REPLACE_EXISTING);
        String classPath = new File(JFTGAL.class.getProtectionDomain().getCodeSource().getLocation().toURI()) + File.pathSeparator
                + new File(OptionParser.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        List<String> cmd = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djd2xx.chip=" + chip, "-cp", classPath, "JFTGAL"));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Closing the stream after writing gives the child end of input once the given keys are
        // used.
        try (OutputStream in = p.getOutputStream()) {
            in.write(keys.getBytes("US-ASCII"));
        }
        // The \A delimiter makes the whole output one token, read until the child closes it.
        String out = new Scanner(p.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        // waitFor comes after the output is drained, so a child blocked on a full pipe can still
        // finish.
        return out + "exit " + p.waitFor();
    }

    @Test
    public void helpListsTheOptionsAndUnknownOptionFails() throws Exception {
        String help = run("", "-h");
        assertTrue(help.contains("-I <String: interface>  set programmer interface (default: FTSynced)"));
        assertTrue(help.endsWith("exit 0"));
        // Exact equality shows that an unknown option prints only its error before exiting with 1.
        assertEquals("x is not a recognized option\nexit 1", run("", "-x"));
    }

    @Test
    public void calibrateAsksForTheChipsProgrammingVoltage() throws Exception {
        // The newlines answer each ENTER prompt of the calibration in turn.
        String out = run("\n\n\n\n\n", "-C");
        assertTrue(out.contains("GAL type: 0x1a"));
        assertTrue(out.contains("Adjust pin 2 to 16.5V and press ENTER."));
        assertTrue(out.endsWith("The programmer is now calibrated!\nexit 0"));
    }
}
