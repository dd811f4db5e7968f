/*
 * Counts tasks reaching an end status, by tenant, account and dispatch day, buffering increments
 * locally and flushing them into a distributed cache. handle counts "taskUpdateStatus" events
 * whose status TaskStatusConstant.isEnd accepts. submitData pushes the buffered deltas with incrBy
 * and, on a day change, first removes the previous day's Items and the cache keys of the five end
 * statuses. init seeds today's counts from t_sch_task in the background unless the COMPLETED key
 * exists. getTaskStatusNum combines cached end-status counts with live database counts for
 * SCHEDULED, BEGIN and READY.
 */
package kd.bos.schedule.next.observable.filter;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.SqlParameter;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dc.api.model.Account;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.api.TaskStatusConstant;
import kd.bos.schedule.message.AbstractService;
import kd.bos.schedule.next.observable.model.ObservableModel;
import kd.bos.schedule.zk.ZkConfig;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

/**
 * 统计定时任务结束状态的数量
 * 将数据实时缓存到缓存中
 */
public class SchTaskStatusNumFilter extends AbstractObservableDataFilter {

    /**
     * Keyed by the prefix built with a null status (tenant, account, day); each Item maps status
     * to increments not yet flushed.
     */
    private Map<String, Item> localData = new ConcurrentHashMap<>(8);

    private final Log logger = LogFactory.getLog(SchTaskStatusNumFilter.class);

    private final static String CACHE_KEY = "observable-SchTaskStatusStatsFilter";

    /**
     * Cache keys are a prefix from getCacheKeyAccount ending in a status; values are counts stored
     * as decimal strings with a 24-hour expiry.
     */
    private final static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
        .getDistributeSessionlessCache(CACHE_KEY, new DistributeCacheHAPolicy(true, true));

    private Date cacheDate = getToDayStartTime();

    public void handle(ObservableModel model) {
        // Non-TaskInfo payloads are dropped before the event kind is checked.
        if (!(model.getData() instanceof TaskInfo)) {
            return;
        }
        if ("taskUpdateStatus".equals(model.getClassfiy())) {
            TaskInfo info = (TaskInfo)model.getData();
            Date date;
            if (info.getDispachTime() == 0) {
                // 会有 dispatchtime 为0 的数据，且统计日期不正确，将统计日期调整成当天的。
                date = getToDayStartTime();
                logger.warn("task dispatchtime is 0, taskid:{},date : {} ,tenantid:{},AccountId:{}", info.getId(), date,
                    model.getTenantId(), model.getAccountId());
            } else {
                date = getToDayStartTime(new Date(info.getDispachTime()));
            }
            // The Item is fetched before the end-status check, so non-end updates can create an
            // empty Item; submitData skips empty Items.
            Item item = getItem(model.getTenantId(), model.getAccountId(), date);

            String status = info.getStatus();
            // Only end statuses are counted; updates to in-progress statuses change nothing.
            if (TaskStatusConstant.isEnd(status)) {
                getNum(item, status).incrementAndGet();
            }
        }

    }

    private AtomicInteger getNum(Item item, String status) {
        // putIfAbsent followed by a second get means racing threads share one counter per status
        // instead of overwriting each other's.
        AtomicInteger num = item.getData().get(status);
        if (num == null) {
            item.getData().putIfAbsent(status, new AtomicInteger(0));
            num = item.getData().get(status);
        }
        return num;
    }

    @Override
    public void handle(Object data) {

    }

    /**
     * 异步初始化当天各账套的任务状态统计缓存
     */
    public void init() {
        ThreadPools.executeOnce("BOSSchedule-SchTaskStatusNumFilter.init", () -> innerInit());
    }

