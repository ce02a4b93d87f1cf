/*
 * Serves an external POST endpoint that lists every registered service instance and can add
 * selected system properties to each one. handle0 reads the list from ServiceInfoFactory. If the
 * "properties" parameter is not empty, it calls getAllServiceProperties. That method sends one
 * HTTP GET per distinct app name on a shared three-thread ForkJoinPool and copies each app's
 * result onto all of that app's instances. The response is the list under "serviceInfoList",
 * wrapped in an ExternalApiResult.
 */
package kd.bos.ha.http.service.api.external;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ForkJoinPool;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.eye.util.EyeHttpClients;
import kd.bos.ha.http.service.api.external.base.AbstractExternalHttpHandler;
import kd.bos.ha.http.service.api.external.base.ExternalApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.ServiceInfoFactory;
import kd.bos.mservice.monitor.ServiceInfo;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.http.HttpStatus;

public class GetServiceListHandler extends AbstractExternalHttpHandler {

	private static final Log log = LogFactory.getLog(GetServiceListHandler.class);

	private static final String PROXY_PROTOCOL = "http://";

	private static final String GET_SYSTEM_PROPERTIES = "/monitor/goldeye/systemproperties/";

	/**
	 * Parallelism of three, shared by every request this handler serves; both the per-app fetches
	 * and the task that gathers their results run on it.
	 */
	private final ForkJoinPool executor = new ForkJoinPool(3);

	@Override
	public void handle0(HttpExchange httpExchange) throws IOException {

		// Any method other than POST gets a 405 JSON error, and no service lookup happens.
		if (!HttpMethod.POST.name().equals(httpExchange.getRequestMethod())) {
			writeJson(ExternalApiResult.error(HttpStatus.METHOD_NOT_ALLOWED_405,
					"The current httpMethod is not supported"), httpExchange);
			return;
		}

		Map<String, Object> resultMap = new HashMap(2);
		String propertiesStr = (String) super.getParamMap().get("properties");
		List<ServiceInfo> serviceInfoList = ServiceInfoFactory.get().getServiceList();
		List<Map<String, Object>> resultList = new ArrayList(serviceInfoList.size());
		// Without a properties parameter, each entry holds only serviceInfo and has no properties
		// key.
		if (StringUtils.isNotEmpty(propertiesStr)) {
			resultList = getAllServiceProperties(serviceInfoList, propertiesStr);
		} else {
			for (ServiceInfo serviceInfo : serviceInfoList) {
				Map<String, Object> lastMap = new HashMap(1);
				lastMap.put("serviceInfo", serviceInfo);
				resultList.add(lastMap);
			}
		}
		resultMap.put("serviceInfoList", resultList);
		writeJson(ExternalApiResult.success(resultMap), httpExchange);
	}

	public List<Map<String, Object>> getAllServiceProperties(List<ServiceInfo> serviceInfoList, String paramStr) {
		// 相同的appName只用取一次，多实例部署的场景
		List<ServiceInfo> distinctAppNameList = serviceInfoList.stream().collect(
				Collectors.toMap(ServiceInfo::getAppName, Function.identity(), (o1, o2) -> o1)).values().stream()
				.collect(Collectors.toList());
		// toMap keeps the first instance of each app name; for example, instances A1, A2 and B1
		// give two fetches, one to A1's host and one to B1's.
		CompletableFuture<Map<String, Object>>[] futures = new CompletableFuture[distinctAppNameList.size()];

		for (int i = 0; i < distinctAppNameList.size(); i++) {
			int index = i;
			futures[i] = CompletableFuture.supplyAsync(
					() -> getServiceProperties(distinctAppNameList.get(index), paramStr), executor);
		}

		List<Map<String, Object>> allList = new ArrayList(serviceInfoList.size());

		// The gathering runs as a task on the same pool and is joined, so the method returns only
		// after every future has completed and allList is filled. Entries come out grouped by app,
		// in the order of the distinct list rather than the input order: for A1, A2, B1 that is A1
		// and A2 with A's properties, then B1 with B's.
		executor.submit((() -> {
			for (CompletableFuture<Map<String, Object>> future : futures) {
				Map<String, Object> map = future.join();
				String appName = null;
				Object value = null;
				// Each future's map holds exactly one entry, from app name to fetched data, so
				// this loop only unpacks it.
				for (Map.Entry<String, Object> entry : map.entrySet()) {
					appName = entry.getKey();
					value = entry.getValue();
				}
				// 因为多元化只请求了一次，所以要塞多个实例
				for (ServiceInfo serviceInfo : serviceInfoList) {
					if (serviceInfo.getAppName().equals(appName)) {
						Map<String, Object> lastMap = new HashMap(2);
						lastMap.put("serviceInfo", serviceInfo);
						lastMap.put("properties", value);
						allList.add(lastMap);
					}
				}
			}
			return allList;
		})).join();

		return allList;
	}

	/**
	 * Only IOException is caught, and a failed fetch still yields an entry with a null value, so
	 * every instance of that app is listed with null properties; other exceptions surface through
	 * join in the caller.
	 */
	private Map<String, Object> getServiceProperties(ServiceInfo serviceInfo, String paramStr) {
		Map<String, Object> returnMap = new HashMap(1);

		try {
			Map<String, String> proxyHeader = getProxyHeaderMap();
			// 获取指定的系统参数
			String fullUrl = getSystemPropertiesUrl(serviceInfo.getHostIp(), serviceInfo.getHostMonitorPort(), paramStr);
			String resultStr = EyeHttpClients.get(fullUrl, proxyHeader, 5000, 15000);
			Map<String, Object> resultMap = JSONUtils.cast(resultStr, Map.class);
			// Only the response's data field is kept for the app.
			returnMap.put(serviceInfo.getAppName(), resultMap.get("data"));
		} catch (IOException e) {
			log.warn("外部接口获取服务指定属性失败，InstanceId：" + serviceInfo.getInstanceId(), e);
			returnMap.put(serviceInfo.getAppName(), null);
		}
		return returnMap;
	}

	private String getSystemPropertiesUrl(String ip, String port, String paramStr) {
		return new StringBuilder().append(PROXY_PROTOCOL).append(ip).append(":").append(port)
				.append(GET_SYSTEM_PROPERTIES).append("?properties=").append(paramStr).toString();
	}
}
