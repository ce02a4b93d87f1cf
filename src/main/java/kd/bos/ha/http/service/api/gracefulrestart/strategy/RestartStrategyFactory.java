/*
 * Picks the restart strategy for a form's restart type and adjusts the form's custom wait time to
 * match: zero for NO_WAIT, unchanged for CUSTOM_WAITTIME, and a fixed large value for any other
 * type. Strategies are kept in a shared concurrent map.
 */
package kd.bos.ha.http.service.api.gracefulrestart.strategy;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.ha.http.service.api.gracefulrestart.enums.RestartType;
import kd.bos.ha.http.service.api.gracefulrestart.strategy.impl.CustomWaitTimeRestartStrategy;
import kd.bos.ha.http.service.api.gracefulrestart.strategy.impl.GracefulWaitRestartStrategy;
import kd.bos.ha.http.service.api.gracefulrestart.strategy.impl.NoWaitRestartStrategy;
import kd.bos.ha.http.service.api.gracefulrestart.vo.GracefulRestartForm;

public class RestartStrategyFactory {

	private static Map<RestartType, RestartStrategy> restartStrategyMap = new ConcurrentHashMap<>(3);

	public static RestartStrategy getRestartStrategy(GracefulRestartForm paramForm) {

		RestartType type = RestartType.codeOfType(paramForm.getRestartType());
		switch (type) {
		case NO_WAIT:
			paramForm.setCustomWaitTime(0);
			break;
		case CUSTOM_WAITTIME:
			break;
		default:
			paramForm.setCustomWaitTime(2147483);
		}
		
		// computeIfAbsent builds at most one strategy per type, so later calls with the same type
		// get the same instance.
		return restartStrategyMap.computeIfAbsent(type, k -> {
			switch (type) {
			case NO_WAIT:
				return new NoWaitRestartStrategy();
			case CUSTOM_WAITTIME:
				return new CustomWaitTimeRestartStrategy();
			default:
				return new GracefulWaitRestartStrategy();
			}
		});
	}
}