    private void innerInit() {
        List<Account> list = getAllAccountsOfCurrentEnv();
        Date date = getToDayStartTime();
        for (Account account : list) {
            try {
                RequestContextCreator.createBatch(account.getTenantId(), account.getAccountId(), "0");

                // The COMPLETED key serves as the "already seeded" marker. An account with no
                // completed task today is queried again on every init.
                String cacheKey = getCacheKeyAccount(account.getTenantId(), account.getAccountId(), date, "COMPLETED");
                String cacheStr = cache.get(cacheKey);
                if (StringUtils.isNotEmpty(cacheStr)) {
                    continue;
                }

                String sql =
                    "select count(fstatus) num,fstatus  from t_sch_task tst  where fdispatchtime >= ?  and fstatus not in (?,?,?) group by fstatus";
                SqlParameter[] params = new SqlParameter[4];
                params[0] = new SqlParameter(":fdispatchtime", Types.TIMESTAMP, date);
                params[1] = new SqlParameter(":fstatus", Types.VARCHAR, "SCHEDULED");
                params[2] = new SqlParameter(":fstatus", Types.VARCHAR, "BEGIN");
                params[3] = new SqlParameter(":fstatus", Types.VARCHAR, "READY");

                // 从数据库中查询出来的数据
                Map<String, Integer> res =
                    DB.query(DBRoute.of("sys"), sql, params, (resultSet) -> {
                        Map<String, Integer> result = new HashMap<>(8);
                        while (resultSet.next()) {
                            String status = resultSet.getString("fstatus");
                            int num = resultSet.getInt("num");
                            // The grouping yields one row per status, so put never overwrites an
                            // earlier row.
                            result.put(status, num);
                        }
                        return result;
                    });

                for (Entry<String, Integer> entry : res.entrySet()) {
                    String status = entry.getKey();
                    Integer num = entry.getValue();
                    cacheKey = getCacheKeyAccount(account.getTenantId(), account.getAccountId(), date, status);
                    // Unlike the hourly job-type seeding, this put overwrites whatever value the
                    // key already holds.
                    cache.put(cacheKey, String.valueOf(num), 24 * 3600, TimeUnit.SECONDS);
                }
                logger.info("Schedule***ScheduleTaskStatFilter init success");
            } catch (Throwable e) {
                logger.error("Schedule***ScheduleTaskStatFilter init error", e);
            }
        }
    }

    @Override
    public void submitData() {
        Date today = getToDayStartTime();
        // On the first flush after the day changes, the previous day's keys and local counts are
        // removed, and today's counts are flushed as on any other flush.
        if (cacheDate.compareTo(today) != 0) {
            // 数据过期了，清除缓存数据
            clearCache(cacheDate);
            // Advancing cacheDate only after clearCache makes the clear run once per day change.
            cacheDate = today;
        }
        // 判断每个本地缓存的信息
        for (Entry<String, Item> entry : localData.entrySet()) {
            Item localItem = entry.getValue();
            if (localItem.getData().isEmpty()) {
                continue;
            }
            for (Entry<String, AtomicInteger> data : localItem.getData().entrySet()) {
                String status = data.getKey();
                int incrNum = data.getValue().get();
                // The cache key is rebuilt from the Item's fields plus the status, whereas the
                // localData key uses a null status.
                String cacheKey =
                    getCacheKeyAccount(localItem.getTenantId(), localItem.getAccountId(), localItem.getDate(), status);

                if (incrNum > 0) {
                    cache.incrBy(cacheKey, incrNum);
                    cache.expireAfter(cacheKey, 24 * 3600, TimeUnit.SECONDS);
                    // Subtracting the pushed amount keeps increments made after the read. Example:
                    // 3 is read and pushed, 1 more arrives, and 1 remains for the next flush.
                    data.getValue().getAndAdd(-incrNum);
                }
            }
        }
    }

    private void clearCache(Date date) {
        // Items dated on or before the previous day are discarded from the local buffer.
        localData.values().removeIf(item -> item.getDate().compareTo(date) <= 0);

        List<Account> accounts = getAllAccountsOfCurrentEnv();
        List<String> cacheKeys = new ArrayList<>(accounts.size());
        for (Account account : accounts) {
            // Only the five end-status keys per account are removed. Keys seeded for other
            // statuses are left to their 24-hour expiry.
            for (String stutus : getTaskEndStatus()) {
                String cacheKey = getCacheKeyAccount(account.getTenantId(), account.getAccountId(), date, stutus);
                cacheKeys.add(cacheKey);
            }
        }
        if (!cacheKeys.isEmpty()) {
            cache.remove(cacheKeys.toArray(new String[0]));
        }
    }

    private static String[] getTaskEndStatus() {
        // A new array is created on each call, so callers cannot alter the shared list.
        return new String[] {"COMPLETED", "ABORTED", "FAILED", "TIMEOUT", "SKIP"};
    }

