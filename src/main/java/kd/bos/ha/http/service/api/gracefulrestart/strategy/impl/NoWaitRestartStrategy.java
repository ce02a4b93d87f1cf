/*
 * Restart strategy for the no-wait case: it adds no behaviour of its own and hands the service
 * batches and form straight to the shared restart logic.
 */
package kd.bos.ha.http.service.api.gracefulrestart.strategy.impl;

import java.util.List;

import kd.bos.ha.http.service.api.gracefulrestart.strategy.AbstractRestartStrategy;
import kd.bos.ha.http.service.api.gracefulrestart.vo.GracefulRestartForm;
import kd.bos.mservice.monitor.ServiceInfo;

/**
 * 重启逻辑：不等待时间场景。
 *
 */
public class NoWaitRestartStrategy extends AbstractRestartStrategy {

	@Override
	public void restart(List<List<ServiceInfo>> batchList, GracefulRestartForm paramForm) {
		super.restart(batchList, paramForm);
	}
}
