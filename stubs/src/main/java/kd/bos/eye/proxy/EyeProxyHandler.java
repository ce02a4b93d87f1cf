// Stand-in for the platform class kd.bos.eye.proxy.EyeProxyHandler: the header that marks a call between monitor nodes.
package kd.bos.eye.proxy;

public class EyeProxyHandler {

    public static final String PROXY_HEADER_KEY = "monitor-proxy";

    public static final String PROXY_HEADER_VALUE = "true";
}
