/*
 * Contract for pausing, resuming and stopping the local node. getManager always returns the same
 * ServerManagerImpl instance, so every caller shares its state.
 */
package kd.bos.ha.manager;

/**
 * 服务管理：暂停、恢复、停止本节点
 */
public interface ServerManager {

    static ServerManager getManager() {
        return ServerManagerImpl.INSTANCE;
    }

    void pauseServer();

    void resumeServer();

    int getActiveCount();

    String getActiveStatus();

    /**
     * 暂停服务，等待活动请求结束（最多 timeout 毫秒）后退出进程
     */
    void stopServer(int timeout);

    /**
     * 暂停服务，等待活动请求结束（最多 waitSeconds 秒）后退出进程
     */
    void GracefulStopServer(int waitSeconds);
}
