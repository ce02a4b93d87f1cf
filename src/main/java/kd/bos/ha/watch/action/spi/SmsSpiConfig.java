/*
 * Base config bean holding an SMS phone target; the stop, pause, resume and shell configs extend
 * it.
 */
package kd.bos.ha.watch.action.spi;

public class SmsSpiConfig {

    private String phone;

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
