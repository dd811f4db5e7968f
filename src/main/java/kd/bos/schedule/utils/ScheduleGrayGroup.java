/*
 * Decides which gray-upgrade application group a scheduled, workflow or realtime job should be
 * routed to, or null to keep it on the normal route. Per-account settings map a schedule id or a
 * whole app to a gray product number; they are loaded lazily from t_sch_graysetting.
 * Product-number-to-group mappings are fetched from the MC API and cached for an interval, and the
 * groups each app is active in come from grayNodeStatu. getJobAppGourp combines these for
 * scheduler jobs through getAppGroup, falling back to a per-message-type map of apps in mid-switch
 * that a ZooKeeper listener keeps current. startConfigListener resets the caches and starts the
 * watchers, stopConfigListener closes them, and stopGray deletes a group's settings and publishes
 * a change that makes nodes reload the account.
 */
package kd.bos.schedule.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dc.utils.MCApiUtil;
import kd.bos.exception.KDException;
import kd.bos.instance.AppGroup;
import kd.bos.instance.Instance;
import kd.bos.instance.MainGroupChangeListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.endpoint.EndPointDispatchServiceHelper;
import kd.bos.orm.ORM;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.message.rpc.RPCHelper;
import kd.bos.schedule.zk.ActiveKeyValueStore;
import kd.bos.schedule.zk.ZkConfig;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.HttpClientUtils;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheListener;
import org.apache.zookeeper.CreateMode;

/**
 * All state is static and shared by every thread of the node; the per-account maps are keyed by
 * the account id of the current RequestContext, so lookups must run inside a request context.
 */
public class ScheduleGrayGroup {

	private static Log log = LogFactory.getLog(ScheduleGrayGroup.class);

	/**
	 * Account id to a map from schedule id to the gray product number set for that single
	 * schedule; filled by loadAccountConfig.
	 */
	private static Map<String, Map<String, String>> graySchedule = new ConcurrentHashMap<String, Map<String, String>>(20);
	/**
	 * Account id to a map from app number to the gray product numbers set for the whole app, in
	 * query row order; getAppGroup uses only the first entry.
	 */
	private static Map<String, Map<String, List<String>>> grayApp = new ConcurrentHashMap<String, Map<String, List<String>>>(10);
	/**
	 * Account ids whose settings are loaded; removing an id makes the next getAppGroup for that
	 * account reload from the database.
	 */
	private static Map<String, Boolean> accountDataInitStatus = new ConcurrentHashMap<String, Boolean>(10);
	/**
	 * False between init and endInit; getAppGroup waits on it before reading grayNodeStatu.
	 */
	private static AtomicBoolean serviceInitialized = new AtomicBoolean(false);
	/**
	 * App id to the set of groups in which that app currently has running nodes; public and only
	 * read in this class, where a route group is accepted only if it is in this set.
	 */
	public static Map<String, Set<String>> grayNodeStatu = new ConcurrentHashMap<String, Set<String>>(10);
	private final static String KEY_SCH_GRAYENABLE = "schedule.grayupgrade.enable";

	/**
	 * Both the platform gray-upgrade flag and the schedule.grayupgrade.enable system property
	 * (true when unset) must hold; otherwise the routing methods here give their non-gray answer.
	 */
	public static boolean isGrayUpgrade() {
		return AppGroup.isGrayUpgrade() && Boolean.parseBoolean(System.getProperty(KEY_SCH_GRAYENABLE, "true"));
	}

	/**
	 * Gates logInfo and logError; starts from the system property and follows later configuration
	 * changes through the listener below.
	 */
	private static boolean OUTPUTLOG = Boolean.getBoolean("schedule.gray.log.enable");
	private static String LOGKEYWORD = "/*Schedule_GaryGroup*/";

	static {
		ConfigurationUtil.observeChange("schedule.gray.log.enable", new ConfigurationChangeListener() {
			@Override
			public void onChange(Object key, Object newValue) {
				OUTPUTLOG = Boolean.parseBoolean(String.valueOf(newValue));
			}
		});

		// A blank new value resets the refresh interval of the product-number map to 900000 ms (15
		// minutes); a non-numeric value makes parseLong throw inside the listener.
		ConfigurationUtil.observeChange("schedule.gray.mcdata.interval", new ConfigurationChangeListener() {
			@Override
			public void onChange(Object key, Object newValue) {
				mcIntervalMs = Long.parseLong(StringUtils.isBlank(newValue) ? "900000" : newValue.toString());
			}

		});
	}

