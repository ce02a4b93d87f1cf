/*
 * HTTP handler that writes one HTML response: whether services are paused by the monitor, then a
 * line break and the server manager's active status. If either lookup throws, the error is logged
 * and its message is written instead.
 */
package kd.bos.ha.http.service;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.ha.manager.ServerManager;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.monitor.httpserver.AbstractHttpHandler;

/**
 * 返回服务的暂停状态和活动状态
 *
 */
public class ServiceStatusHandler extends AbstractHttpHandler{

    private static final Log logger = LogFactory.getLog(ServiceStatusHandler.class);
    
	@Override
	protected void handle0(HttpExchange exchange) throws IOException {
        try {
            // A running instance produces " service(dubbo,mq,jetty) have paused status:
            // active<br/>" followed by the manager's status text.
            writeHtml(" service(dubbo,mq,jetty) have paused status: " + (Instance.isPausedServiceByMonitor() ? "paused" : "active") + "<br/>" + ServerManager.getManager().getActiveStatus(), exchange);
        }catch (Exception e){
            logger.error("service status exception" , e);
            writeHtml("service status exception: " + e.getMessage(), exchange);
        }
	}

}
