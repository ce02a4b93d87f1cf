/*
 * Registers the HTTP handlers in this JVM with monitor.password=secret and color=blue, then posts
 * JSON bodies with an auth object of username and password to /monitor/external/ endpoints. The
 * expected user comes from monitor.user, which each test sets before calling. Other nodes run as
 * child processes or as TestNodes peers. The tests share system properties and this JVM's sign-in
 * state, including the lockout of admin that serviceList ends with.
 */
package kd.bos.ha.http.service.api.external;

import static kd.bos.ha.HaTestSupport.freePort;
import static kd.bos.ha.HaTestSupport.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.ha.http.service.api.HAEyeHttpRegister;
import kd.bos.ha.http.service.api.TestNodes;
import kd.bos.ha.http.service.api.TestNodes.Peer;
import kd.bos.util.EnvUtils;

/** The external service list and rolling restart, and the sign-in rules of AbstractExternalHttpHandler. */
class ExternalApiTest {

    private static final String OPS = "{\"auth\":{\"username\":\"ops\",\"password\":\"secret\"}}";
    /**
     * ADMIN is left without its closing brace so callers can append more fields; OPS is complete.
     */
    private static final String ADMIN = "{\"auth\":{\"username\":\"admin\",\"password\":\"secret\"}";
    private static TestingServer zk;
    private static int port;
    private static String url;

    @BeforeAll
    static void start() throws Exception {
        zk = new TestingServer();
        port = freePort();
        url = "http://127.0.0.1:" + port + "/monitor/external/";
        System.setProperty("zookeeper.url", zk.getConnectString());
        System.setProperty("monitor.http.port", String.valueOf(port));
        // The password every sign-in to this JVM must give.
        System.setProperty("monitor.password", "secret");
        // This JVM's color, reported for the instances registered at its port.
        System.setProperty("color", "blue");
        HAEyeHttpRegister.register();
    }

    @AfterAll
    static void stop() throws Exception {
        TestNodes.stopAll();
        zk.close();
    }

    /** Service list: every instance, with its app's properties as that app's node reports them; 422, 405, 403, lock. */
    @Test
    void serviceList() throws Exception {
        System.setProperty("monitor.user", "admin");
        // Both ext instances point at this JVM's port, so their properties come from this JVM and
        // show color blue.
        TestNodes.register("ext", "ext-1", port);
        TestNodes.register("ext", "ext-2", port);
        // A separate node as a child process reports color red for its instance.
        TestNodes.start(zk.getConnectString(), freePort(), TestNodes.LAUNCHER, "-DappName=other", "-DinstanceId=other-1",
                "-Dcolor=red");
        String list = post(url + "getServiceList", ADMIN + ",\"properties\":\"color\"}").body;
        // Splitting on the pair and subtracting one counts its occurrences: two blue instances and
        // one red.
        assertEquals(2, list.split("\"color\":\"blue\"").length - 1, list);
        assertEquals(1, list.split("\"color\":\"red\"").length - 1, list);
        // Without properties the list still names every instance.
        list = post(url + "getServiceList", ADMIN + "}").body;
        assertTrue(list.contains("ext-1") && list.contains("ext-2") && list.contains("other-1"), list);
        // A body without auth answers code 422.
        assertTrue(post(url + "getServiceList", "{}").body.contains("\"code\":422"));
        // HttpURLConnection turns a GET with an output body into a POST, so HttpClient is used to
        // send a real GET with a body.
        HttpRequest get = HttpRequest.newBuilder(URI.create(url + "getServiceList"))
                .method("GET", HttpRequest.BodyPublishers.ofString(ADMIN + "}")).build();
        assertTrue(HttpClient.newHttpClient().send(get, HttpResponse.BodyHandlers.ofString()).body().contains("\"code\":405"));
        String wrong = "{\"auth\":{\"username\":\"admin\",\"password\":\"nope\"}}";
        // The first four wrong passwords answer incorrect and the fifth locks the account.
        for (int i = 1; i <= 5; i++) {
            assertTrue(post(url + "getServiceList", wrong).body.contains(i < 5 ? "incorrect" : "locked"));
        }
        // Once locked, even the right password is refused.
        assertTrue(post(url + "getServiceList", ADMIN + "}").body.contains("locked"));
    }

