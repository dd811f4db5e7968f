/*
 * Counts created scheduled tasks by tenant, account, dispatch day, job type and hour, and keeps
 * the totals in a distributed cache under one key per hour. handle buffers each "taskCreate" event
 * in an in-memory Item whose per-hour AtomicIntegers are incremented. submitData later pushes the
 * buffered deltas into the cache with incrBy and subtracts exactly what it pushed. init seeds
 * today's cache keys from t_sch_task on a pool thread, and getTaskJobTypeNum reads hours 0 through
 * the current hour for the caller's tenant and account. On a day change, submitData first drops
 * the previous day's local Items and cache keys.
 */
package kd.bos.schedule.next.observable.filter;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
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
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.message.AbstractService;
import kd.bos.schedule.next.observable.model.ObservableModel;
import kd.bos.schedule.zk.ZkConfig;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

public class SchTaskJobTypeNumFilter extends AbstractObservableDataFilter {

    /**
     * Keyed by the full cache-key prefix (tenant, account, day, job type); each Item maps hour of
     * day to increments not yet flushed to the cache.
     */
    private final Map<String, Item> localData = new ConcurrentHashMap<>(8);

    private final static Log logger = LogFactory.getLog(SchTaskJobTypeNumFilter.class);

    private final static String CACHE_KEY = "observable-SchTaskJobTypeNumFilter";

    /**
     * Cache keys are a prefix from getCacheKeyAccount followed by an hour 0-23; values are counts
     * stored as decimal strings with a 24-hour expiry.
     */
    private final static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache(CACHE_KEY, new DistributeCacheHAPolicy(true, true));

    /**
     * Seeding, clearing and reading cover only these three job types; events of other job types
     * are still buffered and flushed by submitData.
     */
    private static final JobType[] JOBTYPES = new JobType[] {JobType.BIZ, JobType.WORKFLOW, JobType.REALTIME};

    /**
     * Day whose keys are current; submitData compares it with today to detect a day change.
     */
    private Date cacheDate = getToDayStartTime();

    public void handle(ObservableModel model) {
        // Only "taskCreate" events carrying a TaskInfo are counted; anything else is ignored.
        if ("taskCreate".equals(model.getClassfiy()) && model.getData() instanceof TaskInfo) {
            TaskInfo info = (TaskInfo)model.getData();
            // The dispatch time is reduced to its day, so all tasks dispatched that day share one
            // Item and one set of keys.
            Date date = getToDayStartTime(new Date(info.getDispachTime()));
            String jobType = String.valueOf(info.getJobType());

            Item item = getItem(model.getTenantId(), model.getAccountId(), date, jobType);
            // The day comes from the task's dispatch time, but the hour bucket comes from the
            // local clock when the event is handled.
            getNum(item, getNowHour()).incrementAndGet();
        }
    }

    /**
     * putIfAbsent followed by a second get means threads racing on a new hour all end up
     * incrementing the same counter. A plain put could replace a counter another thread had
     * already incremented.
     */
    private AtomicInteger getNum(Item item, int hour) {
        AtomicInteger num = item.getData().get(hour);
        if (num == null) {
            item.getData().putIfAbsent(hour, new AtomicInteger(0));
            num = item.getData().get(hour);
        }
        return num;
    }

