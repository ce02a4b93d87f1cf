/*
 * Starts nodes as separate JVMs on this test's class path, each logging to target/node-PORT.log,
 * and records them so stopAll can end them. It also registers service instances through
 * ServiceInfoFactory. It serves fake peers from the JDK's HttpServer that record when they were
 * asked to restart and when their status poll returned.
 */
package kd.bos.ha.http.service.api;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.framework.lifecycle.ServiceLauncher;
import kd.bos.ha.HaTestSupport;
import kd.bos.ha.http.service.JmxCounter;
import kd.bos.mservice.ServiceInfoFactory;
import kd.bos.mservice.monitor.ServiceInfo;

/** Nodes of the tests: child processes started as the README starts a node, and peers played by the test. */
public class TestNodes {

    public static final String LAUNCHER = "kd.bos.framework.lifecycle.ServiceLauncher";

    private static final List<Process> STARTED = new ArrayList<>();

    /** starts a node (acting as in a container) and waits until its port answers; log: target/node-PORT.log */
    public static Process start(String zkUrl, int port, String mainClass, String... props) throws Exception {
        // Each child gets a small 96 MB heap and this test's own class path, so both the launcher
        // and the test classes such as BusyNode are found.
        List<String> cmd = new ArrayList<>(List.of("java", "-Xmx96m", "-cp", System.getProperty("java.class.path"),
                "-Dzookeeper.url=" + zkUrl, "-Dmonitor.http.port=" + port, "-Dmonitor.graceful.service.registry.waitTime=0"));
        // Extra options go before the main class, so they become JVM system properties, not
        // program arguments.
        cmd.addAll(List.of(props));
        cmd.add(mainClass);
        ProcessBuilder builder = new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/node-" + port + ".log")));
        // Setting KUBERNETES_SERVICE_HOST in the child's environment makes the node act as if it
        // ran in a container.
        builder.environment().put("KUBERNETES_SERVICE_HOST", "local");
        Process process = builder.start();
        STARTED.add(process);
        // Polls every 300 ms for up to 30 s; any HTTP answer, whatever its status, counts as
        // ready, because only a connection failure throws here.
        for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(300)) {
            try {
                HaTestSupport.get("http://127.0.0.1:" + port + "/monitor0/service/serviceispaused");
                return process;
            } catch (IOException e) {
                // Gives up and rethrows the last connection error once the child has died or 30 s
                // have passed.
                if (!process.isAlive() || System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
    }

    public static void stopAll() {
        // destroy asks each recorded process to end and does not wait for it.
        STARTED.forEach(Process::destroy);
    }

    /** A peer of the app: notes the singleRestart; delayMs after a status poll it is back, noting the posts by then. */
    public static Peer peer(String app, AtomicInteger posts, long delayMs) throws Exception {
        Peer peer = new Peer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each restart post records its time in posted and adds one to the shared posts counter.
        server.createContext("/monitor/goldeye/gracefulRestart", exchange -> {
            peer.posted = System.currentTimeMillis();
            posts.incrementAndGet();
            answer(exchange, "{\"code\":0}");
        });
        server.createContext("/monitor/goldeye/serviceStatus", exchange -> {
            // Holds each status poll delayMs, then records how many posts had arrived and when it
            // answered; status false reports the peer as not paused.
            LockSupport.parkNanos(delayMs * 1000000);
            peer.seen = posts.get();
            peer.released = System.currentTimeMillis();
            answer(exchange, "{\"code\":0,\"status\":false}");
        });
        server.start();
        // Binding port 0 gives an ephemeral port, read back after start and used in the instance
        // id, as in app-port.
        int port = server.getAddress().getPort();
        register(app, app + "-" + port, port);
        return peer;
    }

    public static void register(String app, String instanceId, int port) throws Exception {
        ServiceInfo info = new ServiceInfo();
        info.setAppName(app);
        info.setHostIp("127.0.0.1");
        info.setHostMonitorPort(String.valueOf(port));
        info.setInstanceId(instanceId);
        ServiceInfoFactory.get().register(info);
    }

    private static void answer(HttpExchange exchange, String json) throws IOException {
        // Drains the request body before answering; json.length() equals the byte count only
        // because every answer here is ASCII.
        exchange.getRequestBody().readAllBytes();
        exchange.sendResponseHeaders(200, json.length());
        exchange.getResponseBody().write(json.getBytes());
        exchange.close();
    }

    /** a node whose platform reports one active web request, which never ends */
    public static class BusyNode {
        public static void main(String[] args) throws Exception {
            // Registers one active web request before the launcher starts and never lowers it, so
            // the node always has a request in flight.
            JmxCounter.register("kd.metrics:name=kd.metrics.servletfilter.activeRequests,type=counters", 1);
            ServiceLauncher.main(args);
        }
    }

    public static class Peer {
        /**
         * These fields are volatile because the HTTP server's threads write them and the test
         * thread reads them.
         */
        public volatile long posted, released;
        public volatile int seen;
    }
}
