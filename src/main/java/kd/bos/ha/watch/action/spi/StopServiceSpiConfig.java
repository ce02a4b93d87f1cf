/*
 * Adds a mail recipient field to the inherited phone field.
 */
package kd.bos.ha.watch.action.spi;

public class StopServiceSpiConfig extends SmsSpiConfig {

    private String mail;

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }
}
