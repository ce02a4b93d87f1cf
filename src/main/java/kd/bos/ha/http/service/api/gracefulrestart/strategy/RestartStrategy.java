/*
 * Generic strategy contract: an implementation restarts one batch of T items using a form of type
 * V.
 */
package kd.bos.ha.http.service.api.gracefulrestart.strategy;

import java.util.List;

public interface RestartStrategy<T, V> {

    void restart(List<T> batchList, V form);

}
