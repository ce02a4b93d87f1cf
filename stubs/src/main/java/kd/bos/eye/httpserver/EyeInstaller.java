// Stand-in for the platform class kd.bos.eye.httpserver.EyeInstaller: registers on the same monitor HTTP server.
package kd.bos.eye.httpserver;

import com.sun.net.httpserver.HttpHandler;

import kd.bos.monitor.httpserver.MonitorInstaller;

public class EyeInstaller {

    public static void registyHandler(String path, HttpHandler handler) {
        MonitorInstaller.registyHandler(path, handler);
    }
}