	public static void logInfo(String message) {
		if (OUTPUTLOG) {
			log.info(message);
		}
	}

	public static void logError(String message, Exception e) {
		if (OUTPUTLOG) {
			log.error(message, e);
		}
	}

	/**
	 * Returns the gray group a scheduler job of this app and schedule should go to, null when it
	 * should stay on the main route, and an empty string when initialisation did not finish in
	 * time. The schedule's own product number wins over the app's, and a candidate counts only if
	 * the app is active in that group. Example: the schedule maps to P1, P1 maps the app to
	 * groupA, and grayNodeStatu lists groupA for the app, so groupA is returned unless it is the
	 * app's main group.
	 */
	private static String getAppGroup(String appId, String scheduleId) {
		RequestContext rc = RequestContext.get();
		if (!Boolean.TRUE.equals(accountDataInitStatus.get(rc.getAccountId()))) {
			loadAccountConfig(rc);
		}
		// Waits for endInit: the counter runs 3, 2, 1, 0, -1, so after at most four parks of 0.3 s
		// (about 1.2 s) the method gives up with an empty string, which callers treat as blank.
		int maxTimes = 3;
		while (!serviceInitialized.get()) {
			maxTimes--;
			LockSupport.parkNanos(300000000L);//0.3second
			if (maxTimes < 0) {
				log.error(LOGKEYWORD + "ScheduleGray init timeout");
				return "";
			}
		}
		//当前应用在哪些灰度组里面启动了
		Set<String> activeGroups = grayNodeStatu.get(appId);
		// An app with no active group anywhere is never routed to a gray group.
		if (activeGroups == null || activeGroups.isEmpty()) {
			logInfo(LOGKEYWORD + String.format("can not find gray node with app:%s", appId));
			return null;
		}
		// With the account check enabled (the default), an account that has no graying group for
		// this app is never routed to a gray group.
		String accountAppGroup = AppGroup.getGrayingAccountGroup(appId, rc.getAccountId());
		if (StringUtils.isBlank(accountAppGroup) && checkAccountGrayNode()) {
			logInfo(LOGKEYWORD + String.format("accountappgroup is null , app=%s , rs=%s", appId, rc.getAccountId()));
			return null;
		}

		//应用可以灰度的组，可能有多个，取第一个
		List<String> byAppProdNums = grayApp.get(rc.getAccountId()).get(appId);
		//任务影响的组
		String grayProdNum = graySchedule.get(rc.getAccountId()).get(scheduleId);
		String appTypeRouteGroup = null;
		String schTypeRouteGroup = null;
		// A null product number, or one absent from the MC mapping, leaves the schedule-level
		// candidate null so the app-level one decides.
		if (StringUtils.isNotBlank(grayProdNum)) {
			// getGrayProdNumMap(false) refetches from MC only when the cached copy is older than
			// mcIntervalMs.
			Map<String, String> appGroupMapping = getGrayProdNumMap(false).get(grayProdNum);
			if (appGroupMapping != null && !appGroupMapping.isEmpty()) {
				schTypeRouteGroup = appGroupMapping.get(appId);
			}
			logInfo(LOGKEYWORD + "plan gray code:" + grayProdNum + ",plan gray group:" + schTypeRouteGroup);
		}

		if (byAppProdNums != null && !byAppProdNums.isEmpty()) {
			Map<String, String> appGroupMapping = getGrayProdNumMap(false).get(byAppProdNums.get(0));
			if (appGroupMapping != null && !appGroupMapping.isEmpty()) {
				appTypeRouteGroup = appGroupMapping.get(appId);
			}
			logInfo(LOGKEYWORD + "app gray code:" + byAppProdNums.get(0) + ",app gray group:" + appTypeRouteGroup);
		}
		String group = null;
		// The schedule-level candidate is checked first; if neither candidate is in activeGroups,
		// group stays null and null is returned.
		if (schTypeRouteGroup != null && activeGroups.contains(schTypeRouteGroup)) {
			log.info(LOGKEYWORD + String.format("schedule-gray-route --schTypeRoteGroup: %s__%s", scheduleId, schTypeRouteGroup));
			group = schTypeRouteGroup;
		} else if (appTypeRouteGroup != null && activeGroups.contains(appTypeRouteGroup)) {
			log.info(LOGKEYWORD + String.format("schedule-gray-route --appTypeRouteGroup: %s__%s", scheduleId, appTypeRouteGroup));
			group = appTypeRouteGroup;
		} else if (OUTPUTLOG) {
			logInfo(LOGKEYWORD +
					String.format("plan's route:%s , app's route: %s ，can not find activity node.", schTypeRouteGroup, appTypeRouteGroup) +
					String.format("all-activitienode : %s , app-activitygroupnode : %s", SerializationUtils.toJsonString(grayNodeStatu),
							SerializationUtils.toJsonString(activeGroups)));
		}
		logInfo(LOGKEYWORD + "schedule group：" + group + ",maingroup" + AppGroup.getMainAppGroup(appId));
		// The main group is the normal route, so it is reported as null.
		if (StringUtils.equals(group, AppGroup.getMainAppGroup(appId))) {
			return null;
		} else {
			return group;
		}
	}

