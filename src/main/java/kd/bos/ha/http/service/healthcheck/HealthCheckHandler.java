/*
 * Answers health-check HTTP requests with the status manager's health item text, then a line
 * holding the computed health value.
 */
package kd.bos.ha.http.service.healthcheck;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.monitor.httpserver.AbstractHttpHandler;

public class HealthCheckHandler extends AbstractHttpHandler {

	@Override
	protected void handle0(HttpExchange exchange) throws IOException {

		  String healthValue = HealthCheckUtils.getHealthItemValue();
		  // Without the status manager this gives an empty item followed by computeValue:-1.0.
		  healthValue  = healthValue + " \r\n computeValue:" + HealthCheckUtils.getHealthValue();
		  writeHtml(healthValue, exchange);
	}
}
