/*
 * Webhook action settings: a type string and a target URL. The type is not checked against the
 * listed values here.
 */
package kd.bos.ha.watch.action.spi;

/**
 * type: dd、qywx 或 yzj
 */
public class WebhookActionConfig {

    private String type;
    private String url;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
