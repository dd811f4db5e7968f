/*
 * Persists scheduler task rows in T_SCH_TASK and keeps TaskCache in step with them. Reads check
 * TaskCache first and fall back to SQL. save batch-inserts rows and then caches each task.
 * updateStatus writes the row in its own transaction and then either refreshes or clears the cache
 * entry, depending on whether the status is an end state. Status changes of jobs that have a retry
 * count are mirrored into T_SCH_RETRYJOB through RetryJobStatusUpdate, which derives a retry row
 * status from the task row and its group siblings. Deletions run either synchronously or on a
 * shared fixed thread pool through DeleteTask, and most writers open TX.requiresNew so their
 * commits do not depend on an enclosing transaction.
 */
package kd.bos.schedule.dao.dbImpl;

import com.alibaba.fastjson.JSON;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ErrorJobInfo;
import kd.bos.schedule.api.JobDao;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.SchEntityType;
import kd.bos.schedule.api.TaskDao;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.api.TaskStatusConstant;
import kd.bos.schedule.next.observable.ObservableLogHandler;
import kd.bos.schedule.next.observable.model.ObservableModel;
import kd.bos.schedule.next.observable.util.SchObservableCollectData;
import kd.bos.schedule.utils.ErrorProcessUtils;
import kd.bos.schedule.utils.ScheduleDataEntityUtils;
import kd.bos.schedule.zk.ZkConfig;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * 任务存储类，存储所有触发过的任务。<br>
 * 负责往T_SCH_TASK表里插入任务记录，并更新任务运行的进度值和调度状态。<br>
 * 任务参数数据和进度信息存放在T_SCH_TASK表里，同时同步到缓存中。
 */
public class DbTaskDAO implements TaskDao {

    /**
     * All task SQL here goes to the basedata route; RetryJobStatusUpdate names DBRoute.basedata
     * directly, which is the same route.
     */
    private static final DBRoute Sch_Route = DBRoute.basedata;
    private static final Log log = LogFactory.getLog(DbTaskDAO.class);

    /**
     * Shared by every instance for the asynchronous deletes; its size is read from
     * ZkConfig.getNumOfWorkThread() once, when the class loads.
     */
    private static ThreadPool threadPool = ThreadPools.newFixedThreadPool(
        "BOSSchedule-TaskDao", ZkConfig.getNumOfWorkThread(), "bos");

    private static final String FJOB_ID = "fjobid";
    /**
     * The statements use "?" placeholders, so values bind by their position in each parameter
     * list, and every list must be built in placeholder order whatever name it carries.
     */
    private static final String F_JOBDID = ":FJOBID";
    private static final String FEND_TIME = ":FENDTIME";
    private static final String FRUN_TIME = ":FRUNTIME";
    private static final String FSTATUS = ":FSTATUS";
    private static final String FPROGRESS = ":FPROGRESS";
    private static final String FSCHEDULE_ID = ":FSCHEDULEID";
    private static final String FCOSTTIME = ":FCOSTTIME";

    /**
     * Fragments shared by updateProgress, updateCustomData and updateEndTime, which append the SET
     * clause, any extra columns, and then WHERE_FID, in that order.
     */
    private static final String UPDATE_TASK_FSTATUS = "UPDATE T_SCH_TASK SET FSTATUS = ? ";
    private static final String F_PROGRESS = ",FPROGRESS = ? ";
    private static final String WHERE_FID = " WHERE FID = ? ";
    /**
     * Used only by save, to record a cache failure as an error job.
     */
    private JobDao jobDao = new DbJobDao();

    /**
     * Returns the cached TaskInfo when TaskCache has one; otherwise it reads the row joined with
     * any error record, so the failure reason is filled in as well.
     */
    public TaskInfo get(String taskId) {
        TaskInfo cacheTaskInfo = TaskCache.getTaskInfo(taskId);
        if (cacheTaskInfo != null) {
            return cacheTaskInfo;
        }
        // The LEFT JOIN keeps tasks that have no T_SCH_ERRORJOB row and leaves FERRORREASON null
        // for them; when several error rows exist, only the first returned row is read.
        String strSQL = "SELECT t1.FJOBID,t1.FENDTIME,t1.FRUNTIME,t1.FDISPATCHTIME,t1.FJOBTYPE,t1.FSTATUSDESC, t1.FDATA,t1.FSTATUS,t1.FPROGRESS,t1.FRUNAT,t1.FID,t1.FSCHEDULEID,t2.FERRORREASON,t1.FINSTANCEID,t1.FTRACEID,t1.FAPPID,t1.FGROUPID,t1.FMESSAGEID FROM T_SCH_TASK t1 LEFT JOIN T_SCH_ERRORJOB t2 on t1.FID=t2.FTASKID  WHERE t1.FID= ? ";
        SqlParameter[] params = new SqlParameter[1];
        params[0] = new SqlParameter(":FID", Types.VARCHAR, taskId);
        return DB.query(Sch_Route, strSQL, params, new ResultSetHandler<TaskInfo>() {
            @Override
            public TaskInfo handle(ResultSet rs) throws SQLException {
                TaskInfo taskInfo = new TaskInfo();
                // With no matching row the handler still returns a new, empty TaskInfo rather than
                // null, so callers such as updateStatus see runTime 0 for a missing task.
                if (rs.next()) {
                    taskInfo.setId(rs.getString("FID"));
                    taskInfo.setData(rs.getString("FDATA"));
                    if (rs.getTimestamp("FDISPATCHTIME") != null) {
                        taskInfo.setDispachTime(rs.getTimestamp("FDISPATCHTIME").getTime());
                    }
                    if (rs.getTimestamp("FENDTIME") != null) {
                        taskInfo.setEndTime(rs.getTimestamp("FENDTIME").getTime());
                    }
                    if (rs.getTimestamp("FRUNTIME") != null) {
                        taskInfo.setRunTime(rs.getTimestamp("FRUNTIME").getTime());
                    }
                    // JobType.valueOf throws IllegalArgumentException if the stored text is not
                    // the name of a JobType constant.
                    if (rs.getString("FJOBTYPE") != null)
                        taskInfo.setJobType(JobType.valueOf(rs.getString("FJOBTYPE")));
                    if (rs.getString("FJOBID") != null)
                        taskInfo.setJobId(rs.getString("FJOBID"));

                    if (rs.getString("FSCHEDULEID") != null)
                        taskInfo.setScheduleId(rs.getString("FSCHEDULEID"));

                    // JDBC getInt gives 0 for a NULL FPROGRESS, and getLong below gives 0 for a
                    // NULL FGROUPID.
                    taskInfo.setProgress(rs.getInt("FPROGRESS"));

                    taskInfo.setRunAt(rs.getString("FRUNAT"));

                    taskInfo.setStatus(rs.getString("FSTATUS"));

                    if (rs.getString("FERRORREASON") != null) {
                        taskInfo.setFailureReason(rs.getString("FERRORREASON"));
                    }
                    taskInfo.setStatusDesc(rs.getString("FSTATUSDESC"));
                    taskInfo.setInstanceId(rs.getString("FINSTANCEID"));
                    taskInfo.setTraceId(rs.getString("FTRACEID"));
                    taskInfo.setAppid(rs.getString("FAPPID"));
                    taskInfo.setGroupId(rs.getLong("FGROUPID"));
                    taskInfo.setMessageId(rs.getString("FMESSAGEID"));
                }
                return taskInfo;
            }
        });
    }

