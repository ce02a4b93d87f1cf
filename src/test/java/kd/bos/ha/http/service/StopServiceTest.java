/*
 * Runs nodes as child processes through TestNodes against an in-process ZooKeeper and calls the
 * stop endpoints on them. Each test checks the reply text, the paused state, and when and how the
 * process ends. The busy node keeps one web request active forever, so its exit time shows the
 * timeout; the plain launcher has none, so it shows an early end.
 */
package kd.bos.ha.http.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;

import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.ha.HaTestSupport;
import kd.bos.ha.HaTestSupport.Response;
import kd.bos.ha.http.service.api.TestNodes;

/**
 * A node started by the launcher in a child process answers the stop request, pauses, and its process ends
 * once no request is active or the timeout is up.
 */
class StopServiceTest {

    private static TestingServer zk;

    @BeforeAll
    static void startZk() throws Exception {
        zk = new TestingServer();
    }

    @AfterAll
    static void stopZk() throws Exception {
        zk.close();
    }

    private static Process startNode(String mainClass, int port) throws Exception {
        return TestNodes.start(zk.getConnectString(), port, mainClass);
    }

    @Test
    void stopPausesWaitsForActiveRequestsUntilTheTimeoutThenEnds() throws Exception {
        int port = HaTestSupport.freePort();
        Process node = startNode(TestNodes.BusyNode.class.getName(), port);
        try {
            long start = System.currentTimeMillis();
            // The timeout is given in milliseconds.
            Response stop = HaTestSupport.get("http://127.0.0.1:" + port + "/monitor0/service/stopservice?timeout=3000");
            assertEquals("Server will shutdown in 3000 millSeconds. ", stop.body);
            assertEquals("true", HaTestSupport.get("http://127.0.0.1:" + port + "/monitor0/service/serviceispaused").body);
            // At 2 s the busy node is still running, because its active request keeps it waiting.
            assertFalse(node.waitFor(2000, TimeUnit.MILLISECONDS), "ended while a request was active");
            // It must end within a further 10 s once the timeout is past.
            assertTrue(node.waitFor(10, TimeUnit.SECONDS), "did not end after the timeout");
            // Measured from before the request, the end comes no sooner than the 3000 ms timeout.
            assertTrue(System.currentTimeMillis() - start >= 3000);
            // The node exits with status 0 even though it stopped waiting on an unfinished
            // request.
            assertEquals(0, node.exitValue());
        } finally {
            // In finally, destroyForcibly ends a node left running by a failed assertion.
            node.destroyForcibly();
        }
    }

    @Test
    void stopWithATimeoutThatIsNotANumberFallsBackTo30000AndEndsAtOnceWhenIdle() throws Exception {
        int port = HaTestSupport.freePort();
        Process node = startNode(TestNodes.LAUNCHER, port);
        try {
            // abc is not a number, so the goldeye stop falls back to 30000 ms and still answers
            // 200 with code 0.
            Response stop = HaTestSupport.get("http://127.0.0.1:" + port + "/monitor/goldeye/serviceStop?timeout=abc");
            assertEquals(200, stop.status);
            assertTrue(stop.body.contains("\"code\":0") && stop.body.contains("Server will shutdown in 30000 millSeconds."), stop.body);
            // Ending within 10 s, well before 30 s, shows an idle node does not wait out its
            // timeout.
            assertTrue(node.waitFor(10, TimeUnit.SECONDS), "an idle node did not end before its timeout");
            assertEquals(0, node.exitValue());
        } finally {
            node.destroyForcibly();
        }
    }
}
