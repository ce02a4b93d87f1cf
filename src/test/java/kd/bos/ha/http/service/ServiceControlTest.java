/*
 * Starts one HAService for the class against an in-process ZooKeeper, with this JVM registered as
 * instance app1-self of app app1 at its own monitor port. The tests call the control endpoints
 * under /monitor0/service, /monitor/service and /monitor/goldeye. They share the node's paused
 * state, the platform MBean server and system properties, so the pause test ends with the node
 * active and the split test clears the properties it sets. JSON answers are parsed with JSONUtils
 * only after a 200 is asserted.
 */
package kd.bos.ha.http.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.eye.util.EyeZkFactory;
import kd.bos.ha.HAService;
import kd.bos.ha.HaTestSupport;
import kd.bos.ha.HaTestSupport.Response;
import kd.bos.ha.http.service.api.TestNodes;
import kd.bos.util.JSONUtils;

/**
 * Pause, resume, status and health checks over HTTP, with the handlers as HAService registers them.
 */
class ServiceControlTest {

    private static TestingServer zk;
    private static String base;
    private static int port;

    @BeforeAll
    static void startNode() throws Exception {
        zk = new TestingServer();
        port = HaTestSupport.freePort();
        base = "http://127.0.0.1:" + port;
        System.setProperty("zookeeper.url", zk.getConnectString());
        System.setProperty("monitor.http.port", String.valueOf(port));
        System.setProperty("appName", "app1");
        // Registering this JVM as an app1 instance at its own port lets the health checks below
        // name app1-self as a living instance.
        TestNodes.register("app1", "app1-self", port);
        new HAService().start();
    }

    @AfterAll
    static void stopZk() throws Exception {
        // The shared ZooKeeper client is closed before the server it talks to.
        EyeZkFactory.close();
        zk.close();
    }

