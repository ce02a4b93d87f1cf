/*
 * Authenticates JSON POST requests that carry an "auth" object, then hands the exchange to the
 * subclass's handle0. handle parses the body into paramMap, which getParamMap and opLog read
 * afterwards, so they are meaningful only once handle has parsed the current request. Checks run
 * in a fixed order: auth present, non-empty credentials, the optional system-property account, the
 * user store and lock state, password expiry, then path permission. The first failing check writes
 * an error result and returns. Exceptions from handle0 become a 500 result carrying the exception
 * message, and writeJson sends every result with HTTP status 202, so the real status travels only
 * inside the result object.
 */
package kd.bos.ha.http.service.api.external.base;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.DistributeSessionableCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.encrypt.Encrypters;
import kd.bos.eye.api.oplog.OpLogEntity;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogUtil;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.auth.EyeAuther;
import kd.bos.eye.auth.SessionStore;
import kd.bos.eye.proxy.EyeProxyHandler;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

import org.eclipse.jetty.http.HttpStatus;

public abstract class AbstractExternalHttpHandler implements HttpHandler {

	private static final Log log = LogFactory.getLog(AbstractExternalHttpHandler.class);

	private static final String PROXY_HEADER_KEY = EyeProxyHandler.PROXY_HEADER_KEY;

	private static final String PROXY_HEADER_VALUE = EyeProxyHandler.PROXY_HEADER_VALUE;

	private static final String EXTERNAL_USER = "monitor.external.account.user";

	private static final String EXTERNAL_PD = "monitor.external.account.pd";

	private static final String AUTH_KEY = "auth";

	private static final OpLogger opLogger = OpLogManager.getLogger();

	/**
	 * Holds the request body parsed by handle; it is null before the first request and is replaced
	 * on every call.
	 */
	private Map<String, Object> paramMap;

	protected abstract void handle0(HttpExchange exchange) throws IOException;

	public Map<String, Object> getParamMap() {
		return paramMap;
	}

	/**
	 * Builds a new single-entry map pairing EyeProxyHandler's proxy header key and value, for
	 * subclasses to use.
	 */
	protected Map getProxyHeaderMap() {
		Map<String, String> proxyHeader = new HashMap(1);
		proxyHeader.put(PROXY_HEADER_KEY, PROXY_HEADER_VALUE);
		return proxyHeader;
	}

	@Override
	public void handle(HttpExchange httpExchange) throws IOException {

		try {
			// A parse failure throws IOException, which the catch below answers with a 400 result.
			paramMap = ExchangeVueUtils.parseJsonFromPost(httpExchange, HashMap.class);
			if (!paramMap.containsKey(AUTH_KEY)) {
				writeJson(ExternalApiResult.error(HttpStatus.UNPROCESSABLE_ENTITY_422,
						"The server is unable to process the request due to missing or invalid required parameters"),
						httpExchange);
				return;
			} else {
				// The auth entry is cast to a map of strings, so username and password are
				// expected as JSON strings inside an object.
				Map<String, String> auth = (Map) paramMap.get(AUTH_KEY);
				String userName = auth.get("username");
				String passwd = auth.get("password");
				// 暂不支持无用户名密码的账号登陆
				if (StringUtils.isEmpty(userName) || StringUtils.isEmpty(passwd)) {
					log.error("auth message is null, access denied");
					writeJson(
							ExternalApiResult.error(HttpStatus.FORBIDDEN_403, "auth message is null, access denied"),
							httpExchange);
					return;
				}
				// Boolean.getBoolean is true only when the system property equals "true"; in that
				// case the credentials must also match the configured external account, and the
				// user-store check below still runs.
				if (Boolean.getBoolean("monitor.external.auth.bymc")) {
					if (!checkAuthByMC(userName, passwd)) {
						writeJson(ExternalApiResult.error(HttpStatus.FORBIDDEN_403,
								"The username or password is incorrect, access denied"), httpExchange);
						return;
					}
				}
				// The password arrives encoded and is decoded before comparison; a locked account
				// is refused even when its credentials are correct.
				if (!EyeAuther.checkUser(userName, Encrypters.decode(passwd)) || EyeAuther.isLocked(userName)) {
					int errorTimes = getErrorTimes(userName);
					boolean forbidden = EyeAuther.isForbidden(userName);
					// A forbidden account gets a message with its error count from getErrorTimes,
					// while other failures get a generic incorrect-credentials message.
					if (forbidden) {
						writeJson(ExternalApiResult
								.error(HttpStatus.FORBIDDEN_403,
										String.format(
												"User: %s login errors have reached %s times, and the account is locked. Please try again in 30 minutes",
												userName, errorTimes)),
								httpExchange);
						return;
					} else {
						writeJson(ExternalApiResult.error(HttpStatus.FORBIDDEN_403,
								"The username or password is incorrect, access denied"), httpExchange);
						return;
					}
				}

				// 判断登陆密码是否过期
				if (!System.getProperty("monitor.user").equals(userName) && EyeAuther.isExpirePassword(userName)) {
					writeJson(ExternalApiResult.error(HttpStatus.FORBIDDEN_403, "User password has expired"),
							httpExchange);
					return;
				}

				// 角色权限配置判断
				if (!EyeAuther.checkPermission(userName, httpExchange.getRequestURI().getPath())) {
					writeJson(
							ExternalApiResult.error(HttpStatus.FORBIDDEN_403,
									ResManager.loadKDString("当前用户没有此操作的权限，请联系管理员在Monitor平台上为当前用户分配操作权限",
											"AbstractExternalHttpHandler_0", "bos-ha")),
							httpExchange);
					return;
				}

			}
		} catch (IOException e) {
			writeJson(ExternalApiResult.error(HttpStatus.BAD_REQUEST_400, "Parameter parsing error"), httpExchange);
			return;
		}

		try {
			// Reached only after every check above has passed.
			this.handle0(httpExchange);
		} catch (Exception e) {
			log.error("Monitor对外接口异常: " + httpExchange.getRequestURI().getPath(), e);
			String errorMessage = e.getMessage();
			writeJson(ExternalApiResult.error(HttpStatus.INTERNAL_SERVER_ERROR_500,
					StringUtils.isNotEmpty(errorMessage) ? errorMessage : "An unknown exception occurred"), httpExchange);
		}
	}