    @Override
    public List<TaskInfo> get(List<String> taskIds) {
        // A null list gives an immutable empty list; otherwise the result has one slot per
        // requested id, in request order.
        if (taskIds == null) {
            return Collections.emptyList();
        }
        List<TaskInfo> taskInfos = new ArrayList<>();
        List<String> noExistIds = new ArrayList<>();
        TaskInfo taskInfo;
        // Ids found in TaskCache are taken from there, and only the rest go to the database, all
        // in one query.
        for (String taskId : taskIds) {
            taskInfo = TaskCache.getTaskInfo(taskId);
            if (taskInfo != null) {
                taskInfos.add(taskInfo);
            } else {
                noExistIds.add(taskId);
            }
        }
        if (noExistIds.isEmpty()) {
            return taskInfos;
        }

        // One placeholder per uncached id. For three ids the loop yields "?,?,?,", and the
        // trailing comma is then removed, giving "in (?,?,?)".
        SqlParameter[] params = new SqlParameter[noExistIds.size()];
        StringBuilder sql = new StringBuilder(100);
        sql.append(
            "select fid,fdata,fdispatchtime,fendtime,fruntime,fjobid,fscheduleid,frunat,")
            .append("fstatus,fprogress,finstanceid,ftraceid,fappid from t_sch_task where fid in ");
        sql.append("(");
        for (int i = 0; i < noExistIds.size(); i++) {
            params[i] = new SqlParameter(":FID", Types.VARCHAR, noExistIds.get(i));
            sql.append("?,");
        }
        sql.deleteCharAt(sql.length() - 1);
        sql.append(")");

        // This query reads fewer columns than get(String), so jobType, failure reason, status
        // description, group id and message id stay at their defaults for tasks loaded here.
        List<TaskInfo> list = DB.query(Sch_Route, sql.toString(), params, rs -> {
            List<TaskInfo> tmp = new ArrayList<>(10);
            while (rs.next()) {
                TaskInfo taskInfo2 = new TaskInfo();
                taskInfo2.setId(rs.getString("fid"));
                taskInfo2.setData(rs.getString("fdata"));
                if (rs.getTimestamp("fdispatchtime") != null) {
                    taskInfo2.setDispachTime(rs.getTimestamp("fdispatchtime").getTime());
                }
                if (rs.getTimestamp("fendtime") != null) {
                    taskInfo2.setEndTime(rs.getTimestamp("fendtime").getTime());
                }
                if (rs.getTimestamp("fruntime") != null) {
                    taskInfo2.setRunTime(rs.getTimestamp("fruntime").getTime());
                }

                if (rs.getString("fjobid") != null) {
                    taskInfo2.setJobId(rs.getString("fjobid"));
                }

                if (rs.getString("fscheduleid") != null) {
                    taskInfo2.setScheduleId(rs.getString("fscheduleid"));
                }

                taskInfo2.setProgress(rs.getInt("fprogress"));

                taskInfo2.setRunAt(rs.getString("frunat"));

                taskInfo2.setStatus(rs.getString("fstatus"));
                taskInfo2.setInstanceId(rs.getString("finstanceid"));
                taskInfo2.setTraceId(rs.getString("ftraceid"));
                taskInfo2.setAppid(rs.getString("fappid"));

                tmp.add(taskInfo2);
            }
            return tmp;
        });
        taskInfos.addAll(list);

        // Keyed by task id; if a cached id appears twice in the input, two entries share a key and
        // Collectors.toMap throws IllegalStateException.
        Map<String, TaskInfo> map =
            taskInfos.stream().collect(Collectors.toMap(TaskInfo::getId, taskInfo2 -> taskInfo2));
        ArrayList<TaskInfo> result = new ArrayList<>(taskIds.size());
        // Ids with neither a cache entry nor a row come back as null at their position.
        for (String taskId : taskIds) {
            result.add(map.get(taskId));
        }
        return result;
    }

    /**
     * Wraps the task in a one-element array, so a single task goes through the same insert,
     * caching and observability path as a batch.
     */
    @Override
    public void save(TaskInfo taskInfo) {
        TaskInfo[] taskArray = new TaskInfo[1];
        taskArray[0] = taskInfo;
        save(taskArray);
    }

    /**
     * Same as the three-argument form, with no status description.
     */
    @Override
    public boolean updateStatus(final String taskId, String status) {
        return updateStatus(taskId, status, null);
    }