	/**
	 * Reads schedule.gray.accountcheck.enable on each call, true when unset.
	 */
	private static boolean checkAccountGrayNode() {
		return Boolean.parseBoolean(System.getProperty("schedule.gray.accountcheck.enable", "true"));
	}

	/**
	 * Picks the gray group for a job, or null for the normal route. Scheduler jobs use getAppGroup
	 * first; a blank result falls back to the app's entry in the mid-switch map for msgType.
	 * Workflow and realtime jobs go to the current node's group only when this node is a gray node
	 * and the app is graying in that group. Other job types get null.
	 */
	public static String getJobAppGourp(JobInfo jobInfo, MessageType msgType) {
		if (!isGrayUpgrade()) {
			return null;
		}
		String serviceAppId;
		// With custom routing the job's app id is mapped to the service app id; a blank app id
		// becomes an empty string for the lookups below.
		if (ZkConfig.isRouteToCustom()) {
			if (StringUtils.isNotBlank(jobInfo.getAppId())) {
				serviceAppId = ServiceLookup.getServiceAppId(jobInfo.getAppId());
			} else {
				serviceAppId = "";
			}
		} else {
			serviceAppId = jobInfo.getAppId();
		}
		// 主灰度组集合
		Set<String> existGroups = AppGroup.getGrayingAppGroup(serviceAppId);
		// 主灰度是否存在
		boolean isExistGroup = (existGroups != null && !existGroups.isEmpty());
		// 定时任务
		if (jobInfo.isFromScheduler()) {
			logInfo(LOGKEYWORD + "find task gray route,job : " + jobInfo.getNumber());
			String group = getAppGroup(serviceAppId, jobInfo.getScheduleId());
			// 计划给的路由有值且主灰度存在
			if (StringUtils.isNotBlank(group) && isExistGroup) {
				return group;
				// 计划给的路由有值但主灰度不存在
			} else if (StringUtils.isNotBlank(group) && !isExistGroup) {
				return null;
			}
			// 灰度切换中的应用分组缓存
			Map<String, String> cacheMark = grayChangingAppIds.get(msgType);
			if (cacheMark != null) {
				group = cacheMark.get(serviceAppId);
				// cachemark 防止落单default组
				group = StringUtils.equals("defaultGroup", group) ? null : group;
				logInfo("schedule-gray-route_maingroup:" + group + ",jobinfo:" + SerializationUtils.toJsonString(jobInfo) + ",cacheMark:" + SerializationUtils.toJsonString(cacheMark));
				return group;
			} else {
				if (OUTPUTLOG) {
					logInfo("grayChangingAppIds=" + SerializationUtils.toJsonString(grayChangingAppIds));
				}
				return null;
			}
			// 手动触发任务&工作流
		} else if (jobInfo.getJobType() == JobType.WORKFLOW || jobInfo.getJobType() == JobType.REALTIME) {

			String group = AppGroup.getCurAppGroup();
			String accountAppGroup = AppGroup.getGrayingAccountGroup(serviceAppId, RequestContext.get().getAccountId());
			if (StringUtils.isBlank(accountAppGroup) && checkAccountGrayNode()) {
				return null;
			}
			// The current group must be one of the app's graying groups; a null or empty set means
			// null is returned.
			if (AppGroup.isCurrentGrayNode() && isExistGroup && existGroups.contains(group)) {
				logInfo(String.format("schedule-gray-route, jobId=%s,taskId=%s,msgType=%s,group=%s",
						jobInfo.getId(), jobInfo.getTaskId(), msgType.name(), group));
				return group;
			} else {
				return null;
			}
		}else{
			return null;
		}
	}

