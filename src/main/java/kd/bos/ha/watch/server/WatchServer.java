/*
 * Builds one process-wide server object that owns the metadata store, the metric data store, the
 * action SPI factory and the alarm monitor, and hands them out through getters. The stores are
 * created before the monitor because the monitor reads the metadata store while it is being
 * constructed. start and stop only start and stop the alarm monitor's background thread.
 */
package kd.bos.ha.watch.server;

import kd.bos.ha.watch.action.ActionSpiFactory;
import kd.bos.ha.watch.data.MemMetricDataStore;
import kd.bos.ha.watch.data.MetaStore;
import kd.bos.ha.watch.data.MetricDataStore;
import kd.bos.ha.watch.data.ZKMetaStore;
import kd.bos.ha.watch.server.monitor.AlarmMonitor;

public class WatchServer {

	/**
	 * Volatile so that the unsynchronized null check in getInstance sees a fully built object once
	 * syncInit has published it.
	 */
	private static volatile WatchServer instance = null;
	
	private ActionSpiFactory actionSpiFactory;
	private AlarmMonitor actionMonitor;
	private MetaStore metaStore;
	private MetricDataStore metricDataStore;

	/**
	 * Rechecks under the class lock so that concurrent first callers create only one server.
	 */
	private synchronized static void syncInit() {
		if (instance == null) {
			instance = new WatchServer();
		}
	}

	public static WatchServer getInstance() {
		if (instance == null) {
			syncInit();
		}
		return instance;
	}

	/**
	 * Order matters: the AlarmMonitor constructor calls getMetaStore() to load alarms and register
	 * a listener, so the stores must exist before initActionMonitor runs.
	 */
	public WatchServer() {
		initDataStore();
		initActionMonitor();
	}

	private void initDataStore() {
		metaStore = new ZKMetaStore();
		metricDataStore = new MemMetricDataStore();
	}

	private void initActionMonitor() {
		actionSpiFactory = new ActionSpiFactory();
		// Passes this before the constructor finishes; only fields already set by initDataStore
		// and the line above are ready for the monitor to use.
		actionMonitor = new AlarmMonitor(this);
	}

	public MetaStore getMetaStore() {
		return metaStore;
	}
	
	public MetricDataStore getMetricDataStore() {
		return metricDataStore;
	}
		
	public ActionSpiFactory getActionSpiFactory() {
		return actionSpiFactory;
	}

	public AlarmMonitor getActionMonitor() {
		return actionMonitor;
	}
	
	public void stop() {
		actionMonitor.stop();
	}
	
	public void start() {
		actionMonitor.start();
	}
}
