/*
 * Runs one scheduled task message on a worker thread and reports its lifecycle back to the
 * scheduler as status messages. call() or run() installs an uncaught-exception handler, times
 * process(), and reports the elapsed time. process() builds the request, trace and operation
 * context, registers the message as running, checks that the owning plan and job still exist and
 * are enabled, and records BEGIN. It then runs the handler and sends COMPLETED, or SKIP, ABORTED,
 * TIMEOUT or FAILED. The flags isCancle, taskFinished and isErrorInfoWrited are shared by these
 * steps, so the finally block can report a failure when nothing else did and at most one error
 * record is written per processor.
 */
package kd.bos.schedule.message;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import kd.bos.audit.Audit;
import kd.bos.context.OperationContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.env.EnvContext;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.schedule.api.AbstractJobHandler;
import kd.bos.schedule.api.ErrorJobInfo;
import kd.bos.schedule.api.JobDao;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.MessageSender;
import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.api.ObjectFactory;
import kd.bos.schedule.api.RouteMode;
import kd.bos.schedule.api.SchEntityType;
import kd.bos.schedule.api.ScheduleInfo;
import kd.bos.schedule.api.ScheduleTypeNextEnums;
import kd.bos.schedule.api.StrategyType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.dao.dbImpl.TaskCache;
import kd.bos.schedule.next.observable.ObservableLogHandler;
import kd.bos.schedule.next.observable.model.ObservableModel;
import kd.bos.schedule.utils.ErrorProcessUtils;
import kd.bos.schedule.utils.RequestContextUtils;
import kd.bos.schedule.utils.ScheduleDataEntityUtils;
import kd.bos.schedule.zk.ActiveKeyValueStore;
import kd.bos.schedule.zk.ZkConfig;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.ThreadLocals;

/**
 * Both entry points do the same work; call() also returns true, so the processor can be given to
 * executors that take either form.
 */
