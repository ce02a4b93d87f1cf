/*
 * Empty subclass of Jetty's HttpStatus that reuses its status constants and helpers.
 */
package kd.bos.ha.http.service.api.external.base;

import org.eclipse.jetty.http.HttpStatus;

public class ExternalHttpStatus extends HttpStatus {

}