    /** Empty credentials; with monitor.external.auth.bymc the monitor's external account must match too (F3). */
    @Test
    void signInRules() throws Exception {
        System.setProperty("monitor.user", "ops");
        // A missing password answers auth message is null.
        assertTrue(post(url + "getServiceList", "{\"auth\":{\"username\":\"ops\"}}").body.contains("auth message is null"));
        // With bymc the monitor's external account must match too: with password other the sign-in
        // gets 403 even though monitor.password matches, and with secret it gets 200.
        System.setProperty("monitor.external.auth.bymc", "true");
        System.setProperty("monitor.external.account.user", "ops");
        System.setProperty("monitor.external.account.pd", "other");
        assertTrue(post(url + "getServiceList", OPS).body.contains("\"code\":403"));
        System.setProperty("monitor.external.account.pd", "secret");
        assertTrue(post(url + "getServiceList", OPS).body.contains("\"code\":200"));
        // Cleared so later tests sign in without the external account check.
        System.clearProperty("monitor.external.auth.bymc");
    }

    /** Rolling restart: outside a container the restart is refused with 409. */
    @Test
    void scrollRestartRefusedOutsideContainer() throws Exception {
        assumeFalse(EnvUtils.isRunningInsideContainer(), "this JVM runs in a container");
        System.setProperty("monitor.user", "ops");
        // Replaces the closing braces to add an empty scrollRestartForm alongside auth.
        String body = post(url + "scrollRestart", OPS.replace("}}", "},\"scrollRestartForm\":{}}")).body;
        // Outside a container the restart is refused with code 409.
        assertTrue(body.contains("\"code\":409"), body);
    }

    /** Rolling restart on a web node: 400s; the selected apps (websvc too) restart, the web node's own app only once the others are back. */
    @Test
    void scrollRestartWebAppLast() throws Exception {
        AtomicInteger posts = new AtomicInteger();
        // The two websvc peers answer each status poll after 7 s and the extra web peer at once;
        // all three count posts in one shared counter.
        Peer svc1 = TestNodes.peer("websvc", posts, 7000), svc2 = TestNodes.peer("websvc", posts, 7000);
        Peer web2 = TestNodes.peer("web", posts, 0);
        int webPort = freePort();
        // The web node runs in a child process with its own credentials, since it checks sign-in
        // itself.
        Process web = TestNodes.start(zk.getConnectString(), webPort, TestNodes.LAUNCHER, "-DappName=web",
                "-DwebNode=true", "-Dmonitor.user=admin", "-Dmonitor.password=secret");
        String restart = "http://127.0.0.1:" + webPort + "/monitor/external/scrollRestart";
        String form = ADMIN + ",\"scrollRestartForm\":{\"parallelType\":2,\"restartType\":1,\"selectAppNames\":";
        // An empty selection answers code 400.
        assertTrue(post(restart, form + "[]}}").body.contains("\"code\":400"));
        assertTrue(post(restart, form + "[\"ghost\"]}}").body.contains("ghost does not exist"));
        // When none of the names exist the whole request is refused.
        assertTrue(post(restart, form + "[\"ghost\",\"nobody\"]}}").body.contains("All the services not exist"));
        // With a mix, the unknown names are reported and the known apps restart.
        String body = post(restart, form + "[\"web\",\"websvc\",\"ghost\"]}}").body;
        assertTrue(body.contains("\"code\":200") && body.contains("But ghost, does not exist"), body);
        // The web node's own process ends as part of restarting its app.
        assertTrue(web.waitFor(60, TimeUnit.SECONDS));
        // Both websvc peers had a status poll answered, so they were restarted and waited for.
        assertTrue(svc1.released > 0 && svc2.released > 0, "svc restarted");
        // The other web instance got its restart post only after both websvc peers had answered,
        // so the web app came last.
        assertTrue(web2.posted > Math.max(svc1.released, svc2.released), "web app last");
    }
}
