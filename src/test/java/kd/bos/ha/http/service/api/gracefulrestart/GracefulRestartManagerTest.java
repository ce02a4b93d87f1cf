/*
 * Runs a graceful restart of three local peers of service svc for each parallelType against an
 * in-process ZooKeeper, and checks the order in which the peers were reached through their sorted
 * seen values. The peers share one posts counter, and restart resets it and every seen before each
 * run.
 */
package kd.bos.ha.http.service.api.gracefulrestart;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.Test;

import kd.bos.ha.http.service.api.ServiceStatusManage;
import kd.bos.ha.http.service.api.TestNodes;
import kd.bos.ha.http.service.api.TestNodes.Peer;
import kd.bos.ha.http.service.api.gracefulrestart.vo.GracefulRestartForm;

/** Batches of parallelType 0, 1, 2: one at a time, half then the rest, all; the next once the batch is back. */
class GracefulRestartManagerTest {

    @Test
    void batchesOneHalfAll() throws Exception {
        try (TestingServer zk = new TestingServer()) {
            // The ZooKeeper address goes into this property before the first restart runs.
            System.setProperty("zookeeper.url", zk.getConnectString());
            AtomicInteger posts = new AtomicInteger();
            List<Peer> peers = List.of(TestNodes.peer("svc", posts, 1000), TestNodes.peer("svc", posts, 1000),
                    TestNodes.peer("svc", posts, 1000));
            // Sorted seen values: [1, 2, 3] is three separate counts, one peer at a time; [1, 3,
            // 3] is one peer then two together; [3, 3, 3] is all three at once.
            assertEquals("[1, 2, 3]", restart(0, posts, peers));
            assertEquals("[1, 3, 3]", restart(1, posts, peers));
            assertEquals("[3, 3, 3]", restart(2, posts, peers));
        }
    }

    private static String restart(int parallelType, AtomicInteger posts, List<Peer> peers) throws Exception {
        posts.set(0);
        peers.forEach(peer -> peer.seen = 0);
        GracefulRestartForm form = new GracefulRestartForm();
        form.setSelectAppNames(new String[]{"svc"});
        form.setParallelType(parallelType);
        form.setRestartType(1);
        GracefulRestartManager.toRestart(form);
        // Polls every 200 ms for up to 30 s; on timeout the loop just ends and the current values
        // are compared.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            if (peers.stream().allMatch(peer -> peer.seen > 0) && !ServiceStatusManage.isRollingRestarting("svc", false)) {
                break;
            }
        }
        return peers.stream().map(peer -> peer.seen).sorted().collect(Collectors.toList()).toString();
    }
}
