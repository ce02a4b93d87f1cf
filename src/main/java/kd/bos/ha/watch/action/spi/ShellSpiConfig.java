/*
 * Shell action settings: a command string plus the phone and mail fields inherited from
 * StopServiceSpiConfig.
 */
package kd.bos.ha.watch.action.spi;

public class ShellSpiConfig extends StopServiceSpiConfig {

    private String shellCmd;

    public String getShellCmd() {
        return shellCmd;
    }

    public void setShellCmd(String shellCmd) {
        this.shellCmd = shellCmd;
    }
}