    /**
     * Builds one UPDATE whose extra columns depend on the target status, guards READY and BEGIN
     * against prior states that may not precede them, and then syncs the cache, retry rows and
     * observability. status must not be null, because the first status.equals call would throw
     * NullPointerException.
     */
    @Override
    public boolean updateStatus(final String taskId, String status, String statusDesc) {
        Map<String, Object> batchMap = new HashMap<>();//存入缓存的hashMap
        StringBuilder sqlBuffer = new StringBuilder();
        sqlBuffer.append("UPDATE T_SCH_TASK SET FSTATUS = ? ");
        List<SqlParameter> paraList = new ArrayList<>();
        paraList.add(new SqlParameter(FSTATUS, Types.VARCHAR, status));
        batchMap.put("status",status);
        // READY records which executor server and instance took the task.
        if ("READY".equals(status)) {
            sqlBuffer.append(",FRUNAT = ?, FINSTANCEID = ? ");
            String runAt =  ZkConfig.getExecutorServerName();
            String instanceId = Instance.getInstanceId();
            paraList.add(new SqlParameter(":FRUNAT", Types.VARCHAR, runAt));
            paraList.add(new SqlParameter(":FINSTANCEID", Types.VARCHAR, instanceId));
            batchMap.put("runAt",runAt);
            batchMap.put("instanceId",instanceId);
        }
        // COMPLETED forces progress to 100, while updateProgress caps progress at 99, so only
        // completion shows 100.
        if (status.equals("COMPLETED")) {
            sqlBuffer.append(F_PROGRESS);
            paraList.add(new SqlParameter(FPROGRESS, Types.INTEGER, 100));
            batchMap.put("progress",100);
        }
        // BEGIN stamps the run start, which the end branch later uses to compute the cost.
        if (status.equals("BEGIN")) {
            sqlBuffer.append(",FRUNTIME = ? ");
            final Timestamp runtime = new Timestamp(System.currentTimeMillis());
            paraList.add(new SqlParameter(FRUN_TIME, Types.TIMESTAMP, runtime));
            batchMap.put("runTime",runtime.getTime());
        } else if ("SKIP".equals(status) || "ABORTED".equals(status)) {
            sqlBuffer.append(",FSTATUSDESC = ? ");
            paraList.add(new SqlParameter(":FSTATUSDESC", Types.VARCHAR, statusDesc));
            batchMap.put("statusDesc",statusDesc);
        }

        TaskInfo endTaskInfo = null;
        // For an end status the task is read before the update, because the cache entry is cleared
        // afterwards and this read must still see the run start.
        if (TaskStatusConstant.isEnd(status)) {
            endTaskInfo = this.get(taskId);
            // No end time or cost is written when the task never began; a missing row also yields
            // runTime 0 from get.
            if (endTaskInfo.getRunTime() != 0) {
                sqlBuffer.append(",FENDTIME = ? ");
                final Timestamp endTime = new Timestamp(System.currentTimeMillis());
                paraList.add(new SqlParameter(FEND_TIME, Types.DATE, endTime));
                // Cost is whole seconds, truncated, with a floor of 1. A run start at 10:00:00.000
                // and an end at 10:00:02.700 gives 2700 / 1000 = 2, while a 300 ms run gives 0,
                // which is raised to 1.
                int costTime = (int)((endTime.getTime() - endTaskInfo.getRunTime()) / 1000);
                if (costTime < 1) {
                    costTime = 1;
                }
                sqlBuffer.append(",FCOSTTIME = ?");
                paraList.add(new SqlParameter(FCOSTTIME, Types.INTEGER, costTime));
                batchMap.put("endTime",endTime);
                batchMap.put("costTime",costTime);
            }
        }
        sqlBuffer.append(WHERE_FID);
        paraList.add(new SqlParameter(":FID", Types.VARCHAR, taskId));
		// Only READY and BEGIN are conditional. READY applies only from SCHEDULED or ABORTED, and
		// BEGIN only from READY, SCHEDULED or ABORTED, so a task already past these states keeps
		// its row; every other status is written unconditionally.
		switch (status) {
		case "READY":
			sqlBuffer.append(" and FSTATUS in (?,?)");
			paraList.add(new SqlParameter(":FSTATUS", Types.VARCHAR, "SCHEDULED"));
			paraList.add(new SqlParameter(":FSTATUS", Types.VARCHAR, "ABORTED"));
			break;
		case "BEGIN":
			sqlBuffer.append(" and FSTATUS in (?, ?, ?)");
			paraList.add(new SqlParameter(":FSTATUS", Types.VARCHAR, "READY"));
			paraList.add(new SqlParameter(":FSTATUS", Types.VARCHAR, "SCHEDULED"));
			paraList.add(new SqlParameter(":FSTATUS", Types.VARCHAR, "ABORTED"));
			break;
		}
        boolean ret;
        // A failed update is logged, rolled back and rethrown, so the cache and retry rows are
        // touched only after the statement has run.
        try (TXHandle handle = TX.requiresNew()) {
            try {
                ret = DB.execute(Sch_Route, sqlBuffer.toString(),
                    paraList.toArray(new SqlParameter[paraList.size()]));
            } catch (Exception e) {
                log.error("Schedule***DbTaskDAO.updateStatus error, taskid : {}", taskId, e);
                handle.markRollback();
                throw e;
            }
        }
        // Cache, retry and observability work happens only when DB.execute returns true; a false
        // result leaves the cache as it was.
        if (ret) {
        	TaskInfo taskInfo;
            // 结束状态时清除缓存，不再更新缓存
            if (TaskStatusConstant.isEnd(status)) {
                taskInfo = endTaskInfo;
                TaskCache.clearCache(taskId);
            } else {
            	// Non-end statuses merge batchMap into the cached entry first, so the following
            	// get is served from the cache and already carries the new values.
            	TaskCache.putTaskMap(taskId, batchMap);
            	taskInfo = this.get(taskId);
            }
            if (taskInfo != null) {
                // Mirrors the status into T_SCH_RETRYJOB, but only when the job has a retry count.
                retryJobStatusUpdate(taskInfo, status);
                // The in-memory status is set after the retry update, so the observability event
                // carries the new status even when taskInfo came from the read made before the
                // update.
                taskInfo.setStatus(status);
                RequestContext rc = RequestContext.get();
                SchObservableCollectData.collectData(rc.getTenantId(), rc.getAccountId(), "Client",
                    "taskUpdateStatus", taskInfo);
                //如果abort任务是链路, 单独处理一下
                if (StringUtils.equals(status, "ABORTED")
                    && taskInfo.getJobType() == JobType.BIZ) {
                    // For an aborted BIZ task, a second "abortTaskByReboot" event is emitted only
                    // when the job's cached sch_job entry has tasktrace set; a job that is not
                    // found counts as false.
                    String jobId = taskInfo.getJobId();
                    QFilter qFilter = new QFilter("id", "=", jobId);
                    Map<Object, DynamicObject> jobMap = BusinessDataReader
                        .loadFromCache("sch_job", "tasktrace", new QFilter[] {qFilter});
                    DynamicObject job = jobMap.get(jobId);
                    boolean isSupportTaskTrace = job != null && job.getBoolean("tasktrace");
                    if (isSupportTaskTrace) {
                        SchObservableCollectData.collectData(rc.getTenantId(), rc.getAccountId(),
                            "Client", "abortTaskByReboot", taskInfo);
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Reads the job's retrytime from the entity cache; tasks without a job id, or with a retrytime
     * of 0 or less, leave the retry table alone.
     */
    private void retryJobStatusUpdate(TaskInfo taskInfo, String status) {
        String jobInfoId = taskInfo.getJobId();
        if (StringUtils.isNotEmpty(jobInfoId)) {
            DynamicObject jobObj = ScheduleDataEntityUtils.getInvoker()
                .loadSingleFromCache(SchEntityType.Job, jobInfoId, "retrytime");
            if (jobObj != null && jobObj.getInt("retrytime") > 0) {
                RetryJobStatusUpdate(taskInfo.getId(), status);
            }
        }
    }

    /**
     * Maps the task's status onto its T_SCH_RETRYJOB row, keyed by schedule id and by FNUMBER,
     * which save fills with the job id. Statuses other than FAILED, COMPLETED and BEGIN count as
     * FAILED; for example, ABORTED ends up as retry status "1".
     */
    public void RetryJobStatusUpdate(String taskId, String status) {
        if (!status.equals("FAILED") && !status.equals("COMPLETED")
            && !status.equals("BEGIN")) {
            status = "FAILED";
        }
        final Map<String, Object> groupData = new HashMap<String, Object>();
        final Map<String, Object> taskData = new HashMap<String, Object>();
        final List<String> beforeStatus = new ArrayList<String>();
        SqlParameter[] taskPrams = new SqlParameter[1];
        taskPrams[0] = new SqlParameter(":FID", Types.VARCHAR, taskId);

        // Loads the schedule id, number and group id of this task. With no row the map stays
        // empty, and String.valueOf gives the text "null" for both ids below.
        String taskSqlTemp = "SELECT FSCHEDULEID,FNUMBER,FGROUPID,FSTATUS FROM T_SCH_TASK WHERE FID = ?";
        DB.query(DBRoute.basedata, taskSqlTemp, taskPrams, new ResultSetHandler<Map<String, Object>>() {
            @Override
            public Map<String, Object> handle(ResultSet rs) throws SQLException {
                while (rs.next()) {
                    taskData.put("number", rs.getString("FNUMBER"));
                    taskData.put("scheduleId", rs.getString("FSCHEDULEID"));
                    taskData.put("groupId", rs.getLong("FGROUPID"));
                }
                return taskData;
            }
        });
        String scheduleId = String.valueOf(taskData.get("scheduleId"));
        String jobId = String.valueOf(taskData.get("number"));

        // A group id of 0 marks an ungrouped task, and save stores 0 for the RAMDOM route mode.
        // Such a task sets its retry row status directly: COMPLETED gives "2", BEGIN gives "0",
        // anything else gives "1". The task row must exist. With no row, taskData has no "groupId"
        // and this unboxing cast throws NullPointerException.
        if ((long)taskData.get("groupId") == 0L) {
            SqlParameter[] params = new SqlParameter[4];
            params[1] = new SqlParameter(":FLATESTEXECUTIONTIME", Types.TIMESTAMP,
                new Timestamp(System.currentTimeMillis()));
            params[2] = new SqlParameter(":FSCHEDULEID", Types.VARCHAR, scheduleId);
            params[3] = new SqlParameter(":FJOBID", Types.VARCHAR, jobId);
            String taskSql = "UPDATE T_SCH_RETRYJOB SET FSTATUS = ?,FLATESTEXECUTIONTIME = ? "
                + "WHERE FSCHEDULEID = ? AND FJOBID = ?";
            if (status.equals("COMPLETED")) {
                params[0] = new SqlParameter(":FSTATUS", Types.VARCHAR, "2");
            } else if (status.equals("BEGIN")) {
                params[0] = new SqlParameter(":FSTATUS", Types.VARCHAR, "0");
            } else {
                params[0] = new SqlParameter(":FSTATUS", Types.VARCHAR, "1");
            }
            // The ungrouped path returns here without reading the retry row, so it never changes
            // FRETRYTIME.
            DB.update(DBRoute.basedata, taskSql, params);
            return;
        }

        // For grouped tasks, collects the statuses of every task row that shares this schedule and
        // group, this task included, to decide whether the whole batch has finished.
        SqlParameter[] statusPrams = new SqlParameter[2];
        statusPrams[0] = new SqlParameter(":FSCHEDULEID", Types.VARCHAR, taskData.get("scheduleId"));
        statusPrams[1] = new SqlParameter(":FGROUPID", Types.VARCHAR, taskData.get("groupId"));

        String statusSqlTemp = "SELECT FSCHEDULEID,FNUMBER,FGROUPID,FSTATUS FROM T_SCH_TASK WHERE FSCHEDULEID = ? AND FGROUPID = ?";
        DB.query(DBRoute.basedata, statusSqlTemp, statusPrams, new ResultSetHandler<List<String>>() {
            @Override
            public List<String> handle(ResultSet rs) throws SQLException {
                while (rs.next()) {
                    beforeStatus.add(rs.getString("FSTATUS"));
                }
                return beforeStatus;
            }
        });
        SqlParameter[] paramsTemp = new SqlParameter[2];
        paramsTemp[0] = new SqlParameter(":FSCHEDULEID", Types.VARCHAR, scheduleId);
        paramsTemp[1] = new SqlParameter(":FJOBID", Types.VARCHAR, jobId);
        // The retry row holds the batch size, the retry count, the run mode and a JSON copy of the
        // JobInfo; if no row exists, groupData stays empty and nothing is updated.
        String sql =
            "SELECT FBATCHTIME,FGROUPID ,FRETRYTIME ,FRUNMODE,FTASKINFO FROM T_SCH_RETRYJOB  WHERE FSCHEDULEID = ? AND FJOBID = ?";
        DB.query(DBRoute.basedata, sql, paramsTemp, new ResultSetHandler<Map<String, Object>>() {
            @Override
            public Map<String, Object> handle(ResultSet rs) throws SQLException {
                while (rs.next()) {
                    groupData.put("batchtime", rs.getInt("FBATCHTIME"));// 批次大小
                    groupData.put("groupid", rs.getLong("FGROUPID"));// 组Id
                    groupData.put("retrytime", rs.getInt("FRETRYTIME"));// 重试次数
                    groupData.put("routemode", rs.getString("FRUNMODE"));// 调度策略
                    groupData.put("jobinfo", rs.getString("FTASKINFO"));// job信息
                }
                return groupData;
            }
        });
        if (groupData.size() != 0) {
            int j;
            SqlParameter[] params = new SqlParameter[3];
            params[0] = new SqlParameter(":FLATESTEXECUTIONTIME", Types.TIMESTAMP,
                new Timestamp(System.currentTimeMillis()));
            params[1] = new SqlParameter(":FSCHEDULEID", Types.VARCHAR, scheduleId);
            params[2] = new SqlParameter(":FJOBID", Types.VARCHAR, jobId);
            // A task that begins while retries remain marks the retry row as "0". With a retrytime
            // of 0, BEGIN falls through to the default "1".
            if (status.equals("BEGIN") && (int)groupData.get("retrytime") > 0) {
                String taskSql = "UPDATE T_SCH_RETRYJOB SET FSTATUS = '0',FLATESTEXECUTIONTIME = ? WHERE FSCHEDULEID = ? AND FJOBID = ?";
                DB.update(DBRoute.basedata, taskSql, params);
                return;
            }
            // The default outcome is "1"; the branches below may switch it to "2".
            String taskSql = "UPDATE T_SCH_RETRYJOB SET FSTATUS = '1' ,FLATESTEXECUTIONTIME = ? WHERE FSCHEDULEID = ? AND FJOBID = ?";
            // Run modes "1" and "2" finish the row on COMPLETED unless a sibling blocks it. With
            // batchtime 3 and statuses COMPLETED, COMPLETED, BEGIN, the loop clears end and the
            // row stays "1". With batchtime 3 but only two sibling rows, the count check is
            // skipped and the row becomes "2".
            if (groupData.get("routemode").equals("2") || groupData.get("routemode").equals("1")) {
                boolean end = true;
                if (status.equals("COMPLETED")) {
                    if (beforeStatus.size() == (int)groupData.get("batchtime")) {
                        for (j = 0; j < beforeStatus.size(); j++) {
                            // contains is a substring test on each sibling's status text.
                            if (!beforeStatus.get(j).contains("COMPLETED")) {
                                end = false;
                                break;
                            }
                        }
                    }
                    if (end) {
                        taskSql = "UPDATE T_SCH_RETRYJOB SET FSTATUS = '2',FLATESTEXECUTIONTIME = ? WHERE FSCHEDULEID = ? AND FJOBID = ?";
                    }
                }
            } else if (status.equals("COMPLETED")) {
                // Other run modes finish on any COMPLETED and reset FRETRYTIME to the retry count
                // parsed from the stored JobInfo JSON; that number is appended into the SQL text
                // rather than bound.
                final StringBuilder temp = new StringBuilder();
                int retryTime =
                    JSON.parseObject(String.valueOf(groupData.get("jobinfo")), JobInfo.class).getRetryTime();
                taskSql = temp.append("UPDATE T_SCH_RETRYJOB SET FSTATUS = '2',FLATESTEXECUTIONTIME = ?")
                    .append(", FRETRYTIME = ").append(retryTime).append("  WHERE FSCHEDULEID = ? AND FJOBID = ?")
                    .toString();
            }
            // params carries only the time, the schedule id and the job id, because every status
            // in this path is a literal in the SQL text.
            DB.update(DBRoute.basedata, taskSql, params);
        }
    }

    @Override
    public void setStop(String taskId) {
        // The stop flag lives only in TaskCache and no row is written; isStop reads the same cache
        // flag.
        TaskCache.putStopStatus(taskId, true);
    }

    public boolean isStop(String taskId) {
        return TaskCache.getStopStatus(taskId);
    }

    @Override
    public void updateProgress(String taskId, int progress) {
        updateProgress(taskId, progress, null, null);
    }

    @Override
    public void updateProgress(final String taskId, int progress, String desc,
        Map<String, Object> customData) {
        // Always refreshes the cache with status BEGIN and a progress capped at 99; the row is
        // written only when progress reaches 100 or more. For 40, only the cache changes; for 150,
        // both the cache and the row get 99.
        Map<String, Object> taskMap = new HashMap<>();
        taskMap.put("status", "BEGIN");
        if (progress >= 100) {
            taskMap.put("progress", 99);
        } else {
            taskMap.put("progress", progress);
        }
        taskMap.put("desc", desc);
        // customData is serialized to JSON and cached as "data"; this method does not write it to
        // FDATA, which is what updateCustomData does.
        if (customData != null) {
            String data = SerializationUtils.toJsonString(customData);
            taskMap.put("data", data);
        }
        TaskCache.putTaskMap(taskId, taskMap);
        if (progress >= 100) {
            // 进度达到100时按99保存
            progress = 99;
            StringBuilder sqlBuffer = new StringBuilder();
            sqlBuffer.append(UPDATE_TASK_FSTATUS);
            List<SqlParameter> paraList = new ArrayList<>();
            paraList.add(new SqlParameter(FSTATUS, Types.VARCHAR, "BEGIN"));
            sqlBuffer.append(F_PROGRESS);
            paraList.add(new SqlParameter(FPROGRESS, Types.INTEGER, progress));

            sqlBuffer.append(WHERE_FID);
            paraList.add(new SqlParameter(":FID", Types.VARCHAR, taskId));
            // Database errors are logged and rolled back but not rethrown, so the method returns
            // normally either way.
            try (TXHandle handle = TX.requiresNew()) {
                try {
                    DB.execute(Sch_Route, sqlBuffer.toString(),
                        paraList.toArray(new SqlParameter[paraList.size()]));
                } catch (Exception e) {
                    log.error(e);
                    handle.markRollback();
                }
            }
        }
    }

    /**
     * Records the server, instance and trace id in the row only; TaskCache is not updated, so get
     * may keep returning the cached values.
     */
    @Override
    public void updateRunAt(final String taskId, String serverName, String instanceId,
        String traceId) {
        StringBuilder sqlBuffer = new StringBuilder();
        sqlBuffer.append("UPDATE T_SCH_TASK SET FRUNAT = ?, FINSTANCEID = ?, FTRACEID = ? ");
        List<SqlParameter> paraList = new ArrayList<>();
        paraList.add(new SqlParameter(":FRUNAT", Types.VARCHAR, serverName));
        paraList.add(new SqlParameter(":FINSTANCEID", Types.VARCHAR, instanceId));
        paraList.add(new SqlParameter(":FTRACEID", Types.VARCHAR, traceId));
        sqlBuffer.append(WHERE_FID);
        paraList.add(new SqlParameter(":FID", Types.VARCHAR, taskId));
        try (TXHandle handle = TX.requiresNew()) {
            try {
                DB.execute(Sch_Route, sqlBuffer.toString(),
                    paraList.toArray(new SqlParameter[paraList.size()]));
            } catch (Exception e) {
                log.error(e);
                handle.markRollback();
            }
        }
    }

    @Override
    public void updateCustomData(final String taskId, Map<String, Object> customData) {
        StringBuilder sqlBuffer = new StringBuilder();
        sqlBuffer.append(UPDATE_TASK_FSTATUS);
        List<SqlParameter> paraList = new ArrayList<>();
        paraList.add(new SqlParameter(FSTATUS, Types.VARCHAR, "BEGIN"));
        sqlBuffer.append(",FDATA = ? ");
        paraList.add(new SqlParameter(":FDATA", Types.NVARCHAR,
            SerializationUtils.toJsonString(customData)));
        sqlBuffer.append(WHERE_FID);
        paraList.add(new SqlParameter(":FID", Types.VARCHAR, taskId));
        try (TXHandle handle = TX.requiresNew()) {
            try {
                DB.execute(Sch_Route, sqlBuffer.toString(),
                    paraList.toArray(new SqlParameter[paraList.size()]));
            } catch (Exception e) {
                log.error(e);
                handle.markRollback();
            }
        }
    }

    /**
     * Writes only FRUNTIME, from an epoch-millisecond value; this is the field updateStatus reads
     * to compute the cost at the end.
     */
    public void updateRuntime(String taskId, long runTime) {
        StringBuilder sqlBuffer = new StringBuilder();
        sqlBuffer.append("UPDATE T_SCH_TASK SET FRUNTIME = ? ");
        List<SqlParameter> paraList = new ArrayList<>();
        paraList.add(new SqlParameter(":FRUNTIME", Types.TIMESTAMP, new Timestamp(runTime)));
        sqlBuffer.append(WHERE_FID);
        paraList.add(new SqlParameter(":FID", Types.VARCHAR, taskId));
        try (TXHandle handle = TX.requiresNew()) {
            try {
                DB.execute(Sch_Route, sqlBuffer.toString(),
                    paraList.toArray(new SqlParameter[paraList.size()]));
            } catch (Exception e) {
                log.error(e);
                handle.markRollback();
            }
        }
    }

    /**
     * Sets the end time and forces progress to 100 in one statement, without changing the status
     * or the cache.
     */
    public void updateEndTime(String taskId, long endTime) {
        StringBuilder sqlBuffer = new StringBuilder();
        sqlBuffer.append("UPDATE T_SCH_TASK SET FENDTIME = ? ");
        List<SqlParameter> paraList = new ArrayList<>();
        paraList.add(new SqlParameter(FEND_TIME, Types.TIMESTAMP, new Timestamp(endTime)));
        sqlBuffer.append(F_PROGRESS);
        paraList.add(new SqlParameter(FPROGRESS, Types.INTEGER, 100));

        sqlBuffer.append(WHERE_FID);
        paraList.add(new SqlParameter(":FID", Types.VARCHAR, taskId));
        try (TXHandle handle = TX.requiresNew()) {
            try {
                DB.execute(Sch_Route, sqlBuffer.toString(),
                    paraList.toArray(new SqlParameter[paraList.size()]));
            } catch (Exception e) {
                log.error(e);
                handle.markRollback();
            }
        }
    }

    /**
     * A null or blank id returns at once. The delete runs later on the pool, so the method returns
     * before any row is gone, and errors appear only in the log.
     */
    public void asynDeleteTaskByJobId(String jobId) {
        if (jobId == null || jobId.trim().length() == 0) {
            return;
        }
        String strSQL = "DELETE FROM T_SCH_TASk WHERE FJOBID= ?";
        SqlParameter[] params = new SqlParameter[1];
        params[0] = new SqlParameter(F_JOBDID, Types.VARCHAR, jobId);
        List<Object[]> list = new ArrayList<Object[]>();
        list.add(params);
        threadPool.execute(new DeleteTask(RequestContext.get(), strSQL, list));
    }

    /**
     * The schedule's job ids are read synchronously here and only the deletes are queued; a
     * schedule with no row stops before anything is queued. Each job id becomes one batch entry of
     * the same DELETE.
     */
    public void asynDeleteTaskByScheduleId(String scheduleId) {
        if (scheduleId == null || scheduleId.trim().length() == 0) {
            return;
        }
        String selectSql = "select fjobid from t_sch_schedule where fid= ?";
        SqlParameter[] params = new SqlParameter[1];
        params[0] = new SqlParameter(":fid", Types.VARCHAR, scheduleId);
        List<String> jobIds = DB.query(Sch_Route, selectSql, params, rs -> {
            List<String> ids = new ArrayList<>(10);
            while (rs.next()) {
                ids.add(rs.getString("fjobid"));
            }
            return ids;
        });
        if (jobIds.isEmpty()) {
            return;
        }
        String strSQL = "DELETE FROM T_SCH_TASk WHERE FJOBID = ? ";
        List<Object[]> delParams = new ArrayList<>(jobIds.size());
        for (String jobId : jobIds) {
            SqlParameter[] delParam = new SqlParameter[1];
            delParam[0] = new SqlParameter(FSCHEDULE_ID, Types.VARCHAR, jobId);
            delParams.add(delParam);
        }
        threadPool.execute(new DeleteTask(RequestContext.get(), strSQL, delParams));
    }

    /**
     * Deletes synchronously by schedule id and returns the count DB.update reports. It returns 0
     * for a blank id, or after an error that has been logged and rolled back.
     */
    public int deleteTaskByScheduleId(String scheduleId) {
        if (scheduleId == null || scheduleId.trim().length() == 0) {
            return 0;
        }
        String strSQL = "DELETE FROM T_SCH_TASk WHERE FSCHEDULEID= ? ";
        SqlParameter[] params = new SqlParameter[1];
        params[0] = new SqlParameter(FSCHEDULE_ID, Types.VARCHAR, scheduleId);
        try (TXHandle handle = TX.requiresNew()) {
            try {
                return DB.update(Sch_Route, strSQL, params);
            } catch (Exception e) {
                log.error(e);
                handle.markRollback();
                return 0;
            }
        }
    }

    /**
     * Works like deleteTaskByScheduleId, but is keyed by job id.
     */
    public int deleteTaskByJobId(String jobId) {
        if (jobId == null || jobId.trim().length() == 0) {
            return 0;
        }
        String strSQL = "DELETE FROM T_SCH_TASk WHERE FJOBID= ? ";
        SqlParameter[] params = new SqlParameter[1];
        params[0] = new SqlParameter(F_JOBDID, Types.VARCHAR, jobId);
        try (TXHandle handle = TX.requiresNew()) {
            try {
                return DB.update(Sch_Route, strSQL, params);
            } catch (Exception e) {
                log.error(e);
                handle.markRollback();
                return 0;
            }
        }
    }

    /**
     * 异步批量删除任务
     */
    class DeleteTask implements Runnable {
        /**
         * Taken on the queuing thread when the task is created, so the delete later runs under the
         * caller's tenant and account.
         */
        private RequestContext context;
        private String sql;
        /**
         * Holds one parameter array per execution of sql; all entries run as one batch inside one
         * transaction.
         */
        private List<Object[]> delParams;

        public DeleteTask(RequestContext context, String strSQL, List<Object[]> delParams) {
            super();
            this.sql = strSQL;
            this.context = context;
            this.delParams = delParams;
        }

        @Override
        public void run() {
            // 复制父线程Context信息
            RequestContext.copyAndSet(context);
            // A failing batch is rolled back as a whole and only logged, because nothing waits on
            // this Runnable.
            try (TXHandle handle = TX.requiresNew()) {
                try {
                    DB.executeBatch(Sch_Route, sql, delParams);
                } catch (Exception e) {
                    log.error(e);
                    handle.markRollback();
                }
            }
        }
    }

    /**
     * Inserts all tasks with one batch statement in a new transaction, then caches each one and
     * emits a "taskCreate" observability event. A failed insert rolls back every row of the batch
     * and throws KDException before anything is cached.
     */
    public void save(TaskInfo[] taskArray) {
        String strSQL =
            "INSERT INTO T_SCH_TASK (FID,FJOBID,FENDTIME,FRUNTIME,FDISPATCHTIME,FDATA,FSTATUS,FPROGRESS,"
                + "FRUNAT,FSCHEDULEID,FNUMBER,FTIMEOUT,FGROUPID,FCANSTOP,FINSTANCEID,FAPPID,"
                + "FJOBTYPE,FMESSAGEID,FSCHEDULETIME) VALUES"
                + " (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";

        List<Object[]> paramss = new ArrayList<Object[]>(taskArray.length);
        SqlParameter[] params;
        String runAt;
        String instanceId;
        for (TaskInfo taskInfo : taskArray) {

            // The 19 entries follow the column order of the INSERT; adding a column means adding a
            // placeholder and shifting these indexes together.
            params = new SqlParameter[19];
            params[0] = new SqlParameter(":FID", Types.VARCHAR, taskInfo.getId());
            params[1] = new SqlParameter(F_JOBDID, Types.VARCHAR, taskInfo.getJobId());
            // Time fields of 0 or less are stored as NULL rather than as the epoch.
            if (taskInfo.getEndTime() > 0) {
                params[2] = new SqlParameter(FEND_TIME, Types.TIMESTAMP,
                    new Timestamp(taskInfo.getEndTime()));
            } else {
                params[2] = new SqlParameter(FEND_TIME, Types.TIMESTAMP, null);
            }
            if (taskInfo.getRunTime() > 0) {
                params[3] = new SqlParameter(FRUN_TIME, Types.TIMESTAMP,
                    new Timestamp(taskInfo.getRunTime()));
            } else {
                params[3] = new SqlParameter(FRUN_TIME, Types.TIMESTAMP, null);
            }
            if (taskInfo.getDispachTime() > 0) {
                params[4] = new SqlParameter(":FDISPATCHTIME", Types.TIMESTAMP,
                    new Timestamp(taskInfo.getDispachTime()));
            } else {
                params[4] = new SqlParameter(":FDISPATCHTIME", Types.TIMESTAMP, null);
            }
            params[5] = new SqlParameter(":FDATA", Types.VARCHAR, taskInfo.getData());
            params[6] = new SqlParameter(FSTATUS, Types.VARCHAR, taskInfo.getStatus());
            params[7] = new SqlParameter(FPROGRESS, Types.INTEGER, taskInfo.getProgress());

            runAt = taskInfo.getRunAt();
            instanceId = taskInfo.getInstanceId();
            // A task without runAt is stamped with this host's IP and instance id, and the values
            // are written back into taskInfo so the cached copy matches the row. If the lookup
            // throws, the error is only logged and the row gets the task's original values.
            if (runAt == null) {
                // 获取主机地址失败时只记录日志
                try {
                    runAt =  ZkConfig.getHostIpAddress();
                    instanceId = Instance.getInstanceId();
                    taskInfo.setRunAt(runAt);
                    taskInfo.setInstanceId(instanceId);
                } catch (Exception e) {
                    log.error(e);
                }
            }
            params[8] = new SqlParameter(":FRUNAT", Types.VARCHAR, runAt);
            params[9] = new SqlParameter(FSCHEDULE_ID, Types.VARCHAR, taskInfo.getScheduleId());
            // FNUMBER also gets the job id; RetryJobStatusUpdate reads it back to find the
            // T_SCH_RETRYJOB row.
            params[10] = new SqlParameter(":FNUMBER", Types.VARCHAR, taskInfo.getJobId());
            params[11] = new SqlParameter(":FTIMEOUT", Types.INTEGER, taskInfo.getTimeOut());

            // Route mode "RAMDOM" stores group 0, which RetryJobStatusUpdate treats as an
            // ungrouped task and gives a direct retry status.
            long groupid = taskInfo.getGroupId();
            if (taskInfo.getRouteMode() != null
                && taskInfo.getRouteMode().equals("RAMDOM")) {
                groupid = 0L;
            }

            params[12] = new SqlParameter(":FGROUPID", Types.BIGINT, groupid);
            params[13] = new SqlParameter(":FCANSTOP", Types.VARCHAR,
                (taskInfo.getCanStop() ? "1" : "0"));
            params[14] = new SqlParameter(":FINSTANCEID", Types.VARCHAR, instanceId);
            params[15] = new SqlParameter(":FAPPID", Types.VARCHAR, taskInfo.getAppid());
            params[16] = new SqlParameter(":FJOBTYPE", Types.VARCHAR, taskInfo.getJobType());
            // A null message id is stored as a single space, not as NULL.
            params[17] = new SqlParameter(":FMESSAGEID", Types.VARCHAR,
                (taskInfo.getMessageId() == null ? " " : taskInfo.getMessageId()));
            // The schedule time falls back to the dispatch time, and then to NULL when neither is
            // positive.
            if (taskInfo.getScheduleTime() > 0) {
                params[18] = new SqlParameter(":FSCHEDULETIME", Types.TIMESTAMP,
                    new Timestamp(taskInfo.getScheduleTime()));
            } else if (taskInfo.getDispachTime() > 0) {
                params[18] = new SqlParameter(":FSCHEDULETIME", Types.TIMESTAMP,
                    new Timestamp(taskInfo.getDispachTime()));
            } else {
                params[18] = new SqlParameter(":FSCHEDULETIME", Types.TIMESTAMP, null);
            }
            paramss.add(params);
        }

        try (TXHandle handle = TX.requiresNew()) {
            try {
                DB.executeBatch(Sch_Route, strSQL, paramss);
            } catch (Exception e) {
                handle.markRollback();
                throw new KDException(BosErrorCode.sQL, e);
            }
        }

        // Caching failures do not stop the loop. Each one is recorded as an error job while the
        // inserted rows stay committed, and after every task has been handled, the last such
        // exception is rethrown wrapped in RuntimeException.
        Exception exception = null;
        for (TaskInfo taskInfo : taskArray) {
            try {
                TaskCache.putTaskInfo(taskInfo);
            } catch (Exception exp) {
                JobInfo jobInfo = new JobInfo();
                jobInfo.setTaskId(taskInfo.getId());
                jobInfo.setId(taskInfo.getJobId());
                ErrorJobInfo errorJobInfo = ErrorProcessUtils.buildErrorJobInfo(jobInfo, exp);
                jobDao.writeErrorJobInfo(errorJobInfo);
                exception = exp;
            }
            // The observability event is sent for every task, including those whose caching
            // failed.
            RequestContext rc = RequestContext.get();
            ObservableModel model =
                new ObservableModel(rc.getTenantId(), rc.getAccountId(), "Client", "taskCreate",
                    taskInfo);
            ObservableLogHandler.collectData(model);
        }
        if (exception != null) {
            throw new RuntimeException(exception);
        }
    }
}
