/*
 * Work run against a WatchServer with a payload of type D.
 */
package kd.bos.ha.watch.server;

public interface Task<D> {
	
	public void runTask(WatchServer server, D data);
}