	/**
	 * Logs the operation under the username from the current request's auth map, so it must run
	 * inside handle0 after paramMap is set.
	 */
	protected void opLog(HttpExchange exchange, OpType opType, String opObject, String description) {

		OpLogEntity opLogEntity = new OpLogEntity();

		opLogEntity.setId(DB.genLongId("T_MONITOR_OPLOG"));

		Map<String, String> auth = (Map) paramMap.get(AUTH_KEY);
		String userName = auth.get("username");

		opLogEntity.setUserName(userName);
		opLogEntity.setOpTime(LocalDateTime.now());
		opLogEntity.setClientIp(OpLogUtil.getRemoteHost(exchange));
		opLogEntity.setOpType(opType.getTypeDescription());
		opLogEntity.setOpObject(opObject);
		opLogEntity.setDescription(description);

		opLogger.opLog(opLogEntity);
	}

	/**
	 * 校验是否与系统属性中配置的外部账号一致（配置的密码经Encrypters加密）
	 * 
	 * @param userName
	 * @param passwd
	 */
	private boolean checkAuthByMC(String userName, String passwd) {
		// If either property is unset or empty, this check fails for every request. The configured
		// password is decoded before comparison, but passwd is compared exactly as received.
		String user = System.getProperty(EXTERNAL_USER);
		String pd = System.getProperty(EXTERNAL_PD);
		if (StringUtils.isEmpty(user) || StringUtils.isEmpty(pd)) {
			return false;
		}
		String decode = Encrypters.decode(pd);
		return user.equals(userName) && decode.equals(passwd);

	}

	/**
	 * Reads the failed-login counter, stored as a string in the distributed session cache under
	 * "monitor-forbidden-account-" plus the username. A missing or empty value counts as 0, and a
	 * stored "5" yields 5.
	 */
	private int getErrorTimes(String userName) {
		DistributeSessionableCache cache = SessionStore.get().getCache();
		String key = "monitor-forbidden-account-" + userName;
		String oldNum = (String) cache.get(key, userName);
		if (StringUtils.isEmpty(oldNum)) {
			return 0;
		}
		return Integer.parseInt(oldNum);
	}

	protected void writeJson(ExternalApiResult result, HttpExchange exchange) throws IOException {
		String str = JSONUtils.toString(result);
		byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		// The length comes from the UTF-8 bytes rather than the string length. Closing the
		// exchange ends the response, so nothing can be written after this call.
		exchange.sendResponseHeaders(HttpStatus.ACCEPTED_202, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
