/*
 * Lifecycle contract for a monitor: start, stop, and manage the items of type T it watches.
 */
package kd.bos.ha.watch.server;

public interface Monitor<T> {

	public void start();
	public void stop();
	
	public boolean isStarted();
	
	public void addMonitorItem(T item);
	
	public void removeMonitorItem(T item);
	
	public void removeAllMonitorItem();
	
	public void reloadAllMonitorItem();
	
}
