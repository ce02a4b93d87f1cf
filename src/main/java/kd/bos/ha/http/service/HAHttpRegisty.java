/*
 * Binds each service-control and health-check path on the monitor HTTP server to its handler. This
 * must be called once at startup before requests arrive.
 */
package kd.bos.ha.http.service;

import kd.bos.ha.http.service.healthcheck.HealthCheckHandler;
import kd.bos.ha.http.service.healthcheck.HealthCheckK8SHandler;
import kd.bos.monitor.httpserver.MonitorInstaller;

public class HAHttpRegisty {
	
	public static void register() {
		MonitorInstaller.registyHandler("/monitor0/service/stopservice", new StopServiceHandler());
		// The same class serves both routes: false means resume, true means pause.
		MonitorInstaller.registyHandler("/monitor0/service/resumeservice", new PauseServiceHandler(false));
		MonitorInstaller.registyHandler("/monitor0/service/pauseservice", new PauseServiceHandler(true));
		MonitorInstaller.registyHandler("/monitor0/service/serviceactivecount", new ServiceActiveCountHandler());
		MonitorInstaller.registyHandler("/monitor0/service/servicestatus", new ServiceStatusHandler());
		MonitorInstaller.registyHandler("/monitor0/service/serviceispaused", new ServiceIsPausedHandler());
		// The Kubernetes health check is exposed under both "/monitor" and "/monitor0", each with
		// its own handler instance.
		MonitorInstaller.registyHandler("/monitor/service/healthcheckk8s", new HealthCheckK8SHandler());
		MonitorInstaller.registyHandler("/monitor0/service/healthcheckk8s", new HealthCheckK8SHandler());
		MonitorInstaller.registyHandler("/monitor0/service/healthcheck", new HealthCheckHandler());
	}

}
