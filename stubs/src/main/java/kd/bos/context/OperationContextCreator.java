// Stand-in for the platform class kd.bos.context.OperationContextCreator.
package kd.bos.context;

public class OperationContextCreator {

    public static RequestContext getOrCreateForBos() {
        RequestContext rc = RequestContext.get();
        return rc != null ? rc : RequestContext.create();
    }
}