	/**
	 * Older routing without the mid-switch fallback: a scheduler job's group is used when
	 * non-blank and different from the main group, and a workflow or realtime job uses the current
	 * group unless it is blank, defaultGroup or the main group.
	 */
	@Deprecated
	public static String getJobAppGourp(JobInfo jobInfo) {
		if (!isGrayUpgrade()) {
			return null;
		}
		String serviceAppId;
		if (ZkConfig.isRouteToCustom()) {
			if (StringUtils.isNotBlank(jobInfo.getAppId())) {
				serviceAppId = ServiceLookup.getServiceAppId(jobInfo.getAppId());
			} else {
				serviceAppId = "";
			}
		} else {
			serviceAppId = jobInfo.getAppId();
		}

		if (jobInfo.isFromScheduler()) {
			logInfo(LOGKEYWORD + "find task gray route,job : " + jobInfo.getNumber());
			String group = getAppGroup(serviceAppId, jobInfo.getScheduleId());
			String mainGroup = AppGroup.getMainAppGroup(serviceAppId);
			if (StringUtils.isNotBlank(group) && !group.equals(mainGroup)) {
				return group;
			}
			//手动触发任务&工作流
		} else if (jobInfo.getJobType() == JobType.WORKFLOW || jobInfo.getJobType() == JobType.REALTIME) {
			String group = AppGroup.getCurAppGroup();
			String accountAppGroup = AppGroup.getGrayingAccountGroup(serviceAppId, RequestContext.get().getAccountId());
			if (StringUtils.isBlank(accountAppGroup) && checkAccountGrayNode()) {
				return null;
			}
			if (AppGroup.isGrayUpgrade() && StringUtils.isNotBlank(group) &&
					!StringUtils.equals(group, "defaultGroup") && !StringUtils.equals(group, AppGroup.getMainAppGroup(serviceAppId))) {
				return group;
			}
		}
		return null;
	}

	/**
	 * Call before refreshing grayNodeStatu and endInit afterwards, so getAppGroup waits instead of
	 * reading a half-built view.
	 */
	public static void init() {
		serviceInitialized.set(false);
	}

	public static void endInit() {
		serviceInitialized.set(true);
		logInfo(LOGKEYWORD + "node info：" + SerializationUtils.toJsonString(grayNodeStatu));
	}

	/**
	 * Drops only the loaded flag; the old maps stay in use until the next lookup for the account
	 * reloads them.
	 */
	public static void updateGrayConfig(RequestContext rc) {
		accountDataInitStatus.remove(rc.getAccountId());
	}

