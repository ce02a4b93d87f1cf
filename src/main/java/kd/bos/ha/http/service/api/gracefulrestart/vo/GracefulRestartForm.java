/*
 * Plain mutable holder for a graceful restart request: selected application names, parallel and
 * restart type codes, a custom wait time and an action string.
 */
package kd.bos.ha.http.service.api.gracefulrestart.vo;

public class GracefulRestartForm {
	/**
	 * The array is stored and returned as given, so setter and getter callers share it.
	 */
	private String[] selectAppNames;
	private int parallelType;
	private int restartType;
	/**
	 * Like the other int fields, this is 0 until set.
	 */
	private int customWaitTime;
	private String action;

	public String[] getSelectAppNames() {
		return selectAppNames;
	}

	public void setSelectAppNames(String[] selectAppNames) {
		this.selectAppNames = selectAppNames;
	}

	public int getParallelType() {
		return parallelType;
	}

	public void setParallelType(int parallelType) {
		this.parallelType = parallelType;
	}

	public int getRestartType() {
		return restartType;
	}

	public void setRestartType(int restartType) {
		this.restartType = restartType;
	}

	public int getCustomWaitTime() {
		return customWaitTime;
	}

	public void setCustomWaitTime(int customWaitTime) {
		this.customWaitTime = customWaitTime;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}
}
