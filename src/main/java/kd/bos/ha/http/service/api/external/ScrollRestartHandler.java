/*
 * Accepts an external POST request to roll-restart selected services and passes it to
 * GracefulRestartManager once a series of checks pass. The checks run in order: POST method,
 * running inside a container, a scrollRestartForm parameter, a non-empty selectAppNames list, and
 * at least one named app with a live instance. Each failed check writes a JSON error with its own
 * status and returns. Names that have no instance are reported in the success message, but the
 * whole form is still passed on.
 */
package kd.bos.ha.http.service.api.external;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.eye.api.oplog.OpType;
import kd.bos.ha.http.service.api.external.base.AbstractExternalHttpHandler;
import kd.bos.ha.http.service.api.external.base.ExternalApiResult;
import kd.bos.ha.http.service.api.gracefulrestart.GracefulRestartManager;
import kd.bos.ha.http.service.api.gracefulrestart.vo.GracefulRestartForm;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.ServiceInfoFactory;
import kd.bos.mservice.monitor.ServiceInfo;
import kd.bos.util.EnvUtils;
import kd.bos.util.StringUtils;
import kd.bos.util.resource.Resources;

import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.http.HttpStatus;

public class ScrollRestartHandler extends AbstractExternalHttpHandler {

    public ScrollRestartHandler() {
        EnvUtils.isRunningInsideContainer();
    }

    private static final Log log = LogFactory.getLog(ScrollRestartHandler.class);

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {

        if (!HttpMethod.POST.name().equals(exchange.getRequestMethod())) {
            writeJson(ExternalApiResult.error(HttpStatus.METHOD_NOT_ALLOWED_405,
                    "The current httpMethod is not supported"), exchange);
            return;
        }
        // Outside a container the restart is refused with 409, before the form is converted.
        if (!EnvUtils.isRunningInsideContainer()) {
            writeJson(ExternalApiResult.error(HttpStatus.CONFLICT_409,
                            "The service can only be restarted in a container environment!!"),
                    exchange);
            return;
        }
        if (!super.getParamMap().containsKey("scrollRestartForm")) {
            writeJson(ExternalApiResult.error(HttpStatus.UNPROCESSABLE_ENTITY_422,
                            "The server is unable to process the request due to missing or invalid required parameters"),
                    exchange);
            return;
        }
        ObjectMapper mapper = new ObjectMapper();
        // Jackson converts the raw parameter value into the form; a null value under the key gives
        // a null form, which the next check rejects.
        GracefulRestartForm gracefulRestartForm = mapper.convertValue(super.getParamMap().get("scrollRestartForm"),
                GracefulRestartForm.class);
        String[] appNameArr = null;
        if (gracefulRestartForm != null) {
            appNameArr = gracefulRestartForm.getSelectAppNames();
        }
        if (gracefulRestartForm == null || appNameArr == null || appNameArr.length == 0) {
            writeJson(ExternalApiResult.error(HttpStatus.BAD_REQUEST_400, "selectAppNames cannot be empty"), exchange);
            return;
        }
        // A single unknown name gets its own message here; without this check it would fall
        // through to the combined "All the services not exist" message below.
        if (appNameArr.length == 1 && getAppNameList(appNameArr[0]).isEmpty()) {
            writeJson(ExternalApiResult.error(HttpStatus.BAD_REQUEST_400,
                            appNameArr[0] + " does not exist or has been offline"),
                    exchange);
            return;
        }
        // isSurvival becomes true once any name matches a listed instance; missing names collect
        // with a trailing comma, so [a, b] with b offline gives "b,".
        boolean isSurvival = false;
        StringBuilder notExistBuffer = new StringBuilder();
        for (String appName : appNameArr) {
            if (getAppNameList(appName).isEmpty()) {
                notExistBuffer.append(appName).append(",");
            } else {
                isSurvival = true;
            }
        }
        String notExistAppName = notExistBuffer.toString();
        if (!isSurvival) {
            writeJson(ExternalApiResult.error(HttpStatus.BAD_REQUEST_400, notExistAppName
                    + "All the services not exist or are offline, so there is no need to restart"), exchange);
            return;
        }
        StringBuilder message = new StringBuilder("Request succeeded!");
        // For that example the message reads "Request succeeded!But b, does not exist or has been
        // offline", and the restart still goes ahead.
        if (StringUtils.isNotEmpty(notExistAppName)) {
            message.append("But ").append(notExistAppName).append(" does not exist or has been offline");
            log.warn("开始滚动重启,但是部分服务{}已不存在或者已经下线", notExistAppName);
        }
        log.info("接收外部接口的滚动重启请求,开始滚动重启,重启的服务包括：" + String.join(",", appNameArr));
        // The operation log is written before the restart is triggered.
        super.opLog(exchange, OpType.EXECUTE,
                Resources.getString("滚动重启接口", "ScrollRestartHandler_0", "bos-ha"),
                String.format(Resources.getString("调用滚动重启接口重启服务,重启的服务包括：%s",
                     "ScrollRestartHandler_1", "bos-ha"), String.join(",", appNameArr)));
        // The form is passed unchanged, so any missing names are still among its selectAppNames.
        GracefulRestartManager.toRestartAllServer(gracefulRestartForm);
        writeJson(ExternalApiResult.success("", message.toString()), exchange);
    }

    /**
     * Fetches the service list again on each call, so every name is checked against the instances
     * registered at that moment; an empty result means the app has no instance.
     */
    private List<ServiceInfo> getAppNameList(String appName) {
        List<ServiceInfo> serviceInfoList = ServiceInfoFactory.get().getServiceList();
        return serviceInfoList.stream().filter(serviceInfo -> serviceInfo.getAppName().equals(appName))
                .collect(Collectors.toList());
    }
}
