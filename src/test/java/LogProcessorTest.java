/*
 * Each test writes a log into a temporary directory, runs LogProcessor on it as a separate java
 * process, and checks the exit code, standard error and the text files left in that directory.
 * Each log line holds a time, a node, CRT or DLV, a message, a field and a topic. run starts the
 * process and fills in exitCode and stderr, and runOnLog writes log.txt before calling it. read
 * loads an output file from the same directory, so it is only meaningful after a run.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the built program as its users do: a child java process in a fresh working directory, on a
 * log written there. The program writes into its working directory and ends with System.exit on
 * errors, so it can't be called in-process.
 */
class LogProcessorTest {
    /**
     * JUnit supplies a new empty directory for each test, so files left by one test cannot satisfy
     * another test's assertions.
     */
    @TempDir
    Path dir;
    /**
     * Both are filled in by run, and tests read them only after a run returns.
     */
    int exitCode;
    String stderr;

    private void run(String... args) throws IOException, InterruptedException {
        // Uses the java launcher and class path of the JVM running the tests, so the child loads
        // the same compiled LogProcessor.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "LogProcessor"));
        command.addAll(List.of(args));
        // Standard output is discarded, so tests can only inspect standard error and files.
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Standard error is read to its end before waitFor, so the child cannot block on a full
        // pipe while the test waits for it.
        stderr = new String(process.getErrorStream().readAllBytes());
        exitCode = process.waitFor();
    }

    private void runOnLog(String... lines) throws IOException, InterruptedException {
        // Overwrites log.txt on each call, so one test can run several logs in turn in the same
        // directory.
        Files.write(dir.resolve("log.txt"), List.of(lines));
        run("log.txt");
    }

    private List<String> read(String file) throws IOException {
        return Files.readAllLines(dir.resolve(file));
    }

    @Test
    void oneTopicWritesAllSevenFilesToTheWorkingDirectory() throws Exception {
        runOnLog("100 n1 CRT m1 x t", "110 n2 DLV m1 x t", "120 n3 DLV m1 x t", "105 n2 CRT m2 x t",
                "130 n1 DLV m2 x t", "140 n4 DLV m3 x t", "150 n3 CRT m3 x t");

        assertEquals(0, exitCode, stderr);
        // Going by these values, reliability counts the creator plus each delivery over the nodes
        // seen: m1 reaches 3 of 4 nodes (75%), and m2 and m3 reach 2 of 4 (50%), so 50 covers two
        // thirds of the messages, printed as a float.
        assertEquals(List.of("50.0 66.66667", "75.0 33.333336"), read("ReliabilityDistribution.txt"));
        assertEquals(List.of("50.0 66.66667", "75.0 100.0"), read("ReliabilityCDF.txt"));
        // Times are offsets from the earliest creation at 100, so m1 is at 0, m2 at 5 and m3 at
        // 50.
        assertEquals(List.of("0 75.0", "5 50.0", "50 50.0"), read("ReliabilityOverTime.txt"));
        // Latency is the last delivery minus creation: 120-100 is 20, 130-105 is 25, and 140-150
        // is -10.
        assertEquals(List.of("-10 33.333336", "20 33.333336", "25 33.333336"), read("LatencyDistribution.txt"));
        assertEquals(List.of("-10 33.333336", "20 66.66667", "25 100.0"), read("LatencyCDF.txt"));
        assertEquals(List.of("0 20.0", "5 25.0", "50 -10.0"), read("LatencyOverTime.txt"));
        // Compared as a set because the expected lines fix no order.
        assertEquals(Set.of("75.0 20", "50.0 25", "50.0 -10"), Set.copyOf(read("ReliabilityXLatency.txt")));
    }

