/*
 * Lifecycle service that registers the HA monitoring HTTP handlers and, when the HA config is
 * enabled, starts the watch server and HA metric reporting. A volatile flag records whether the
 * enabled branch ran: start returns early once it is set, and stop does nothing while it is clear.
 */
package kd.bos.ha;

import java.io.StringReader;
import java.util.Properties;

import kd.bos.framework.lifecycle.Service;
import kd.bos.ha.config.HaConfigFactory;
import kd.bos.ha.http.service.HAHttpRegisty;
import kd.bos.ha.http.service.api.HAEyeHttpRegister;
import kd.bos.ha.watch.server.WatchServer;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metric.core.MetricReporter;

public class HAService implements Service{
	
    private static Log logger = LogFactory.getLog(HAService.class);
    private static final String CONFIG_KEY_MONITOR = "ha.watch.monitor";
    
    /**
     * Set only at the end of the enabled branch of start and cleared by stop; volatile so
     * isStarted reads the latest value from any thread.
     */
    private volatile boolean isStartedFlag = false;

	@Override
	public String getName() {
		return "HAService";
	}
	
	@Override
	public boolean isStarted() {
		return this.isStartedFlag;
	}

	@Override
	public void start() {
		if( this.isStartedFlag ) {
			return;
		}
		
		//注册监控 HTTP 处理器
		HAHttpRegisty.register();
        HAEyeHttpRegister.register();
		
		// The config is created again on every call, and stop reads it again, so the enabled check
		// in each method sees the setting current at that moment.
		if(HaConfigFactory.createHaConfig().isEnable()) {
	    	WatchServer.getInstance().start();
	    	
			// Metric Reporter开启
	        MetricReporter.startHAWatch();
			
	        this.isStartedFlag = true;
	    	logger.info("HaWatchService Started successfully");
	    }	
		
	}

	@Override
	public void stop() {
        if (!this.isStartedFlag) {
            return;
        }
        if (HaConfigFactory.createHaConfig().isEnable()) {
            WatchServer.getInstance().stop();
			// Metric Reporter关闭
	        MetricReporter.stopHAWatch();
	        this.isStartedFlag = false;
	        logger.info("HaWatchService Stopped");
        }
	}
	
	private boolean getWatchIsEnabled() {
        // The property holds properties-format text, so "enable=true" returns true; a missing
        // property, a missing enable key or a load error returns false.
        String config = System.getProperty(CONFIG_KEY_MONITOR);
        try {
            if (config == null)
                return false;
            Properties props = new Properties();
            props.load(new StringReader(config));
            return Boolean.parseBoolean(props.getProperty("enable", "false"));
        } catch(Exception ex) {
            logger.error("HaWatchService-ha.watch.monitor configure error:" + ex.getMessage(),ex);
            return false;
        }
	}
	

}