public class JobProcessor implements Callable<Boolean> , Runnable
	{

		private static Log log = LogFactory.getLog("kd.bos.schedule.message.JobProcessor");
		private MessageHandler handler;

		private MessageInfo message;

		private ObjectFactory objectFactory = null;

		private MessageAcker acker;

		/**
		 * Set when checkJob() skips the task, when a serial job cannot take its lock, by the
		 * uncaught-exception handler, or through setCancle(). process() then skips complete(), and
		 * its finally block reports exception as a failure.
		 */
		private boolean isCancle = false;

		private boolean isTimeOut = false;

		/**
		 * Reason reported by the finally block when isCancle is set; when it is still null,
		 * failed() only marks the task finished and sends nothing.
		 */
		private Throwable exception = null;

		/**
		 * Set by failed(), skip(), abort(), timeout() and after the normal path; if still false in
		 * the finally block, the task is reported as failed with a generic
		 * thread-or-server-stopped message.
		 */
		private boolean taskFinished = false;

		/**
		 * Makes failed() send and record only the first failure. A later call, such as the finally
		 * block's after a catch already failed the task, only sets taskFinished.
		 */
		private boolean isErrorInfoWrited = false;

		/**
		 * Prefix of the distributed lock key that getJobLockKey() builds; the schedule id, a dash
		 * and the job id follow it.
		 */
		private static String lockKey = "schedule-";

		private static final String JOB_PROCESSOR_ERROR = "jobprocessor error:jobprocessor error:";

		private static final String BOS_SCHEDULE_MESSAGE = "bos-schedule-message";

		public Throwable getCancleReason()
		{
			return exception;
		}

		public void setCancleReason(Throwable exception)
		{
			this.exception = exception;
		}

		public boolean isCancle()
		{
			return isCancle;
		}

		public void setCancle(boolean isCancle)
		{
			this.isCancle = isCancle;
		}

		public boolean isTimeOut()
		{
			return isTimeOut;
		}

		public void setTimeOut(boolean timeOut)
		{
			isTimeOut = timeOut;
		}

		public MessageAcker getAcker()
		{
			return acker;
		}

		public void setAcker(MessageAcker acker)
		{
			this.acker = acker;
		}

		public MessageHandler getHandler()
		{
			return handler;
		}

		public void setHandler(MessageHandler handler)
		{
			this.handler = handler;
		}

		public MessageInfo getMessage()
		{
			return message;
		}

		public void setMessage(MessageInfo message)
		{
			this.message = message;
		}

		public ObjectFactory getObjectFactory()
		{
			return objectFactory;
		}

		public void setObjectFactory(ObjectFactory objectFactory)
		{
			this.objectFactory = objectFactory;
		}

		/**
		 * Every status report goes through this method; it throws IllegalArgumentException instead
		 * of returning null when the factory or its sender is missing.
		 */
		private MessageSender getMessageSender()
		{
			if (getObjectFactory() == null)
			{
				throw new IllegalArgumentException(" Schedule: Object Factory is null"); //$NON-NLS-1$
			}
			MessageSender sender = getObjectFactory().getMessageSender();
			if (sender == null)
			{
				throw new IllegalArgumentException(" Schedule: MessageSender is null"); //$NON-NLS-1$
			}
			return sender;
		}

		/**
		 * Installs a handler on the current thread that marks the task cancelled and reports the
		 * failure for anything thrown past process(). run() and call() remove it once the task
		 * ends normally.
		 */
		private void caughtException()
		{
			Thread.currentThread().setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

				@Override
				public void uncaughtException(Thread t, Throwable throwable)
				{
					String error = String.format(
							"Schedule***Background transaction error,AppName: %s,InstanceId: %s,taskId: %s ,errorInfo: %s",//$NON-NLS-1$
							Instance.getAppName(), Instance.getInstanceId(), message.getTaskId(), throwable.getMessage());
                    log.error(JOB_PROCESSOR_ERROR +error,throwable);
					isCancle = true;
					exception = throwable;
					// failed() sets isErrorInfoWrited, so any later failure report on this
					// processor sends nothing more.
					failed(message, throwable);
				}
			});

		}

		/**
		 * Errors from the handler do not escape: KDException codes TASK_STOPED_BY_USER, TASK_SKIP
		 * and TASK_TIMEOUT become ABORTED, SKIP and TIMEOUT, and any other throwable becomes
		 * FAILED. The outer finally releases audit and thread-local state for every outcome.
		 */
		public void process()
		{
			RequestContextUtils.createRequestContext(message);
			TraceIdUtil.setCurrentTraceId(TraceIdUtil.getCurrentTraceIdString());
			final JobInfo jobInfo = convertMessage(message);
			boolean taskIgnore = false;
			try (TXHandle tx = TX.notSupported("JobProcessor")) {//不启动事物,如果有业务逻辑要控制事物,需在业务内自行开启
				try (TraceSpan traceJb = Tracer.create("scheduleRequest", "run")) {
					message.setThread(Thread.currentThread());
					// Broadcast messages need their own task row, which handlerBroadcastMessage()
					// saves before the task id is used by begin().
					if (message.getMessageType() == MessageType.BROADCASTJOB)
					{
						handlerBroadcastMessage();
					}

					// In pigeon mode every message is tracked in RunningTasks; otherwise only
					// messages that arrived without an MQ id and are not broadcasts. dispose() in
					// the finally block removes the entry in every case.
					if (ZkConfig.isPigeon())
					{
						RunningTasks.getInstance(message.getMessageType()).put(message);
					}
					else if (message.getMessageMQId() == null && message.getMessageType() != MessageType.BROADCASTJOB)
					{
						RunningTasks.getInstance(message.getMessageType()).put(message);
					}
					ObservableModel model = new ObservableModel(message.getTenantId(), message.getAccountId(), "Client","taskSuccess", message.getMessageType());
					ObservableLogHandler.collectData(model);
					traceJb.addTag("taskId", message.getTaskId());
					// Only AbstractJobHandler instances receive the JobInfo; other MessageHandler
					// implementations see just the message.
					if (handler instanceof AbstractJobHandler)
					{
						AbstractJobHandler jobHandler = (AbstractJobHandler) handler;
						jobHandler.setJobInfo(jobInfo);
                    }
					// The thread environment and the OperationContext both carry the app id, the
					// job number as form id and the task class name as form name, for code running
					// inside the handler.
					EnvContext.thread().set("appId", jobInfo.getAppId());
					EnvContext.thread().set("formId", jobInfo.getNumber());
					EnvContext.thread().set("formname", jobInfo.getTaskClassname());
					//提供OperationContext接口取元数据的应用信息;
					OperationContext operationContext = new OperationContext();
					operationContext.setAppId(jobInfo.getAppId());
					operationContext.setFormId(jobInfo.getNumber());
					operationContext.setFormName(jobInfo.getTaskClassname());
					OperationContext.set(operationContext);
                    //检查所属计划及作业是否已删除或禁用，是则跳过执行
                    if (!checkJob(jobInfo)) {
                        return;
                    }

					// begin() asks storage to move the task to BEGIN. False means the task was
					// already handled, so taskIgnore makes the finally block skip its failure
					// report and ack, leaving only dispose().
					boolean ret = begin(message);
					if (!ret)
					{
						log.warn("Schedule*** readyTask in updateStatus DB return false,this task has been done and task will drop ,messageInfo={}",message);
						taskIgnore = true;
                        return;
                    }

					executeTask(jobInfo);

                    // This ScheduleInfo is used only by the DETECT observability events below,
                    // carrying schedule id, tenant, account and job.
                    ScheduleInfo scheduleInfo = new ScheduleInfo();
                    scheduleInfo.setId(jobInfo.getScheduleId());
                    scheduleInfo.setScheduleType(ScheduleTypeNextEnums.Detect);
                    scheduleInfo.setTenantId(message.getTenantId());
                    scheduleInfo.setAccountId(message.getAccountId());
					scheduleInfo.setJobInfo(jobInfo);
                    if (jobInfo.getJobType() == JobType.DETECT) {
                        ObservableModel model1 = new ObservableModel(message.getTenantId(), message.getAccountId(),
                                "Client", "executeTask", scheduleInfo);
                        ObservableLogHandler.collectData(model1);

                    }

					// A serial job that lost its lock sets isCancle inside executeTask(), so it
					// gets no COMPLETED; its SKIP was already sent there.
					if (!isCancle)// 未取消时才complete
					{
						complete(message);
						if (jobInfo.getJobType() == JobType.DETECT) {
                            ObservableModel model1 = new ObservableModel(message.getTenantId(), message.getAccountId(),
                                    "Client", "completeTask", scheduleInfo);
                            ObservableLogHandler.collectData(model1);
                        }
					}
					// Also reached when cancelled, so the finally block does not add the generic
					// stopped-thread failure on top of the skip.
					taskFinished = true;
                    if(jobInfo.isTaskTrace())
                        log.info("Schedule***executor task complete. taskId={} ", message.getTaskId());
                    else
                        log.debug("Schedule***executor task complete. taskId={} ", message.getTaskId());
				} catch (KDException exp) {
					if(log.isDebugEnabled())
						log.debug(JOB_PROCESSOR_ERROR+ErrorProcessUtils.buildSchErrMsg(message.getTaskId(), exp.getMessage()), exp);
                    // The error code string picks the final status; for example a handler throwing
                    // TASK_SKIP ends as SKIP with description SKIP_BY_USER instead of FAILED.
                    if (exp.getErrorCode().getCode().equals("TASK_STOPED_BY_USER")) {
						abort(message);
                    } else if (exp.getErrorCode().getCode().equals("TASK_SKIP")) {
						skip(message, "SKIP_BY_USER");
                    } else if (exp.getErrorCode().getCode().equals("TASK_TIMEOUT")) {
						timeout(message);
                    } else {
						failed(message, exp);
					}

				} catch (Exception exp) {
					if(log.isDebugEnabled())
						log.debug(JOB_PROCESSOR_ERROR+ErrorProcessUtils.buildSchErrMsg(message.getTaskId(), exp.getMessage()), exp);
					failed(message, exp);
				} catch (Throwable exp) {
					if(log.isDebugEnabled())
						log.debug(JOB_PROCESSOR_ERROR+ErrorProcessUtils.buildSchErrMsg(message.getTaskId(), exp.getMessage()), exp);
					failed(message, exp);
				} finally {
					// Runs for every outcome except a refused begin(); the failed() calls here
					// send nothing once a failure was already recorded.
					if (!taskIgnore) {
						if (isCancle)
						{
							failed(message, exception);
						}
						if (!taskFinished)
						{
							failed(message, new KDException(BosErrorCode.bOS,
									new Object[] { ResManager.loadKDString("线程或服务器异常停止", "JobProcessor_0", BOS_SCHEDULE_MESSAGE) }));
						}
						if (acker != null)
						{
							acker.ack(message.getMessageMQId());
						}
					}
					// Runs even when taskIgnore is set, so a refused task still leaves
					// RunningTasks and drops its thread reference.
					RunningTasks.getInstance(message.getMessageType()).dispose(message);
					message.setThread(null);
				}
			} finally {
				// The nested finally makes ThreadLocals.release() run even if the audit call
				// throws.
				try {
					Audit.finallyAudit();
				} finally {
					ThreadLocals.release();
				}
			}
		}

		/**
		 * Applies only to tasks fired by a scheduler with a schedule id. The plan's status is
		 * loaded from cache first; a missing object or false status sends SKIP with a specific
		 * reason and returns false. The job is checked only if the plan passed and the job id is
		 * not blank; for example an enabled plan with a deleted job gives SKIP_BY_JOB_DEL.
		 */
		private boolean checkJob(JobInfo jobInfo) {
            if (jobInfo.isFromScheduler() && StringUtils.isNotBlank(jobInfo.getScheduleId())) {
                DynamicObject schObj = ScheduleDataEntityUtils.getInvoker().loadSingleFromCache(SchEntityType.Schedule, jobInfo.getScheduleId(), "status");
                String skipMsg=null;
                if (schObj == null) {
                    isCancle = true;
                    skipMsg = String.format("The current plan has been deleted,history task skipped execution,scheduleId=%s,jobId=%s", jobInfo.getScheduleId(), jobInfo.getId());
                    skip(message, "SKIP_BY_SCH_DEL");
                } else {
                    if (!schObj.getBoolean("status")) {
                        isCancle = true;
                        skipMsg = String.format("The current plan has been disabled,history task skipped execution,scheduleId=%s,jobId=%s", jobInfo.getScheduleId(), jobInfo.getId());
                        skip(message, "SKIP_BY_SCH_DISABLE");
                    }
                }
                if (!isCancle && StringUtils.isNotBlank(jobInfo.getId())) {
                    DynamicObject jobObj = ScheduleDataEntityUtils.getInvoker().loadSingleFromCache(SchEntityType.Job, jobInfo.getId(), "status");
                    if (jobObj == null) {
                        isCancle = true;
                        skipMsg = String.format("The current job has been deleted,history task skipped execution,scheduleId=%s,jobId=%s", jobInfo.getScheduleId(), jobInfo.getId());
                        skip(message, "SKIP_BY_JOB_DEL");
                    } else {
                        if (!jobObj.getBoolean("status")) {
                            isCancle = true;
                            skipMsg = String.format("The current job has been disabled,history task skipped execution,scheduleId=%s,jobId=%s", jobInfo.getScheduleId(), jobInfo.getId());
                            skip(message, "SKIP_BY_JOB_DISABLE");
                        }
                    }
                }
                // The message is acked here because executeTask(), which normally acks, will not
                // run for a skipped task.
                if (isCancle) {
                    if (acker != null) {
                        acker.ack(message.getMessageMQId());
                    }
                    log.info("Schedule***{},taskId={},jobNumber={}", skipMsg, message.getTaskId(), jobInfo.getNumber());
                    return false;
                }

            }
            return true;
        }

        /**
         * Saves a SCHEDULED task row for the broadcast under the message's task id, writing that
         * id into both the fetched and the stored JobInfo. When retries are configured, the job's
         * execute time becomes the number of execution servers registered for the app; for example
         * three servers give 3.
         */
        private void handlerBroadcastMessage()
		{
			JobInfo jobInfo = message.fetchJobInfo();
			String taskId = message.getTaskId();
			TaskInfo taskInfo = createTaskInfo(taskId,jobInfo,message);
			message.fetchJobInfo().setTaskId(taskId);
			JobInfo jobInfos=(JobInfo)message.getJobInfo();
			jobInfos.setTaskId(taskId);
			if(jobInfos.getRetryTime()>0)
			{
				ActiveKeyValueStore activeKeyValueStore =ActiveKeyValueStore.create();
				activeKeyValueStore.initAppIdExeServerMap(jobInfo.getAppId());
				TreeMap<String, Integer> exeServerMap=activeKeyValueStore.getExeServerMap();
				jobInfos.setExecuteTime(exeServerMap.size());
			}
			message.setJobInfo(jobInfos);
			objectFactory.getTaskDao().save(taskInfo);
		}
		
		/**
		 * Keeps an existing task id unless the route mode is SHARDINGBROADCAST; then a fresh id
		 * from DB.genLongId on T_SCH_TASK always replaces it.
		 */
		private String genenateTaskId(JobInfo jobInfo)
		{
			boolean isBroadcast= jobInfo.getRouteMode()==RouteMode.SHARDINGBROADCAST;
			if(jobInfo.getTaskId() == null||isBroadcast){
				jobInfo.setTaskId(String.valueOf(DB.genLongId("T_SCH_TASK")));
			}
			return jobInfo.getTaskId();
		}
		
		public JobInfo convertMessage(MessageInfo message){
			return message.fetchJobInfo();
		}
		
         

		/**
		 * Acks before the handler runs, so acknowledgement does not wait for a long task. DETECT
		 * jobs run nothing. BIZ or REALTIME jobs that may not run concurrently either stop the
		 * earlier task (COVERBEFORETASK) or take a per-job distributed lock; every other job runs
		 * the handler directly.
		 */
		private void executeTask(JobInfo jobInfo) {
			if (acker != null) {
				acker.ack(message.getMessageMQId());
			}
			//检测任务目前不需要执行
			if(jobInfo.getJobType() == JobType.DETECT){
				return;
			}
			if ((JobType.BIZ == jobInfo.getJobType() || JobType.REALTIME == jobInfo.getJobType())&& !jobInfo.isRunConcurrently()) {
				boolean isCover= StrategyType.COVERBEFORETASK.getValue().equals(jobInfo.getStrategy());
				String jobLockKey = getJobLockKey(jobInfo);
				if(isCover)
				{
					handlerTaskCover(jobInfo, jobLockKey);
				}
				else
				{
					// try-with-resources closes the lock once handle() returns or throws, so the
					// next task of the same job can take it.
					try (DLock lock = DLock.create(jobLockKey, jobInfo.getTaskId());) {
                        //加锁超时设置为0
                        if (lock.tryLock(0L)) {
                            handler.handle(message);
                        } else {
							// Another task of the same job holds the key; this one is skipped, and
							// isCancle keeps process() from sending COMPLETED.
							isCancle = true;
							skip(message, "SKIP_RUNORDER_SERIAL");
						}
					}
				}
			}
			else
			{
				handler.handle(message);
				return;
			}

		}

		/**
		 * Builds schedule- plus the schedule id, a dash and the job id, e.g. schedule-S1-J1.
		 * SHARDINGBROADCAST appends the run server name with no separator, and SHARDINGTASK
		 * appends an underscore and the shard index, e.g. schedule-S1-J1_2, so each server or
		 * shard gets its own lock.
		 */
		public static String getJobLockKey(JobInfo jobInfo)
		{
			StringBuilder jobLockKey = new StringBuilder();
			jobLockKey.append(lockKey)
			.append(jobInfo.getScheduleId())
			.append("-")
			.append(jobInfo.getId());
			boolean isBroadcast= RouteMode.SHARDINGBROADCAST == jobInfo.getRouteMode();
			boolean isSharding = RouteMode.SHARDINGTASK == jobInfo.getRouteMode();
			if (isBroadcast) {
				String serverName = AbstractService.getRunServerName();
				jobLockKey.append(serverName);
			}
			if (isSharding) {
				jobLockKey.append("_").append(jobInfo.getShareIndex());
			}
			if(log.isDebugEnabled())
				log.debug("Schedule***{}:{},taskId={},jobNumber={}", "jobLockKey", jobLockKey,jobInfo.getTaskId(), jobInfo.getNumber());
			return jobLockKey.toString();
		}

		/**
		 * The cover strategy uses no lock: the task id cached under the same key is marked stopped
		 * through the task DAO, then this task's id replaces it before the handler runs, so the
		 * next task for the key will stop this one.
		 */
		private void handlerTaskCover(JobInfo jobInfo, String jobLockKey)
		{
			String jobInfoTaskId = jobInfo.getTaskId();
			String taskIdOld = TaskCache.getTaskId(jobLockKey);
			if (StringUtils.isNotBlank(taskIdOld))// 如果当前已经有taskId在缓存里需停止该taskId
			{
				getObjectFactory().getTaskDao().setStop(taskIdOld);
			}
			TaskCache.putTaskId(jobLockKey, jobInfoTaskId);
			handler.handle(message);
		}

		/**
		 * Unlike the other status reports, BEGIN goes through udpateStorage, and its boolean
		 * result decides whether the task runs; it also carries this instance id and the current
		 * trace id.
		 */
		private boolean begin(MessageInfo msg)
		{
			MessageInfo message = MessageCreator.createStatusMessage(msg.getTaskId(), "BEGIN", null);
			message.setTarget(ZkConfig.getExecutorServerName());
			message.setInstanceId(Instance.getInstanceId());
			message.setTraceId(TraceIdUtil.getCurrentTraceIdString());
			boolean ret = getMessageSender().udpateStorage(message);
			if (ret)
			{
				if(convertMessage(msg).isTaskTrace())
					log.info(String.format("Schedule***%s with handler- %s：%s", "begin to process message", handler.getClass().getSimpleName(), message));
				else
					log.debug(String.format("Schedule***%s with handler- %s：%s", "begin to process message", handler.getClass().getSimpleName(), message));

				ObservableModel model = new ObservableModel(msg.getTenantId(), msg.getAccountId(), "Client", "beginExecuteTask", msg);
				ObservableLogHandler.collectData(model);
			}
			return ret;
		}

		/**
		 * Sends COMPLETED, then removes workflow jobs; deleteJob() logs its errors instead of
		 * throwing, so a failed delete does not turn a completed task into a failure.
		 */
		private void complete(MessageInfo msg)
		{
			MessageInfo message = MessageCreator.createStatusMessage(msg, "COMPLETED", null);
			message.setTarget(ZkConfig.getExecutorServerName());
			getMessageSender().send(message);
			deleteJob(msg);
			ObservableModel model = new ObservableModel(msg.getTenantId(), msg.getAccountId(), "Server", "completeTaskSuccess", msg);
			ObservableLogHandler.collectData(model);
		}
		
		private void deleteJob(MessageInfo msg)
		{
			try 
			{
				// Only WorkFlowJOB messages whose job has a non-empty id have that job deleted.
				if (msg == null || msg.getMessageType() != MessageType.WorkFlowJOB)
				{
					return;
				}
				JobInfo jobInfo = msg.fetchJobInfo();
				if (jobInfo == null || StringUtils.isEmpty(jobInfo.getId()))
				{
					return;
				}
				getObjectFactory().getJobDao().delete(jobInfo.getId());
			} catch (Throwable error) {
				log.error("Schedule**deleteJob error taskid : "+msg.getTaskId(), error);
			}
		}

		/**
		 * Marks the task finished first so the finally block adds no generic failure, then reports
		 * ABORTED with ABORTED_BY_USER.
		 */
		private void abort(MessageInfo msg)
		{
			this.taskFinished=true;
			MessageInfo message = MessageCreator.createStatusMessage(msg.getTaskId(), "ABORTED","ABORTED_BY_USER", null);
			message.setTarget(ZkConfig.getExecutorServerName());
			getMessageSender().send(message);
			ObservableModel model = new ObservableModel(msg.getTenantId(), msg.getAccountId(), "Client", "abortTaskByUser", msg);
			ObservableLogHandler.collectData(model);
		}

		/**
		 * Sets taskFinished before sending so the finally block adds no generic failure;
		 * statusDesc gives the reason, e.g. SKIP_BY_JOB_DISABLE.
		 */
		private void skip(MessageInfo msg, String statusDesc)
		{
			this.taskFinished=true;
			MessageInfo message = MessageCreator.createStatusMessage(msg.getTaskId(), "SKIP", statusDesc, null);
			message.setTarget(ZkConfig.getExecutorServerName());
			getMessageSender().send(message);
			ObservableModel model = new ObservableModel(msg.getTenantId(), msg.getAccountId(), "Client", "skipTask", msg);
			ObservableLogHandler.collectData(model);
		}

		/**
		 * Public, so it can also be called from outside process(); it marks the task finished and
		 * sends TIMEOUT built from the whole message.
		 */
		public void timeout(MessageInfo msg)
		{
			this.taskFinished=true;
			MessageInfo message = MessageCreator.createStatusMessage(msg, "TIMEOUT", null);
			message.setTarget(ZkConfig.getExecutorServerName());
			getMessageSender().send(message);
			ObservableModel model = new ObservableModel(msg.getTenantId(), msg.getAccountId(), "Client", "timeoutTask", msg);
			ObservableLogHandler.collectData(model);
		}

		/**
		 * taskFinished is set even when nothing is sent. A null exp, as when a skip set isCancle
		 * without a reason, sends nothing. Otherwise it sends FAILED with the exception message,
		 * writes an error-job record, and for job types other than BIZ saves the job if its id is
		 * not yet stored.
		 */
		private void failed(MessageInfo msg, Throwable exp)
		{
			this.taskFinished=true;
			if (this.isErrorInfoWrited) {
				return;
			}
			if (exp == null) {
				return;
			}
			MessageInfo message = MessageCreator.createStatusMessage(msg, "FAILED", exp.getMessage());
			message.setTarget(ZkConfig.getExecutorServerName());
			getMessageSender().send(message);
			JobInfo jobInfo = msg.fetchJobInfo();
			ErrorJobInfo errorJobInfo = ErrorProcessUtils.buildErrorJobInfo(jobInfo, exp);
			JobDao jobDao = objectFactory.getJobDao();
			// Set before the write, so even if writeErrorJobInfo throws, a second report is still
			// blocked.
			isErrorInfoWrited = true;
			jobDao.writeErrorJobInfo(errorJobInfo);
			ObservableModel model = new ObservableModel(message.getTenantId(), message.getAccountId(), "Client", "threadPoolError", msg);
			ObservableLogHandler.collectData(model);
			// Saving the job is best effort: an exception is logged with both the original failure
			// and the save error and not rethrown.
			try {
				if (JobType.BIZ != jobInfo.getJobType() && !jobDao.isExist(jobInfo.getId())) {
					jobDao.save(jobInfo);
				}
			} catch (Exception e) {
				log.error(JOB_PROCESSOR_ERROR+ErrorProcessUtils.buildSchErrMsg(message.getTaskId(), exp.getMessage()), exp);
				log.error("Schedule***save errjobinfo error: {},taskId={},jobNumber={}", jobInfo, message.getTaskId(), jobInfo.getNumber(),e);
			}

		}

		/**
		 * Measures wall-clock time around process() and reports it with the message type as
		 * taskSuccessTime; since process() handles handler errors itself, the time is reported
		 * whatever status the task ended in.
		 */
		@Override
		public Boolean call() throws Exception {
			long beginJobTime = System.currentTimeMillis();
			caughtException();
			process();

			// 处理完成时间
			long endJobTime = System.currentTimeMillis();

			//处理时间
			long taskSuccessTime = endJobTime - beginJobTime;
			Map<String, Object> taskSuccessMap = new HashMap<>(2);
			taskSuccessMap.put("time", taskSuccessTime);
			taskSuccessMap.put("messageType", message.getMessageType());
			ObservableModel model = new ObservableModel(message.getTenantId(), message.getAccountId(), "Client", "taskSuccessTime", taskSuccessMap);
			ObservableLogHandler.collectData(model);
			Thread.currentThread().setUncaughtExceptionHandler(null);
			return true;

		}

		@Override
		public void run() {
			long beginJobTime = System.currentTimeMillis();
			caughtException();
			process();

			// 处理完成时间
			long endJobTime = System.currentTimeMillis();

			//处理时间
			long taskSuccessTime = endJobTime - beginJobTime;
			Map<String, Object> taskSuccessMap = new HashMap<>(2);
			taskSuccessMap.put("time", taskSuccessTime);
			taskSuccessMap.put("messageType", message.getMessageType());
			ObservableModel model = new ObservableModel(message.getTenantId(), message.getAccountId(), "Client", "taskSuccessTime", taskSuccessMap);
			ObservableLogHandler.collectData(model);
			Thread.currentThread().setUncaughtExceptionHandler(null);

		}
		
		/**
		 * Builds a fresh task row: status SCHEDULED, dispatch time now, zero progress, run time
		 * and end time, run at the message's target; a blank canStop becomes FALSE.
		 */
		private TaskInfo createTaskInfo(String taskId, JobInfo jobInfo, MessageInfo message)
		{
			TaskInfo taskInfo = new TaskInfo();
			taskInfo.setId(taskId);
			taskInfo.setData(null);
			taskInfo.setDispachTime(System.currentTimeMillis());
			taskInfo.setEndTime(0L);
			taskInfo.setJobId((jobInfo.getId()));
			taskInfo.setScheduleId((jobInfo.getScheduleId()));
			taskInfo.setProgress(0);
			taskInfo.setRunAt(message.getTarget());
			taskInfo.setRunTime(0L);
			taskInfo.setStatus("SCHEDULED");
			taskInfo.setTimeOut(jobInfo.getTimeout());
			taskInfo.setRetryTime(jobInfo.getRetryTime());
			taskInfo.setGroupId(jobInfo.getGroupId());
			taskInfo.setRouteMode(String.valueOf(jobInfo.getRouteMode()));
			taskInfo.setCanStop(StringUtils.isBlank(jobInfo.getCanStop())?Boolean.FALSE:jobInfo.getCanStop());
			taskInfo.setJobType(jobInfo.getJobType());
			taskInfo.setAppid(jobInfo.getAppId());
			taskInfo.setScheduleTime(jobInfo.getScheduleTime());
			return taskInfo;

		}
	}