	/**
	 * Synchronized so that concurrent first lookups for one account load it one at a time. New
	 * maps replace the old ones once loaded, so lookups meanwhile see the old content. After a
	 * failed query the account stays unloaded and is read again on its next lookup.
	 */
	private static synchronized void loadAccountConfig(RequestContext rc) {
		Map<String, List<String>> appConfig = new ConcurrentHashMap<>();
		Map<String, String> scheduleConfig = new ConcurrentHashMap<String, String>();
		try {
			if (DB.exitsTable(DBRoute.of("sys"), "t_sch_graysetting")) {
				ORM orm = ORM.create();
				try (DataSet ds = orm.queryDataSet("schdule_graysetting", "sch_graysetting", "bizapp.number,schedule.id,iswholeapp,grayver,appnumber", null)) {
					while (ds.hasNext()) {
						Row row = ds.next();
						// appnumber wins over bizapp.number when set; String.valueOf turns a
						// missing bizapp.number into the text null.
						String number = row.getString("appnumber");
						if (StringUtils.isBlank(number)) {
							number = String.valueOf(row.get("bizapp.number"));
						}
						boolean wholeapp = row.getBoolean("iswholeapp");
						Object scheduleid = row.get("schedule.id");
						Object ver = row.get("grayver");
						// Whole-app rows append their version to the app's list, keeping
						// duplicates in row order; other rows map the schedule id to its version,
						// a later row replacing an earlier one for the same schedule.
						if (wholeapp) {
							appConfig.putIfAbsent(String.valueOf(number), new ArrayList<String>(3));
							List<String> vers = appConfig.get(String.valueOf(number));
							vers.add(String.valueOf(ver));
						} else {
							scheduleConfig.put(String.valueOf(scheduleid), String.valueOf(ver));
						}
					}
				}
			} else {
				log.error(LOGKEYWORD + "t_sch_graysetting not exist");
			}
		} catch (Exception e) {
			log.error(LOGKEYWORD + "schedule_gray load setting error", e);
			// putIfAbsent keeps maps already loaded for the account and installs empty ones only
			// where none exist, so the map lookups in getAppGroup find a map for the account.
			grayApp.putIfAbsent(rc.getAccountId(), appConfig);
			graySchedule.putIfAbsent(rc.getAccountId(), scheduleConfig);
			return;
		}
		logInfo(LOGKEYWORD + "current account schedule gray config:  schedule:" + SerializationUtils.toJsonString(scheduleConfig) + ", app:" + SerializationUtils.toJsonString(appConfig));

		// The loaded flag is set last, after both maps are published.
		grayApp.put(rc.getAccountId(), appConfig);
		graySchedule.put(rc.getAccountId(), scheduleConfig);
		accountDataInitStatus.put(rc.getAccountId(), true);
	}
	/**
	 * Refresh interval for grayProdNumMap, default 15 * 60 * 1000 = 900000 ms, overridable by
	 * system property and by the configuration listener.
	 */
	private static long mcIntervalMs = Long.getLong("schedule.gray.mcdata.interval", 15 * 60 * 1000);
	/**
	 * Product number to (app number to group) as returned by MC; replaced as a whole by
	 * getGrayProdNumMap and volatile so readers see the new map.
	 */
	private static volatile Map<String, Map<String, String>> grayProdNumMap = new ConcurrentHashMap<>();
	/**
	 * Time of the last MC fetch; startConfigListener and stopConfigListener set it one interval
	 * back so a lookup soon afterwards refetches.
	 */
	private static Date lastUpdateProdNumTs = new Date();

	//各消息类型下，灰度切换中的应用与分组对应关系
	private static Map<MessageType, Map<String, String>> grayChangingAppIds = Collections.synchronizedMap(new EnumMap<>(MessageType.class));

	//已启动的灰度数据监听，停止时统一关闭
	private static List<PathChildrenCache> grayListener = new ArrayList<>(10);

	/**
	 * Returns the cached map, first replacing it with a fresh copy from MC when forced or when
	 * more than mcIntervalMs has passed; with the 900000 ms default, a lookup 900001 ms after the
	 * last fetch refetches. An MC failure yields an empty map, which then stays cached for a full
	 * interval.
	 */
	private static Map<String, Map<String, String>> getGrayProdNumMap(boolean forceUpdate) {
		Date current = new Date();
		if (forceUpdate || current.getTime() - lastUpdateProdNumTs.getTime() > mcIntervalMs) {
			grayProdNumMap = new ConcurrentHashMap<>(getGrayProdNum());
			lastUpdateProdNumTs = current;
			logInfo(LOGKEYWORD + "gray version:" + SerializationUtils.toJsonString(grayProdNumMap));
		}
		return grayProdNumMap;
	}

	/**
	 * Does not throw: MC errors are logged and an empty map returned; the MC result is cast
	 * unchecked, so its entries are taken to be string maps.
	 */
	public static Map<String, Map<String, String>> getGrayProdNum() {
		// key : prodNumber , value : map : key : appNumber, value: groups
		Map<String, Map<String, String>> res = Collections.emptyMap();
		try {
			Object grayAppGroup = getGrayAppGroup();
			if (grayAppGroup != null)
				res = (Map<String, Map<String, String>>) grayAppGroup;
		} catch (Exception e) {
			log.error(LOGKEYWORD + "get grayAppGroup from mc error ", e);
		}
		return res;
	}

	/**
	 * Asks the MC API for the gray app groups of this cluster, with a token fetched anew by
	 * genMCHeaders on every call; KDException is logged and rethrown.
	 */
	public static Object getGrayAppGroup() throws KDException {
		try {
			String clusterName = Instance.getClusterName();
			Map<String, Object> map = new HashMap<>(2);
			map.put("clusterNumber", clusterName);
			return MCApiUtil.getMCAPIInfo("/kapi/app/mc/getGrayAppGroup", true, genMCHeaders(), map);
		} catch (KDException e) {
			log.error(LOGKEYWORD + "getGrayAppGroup from mc error:", e);
			throw e;
		}
	}

