// Stand-in for the platform class kd.bos.db.DB: ids only, no database.
package kd.bos.db;

import java.util.concurrent.atomic.AtomicLong;

public class DB {

    private static final AtomicLong SEQ = new AtomicLong(System.currentTimeMillis() * 1000);

    public static long genLongId(String table) {
        return SEQ.incrementAndGet();
    }
}
