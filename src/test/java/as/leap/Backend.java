/*
 * Starts one backend server for every test in the process, seeds it, and points the SDK's keys and
 * server urls at it; await lets tests wait for asynchronous answers.
 */
package as.leap;

import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.BackendStub;

/**
 * The back end's stand-in from stubs/, started once on a free port of 127.0.0.1 with the shipped
 * seed, and the SDK set up as an app would against it.
 */
final class Backend {

    static final String APP_ID = "testAppId";
    static final String CLIENT_KEY = "testClientKey";

    private static BackendStub stub;

    private Backend() {
    }

    static synchronized BackendStub start() throws Exception {
        if (stub == null) {
            // Port 0 lets the system pick a free port.
            stub = new BackendStub(0, APP_ID, CLIENT_KEY, new File("stubs/files"));
            String seed = new String(Files.readAllBytes(Paths.get("stubs/seed.json")), StandardCharsets.UTF_8);
            stub.seed(new JSONObject(seed.replace("127.0.0.1:8080", stub.getUrl().substring("http://".length()))));
        }
        // Runs on every call, so a test that switched keys or servers is put back by calling start
        // again.
        TestUtils.initialize(RuntimeEnvironment.getApplication(), APP_ID, CLIENT_KEY);
        TestUtils.useRestServer(stub.getUrl() + "/2.0");
        TestUtils.useAnalyticsServer(stub.getUrl() + "/2.0/analytics/at");
        return stub;
    }

    /** Runs the main looper, where Volley answers, until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Checks every 10 ms for up to 15 seconds, idling the main looper each round so queued
        // answers get delivered.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }
}
