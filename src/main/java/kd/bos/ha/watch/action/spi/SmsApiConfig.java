/*
 * Settings bean for an SMS HTTP API: endpoint URL, client credentials, three template code fields,
 * country code, signature and two timeouts. It is plain data with no validation, so every field
 * starts as null or 0 until it is set.
 */
package kd.bos.ha.watch.action.spi;

/**
 * ha.watch.SmsConfig 中的短信接口设置
 */
public class SmsApiConfig {

    private String apiUrl;
    private String clientID;
    private String clientSecret;
    private String smsCode;
    /**
     * smsCode, smsCodeAlarm and smsCodeOK are stored independently, and nothing in this class
     * chooses between them.
     */
    private String smsCodeAlarm;
    private String smsCodeOK;
    /**
     * Kept as a string, so leading zeros or a plus sign survive exactly as given.
     */
    private String countryCode;
    private String signature;
    /**
     * Both timeouts are plain ints that default to 0. Unlike EmailUtil with EmailConfig, this
     * class does not replace 0 with a fallback value.
     */
    private int connectTimeout;
    private int socketTimeout;

    public String getApiUrl() {
        return apiUrl;
    }

    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public String getClientID() {
        return clientID;
    }

    public void setClientID(String clientID) {
        this.clientID = clientID;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getSmsCode() {
        return smsCode;
    }

    public void setSmsCode(String smsCode) {
        this.smsCode = smsCode;
    }

    public String getSmsCodeAlarm() {
        return smsCodeAlarm;
    }

    public void setSmsCodeAlarm(String smsCodeAlarm) {
        this.smsCodeAlarm = smsCodeAlarm;
    }

    public String getSmsCodeOK() {
        return smsCodeOK;
    }

    public void setSmsCodeOK(String smsCodeOK) {
        this.smsCodeOK = smsCodeOK;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }

    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }
}