    @Test
    void severalTopicsGetOneDirectoryEachAndDropOverHundredPercent() throws Exception {
        // Topic a has nodes n1 and n2 only; m1 is delivered twice to n2, which is 150% in a.
        runOnLog("100 n1 CRT m1 x a", "110 n2 DLV m1 x a", "111 n2 DLV m1 x a", "130 n2 CRT m4 x a",
                "140 n1 DLV m4 x a", "200 n1 CRT m2 x b", "230 n2 DLV m2 x b", "220 n3 DLV m2 x b", "205 n3 CRT m3 x b",
                "215 n4 DLV m3 x b");

        assertEquals(0, exitCode, stderr);
        assertTrue(stderr.contains("Message m1 presents reliability of 150.0"), stderr);
        assertEquals(List.of("100.0 100.0"), read("a/ReliabilityCDF.txt"));
        // The offset 30 is counted from m1's creation at 100, so a dropped message still sets the
        // start time.
        assertEquals(List.of("30 100.0"), read("a/ReliabilityOverTime.txt"));
        assertEquals(List.of("10 100.0"), read("a/LatencyDistribution.txt"));
        assertEquals(List.of("100.0 10"), read("a/ReliabilityXLatency.txt"));
        assertEquals(List.of("50.0 50.0", "75.0 50.0"), read("b/ReliabilityDistribution.txt"));
        assertEquals(List.of("0 75.0", "5 50.0"), read("b/ReliabilityOverTime.txt"));
        // m2's last delivery is at 230, not the later-listed 220, which gives 30.
        assertEquals(List.of("0 30.0", "5 10.0"), read("b/LatencyOverTime.txt"));
        for (String file : List.of("ReliabilityDistribution.txt", "ReliabilityCDF.txt", "ReliabilityOverTime.txt",
                "LatencyDistribution.txt", "LatencyCDF.txt", "LatencyOverTime.txt", "ReliabilityXLatency.txt")) {
            assertTrue(Files.exists(dir.resolve("a").resolve(file)), file);
            assertTrue(Files.exists(dir.resolve("b").resolve(file)), file);
            assertFalse(Files.exists(dir.resolve(file)), file);
        }
    }

    @Test
    void oneTopicLeavesOverHundredPercentOutOfEveryFile() throws Exception {
        runOnLog("100 n1 CRT m1 x t", "110 n2 DLV m1 x t", "112 n2 DLV m1 x t", "120 n2 CRT m2 x t", "130 n1 DLV m2 x t");

        assertEquals(0, exitCode, stderr);
        assertTrue(stderr.contains("Message m1 presents reliability of 150.0"), stderr);
        assertEquals(List.of("100.0 100.0"), read("ReliabilityCDF.txt"));
        assertEquals(List.of("20 100.0"), read("ReliabilityOverTime.txt"));
        assertEquals(List.of("10 100.0"), read("LatencyDistribution.txt"));
        assertEquals(List.of("100.0 10"), read("ReliabilityXLatency.txt"));
    }

    @Test
    void deliveryBeforeCreationIsFilledInAndOneNeverCreatedIsLeftOut() throws Exception {
        runOnLog("200 n2 DLV m1 x t", "190 n1 CRT m1 x t", "230 n3 DLV m1 x t", "300 n2 DLV m9 x t");

        assertEquals(0, exitCode, stderr);
        // m1 reaches n1, n2 and n3, all 3 nodes, with latency 230-190, which is 40.
        assertEquals(List.of("100.0 40"), read("ReliabilityXLatency.txt"));
        assertEquals(List.of("0 40.0"), read("LatencyOverTime.txt"));
    }

    @Test
    void badLinesReportTheirNumberAndExitWithOne() throws Exception {
        // The letter O in 1O1 makes the time unreadable, and lines are numbered from 1.
        runOnLog("100 n1 CRT m1 x t", "1O1 n2 DLV m1 x t");
        assertEquals(1, exitCode);
        assertTrue(stderr.contains("Error processing line 2 of the input file."), stderr);

        // The third line has one field fewer than the others.
        runOnLog("100 n1 CRT m1 x t", "101 n2 DLV m1 x t", "102 n3 DLV m1 x");
        assertEquals(1, exitCode);
        assertTrue(stderr.contains("Error processing line 3 of the input file."), stderr);
    }

    @Test
    void wrongArgumentCountPrintsUsage() throws Exception {
        run();
        assertEquals(1, exitCode);
        assertTrue(stderr.contains("Usage: java LogProcessor <input file>"), stderr);
    }
}
