/*
 * Single-field bean for an email action's recipients.
 */
package kd.bos.ha.watch.action.spi;

/**
 * mail: 收件人，多个以 , 或 ; 分隔
 */
public class EmailSpiConfig {

    private String mail;

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }
}
