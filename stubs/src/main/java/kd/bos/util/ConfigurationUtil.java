// Stand-in for the platform class kd.bos.util.ConfigurationUtil: the config centre, here the properties file named by config.file.
package kd.bos.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ConfigurationUtil {

    private static final Log logger = LogFactory.getLog(ConfigurationUtil.class);
    private static final Map<String, List<BiConsumer<String, String>>> observers = new ConcurrentHashMap<>();
    private static ScheduledExecutorService watcher;

    /**
     * Tells the observer each later change of the key. The file is read at the first call and every 2 seconds after.
     */
    public static synchronized void observeChange(String key, BiConsumer<String, String> observer) {
        observers.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(observer);
        if (watcher == null) {
            loadConfigFile();
            watcher = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "ConfigurationUtil-watch");
                t.setDaemon(true);
                return t;
            });
            watcher.scheduleWithFixedDelay(ConfigurationUtil::loadConfigFile, 2, 2, TimeUnit.SECONDS);
        }
    }

    /**
     * Sets each key of the file whose value differs from the system property, and tells its observers.
     */
    public static synchronized void loadConfigFile() {
        String file = System.getProperty("config.file");
        if (StringUtils.isEmpty(file)) {
            return;
        }
        Properties props = new Properties();
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            props.load(reader);
        } catch (IOException e) {
            logger.warn("read config file failed: " + file, e);
            return;
        }
        for (String key : props.stringPropertyNames()) {
            String value = props.getProperty(key);
            if (value.equals(System.getProperty(key))) {
                continue;
            }
            System.setProperty(key, value);
            for (BiConsumer<String, String> observer : observers.getOrDefault(key, List.of())) {
                try {
                    observer.accept(key, value);
                } catch (Exception e) {
                    logger.error("config observer failed, key: " + key, e);
                }
            }
        }
    }
}
