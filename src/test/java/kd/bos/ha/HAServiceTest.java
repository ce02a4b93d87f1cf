/*
 * Starts an HAService against an in-process ZooKeeper test server and checks two things, over HTTP
 * and through the WatchServer singleton. Starting it opens the service-control handlers with the
 * node active and starts the alarm action monitor. Stopping it ends both. The ZooKeeper address,
 * HTTP port and watch settings reach the service only as system properties, so they are set before
 * start is called.
 */
package kd.bos.ha;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.Test;

import kd.bos.ha.watch.server.WatchServer;

/**
 * HAService starts as the launcher starts it, registers its handlers, and starts and stops the alarm watch.
 */
class HAServiceTest {

    @Test
    void startRegistersHandlersAndWatchThenStopStopsIt() throws Exception {
        try (TestingServer zk = new TestingServer()) {
            int port = HaTestSupport.freePort();
            System.setProperty("zookeeper.url", zk.getConnectString());
            System.setProperty("monitor.http.port", String.valueOf(port));
            // The watch setting is one property holding newline-separated key=value pairs; with
            // enable=true the action monitor is expected to be running once start returns.
            System.setProperty("ha.watch.monitor", "enable=true\ninterval=10");

            HAService service = new HAService();
            service.start();
            assertTrue(service.isStarted());

            HaTestSupport.Response status = HaTestSupport.get("http://127.0.0.1:" + port + "/monitor0/service/servicestatus");
            assertEquals(200, status.status);
            // A freshly started node reports itself active, not paused; the body is passed as the
            // failure message so a mismatch shows what came back.
            assertTrue(status.body.contains("paused status: active"), status.body);
            assertTrue(WatchServer.getInstance().getActionMonitor().isStarted());

            service.stop();
            assertFalse(service.isStarted());
            assertFalse(WatchServer.getInstance().getActionMonitor().isStarted());
        }
    }
}