	/**
	 * Deletes every gray setting row for the given group and tells nodes to reload the current
	 * account, only when schedule.gray.upgrade.cleargrayconfig is true and a group is given.
	 * Failures are logged, not thrown.
	 */
	@SuppressWarnings("unchecked")
	public static void stopGray(Map<String, Object> params) {
		try {
			String group = (String) params.get("group");
			if (Boolean.getBoolean("schedule.gray.upgrade.cleargrayconfig") && StringUtils.isNotBlank(group)) {
				RequestContext rc = RequestContext.get();

				//清除固定任务的灰度配置
				log.info("clean gray info: group=" + group);
				String schDeleteSql = "delete from t_sch_graysetting where FGROUP = ?";
				SqlParameter[] schDeleteparams = { new SqlParameter(":FGROUP", Types.VARCHAR, group) };
				DB.execute(DBRoute.of("sys"), schDeleteSql, schDeleteparams);

				Map<String, String> msgMap = new HashMap<>(3);
				msgMap.put("tenantId", rc.getTenantId());
				msgMap.put("accountId", rc.getAccountId());
				msgMap.put("userId", rc.getUserId());
				// With ZooKeeper the message becomes a persistent sequential node that
				// startToListenScheduleChange reads and deletes; without it the master is called
				// over RPC.
				if (ZkConfig.isSupportZk()) {
					ActiveKeyValueStore.create().write(ZkConfig.getGrayChangedMessagePath() + "/chg_",
							SerializationUtils.toJsonString(msgMap), CreateMode.PERSISTENT_SEQUENTIAL);
				} else {
					String masterRpcIp = RPCHelper.getMasterRpcIp();
					EndPointDispatchServiceHelper.invoke(masterRpcIp, "kd.bos.schedule.server.ScheduleService", "grayChanged",
							new Object[] { SerializationUtils.toJsonString(msgMap) });
				}
			}
		} catch (Exception e) {
			log.error(String.format("%s%s,errinfo:%s", LOGKEYWORD, "gray stop fail", e.getMessage()), e);
		}
	}

	/**
	 * Logs in at mc.server.url + /api/upgradeLogin.do and returns the access_token inside the data
	 * field. A non-success state is turned into an IOException and logged, after which the raw
	 * response text is returned in place of a token.
	 */
	private static String getMCToken() {
		String mcUrl = System.getProperty("mc.server.url");
		String api = mcUrl + "/api/upgradeLogin.do";
		Map<String, Object> body = new HashMap<>();
		body.put("accountId", "");
		String resp = "";
		try {
			resp = HttpClientUtils.postjson(api, null, JSON.toJSONString(body));
			JSONObject json = JSON.parseObject(resp);
			String state = json.getString("state");
			if (!"success".equals(state)) {
				throw new IOException(
						String.format(ResManager.loadKDString("请求返回错误[%s]", "ScheduleGrayGroup_0", "bos-schedule-message", new Object[0]),
								json.getString("errorMsg")));
			}
			JSONObject data = JSON.parseObject(json.getString("data"));
			return data.getString("access_token");
		} catch (IOException e) {
			log.error(LOGKEYWORD + "getMCToken error, resp: {}", resp, e);
		}
		return resp;
	}

	/**
	 * The same token is sent under both access_token and accessToken, with api set to true.
	 */
	private static Map<String, String> genMCHeaders() {
		Map<String, String> headers = new HashMap<>(4);
		String token = getMCToken();
		headers.put("api", "true");
		headers.put("access_token", token);
		headers.put("accessToken", token);
		return headers;
	}

	/**
	 * Clears every account and product-number cache and backdates the MC timestamp, so all data is
	 * reloaded on demand, then starts both ZooKeeper watchers.
	 */
	public static void startConfigListener() {
		accountDataInitStatus.clear();
		grayApp.clear();
		graySchedule.clear();
		grayProdNumMap.clear();
		lastUpdateProdNumTs = new Date(new Date().getTime() - mcIntervalMs);
		startToListenScheduleChange();
		startToListenGrayInstanceChange();

	}

	/**
	 * Closes each started cache, logging a failure per cache without stopping the loop, then
	 * clears the caches, including the mid-switch map, and backdates the MC timestamp.
	 */
	public static void stopConfigListener() {
		//stop all data listener
		try {
			for (PathChildrenCache changeListener : grayListener) {
				try {
					if (changeListener != null) {
						changeListener.close();
					}
				} catch (Throwable e) {
					log.error(LOGKEYWORD + "close changeListner err, errmsg:" + e.getMessage());
				}
			}

			accountDataInitStatus.clear();
			grayApp.clear();
			graySchedule.clear();
			grayProdNumMap.clear();
			grayChangingAppIds.clear();
			lastUpdateProdNumTs = new Date(new Date().getTime() - mcIntervalMs);
		} catch (Exception e) {
			log.error(LOGKEYWORD + "errmsg:" + e.getMessage());
		}
	}

