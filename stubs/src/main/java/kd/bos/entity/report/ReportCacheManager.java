// Stand-in for the host platform's report cache: hands out the cache, in memory here.
package kd.bos.entity.report;

import java.util.HashMap;
import java.util.Map;

public final class ReportCacheManager {

    private static final ReportCacheManager INSTANCE = new ReportCacheManager();

    private final IReportCache cache = new MemoryCache();

    private ReportCacheManager() {
    }

    public static ReportCacheManager getInstance() {
        return INSTANCE;
    }

    public IReportCache getCache() {
        return cache;
    }

    private static final class MemoryCache implements IReportCache {

        private final Map<String, ReportQueryParam> params = new HashMap<>();

        @Override
        public void setReportQueryParam(String pageId, ReportQueryParam queryParam) {
            params.put(pageId, queryParam);
        }

        @Override
        public ReportQueryParam getReportQueryParam(String pageId) {
            return params.get(pageId);
        }
    }
}
