/*
 * Pauses or resumes the server through ServerManager, depending on the flag fixed at construction,
 * then replies with HTML giving the new state and ServerManager's active status.
 */
package kd.bos.ha.http.service;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.ha.manager.ServerManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.monitor.httpserver.AbstractHttpHandler;
import kd.bos.monitor.util.ExchangeUtils;

/**
 * 暂停或恢复服务
 *
 */
public class PauseServiceHandler extends AbstractHttpHandler{
    private static final Log logger = LogFactory.getLog(PauseServiceHandler.class);
    /**
     * Fixed per instance; HAHttpRegisty creates one instance for each route.
     */
    private final boolean paused;
    
    public PauseServiceHandler(boolean paused){
    	this.paused = paused;
    }

	@Override
	protected void handle0(HttpExchange exchange) throws IOException {
        try {
            // The parsed parameters are not used; the action depends only on the flag.
            ExchangeUtils.parseParameters(exchange);
            if (paused) {
                ServerManager.getManager().pauseServer();
            } else {
                ServerManager.getManager().resumeServer();
            }
            // The reply is written only after the pause or resume call returns, so the reported
            // status reflects the change.
            writeHtml(" service(dubbo,mq,jetty) have paused status: " + (paused ? "paused" : "active") + "<br/>" + ServerManager.getManager().getActiveStatus(), exchange);
        }catch (Exception e){
            // If any step throws, the error is only logged and no response body is written.
            logger.error("pause service exception" , e);
        }
	}
}