	/**
	 * Watches the gray-changed path; does nothing without ZooKeeper support.
	 */
	private static void startToListenScheduleChange() {
		if (!ZkConfig.isSupportZk()) {
			return;
		}
		final ActiveKeyValueStore zkStore = ActiveKeyValueStore.create();
		PathChildrenCache changeListener = new PathChildrenCache(zkStore.getCuratorFramework(),
				ZkConfig.getGrayChangedMessagePath(), true);
		PathChildrenCacheListener listener = new PathChildrenCacheListener() {
			@Override
			public void childEvent(CuratorFramework curatorFramework, PathChildrenCacheEvent event) throws Exception {
				try {
					if (event.getType() == PathChildrenCacheEvent.Type.CHILD_ADDED
							|| event.getType() == PathChildrenCacheEvent.Type.CHILD_UPDATED) {
						// Any add or update reprocesses all children, not only the one in the
						// event: each message clears its account's loaded flag and its node is
						// then deleted.
						List<String> children = zkStore.getChildren(ZkConfig.getGrayChangedMessagePath());
						for (String child : children) {
							String changePath = ZkConfig.getGrayChangedMessagePath() + "/" + child;
							String message = zkStore.read(changePath, null);
							updateGrayConfig(message);
							zkStore.delete(changePath);
						}
					}
				} catch (Exception e) {
					log.error(LOGKEYWORD + "gray monitor error:" + e.getMessage(), e);
				}
			}
		};

		changeListener.getListenable().addListener(listener);
		try {
			changeListener.start();
			grayListener.add(changeListener);
		} catch (Exception e) {
			log.error(LOGKEYWORD + "gray data monitor start fail");
		}
	}

	/**
	 * Parses the JSON message and removes its accountId from the loaded set, so that account's
	 * settings are read again on its next lookup.
	 */
	public static void updateGrayConfig(String message) {
		Map<String, String> changeMsgMap = SerializationUtils.fromJsonString(message, Map.class);
		String accountId = changeMsgMap.get("accountId");
		accountDataInitStatus.remove(accountId);
	}

	/**
	 * Returns false only for realtime jobs during a gray upgrade on a node with a current group
	 * whose app id is listed in schedule.gray.localdispatch.appids (default imp-exp,svc-print);
	 * all other cases may be dispatched remotely.
	 */
	public static boolean canRemoteDispatch(JobType jobType, String appId) {
		if (JobType.REALTIME != jobType || !isGrayUpgrade() || StringUtils.isBlank(AppGroup.getCurAppGroup())) {
			return true;
		}
		String appidstr = System.getProperty("schedule.gray.localdispatch.appids", "imp-exp,svc-print");
		if (StringUtils.isBlank(appidstr)) {
			return true;
		}
		// Entries are compared exactly, without trimming: with "imp-exp, svc-print" the second
		// entry is " svc-print" and does not match svc-print.
		String[] appids = appidstr.split(",");
		for (String id : appids) {
			if (StringUtils.equals(id, appId)) {
				return false;
			}
		}

		return true;
	}

	public static void registGroupListener(MainGroupChangeListener listener) {
		AppGroup.registGroupListener(listener);
	}

