/*
 * Adds nothing: it reuses the phone and mail fields inherited through StopServiceSpiConfig.
 */
package kd.bos.ha.watch.action.spi;

public class ResumeServiceSpiConfig extends StopServiceSpiConfig {
}
