/*
 * Counts, per account and per schedule, the business tasks dispatched on the current day, and
 * serves the five schedules with the most tasks. handle() receives task-creation events and
 * increments an AtomicInteger counter held in an Item for the event's account. init() clears the
 * counters and, on a pool thread, seeds them from a grouped count query over t_sch_task for each
 * account. Each Item carries the day it counts for, and a lookup with a different day start
 * discards the account's Item and starts an empty one. getSchTaskNumList() forwards the read by
 * RPC to the master node, whose instance answers through _getSchTaskNumList().
 */
package kd.bos.schedule.next.observable.filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.SqlParameter;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dc.api.model.Account;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.endpoint.EndPointDispatchServiceHelper;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.message.AbstractService;
import kd.bos.schedule.message.rpc.RPCHelper;
import kd.bos.schedule.next.observable.ObservableLogHandler;
import kd.bos.schedule.next.observable.model.ObservableModel;
import kd.bos.schedule.next.observable.model.SchTaskNumInfo;
import kd.bos.schedule.zk.ZkConfig;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

/**
 * 按调度计划统计当日任务数，提供 Top5 查询
 */
public class Top5ScheduleTaskNumFilter extends AbstractObservableDataFilter {

	/**
	 * Counters keyed by account ID only; the tenant ID is stored in the Item but plays no part in
	 * the lookup. A concurrent map because innerInit fills it from a pool thread while events and
	 * queries use it too.
	 */
	private Map<String, Item> localData;

	private static final Log logger = LogFactory.getLog(Top5ScheduleTaskNumFilter.class);

	public Top5ScheduleTaskNumFilter() {
		super();
		this.localData = new ConcurrentHashMap<>(8);
	}

	@Override
	public void handle(ObservableModel model) {
		// Only task-creation events are counted. Other classifications, non-TaskInfo payloads,
		// non-BIZ jobs, tasks without a schedule ID and tasks with a non-zero group ID are
		// ignored.
		if (!"taskCreate".equals(model.getClassfiy())) {
			return;
		}
		if (!(model.getData() instanceof TaskInfo)) {
			return;
		}
		TaskInfo taskInfo = (TaskInfo) model.getData();
		String scheduleId = taskInfo.getScheduleId();
		if (taskInfo.getJobType() != JobType.BIZ || StringUtils.isEmpty(scheduleId)) {
			return;
		}
		if (taskInfo.getGroupId() != 0) {
			return;
		}

		// Counts go to the day of the task's dispatch time, not the day the event is handled. A
		// dispatch day other than the Item's day resets the account's counters in getItem.
		Date date = getToDayStartTime(new Date(taskInfo.getDispachTime()));
		Item item = getItem(model.getAccountId(), model.getTenantId(), date);
		AtomicInteger num = getScheduleNum(scheduleId, item);
		num.incrementAndGet();
	}

	/**
	 * Returns the schedule's counter, creating it at zero on first use. The check is repeated
	 * under the Item's lock so two threads that both find no counter cannot each put a fresh one
	 * and lose the other's increments.
	 */
	private AtomicInteger getScheduleNum(String scheduleId, Item item) {
		AtomicInteger num = item.getData().get(scheduleId);
		if(num == null){
			synchronized (item) {
				num = item.getData().get(scheduleId);
				if (num == null) {
					num = new AtomicInteger(0);
					item.getData().put(scheduleId, num);
				}
			}
		}
		return num;
	}

	@Override
	public void init() {
		clearCache();
		// Seeding runs once on a pool thread, so init returns before the counts are loaded.
		ThreadPools.executeOnce("BOSSchedule-SchTaskStatusNumFilter.init", this::innerInit);
	}

	private void innerInit() {
		List<Account> list = getAllAccountsOfCurrentEnv();
		Date date = getToDayStartTime();
		// Each account is seeded in its own try block, so a failing account is logged and the
		// remaining accounts are still loaded.
		for (Account account : list) {
			try{
				// Sets up a request context for the account before the query below.
				RequestContextCreator.createBatch(account.getTenantId(), account.getAccountId(), "0");
				// Counts BIZ tasks per schedule dispatched at or after the day start bound to the
				// single placeholder. fnumber is selected, but the mapper reads only fscheduleid
				// and tasknum.
				StringBuilder sb = new StringBuilder(
						"select count(1) as tasknum,tss.fnumber,tst.fscheduleid  from t_sch_task tst " +
								" left join t_sch_schedule tss on  tst.fscheduleid = tss.fid ").
						append(" where tst.fscheduleid is not null and fjobtype = 'BIZ' and tst.fdispatchtime >= ? ");

				// In Dev run mode only tasks whose frunat equals this host's IP address are
				// counted.
				if (AbstractService.RunMode.Dev == ZkConfig.getRunMode()) {
					sb.append(String.format(" and tst.frunat = '%s' ", AbstractService.getHostIpAddress()));
				}
				sb.append(" group by tst.fscheduleid, tss.fnumber;");
				Map<String, Integer> res = DB.query(DBRoute.of("sys"), sb.toString(), new SqlParameter[]{
						new SqlParameter(":fdispatchtime", java.sql.Types.TIMESTAMP, date)
				}, resultSet -> {
					Map<String, Integer> result = new ConcurrentHashMap<>(16);
					while (resultSet.next()) {
						String fscheduleid = resultSet.getString("fscheduleid");
						if (StringUtils.isEmpty(fscheduleid)) {
							continue;
						}
						int taskNum = resultSet.getInt("tasknum");
						result.put(fscheduleid, taskNum);
					}
					return result;
				});
				Item item = getItem(account.getAccountId(), account.getTenantId(), date);
				for (Map.Entry<String, Integer> entry : res.entrySet()) {
					String scheduleId = entry.getKey();
					Integer num = entry.getValue();
					// addAndGet rather than set, so counts from events handled before seeding
					// finished are kept. For example, 2 events already counted plus a query result
					// of 10 give 12.
					getScheduleNum(scheduleId, item).addAndGet(num);
				}
				logger.info("Schedule***Top5ScheduleTaskNumFilter init success");
			} catch (Throwable e) {
				logger.error("Schedule***ScheduleTaskStatFilter init error", e);
			}
		}
	}


