/*
 * Binds the monitoring HTTP endpoints to the embedded eye server. Each action gets one handler
 * instance, registered under two paths: one with a trailing slash and one without. Console actions
 * sit under /monitor/goldeye/ and external calls sit under /monitor/external/. Both paths of an
 * action share the same handler object, so any state that handler keeps is common to both URL
 * spellings.
 */
package kd.bos.ha.http.service.api;

import kd.bos.eye.httpserver.EyeInstaller;
import kd.bos.ha.http.service.api.external.GetServiceListHandler;
import kd.bos.ha.http.service.api.external.ScrollRestartHandler;

public class HAEyeHttpRegister {

	/**
	 * Each call creates new handler objects and registers all fourteen paths again, so whether
	 * repeated calls replace or add bindings depends on EyeInstaller.
	 */
	public static void register() {
		ServiceStatusApiHandler serviceStatusHandler = new ServiceStatusApiHandler();
		// Both spellings are registered so that either form of the URL is bound to this handler,
		// whichever way the caller writes it.
		EyeInstaller.registyHandler("/monitor/goldeye/serviceStatus/", serviceStatusHandler);
		EyeInstaller.registyHandler("/monitor/goldeye/serviceStatus", serviceStatusHandler);
		
		StopServiceApiHandler stopServiceHandler = new StopServiceApiHandler();
		EyeInstaller.registyHandler("/monitor/goldeye/serviceStop/", stopServiceHandler);
		EyeInstaller.registyHandler("/monitor/goldeye/serviceStop", stopServiceHandler);

		// 手动触发滚动重启
		GracefulRestartHandler gracefulRestartHandler = new GracefulRestartHandler();
		EyeInstaller.registyHandler("/monitor/goldeye/gracefulRestart/", gracefulRestartHandler);
		EyeInstaller.registyHandler("/monitor/goldeye/gracefulRestart", gracefulRestartHandler);

		ReuseServiceApiHandler reuseServiceApiHandler = new ReuseServiceApiHandler();
		EyeInstaller.registyHandler("/monitor/goldeye/serviceReuse/", reuseServiceApiHandler);
		EyeInstaller.registyHandler("/monitor/goldeye/serviceReuse", reuseServiceApiHandler);
		
		PauseServiceHandler pauseServiceHandler = new PauseServiceHandler();
		EyeInstaller.registyHandler("/monitor/goldeye/pauseService/", pauseServiceHandler);
		EyeInstaller.registyHandler("/monitor/goldeye/pauseService", pauseServiceHandler);
		
		// 外部接口 获取服务列表
		GetServiceListHandler getServiceListHandler =  new GetServiceListHandler();
		EyeInstaller.registyHandler("/monitor/external/getServiceList/", getServiceListHandler);
		EyeInstaller.registyHandler("/monitor/external/getServiceList", getServiceListHandler);
		// 外部接口 触发滚动重启
		ScrollRestartHandler scrollRestartHandler =  new ScrollRestartHandler();
		EyeInstaller.registyHandler("/monitor/external/scrollRestart/", scrollRestartHandler);
		EyeInstaller.registyHandler("/monitor/external/scrollRestart", scrollRestartHandler);
	}
}
