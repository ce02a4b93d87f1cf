/*
 * Serves the HTTP endpoint that starts graceful restarts: either a rolling restart of selected
 * apps, or a restart of the current node. The JSON request body is parsed into a form first. When
 * no form is read, the handler falls back to query parameters. The action then picks a branch that
 * calls GracefulRestartManager. Every outcome inside the try ends in a JSON reply that carries
 * either the current service status or an error code.
 */
package kd.bos.ha.http.service.api;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.ha.http.service.api.gracefulrestart.GracefulRestartManager;
import kd.bos.ha.http.service.api.gracefulrestart.vo.GracefulRestartForm;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.EnvUtils;
import kd.bos.util.JSONUtils;
import kd.bos.util.resource.Resources;

/**
 * 入口-滚动重启Handler 可设置自定义等待时间
 */
public class GracefulRestartHandler extends AbstractHttpHandler {


    private static final Log log = LogFactory.getLog(GracefulRestartHandler.class);

    private static final OpLogger opLogger = OpLogManager.getLogger();


    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        // This check runs before the try block, so outside a container the KDException leaves
        // handle0 instead of becoming a code -1 JSON reply.
        if (!EnvUtils.isRunningInsideContainer()) {
            throw new KDException(BosErrorCode.bOS, new Object[]{"The service can only be restarted in a container environment!!"});
        }

        Map<String, Object> response = new HashMap<>(2);

        // get the action param
        GracefulRestartForm gracefulRestartForm = ExchangeVueUtils.parseJsonFromPost(exchange,
                GracefulRestartForm.class);

        String action;
        int customWaitTime;
        if (gracefulRestartForm == null) {
            Map<String, String> params = ExchangeVueUtils.parseParameters(exchange);
            action = params.get("action");
            // Query-parameter requests carry no wait time, so this fixed default goes to
            // singleNodeGracefulRestart. Without a form, a rollingRestart action also fails below
            // because there are no app names.
            customWaitTime = 2147483;
        } else {
            action = gracefulRestartForm.getAction();
            customWaitTime = gracefulRestartForm.getCustomWaitTime();
        }

        try {
            if ("rollingRestart".equals(action)) {
                String[] appNameArr = null;
                if (gracefulRestartForm != null) {
                    appNameArr = gracefulRestartForm.getSelectAppNames();
                }
                // Null and empty selections are rejected, and the thrown KDException is caught
                // below and returned as code -1 with its message.
                if (appNameArr == null || appNameArr.length == 0) {
                    throw new KDException(ResManager.loadKDString("请选择需要滚动重启的服务", "GracefulRestartHandler_0", "bos-ha", new Object[0]));
                }
                // 集群重启只重启Web节点
                for (String appName : appNameArr) {
                    // If this check throws for any app, the loop exits before toRestart, so no app
                    // in the batch is restarted.
                    GracefulRestartManager.checkIsWebNode(appName);
                }
                // 启动重启逻辑
                log.info("滚动重启-通过Monitor页面手动开始滚动重启,重启的服务包括：" + String.join(",", appNameArr));
                GracefulRestartManager.toRestart(gracefulRestartForm);
                opLogger.opLog(exchange, OpType.EXECUTE, Resources.getString("滚动重启", "GracefulRestartHandler_1", "bos-ha", new Object[0]),
                        String.format(Resources.getString("调用滚动重启接口重启服务,重启的服务包括：%s", "GracefulRestartHandler_2", "bos-ha", new Object[0]), String.join(",", appNameArr)));
            } else if ("singleRestart".equals(action)) {
                log.info("滚动重启-当前节点接收到滚动重启命令开始重启...");
                GracefulRestartManager.singleNodeGracefulRestart(customWaitTime);
            }

            // This is reached for any action, including an unrecognised one, which does nothing
            // and still answers code 0 with the status snapshot.
            response.put("data", ServiceStatusManage.getServiceStatus());
            response.put("status", Instance.isPausedServiceByMonitor());
            response.put("code", 0);
        } catch (Exception e) {
            log.error("滚动重启异常： ", e);
            response.put("code", -1);
            response.put("msg", e.getMessage());
        }
        String json = JSONUtils.toString(response);
        writeJson(json, exchange);
    }

}
