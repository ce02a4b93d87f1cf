// Stand-in for the platform class kd.bos.eye.api.oplog.OpType.
package kd.bos.eye.api.oplog;

public enum OpType {

    EXECUTE("execute");

    private final String typeDescription;

    OpType(String typeDescription) {
        this.typeDescription = typeDescription;
    }

    public String getTypeDescription() {
        return typeDescription;
    }
}
