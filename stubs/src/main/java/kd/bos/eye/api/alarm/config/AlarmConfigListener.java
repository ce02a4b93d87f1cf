// Stand-in for the platform class kd.bos.eye.api.alarm.config.AlarmConfigListener.
package kd.bos.eye.api.alarm.config;

public interface AlarmConfigListener {

    void configChanged(String key, String value);
}
