package kd.bos.ha.watch.action;

import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

public class ActionSpiFactory {

    private final Map<String, ActionSpi> spis = new HashMap<>();

    public ActionSpiFactory() {
        for (ActionSpi spi : ServiceLoader.load(ActionSpi.class)) {
            spis.put(spi.getType(), spi);
        }
    }

    /**
     * @param type the action's actionType
     * @return null when no action has that type
     */
    public ActionSpi get(String type) {
        return spis.get(type);
    }
}
