/*
 * Contract for sending one text message to a phone number.
 */
package kd.bos.ha.watch.action.spi;

public interface SmsSenderSpi {
    void sendMessage(String phone, String message);
}