    private static Response get(String path) throws Exception {
        return HaTestSupport.get(base + path);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> json(Response response) throws Exception {
        // A non-200 answer fails with the body as the message.
        assertEquals(200, response.status, response.body);
        return JSONUtils.cast(response.body, Map.class);
    }

    @Test
    void pauseAndResumeChangeWhatStatusAndHealthAnswer() throws Exception {
        // A pause through monitor0 shows on every path: the plain flag answers "true" and the
        // goldeye status JSON has status true.
        assertTrue(get("/monitor0/service/pauseservice").body.contains("paused status: paused"));
        assertEquals("true", get("/monitor0/service/serviceispaused").body);
        assertTrue(get("/monitor0/service/servicestatus").body.contains("paused status: paused"));
        assertEquals(true, json(get("/monitor/goldeye/serviceStatus")).get("status"));
        // paused: readiness answers 421 on both paths, liveness still 200 (the pod must not be restarted)
        assertEquals(421, get("/monitor/service/healthcheckk8s").status);
        assertEquals(421, get("/monitor0/service/healthcheckk8s?checktype=readiness").status);
        assertEquals(200, get("/monitor/service/healthcheckk8s?checktype=liveness").status);

        // Resuming returns the node to active, after which readiness answers 200 again.
        assertTrue(get("/monitor0/service/resumeservice").body.contains("paused status: active"));
        assertEquals("false", get("/monitor0/service/serviceispaused").body);
        assertEquals(200, get("/monitor0/service/healthcheckk8s").status);

        // The goldeye pause and reuse endpoints take POSTs and wrap their result under data; their
        // status matches what serviceispaused answers.
        Map<String, Object> paused = json(HaTestSupport.post(base + "/monitor/goldeye/pauseService", ""));
        assertEquals(true, ((Map<?, ?>) paused.get("data")).get("status"));
        assertEquals("true", get("/monitor0/service/serviceispaused").body);
        Map<String, Object> reused = json(HaTestSupport.post(base + "/monitor/goldeye/serviceReuse", ""));
        assertEquals(false, ((Map<?, ?>) reused.get("data")).get("status"));
        // The node ends active, so the other tests in the class see an active node.
        assertEquals(false, json(get("/monitor/goldeye/serviceStatus")).get("status"));
    }

    @Test
    void statusReadsThreadsOverJmxAndRollingMarkFromZooKeeper() throws Exception {
        // These MBeans stay registered in the platform server for the rest of this JVM; the names
        // follow the platform's counter and meter naming.
        JmxCounter.register("kd.metrics:name=kd.metrics.servletfilter.activeRequests,type=counters", 2);
        JmxCounter.register("kd.metrics:name=kd.metrics.servletfilter.errors,type=meters", 1);
        JmxCounter.register("kd.metrics:name=kd.metrics.servletfilter.timeouts,type=meters", 4);
        JmxCounter.register("kd.metrics:name=kd.metrics.dubbo.provider.activeRequests,type=counters", 3);

        // The active count 5 is the web activeRequests 2 plus the dubbo provider activeRequests 3;
        // the errors and timeouts meters are not added in.
        assertEquals("5", get("/monitor0/service/serviceactivecount").body);
        assertTrue(get("/monitor0/service/servicestatus").body.contains("total active: 5"));

        Map<String, Object> status = json(get("/monitor/goldeye/serviceStatus"));
        assertEquals(false, status.get("rollingStatus"));
        List<Map<String, Object>> rows = (List<Map<String, Object>>) status.get("data");
        Map<String, Object> web = rows.get(0);
        assertEquals("webRequest", web.get("serviceName"));
        assertEquals(2, web.get("activeThread"));
        assertEquals(7, web.get("maxThread"));
        Map<String, Object> mq = rows.get(1);
        assertEquals("mqRequest", mq.get("serviceName"));
        // No MQ counter is registered, so the mq row has neither value.
        assertEquals(null, mq.get("activeThread"));
        assertEquals(null, mq.get("maxThread"));

        // The rolling mark is the existence of a ZooKeeper node named after the app under
        // GracefulRestart; creating it turns rollingStatus true, and it stays for the rest of the
        // class.
        EyeZkFactory.getZKClient().create().creatingParentsIfNeeded()
                .forPath("/cluster/runtime/monitor/GracefulRestart/app1");
        assertEquals(true, json(get("/monitor/goldeye/serviceStatus")).get("rollingStatus"));
    }

    @Test
    void healthChecksAnswerWhileActiveAndNameALivingInstanceOfTheServingApp() throws Exception {
        // Without checktype, healthcheckk8s answers 200 while the node is active.
        assertEquals(200, get("/monitor/service/healthcheckk8s").status);
        Response health = get("/monitor0/service/healthcheck");
        // The detailed health check body includes heap use and a computed value.
        assertTrue(health.body.contains("heapUsed") && health.body.contains("computeValue:"), health.body);

        // not split: this instance's app serves every appId, and appId=all checks it
        assertTrue(get("/monitor/service/healthcheckk8s?appId=app2").body.contains("instances is: app1-self"));
        assertTrue(get("/monitor/service/healthcheckk8s?appId=all").body.contains("instances is: app1-self"));
        // getServiceAppId answers the app that serves the given appId; without a split deployment
        // that is app1 for fi.
        assertEquals("app1", get("/monitor/service/healthcheckk8s?getServiceAppId=fi").body);
    }

    @Test
    void splitDeploymentChecksOtherAppsAndEachRegisteredAppId() throws Exception {
        // With appSplit set, a check for another app looks up that app's registered instances and
        // asks them; the finally block clears both properties so the other tests run unsplit.
        System.setProperty("appSplit", "true");
        try {
            Response none = get("/monitor/service/healthcheckk8s?appId=app2");
            // No app2 instance is registered yet, so the answer is 502.
            assertEquals(502, none.status);
            assertTrue(none.body.contains("no instance of app app2 is registered"), none.body);
            // A newly freed port has nothing listening, so this registered instance cannot answer
            // and the check still gives 502, naming it.
            TestNodes.register("app2", "app2-dead", HaTestSupport.freePort());
            Response dead = get("/monitor/service/healthcheckk8s?appId=app2");
            assertEquals(502, dead.status);
            assertTrue(dead.body.contains("no instance of app app2 answers: app2-dead"), dead.body);
            // A second app2 instance at this node's own port does answer, so the check passes
            // naming it even though the dead one stays registered.
            TestNodes.register("app2", "app2-living", port);
            Response living = get("/monitor/service/healthcheckk8s?appId=app2");
            assertEquals(200, living.status);
            assertTrue(living.body.contains("one of it`s instances is: app2-living"), living.body);

            // In split mode appId=all needs registedAppIds; without that property this message is
            // the answer.
            assertEquals("No appid was designated from registedAppIds", get("/monitor/service/healthcheckk8s?appId=all").body);
            // A comma-separated list; each id gets its own entry in the answer, and none of them
            // may report ERROR.
            System.setProperty("registedAppIds", "fi,gl");
            String all = get("/monitor/service/healthcheckk8s?appId=all").body;
            assertTrue(all.contains("app1-self") && all.contains("request AppId is fi") && all.contains("request AppId is gl"), all);
            assertTrue(!all.contains("ERROR"), all);
            // gl is in the registered list and maps to app1, while hr is not and comes back
            // unchanged.
            assertEquals("app1", get("/monitor/service/healthcheckk8s?getServiceAppId=gl").body);
            assertEquals("hr", get("/monitor/service/healthcheckk8s?getServiceAppId=hr").body);
        } finally {
            System.clearProperty("appSplit");
            System.clearProperty("registedAppIds");
        }
    }
}
