// Stand-in for the platform class kd.bos.framework.lifecycle.Service: the life cycle of a hosted service.
package kd.bos.framework.lifecycle;

public interface Service {

    String getName();

    boolean isStarted();

    void start();

    void stop();
}
