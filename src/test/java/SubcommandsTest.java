import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.Vector;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each subcommand through the root command's main, with the arguments and the lines a user types,
 * against the stand-in server on the sample data; and the JSON scanner's rules that they rest on.
 */
class SubcommandsTest {

    /**
     * JUnit gives each test a new empty directory, so no token file from one test is seen by
     * another.
     */
    @TempDir
    Path home;
    private DeploymentServerStandIn standIn;
    private HttpServer server;

    @BeforeEach
    void startStandIn() throws Exception {
        // AccountData.getTokenFile reads user.home at each call, so this moves the token file into
        // the temporary directory.
        System.setProperty("user.home", home.toString());
        standIn = new DeploymentServerStandIn("stubs/data.json");
        // The server binds port 3457, the port in the client's URLs, and stop(0) frees it at once
        // for the next test.
        server = standIn.start();
    }

    @AfterEach
    void stopStandIn() {
        server.stop(0);
    }

    /**
     * Each typed line arrives with a read of its own, as at a terminal, so a second Scanner on
     * System.in still finds the lines left for it.
     */
    private static String run(String typed, String... args) {
        // SequenceInputStream takes an Enumeration, which Vector.elements supplies.
        Vector<InputStream> lines = new Vector<>();
        // The limit of -1 keeps trailing empty strings, so "alice\n" gives the lines "alice" and
        // "", an empty password.
        for (String line : typed.split("\n", -1)) {
            lines.add(new ByteArrayInputStream((line + "\n").getBytes(StandardCharsets.UTF_8)));
        }
        // The real streams are saved here and put back in finally, so a command that throws still
        // leaves System.in and System.out restored.
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setIn(new SequenceInputStream(lines.elements()));
        System.setOut(new PrintStream(printed, true));
        try {
            Harness.main(args);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        return printed.toString();
    }

    /**
     * A negative index counts from the end; with five executions, -1 gives index 4, the newest
     * one.
     */
    private JsonObject execution(int index) {
        JsonArray executions = standIn.data.getAsJsonArray("executions");
        return executions.get(index < 0 ? executions.size() + index : index).getAsJsonObject();
    }

    @Test
    void rootCommandPrintsBannerOrHelpBox() {
        String banner = run("");
        assertTrue(banner.contains("to understand the functionalities"));
        assertFalse(banner.contains("Commands:"));
        String help = run("", "-h");
        assertTrue(help.contains("Commands:") && help.contains("5] status"));
        assertFalse(help.contains("to understand the functionalities"));
    }

    @Test
    void loginStoresTokenOnlyForRightPassword() {
        assertTrue(run("alice\nwrong", "login").contains("Login Failed"));
        assertTrue(run("alice\n", "login").contains("cannot be empty"));
        // Neither failed attempt writes the token file.
        assertFalse(Files.exists(Paths.get(AccountData.getTokenFile())));
        assertTrue(run("", "app", "-l").contains("No user logged in, Login first"));

        assertTrue(run("alice\ns3cret", "login").contains("Logged in Successfully"));
        assertTrue(Files.exists(Paths.get(AccountData.getTokenFile())));
    }

    @Test
    void logoutRemovesTokenFile() {
        run("alice\ns3cret", "login");
        assertTrue(run("", "logout").contains("Logged out Successfully"));
        assertFalse(Files.exists(Paths.get(AccountData.getTokenFile())));
        assertTrue(run("", "app", "-l").contains("No user logged in, Login first"));
    }

    @Test
    void appListsApplicationsWorkflowsAndPipelines() {
        run("alice\ns3cret", "login");
        assertTrue(run("", "app", "-l").contains("1. web-store\n2. billing"));
        // The typed "1" picks web-store, the first application listed; "2" picks billing, which
        // has no workflows but one pipeline.
        assertTrue(run("1", "app", "-w").contains("workflows :\n1. deploy-frontend\n2. deploy-backend"));
        assertTrue(run("2", "app", "-w").contains("No existing workflows"));
        assertTrue(run("2", "app", "-p").contains("pipelines :\n1. billing-release"));
        // A pipeline has no environment or type of a workflow to register
        assertNull(AccountData.getId("billing-release_env"));
        assertNull(AccountData.getId("billing-release_type"));
    }

    @Test
    void deployStartsChosenWorkflowWithChosenBuild() {
        run("alice\ns3cret", "login");
        assertTrue(run("", "deploy", "-a", "web-store", "-w", "deploy-frontend", "-b", "Build# 13").contains("Deployment Started"));
        JsonObject flagged = execution(-1).getAsJsonObject("executionArgs");
        assertEquals("wf-1", flagged.get("orchestrationId").getAsString());
        assertEquals("art-2", flagged.getAsJsonArray("artifacts").get(0).getAsJsonObject().get("uuid").getAsString());
        assertEquals("RUNNING", execution(-1).get("status").getAsString());

        // The three typed numbers answer the interactive prompts, and a different workflow and
        // build are recorded.
        assertTrue(run("1\n2\n1", "deploy", "-i").contains("Deployment Started"));
        JsonObject interactive = execution(-1).getAsJsonObject("executionArgs");
        assertEquals("wf-2", interactive.get("orchestrationId").getAsString());
        assertEquals("art-3", interactive.getAsJsonArray("artifacts").get(0).getAsJsonObject().get("uuid").getAsString());

        // With the workflow and build missing, the command prints a hint and sends nothing, so the
        // count of executions stays the same.
        int recorded = standIn.data.getAsJsonArray("executions").size();
        assertTrue(run("", "deploy", "-a", "web-store").contains("Use the '-i' option"));
        assertEquals(recorded, standIn.data.getAsJsonArray("executions").size());
    }

    @Test
    void approveDecidesChosenPausedExecution() {
        run("alice\ns3cret", "login");
        // An answer other than Y or N sends nothing, so no comment is asked for
        assertFalse(run("1\nX", "approve", "-c").contains("Enter your Comment"));
        assertEquals("PAUSED", execution(2).get("status").getAsString());
        run("1\nY", "approve");
        assertEquals("SUCCESS", execution(2).get("status").getAsString());
        // After the approval only one item is still pending, so it is listed as 1]; N with -c asks
        // for a comment, which is sent with the rejection and stored.
        String second = run("1\nN\nnot ready yet", "approve", "-c");
        assertTrue(second.contains("1] Application: billing") && !second.contains("2] "));
        assertEquals("REJECTED", execution(3).get("status").getAsString());
        assertEquals("not ready yet", execution(3).get("comments").getAsString());
        // With nothing listed no number is read
        assertTrue(run("", "approve").contains("No Pending Approvals"));

        // Each copy keeps execution 3's pipeline stages and approval id but has its own uuid and
        // is PAUSED again, which gives eleven pending items. Choosing "11" then has to be read as
        // a two-digit number, and it approves the last copy.
        for (int i = 0; i < 11; i++) {
            JsonObject copy = execution(3).deepCopy();
            copy.addProperty("uuid", "ex-copy-" + i);
            copy.addProperty("status", "PAUSED");
            standIn.data.getAsJsonArray("executions").add(copy);
        }
        run("11\nY", "approve");
        assertEquals("SUCCESS", execution(-1).get("status").getAsString());
    }

    @Test
    void statusAppliesOneFilter() {
        run("alice\ns3cret", "login");
        run("", "deploy", "-a", "web-store", "-w", "deploy-backend", "-b", "Build# 7");
        // Splitting on the label gives one piece more than the number of "Status : " lines, one
        // for each execution listed.
        assertEquals(5, run("", "status").split("Status : ").length - 1);
        assertEquals("Status : FAILED\n", onlyStatus(run("", "status", "-f")));
        assertEquals("Status : SUCCESS\n", onlyStatus(run("", "status", "-s")));
        assertEquals("Status : PAUSED\nStatus : PAUSED\n", onlyStatus(run("", "status", "-a", "billing")));
        // The deployment started above is the only RUNNING execution, and it is the only one
        // within the last hour and the last two days.
        assertEquals("Status : RUNNING\n", onlyStatus(run("", "status", "-lh")));
        assertEquals("Status : RUNNING\n", onlyStatus(run("", "status", "-t", "2d")));
        // A bad unit ("3x") and a missing number ("h") are both refused with the same single line,
        // and nothing else is printed.
        assertEquals("Enter Valid Parameter for the option --time/-t \n", run("", "status", "-t", "3x"));
        assertEquals("Enter Valid Parameter for the option --time/-t \n", run("", "status", "-t", "h"));
    }

    @Test
    void jsonScannerSkipsNestedBlocksAndEndsAtUnclosedOne() {
        // The nested objects are skipped whole, so their inner "name":"x" is passed over and the
        // top-level "y" is returned.
        assertEquals("y", JsonParser.extractValue("{\"a\":{\"b\":{\"c\":1},\"name\":\"x\"},\"name\":\"y\",\"k\":1}", "name"));
        // A truncated response
        List<String> blocks = assertTimeoutPreemptively(Duration.ofSeconds(5), () -> JsonParser.extractJsonArray("{\"response\":[{\"name\":\"a\"},{\"name\":\"b", "response"));
        // The unclosed last block is returned up to where the text ends, and the timeout fails the
        // test if the scan never finishes.
        assertEquals(List.of("{\"name\":\"a\"}", "{\"name\":\"b"), blocks);
    }

    /**
     * Keeping only the status lines makes each comparison ignore the other fields that are printed
     * for each execution.
     */
    private static String onlyStatus(String printed) {
        StringBuilder statuses = new StringBuilder();
        for (String line : printed.split("\n")) {
            if (line.startsWith("Status : ")) {
                statuses.append(line).append("\n");
            }
        }
        return statuses.toString();
    }
}
