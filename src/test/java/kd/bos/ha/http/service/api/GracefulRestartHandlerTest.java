/*
 * Starts nodes as child processes that TestNodes sets up to act as in a container. The tests post
 * restart requests to the goldeye gracefulRestart endpoint and watch the processes end and their
 * status answers. A rolling restart is asked of a web node, which restarts the selected app's
 * instances in turn. The test starts each ended instance again on its own port so the rolling
 * restart can move on to the next.
 */
package kd.bos.ha.http.service.api;

import static kd.bos.ha.HaTestSupport.freePort;
import static kd.bos.ha.HaTestSupport.get;
import static kd.bos.ha.HaTestSupport.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.util.concurrent.TimeUnit;

import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.util.EnvUtils;

/** Graceful and rolling restarts through /monitor/goldeye/gracefulRestart, on nodes in child processes. */
class GracefulRestartHandlerTest {

    private static final String PATH = "/monitor/goldeye/gracefulRestart";
    private static TestingServer zk;

    @BeforeAll
    static void startZk() throws Exception {
        zk = new TestingServer();
    }

    @AfterAll
    static void stop() throws Exception {
        // Ends any node from these tests that is still running.
        TestNodes.stopAll();
        zk.close();
    }

    /** The node pauses, waits for its active request at most customWaitTime seconds, and ends. */
    @Test
    void singleRestartPausesWaitsAndEnds() throws Exception {
        int port = freePort();
        Process node = TestNodes.start(zk.getConnectString(), port, TestNodes.BusyNode.class.getName());
        String url = "http://127.0.0.1:" + port;
        // customWaitTime is in seconds; code 0 means the request was accepted.
        assertTrue(post(url + PATH, "{\"action\":\"singleRestart\",\"customWaitTime\":4}").body.contains("\"code\":0"));
        // After 1.5 s the node is paused but still alive, because its endless active request holds
        // it until the wait time is up.
        Thread.sleep(1500);
        assertTrue(get(url + "/monitor/goldeye/serviceStatus").body.contains("\"status\":true"));
        // 20 s leaves room for the 4 s wait plus shutdown.
        assertTrue(node.waitFor(20, TimeUnit.SECONDS));
        assertEquals(0, node.exitValue());
    }

    /** Outside a container the handler answers with the error. */
    @Test
    void refusedOutsideContainer() throws Exception {
        assumeFalse(EnvUtils.isRunningInsideContainer(), "this JVM runs in a container");
        int port = freePort();
        System.setProperty("monitor.http.port", String.valueOf(port));
        // Registers only the HTTP handlers in this JVM, without starting HAService.
        HAEyeHttpRegister.register();
        var response = post("http://127.0.0.1:" + port + PATH, "{\"action\":\"singleRestart\"}");
        // The refusal comes back as a 500 whose body mentions the container environment.
        assertEquals(500, response.status);
        assertTrue(response.body.contains("container environment"), response.body);
    }

    /** Rolling restart: refusals (-1), then app1 one instance at a time, each once the one before is back; rolling meanwhile. */
    @Test
    void rollingRestartOneInstanceAtATime() throws Exception {
        int web = freePort();
        int[] ports = {freePort(), freePort()};
        // The web node (appName=web, webNode=true) receives the rolling request and drives it.
        TestNodes.start(zk.getConnectString(), web, TestNodes.LAUNCHER, "-DappName=web", "-DwebNode=true");
        // Two app1 instances run on their own ports; the rolling restart must end them one at a
        // time.
        Process[] app = {start(ports[0]), start(ports[1])};
        String url = "http://127.0.0.1:" + web + PATH;
        String rolling = "{\"action\":\"rollingRestart\",\"selectAppNames\":";
        // An empty selection is refused with code -1, and so is selecting the web node's own app.
        assertTrue(post(url, rolling + "[]}").body.contains("\"code\":-1"));
        assertTrue(post(url, rolling + "[\"web\"]}").body.contains("\"code\":-1"));
        // Selecting app1 is accepted with code 0.
        assertTrue(post(url, rolling + "[\"app1\"],\"parallelType\":0,\"restartType\":1}").body.contains("\"code\":0"));
        // Each round waits up to 90 s for one app1 instance to end, checks that the other is alive
        // and reports rollingStatus, then starts the ended one again. last keeps the previous
        // round's index, so the second round must end the other instance.
        for (int round = 0, last = -1; round < 2; round++) {
            int ended = -1;
            for (long end = System.currentTimeMillis() + 90000; ended < 0 && System.currentTimeMillis() < end; ) {
                Thread.sleep(200);
                // ended becomes the index of the instance that stopped, or -1 while both run; if
                // both have stopped it reads 0.
                ended = app[0].isAlive() ? (app[1].isAlive() ? -1 : 1) : 0;
            }
            assertTrue(ended >= 0 && ended != last && app[1 - ended].isAlive() && rolling(ports[1 - ended]), "round " + round);
            app[last = ended] = start(ports[ended]);
        }
        // After both rounds the rolling mark must clear within 90 s, read from instance 0's
        // status.
        for (long end = System.currentTimeMillis() + 90000; rolling(ports[0]) && System.currentTimeMillis() < end; ) {
            Thread.sleep(1000);
        }
        assertFalse(rolling(ports[0]));
    }

    private static Process start(int port) throws Exception {
        return TestNodes.start(zk.getConnectString(), port, TestNodes.LAUNCHER, "-DappName=app1");
    }

    private static boolean rolling(int port) throws Exception {
        // rollingStatus is read from the status JSON of the instance at that port.
        return get("http://127.0.0.1:" + port + "/monitor/goldeye/serviceStatus").body.contains("\"rollingStatus\":true");
    }
}