	/**
	 * Nothing is pushed; the counts are only read on demand through _getSchTaskNumList.
	 */
	@Override
	public void submitData() {
	}


	/**
	 * Returns true when the Item belongs to a different day than date, after making sure it is
	 * gone from localData so the next _getItem builds one with the new date. The class lock lets
	 * one thread remove it; a thread that finds another Item already in the map skips the removal.
	 * An Item without a date never counts as changed.
	 */
	private boolean checkDateChange(Date date, Item item) {
		Date cacheDate = item.getDate();
		if (cacheDate == null) {
			return false;
		}
		if (cacheDate.compareTo(date) != 0) {
			synchronized (Top5ScheduleTaskNumFilter.class) {
				if (localData.get(item.getAccountId()) != item) {
					return true;
				}
				clearCache(item.getAccountId());
			}
			return true;
		}
		return false;
	}


	private void clearCache() {
		localData.clear();
		logger.info("Top5ScheduleTaskNum.clearCache");
	}

	private void clearCache(String accountId) {
		localData.remove(accountId);
		logger.info("Top5ScheduleTaskNum.clearCache accountId:{}", accountId);
	}

	/**
	 * Calls _getSchTaskNumList on the master RPC address by class and method name, so the answer
	 * comes from the counters in the master's instance.
	 */
	public static List<SchTaskNumInfo> getSchTaskNumList() {
		String masterRpcIp = RPCHelper.getMasterRpcIp();
		List<SchTaskNumInfo> data = (List<SchTaskNumInfo>) EndPointDispatchServiceHelper.invoke(
				masterRpcIp, "kd.bos.schedule.next.observable.filter.Top5ScheduleTaskNumFilter", "_getSchTaskNumList", new Object[0]);
		return data;
	}

	public static List<SchTaskNumInfo> _getSchTaskNumList() {
		RequestContext rc = RequestContext.get();
		Top5ScheduleTaskNumFilter filter = (Top5ScheduleTaskNumFilter) ObservableLogHandler.getFilters(Top5ScheduleTaskNumFilter.class.getName());
		// Uses the caller's account and today's start. If the cached Item is from another day,
		// this lookup replaces it with an empty one and the result is empty.
		Item item = filter.getItem(rc.getAccountId(), rc.getTenantId(), getToDayStartTime());
		Map<String, AtomicInteger> map = item.getData();
		List<SchTaskNumInfo> allList = new ArrayList<>(map.size());
		for (Map.Entry<String, AtomicInteger> entry : map.entrySet()) {
			String scheduleId = entry.getKey();
			int num = entry.getValue().get();
			SchTaskNumInfo info = new SchTaskNumInfo();
			info.setScheduleId(scheduleId);
			info.setNum(num);
			allList.add(info);
		}
		// An ascending sort followed by a reverse gives descending order, with ties flipped too.
		// For example, a=3, b=7, c=1 sort to c,a,b, reverse to b,a,c, and min(3,5)=3 entries are
		// returned.
		allList.sort(Comparator.comparingInt(SchTaskNumInfo::getNum));
		Collections.reverse(allList);
		int top = Math.min(allList.size(), 5);
		List<SchTaskNumInfo> top5List = allList.subList(0, top);
		return top5List;
	}


	/**
	 * If the fetched Item's day differs from date, fetches again so that a new Item stamped with
	 * date replaces the removed one.
	 */
	private Item getItem(String accountId, String tenantId, Date date) {
		Item item = _getItem(accountId, tenantId, date);
		if (checkDateChange(date, item)) {
			item = _getItem(accountId, tenantId, date);
		}
		return item;
	}

	/**
	 * Double-checked creation under the localData lock, so concurrent first calls for an account
	 * share one Item. The date is set only when the Item is created.
	 */
	private Item _getItem(String accountId, String tenantId, Date date) {

		String key = accountId;
		Item info = localData.get(key);
		if (info == null) {
			synchronized (localData) {
				info = localData.get(key);
				if (info == null) {
					info = new Item();
					info.setAccountId(accountId);
					info.setTenantId(tenantId);
					info.setDate(date);
					localData.put(key, info);
				}
			}
		}
		return info;
	}

	@Override
	public void stop() {
		clearCache();
	}

	@Override
	public String getFilterType() {
		// Filter type "master"; getSchTaskNumList reads the counters on the master node.
		return "master";
	}

	/**
	 * Counters of one account for one day: date is the day start they belong to, and data maps
	 * schedule ID to task count.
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
