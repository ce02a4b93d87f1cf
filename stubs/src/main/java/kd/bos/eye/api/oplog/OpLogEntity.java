// Stand-in for the platform class kd.bos.eye.api.oplog.OpLogEntity: one monitor operation record.
package kd.bos.eye.api.oplog;

import java.time.LocalDateTime;

public class OpLogEntity {

    private long id;
    private String userName;
    private LocalDateTime opTime;
    private String clientIp;
    private String opType;
    private String opObject;
    private String description;

    public void setId(long id) {
        this.id = id;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setOpTime(LocalDateTime opTime) {
        this.opTime = opTime;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    public void setOpType(String opType) {
        this.opType = opType;
    }

    public void setOpObject(String opObject) {
        this.opObject = opObject;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return "id=" + id + ", user=" + userName + ", time=" + opTime + ", clientIp=" + clientIp + ", type=" + opType
                + ", object=" + opObject + ", description=" + description;
    }
}
