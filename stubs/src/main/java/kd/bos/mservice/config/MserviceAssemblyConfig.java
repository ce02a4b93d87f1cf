// Stand-in for the platform class kd.bos.mservice.config.MserviceAssemblyConfig.
package kd.bos.mservice.config;

public class MserviceAssemblyConfig {

    public static String getMserviceRpcType() {
        return System.getProperty("mservice.rpc.type");
    }
}