    private static String getCacheKeyAccount(String tenantId, String accountId, Date date, String status) {
        // The layout is prefix&&tenant&&account&&dayMillis&&status, then the host IP in Dev mode,
        // then the key version. A null status appears as the text "null", which is how the
        // localData keys are formed.
        String str = CACHE_KEY + "&&" + tenantId + "&&" + accountId + "&&" + date.getTime() + "&&" + status;
        if (AbstractService.RunMode.Dev == ZkConfig.getRunMode()) {
            str = str + ZkConfig.getHostIpAddress();
        }
        return str + getCacheKeyVersion();
    }

    /**
     * 获得当前租户的任务状态数据量
     */
    public static Map<String, Integer> getTaskStatusNum() {
        // Tenant and account come from the calling thread's RequestContext.
        RequestContext rc = RequestContext.get();
        Map<String, Integer> result = new HashMap<>(8);
        // 状态结束的去缓存中读取
        for (String status : getTaskEndStatus()) {
            // Each of the five end statuses is always present in the result; a missing or empty
            // cache value counts as 0.
            String cacheKey = getCacheKeyAccount(rc.getTenantId(), rc.getAccountId(), getToDayStartTime(), status);
            int num = 0;
            String numStr = cache.get(cacheKey);
            if (StringUtils.isNotEmpty(numStr)) {
                num = Integer.parseInt(numStr);
            }
            result.put(status, num);
        }

        // 排队中和执行中的任务直接查询数据库
        String sql =
            "select count(fstatus) num,fstatus  from t_sch_task tst  where fdispatchtime >= ?  and fstatus in (?,?,?) group by fstatus";
        SqlParameter[] params = new SqlParameter[4];
        params[0] = new SqlParameter(":fdispatchtime", Types.TIMESTAMP, getToDayStartTime());
        params[1] = new SqlParameter(":fstatus", Types.VARCHAR, "SCHEDULED");
        params[2] = new SqlParameter(":fstatus", Types.VARCHAR, "BEGIN");
        params[3] = new SqlParameter(":fstatus", Types.VARCHAR, "READY");

        // 从数据库中查询出来的数据
        Map<String, Integer> res = DB.query(DBRoute.of("sys"), sql, params, (resultSet) -> {
            Map<String, Integer> ret = new HashMap<>(8);
            while (resultSet.next()) {
                String status = resultSet.getString("fstatus");
                int num = resultSet.getInt("num");
                ret.put(status, num);
            }
            return ret;
        });
        // Only in-progress statuses that have rows are added; one with no tasks today is absent
        // from the map rather than 0.
        result.putAll(res);

        return result;
    }

    private SchTaskStatusNumFilter.Item getItem(String tenantId, String accountId, Date date) {
        // A null status gives one Item per tenant, account and day, shared by all statuses.
        String key = getCacheKeyAccount(tenantId, accountId, date, null);
        SchTaskStatusNumFilter.Item info = localData.get(key);
        if (info == null) {
            synchronized (localData) {
                info = localData.get(key);
                if (info == null) {
                    info = new SchTaskStatusNumFilter.Item();
                    info.setAccountId(accountId);
                    info.setTenantId(tenantId);
                    info.setDate(date);
                    localData.put(key, info);
                }
            }
        }
        return info;
    }

    /**
     * Holds the unflushed per-status counts for one tenant, account and day; getDate drives the
     * removal of old days, and the tenant and account feed key rebuilding in submitData.
     */
    static class Item {
        private String tenantId;
        private String accountId;
        private Date date;

        private Map<String, AtomicInteger> data = new ConcurrentHashMap<>(8);

        public String getTenantId() {
            return tenantId;
        }

        public void setTenantId(String tenantId) {
            this.tenantId = tenantId;
        }

        public String getAccountId() {
            return accountId;
        }

        public void setAccountId(String accountId) {
            this.accountId = accountId;
        }

        public Map<String, AtomicInteger> getData() {
            return data;
        }

        public void setData(Map<String, AtomicInteger> data) {
            this.data = data;
        }

        public Date getDate() {
            return date;
        }

        public void setDate(Date date) {
            this.date = date;
        }
    }
}
