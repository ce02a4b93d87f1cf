// Stand-in for the platform class kd.bos.eye.api.oplog.OpLogger: the monitor's database is not rebuilt, each record is one log line.
package kd.bos.eye.api.oplog;

import java.time.LocalDateTime;

import com.sun.net.httpserver.HttpExchange;

import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class OpLogger {

    private static final Log logger = LogFactory.getLog(OpLogger.class);

    public void opLog(OpLogEntity entity) {
        logger.info("monitor oplog: " + entity);
    }

    public void opLog(HttpExchange exchange, OpType opType, String opObject, String description) {
        OpLogEntity entity = new OpLogEntity();
        entity.setId(DB.genLongId("T_MONITOR_OPLOG"));
        entity.setOpTime(LocalDateTime.now());
        entity.setClientIp(OpLogUtil.getRemoteHost(exchange));
        entity.setOpType(opType.getTypeDescription());
        entity.setOpObject(opObject);
        entity.setDescription(description);
        opLog(entity);
    }
}