	/**
	 * Makes sure the gray-changing path and one child per message type exist, then, with ZooKeeper
	 * support, watches only the BIZJOB child. The listener gets the very map stored in
	 * grayChangingAppIds, so its updates are what getJobAppGourp reads.
	 */
	private static void startToListenGrayInstanceChange() {
		try {
			if (!isGrayUpgrade()) {
				return;
			}

			final ActiveKeyValueStore zkStore = ActiveKeyValueStore.create();
			zkStore.ensureExisted(ZkConfig.getGrayInstanceChangingPath(), String.valueOf(System.currentTimeMillis()));
			String wfPath = ZkConfig.getGrayInstanceChangingPath() + "/" + MessageType.WorkFlowJOB;
			String bizPath = ZkConfig.getGrayInstanceChangingPath() + "/" + MessageType.BIZJOB;
			String realtimePath = ZkConfig.getGrayInstanceChangingPath() + "/" + MessageType.REALTIMEJOB;
			zkStore.ensureExisted(wfPath, String.valueOf(System.currentTimeMillis()));
			zkStore.ensureExisted(bizPath, String.valueOf(System.currentTimeMillis()));
			zkStore.ensureExisted(realtimePath, String.valueOf(System.currentTimeMillis()));
			if (!ZkConfig.isSupportZk()) {
				return;
			}
			PathChildrenCache bizListenerCache = new PathChildrenCache(zkStore.getCuratorFramework(), bizPath, true);

			if (grayChangingAppIds == null) {
				grayChangingAppIds = new EnumMap<>(MessageType.class);
			}
			grayChangingAppIds.put(MessageType.BIZJOB, new ConcurrentHashMap<>(10));

			PathChildrenCacheListener bizjobListener = new GrayChangingPathCacheListener(MessageType.BIZJOB, bizPath,
					grayChangingAppIds.get(MessageType.BIZJOB));

			bizListenerCache.getListenable().addListener(bizjobListener);
			bizListenerCache.start();

			grayListener.add(bizListenerCache);
		} catch (Exception e) {
			log.error("gray node to formal node change monitoring failed to start", e);
		}
	}

	/**
	 * Mirrors all children of one ZooKeeper path into a shared map of app id to group.
	 */
	static class GrayChangingPathCacheListener implements PathChildrenCacheListener {

		private MessageType type;
		private String listeningPath;
		/**
		 * Supplied by the caller and read by getJobAppGourp; this listener only clears and refills
		 * it.
		 */
		private Map<String, String> shareContext;

		public GrayChangingPathCacheListener(MessageType type, String path, Map<String, String> shareContext) {
			this.type = type;
			this.listeningPath = path;
			this.shareContext = shareContext;
		}

		@Override
		public void childEvent(CuratorFramework curatorFramework, PathChildrenCacheEvent event) throws Exception {
			try {
				if (event.getType() == PathChildrenCacheEvent.Type.CHILD_ADDED
						|| event.getType() == PathChildrenCacheEvent.Type.CHILD_UPDATED
						|| event.getType() == PathChildrenCacheEvent.Type.CHILD_REMOVED) {
					ActiveKeyValueStore zkStore = ActiveKeyValueStore.create();
					// Every add, update or remove rebuilds the whole snapshot from all children,
					// so a removed child drops its apps. Children are merged in list order, so for
					// an app id in two children the later wins; a child that cannot be read or
					// parsed is logged and skipped.
					List<String> children = zkStore.getChildren(listeningPath);
					Map<String, String> currentData = new HashMap<>(10);

					for (String child : children) {
						String changePath = listeningPath + "/" + child;
						try {
							final String message = zkStore.read(changePath, null);
							Map<String, String> changeMsgMap = SerializationUtils.fromJsonString(message, Map.class);
							currentData.putAll(changeMsgMap);
							logInfo(String.format("gray changing node information，path=%s , data=%s", child, SerializationUtils.toJsonString(changeMsgMap)));
						} catch (Exception e) {
							logError("get message failed，path=" + changePath, e);
						}
					}
					// Cleared and refilled in place rather than replaced, so the reference held in
					// grayChangingAppIds stays the one being updated.
					shareContext.clear();
					shareContext.putAll(currentData);
					logInfo(String.format("gray changing node information，messageType=%s , data=%s", type.name(), SerializationUtils.toJsonString(shareContext)));
				}
			} catch (Exception e) {
				logError("gray node change to formal node listening error:" + e.getMessage(), e);
			}
		}
	}

	/**
	 * Replaces the mid-switch data from a JSON message: every message type is removed and only
	 * BIZJOB gets a new map holding the message's entries.
	 */
	public static void updateGrayInstance(String message) {
		Map<String, String> changeMsgMap = SerializationUtils.fromJsonString(message, Map.class);
		if (grayChangingAppIds == null) {
			grayChangingAppIds = new EnumMap<>(MessageType.class);
		} else {
			grayChangingAppIds.clear();
		}
		grayChangingAppIds.put(MessageType.BIZJOB, new ConcurrentHashMap<>(10));
		grayChangingAppIds.get(MessageType.BIZJOB).putAll(changeMsgMap);
		logInfo(String.format("gray changing node information，data=%s", message));
	}

}
