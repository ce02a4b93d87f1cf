/*
 * Restart strategy the factory returns for the custom-wait-time type; restart adds nothing and
 * passes the batches and form unchanged to the parent class's restart.
 */
package kd.bos.ha.http.service.api.gracefulrestart.strategy.impl;

import java.util.List;

import kd.bos.ha.http.service.api.gracefulrestart.strategy.AbstractRestartStrategy;
import kd.bos.ha.http.service.api.gracefulrestart.vo.GracefulRestartForm;
import kd.bos.mservice.monitor.ServiceInfo;

/**
 * 重启逻辑：依次重启节点，切换一个节点时等待一定的时间（可设置）。
 */
public class CustomWaitTimeRestartStrategy extends AbstractRestartStrategy {
	@Override
	public void restart(List<List<ServiceInfo>> batchList, GracefulRestartForm paramForm) {
		super.restart(batchList, paramForm);
	}
}
