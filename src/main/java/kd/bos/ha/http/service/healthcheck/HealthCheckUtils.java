/*
 * Reaches the monitor's status manager class by reflection and exposes three of its no-argument
 * methods as static calls. The class and methods are looked up once in the static initializer;
 * each accessor invokes its cached Method with the Class object as receiver and returns a fixed
 * fallback when the lookup or the call failed.
 */
package kd.bos.ha.http.service.healthcheck;

import java.lang.reflect.Method;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class HealthCheckUtils {
	private static final Log logger = LogFactory.getLog(HealthCheckUtils.class);

	/**
	 *
	 * Replace direct import kd.bos.mservice.monitor.MserviceStatusManger
	 *
	 */
	private static Class<?> clazz = null;
	private static Method getHealthItemValueM = null;
	private static Method canResponseM = null;
	private static Method getHealthValueM = null;

	static {
		// A failed lookup leaves that Method and every later one null, while the lookups before it
		// still work.
		try {
			clazz = Class.forName("kd.bos.mservice.monitor.MserviceStatusManger");
			getHealthItemValueM = clazz.getDeclaredMethod("getHealthItemValue");
			canResponseM = clazz.getDeclaredMethod("canResponse");
			getHealthValueM = clazz.getDeclaredMethod("getHealthValue");
		} catch (Exception e) {
			logger.error("init kd.bos.service.MserviceStatusManger by reflex error ", e);
		}
	}

	public static String getHealthItemValue(){
		if(getHealthItemValueM!=null){
			try{
				return (String) getHealthItemValueM.invoke(clazz);
			}catch(Exception e){
				logger.error("getHealthItemValue error ",e);
				return "";
			}
		}
		return "";
	}

	public static boolean canResponse(){
		if(canResponseM!=null){
			try{
				// A null or non-Boolean result throws here and is answered with true.
				return (boolean)canResponseM.invoke(clazz);
			}catch(Exception e){
				logger.error("canResponse error ",e);
				return true;
			}
		}
		return true;	// 不影响流程
	}

	public static double getHealthValue(){
		if(getHealthValueM!=null){
			try{
				return (double)getHealthValueM.invoke(clazz);
			}catch(Exception e){
				logger.error("getHealthValue error ",e);
				return -1;
			}
		}
		return -1;
	}
}
