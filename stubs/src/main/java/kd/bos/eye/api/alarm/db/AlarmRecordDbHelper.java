// Stand-in for the platform class kd.bos.eye.api.alarm.db.AlarmRecordDbHelper: the monitor's database is not rebuilt, each record is one log line.
package kd.bos.eye.api.alarm.db;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class AlarmRecordDbHelper {

    private static final Log logger = LogFactory.getLog(AlarmRecordDbHelper.class);

    public static void saveAlarmRecord(String ip, String alarmName, String metricName, String state, String alarmMsg) {
        logger.info("monitor alarm record: ip={}, alarm={}, metric={}, state={}, msg={}", ip, alarmName, metricName, state,
                alarmMsg);
    }
}
