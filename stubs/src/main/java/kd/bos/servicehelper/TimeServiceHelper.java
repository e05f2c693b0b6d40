// Stand-in for the host platform's time service: the server's current time.
package kd.bos.servicehelper;

import java.util.Date;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.Values;
import kd.bos.orm.EntityStore;

public final class TimeServiceHelper {

    private TimeServiceHelper() {
    }

    /**
     * The current time; a data file may fix it with {@code "context": {"now": "2024-01-31 10:00:00"}}
     * so that a run repeats.
     */
    public static Date now() {
        JSONObject ctx = EntityStore.get().section("context");
        String fixed = ctx == null ? null : ctx.getString("now");
        Date date = fixed == null ? null : Values.parseDate(fixed);
        return date == null ? new Date() : date;
    }
}