    /**
     * 获得当前时间小时
     */
    private static int getNowHour() {
        Calendar calendar = Calendar.getInstance();
        // HOUR_OF_DAY is 0-23 in the JVM's default time zone, e.g. 14:05 gives 14.
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Generic payloads are not counted; only the ObservableModel overload does any work.
     */
    @Override
    public void handle(Object data) {

    }

    public void init() {
        // Hands innerInit to ThreadPools.executeOnce under a fixed task name instead of running it
        // in the caller.
        ThreadPools.executeOnce("BOSSchedule-SchTaskStatusNumFilter.init", this::innerInit);
    }

    private void innerInit() {
        List<Account> list = getAllAccountsOfCurrentEnv();
        Date date = getToDayStartTime();
        for (Account account : list) {
            try {
                // Sets up a request context for the account before its cache lookup and database
                // query.
                RequestContextCreator.createBatch(account.getTenantId(), account.getAccountId(), "0");

                String cacheKey = getCacheKeyAccount(account.getTenantId(), account.getAccountId(), date, "BIZ");
                // The BIZ hour-0 key serves as the "already seeded" marker. An account that has no
                // BIZ count for hour 0 is queried again on every init.
                String cacheStr = cache.get(cacheKey + 0);
                if (StringUtils.isNotEmpty(cacheStr)) {
                    continue;
                }

                String sql =
                    "select count(1) num, hour(fdispatchtime) val,fjobtype jobtype from t_sch_task where fdispatchtime > ? group by val,fjobtype order by val";
                SqlParameter[] params = new SqlParameter[1];
                params[0] = new SqlParameter(":fdispatchtime", Types.TIMESTAMP, date);

                // 从数据库中查询出来的数据
                Map<String, Map<Integer, AtomicInteger>> res =
                    DB.query(DBRoute.of("sys"), sql, params, resultSet -> {
                        // The map is pre-filled with an empty map per known job type, so rows of
                        // other job types find no map and are dropped, and each of the three types
                        // appears in res even without rows.
                        Map<String, Map<Integer, AtomicInteger>> result = new LinkedHashMap<>(8);
                        for (JobType jobtypeEnum : getJobTypes()) {
                            result.put(String.valueOf(jobtypeEnum), new HashMap<>(24));
                        }
                        while (resultSet.next()) {
                            String jobtype = resultSet.getString("jobtype");
                            int num = resultSet.getInt("num");
                            int val = resultSet.getInt("val");
                            Map<Integer, AtomicInteger> map = result.get(jobtype);
                            if (map != null) {
                                // Example: the row num=5, val=9, jobtype=BIZ yields BIZ -> {9: 5}.
                                map.put(val, new AtomicInteger(num));
                            }
                        }
                        return result;
                    });

                for (Entry<String, Map<Integer, AtomicInteger>> entry : res.entrySet()) {
                    String jobType = entry.getKey();
                    cacheKey = getCacheKeyAccount(account.getTenantId(), account.getAccountId(), date, jobType);
                    for (Entry<Integer, AtomicInteger> data : entry.getValue().entrySet()) {
                        // The first hour found already cached ends the loop for that job type.
                        // Hours after it in the map's iteration order keep their cached values and
                        // are not written from the database.
                        if (StringUtils.isNotEmpty(cache.get(cacheKey + data.getKey()))) {
                            //如果缓存已经有数据了，就直接退出循环
                            break;
                        }
                        cache.put(cacheKey + data.getKey(), String.valueOf(data.getValue().get()), 24 * 3600,
                                TimeUnit.SECONDS);
                    }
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
        for (Entry<String, SchTaskJobTypeNumFilter.Item> entry : localData.entrySet()) {
            SchTaskJobTypeNumFilter.Item localItem = entry.getValue();
            if (localItem.getData().isEmpty()) {
                continue;
            }
            String cacheKey = entry.getKey();
            for (Entry<Integer, AtomicInteger> data : localItem.getData().entrySet()) {
                // Reads a snapshot of the counter; increments landing after this read stay in the
                // counter for the next flush.
                int incrNum = data.getValue().get();
                if (incrNum > 0) {
                    cache.incrBy(cacheKey + data.getKey(), incrNum);
                    // Subtracting the pushed amount instead of resetting to 0 keeps late
                    // increments. Example: the counter reads 7 and 7 is pushed; 2 more arrive, and
                    // after the subtraction 2 remain.
                    data.getValue().getAndAdd(-incrNum);
                    // The expiry is renewed on each flush, so a key lives 24 hours after its last
                    // update.
                    cache.expireAfter(cacheKey + data.getKey(), 24 * 3600, TimeUnit.SECONDS);
                }
            }
        }
    }

    private void clearCache(Date date) {
        localData.values().removeIf(item -> item.getDate().compareTo(date) <= 0);

        List<Account> accounts = getAllAccountsOfCurrentEnv();
        // The list grows to accounts x 3 job types x 24 hours keys, e.g. 144 keys for two
        // accounts.
        List<String> cacheKeys = new ArrayList<>(accounts.size());
        for (Account account : accounts) {
            for (JobType jobType : getJobTypes()) {
                String cacheKey = getCacheKeyAccount(account.getTenantId(), account.getAccountId(), date,
                    String.valueOf(jobType));
                for (int i = 0; i < 24; i++) {
                    cacheKeys.add(cacheKey + i);
                }
            }
        }
        if (!cacheKeys.isEmpty()) {
            cache.remove(cacheKeys.toArray(new String[0]));
        }
    }

    private static JobType[] getJobTypes() {
        return JOBTYPES;
    }

    private static String getCacheKeyAccount(String tenantId, String accountId, Date date, String jobType) {
        // The layout is prefix&&tenant&&account&&dayMillis&&jobType, then the host IP in Dev mode
        // so each dev host keeps its own keys, then the key version. Callers append the hour after
        // the version.
        String str = CACHE_KEY + "&&" + tenantId + "&&" + accountId + "&&" + date.getTime() + "&&" + jobType;
        if (AbstractService.RunMode.Dev == ZkConfig.getRunMode()) {
            str = str + ZkConfig.getHostIpAddress();
        }
        return str + getCacheKeyVersion();
    }

    /**
     * 获得当前租户当前小时前的数量
     */
    public static Map<String, Map<Integer, Integer>> getTaskJobTypeNum() {
        // Returns hours 0 through the current hour inclusive, e.g. 15 entries per job type at
        // 14:xx; hours with no cached value are reported as 0.
        int hour = getNowHour();

        Map<String, Map<Integer, Integer>> result = new HashMap<>(8);

        // Tenant and account come from the calling thread's RequestContext, not from a parameter.
        RequestContext rc = RequestContext.get();
        for (JobType jobTypeEnum : getJobTypes()) {
            Map<Integer, Integer> map = new LinkedHashMap<>(8);
            String jobType = String.valueOf(jobTypeEnum);
            String cacheKey =
                SchTaskJobTypeNumFilter.getCacheKeyAccount(rc.getTenantId(), rc.getAccountId(), getToDayStartTime(),
                    jobType);
            for (int i = 0; i <= hour; i++) {
                int num = 0;
                String content = cache.get(cacheKey + i);
                if (StringUtils.isNotEmpty(content)) {
                    num = Integer.parseInt(content);
                }
                map.put(i, num);
            }
            result.put(jobType, map);
        }
        return result;
    }

    /**
     * Double-checked creation under a lock on localData means concurrent first events for one key
     * share a single Item. The unlocked get is allowed because localData is a ConcurrentHashMap.
     */
    private SchTaskJobTypeNumFilter.Item getItem(String tenantId, String accountId, Date date, String jobType) {
        String key = getCacheKeyAccount(tenantId, accountId, date, jobType);
        SchTaskJobTypeNumFilter.Item info = localData.get(key);
        if (info == null) {
            synchronized (localData) {
                info = localData.get(key);
                if (info == null) {
                    info = new SchTaskJobTypeNumFilter.Item();
                    info.setAccountId(accountId);
                    info.setTenantId(tenantId);
                    info.setDate(date);
                    info.setJobType(jobType);
                    localData.put(key, info);
                }
            }
        }
        return info;
    }

    /**
     * Holds the unflushed hourly counts for one cache-key prefix; of its identity fields, only
     * date is read by this class, when clearCache drops old days.
     */
    static class Item {
        private String tenantId;
        private String accountId;
        private String jobType;
        private Date date;
        private Map<Integer, AtomicInteger> data = new ConcurrentHashMap<>(8);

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

        public Map<Integer, AtomicInteger> getData() {
            return data;
        }

        public void setData(Map<Integer, AtomicInteger> data) {
            this.data = data;
        }

        public Date getDate() {
            return date;
        }

        public void setDate(Date date) {
            this.date = date;
        }

        public String getJobType() {
            return jobType;
        }

        public void setJobType(String jobType) {
            this.jobType = jobType;
        }
    }
}
