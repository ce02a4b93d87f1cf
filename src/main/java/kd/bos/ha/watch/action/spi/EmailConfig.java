/*
 * SMTP connection settings read by EmailUtil.sendMail: host, port, SSL flag, timeout, sender
 * address and login credentials.
 */
package kd.bos.ha.watch.action.spi;

/**
 * ha.watch.EmailConfig 中的 SMTP 设置
 */
public class EmailConfig {

    private String mailHost;
    private boolean useSSL;
    /**
     * Defaults to 0 and not to null, so EmailUtil writes "0" into mail.smtp.port when no port is
     * set. If null is set later, it is written as the text "null".
     */
    private Integer port = 0;
    /**
     * Used by EmailUtil as milliseconds. A value of zero or below, including this field's default,
     * falls back to 10000.
     */
    private int timeout;
    private String sender;
    private String userName;
    private String password;

    public String getMailHost() {
        return mailHost;
    }

    public void setMailHost(String mailHost) {
        this.mailHost = mailHost;
    }

    public boolean isUseSSL() {
        return useSSL;
    }

    public void setUseSSL(boolean useSSL) {
        this.useSSL = useSSL;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
