package kd.bos.schedule.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.NetworkInterface;

import org.apache.curator.test.TestingServer;
import org.junit.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.api.TaskStatusConstant;
import kd.bos.schedule.dao.dbImpl.DbJobDao;
import kd.bos.schedule.dao.dbImpl.DbTaskDAO;
import kd.bos.schedule.message.JobProcessorTest;
import kd.bos.schedule.message.mq.MQHelper;
import kd.bos.schedule.server.ScheduleService;
import kd.bos.schedule.next.observable.ExeMachineObservableInfo;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.zk.ActiveKeyValueStore;
import kd.bos.schedule.zk.ZkConfig;

public class ScheduleExecutorTest {

    @Test
    public void publishedJobMessageRunsAndCompletesItsTask() throws Exception {
        String server = System.getProperty("Schedule.zk.server");
        try (TestingServer zookeeper = new TestingServer(true)) {
            System.setProperty("Schedule.zk.server", zookeeper.getConnectString());
            ScheduleExecutor.start();
            ScheduleService.start();
            assertTrue(ActiveKeyValueStore.create().getChildren(ZkConfig.getExecutorServerPath())
                    .contains(ZkConfig.getExecutorServerName()));
            InetAddress host = InetAddress.getByName(ZkConfig.getExecutorServerName().split(":")[0]);
            assertTrue(NetworkInterface.getByInetAddress(host) != null && !host.isLoopbackAddress());

            JobInfo job = new JobInfo();
            job.setTaskClassname(JobProcessorTest.CodeHandler.class.getName());
            job.setRunByLang(kd.bos.lang.Lang.from("zh_CN"));
            new DbJobDao().save(job);
            TaskInfo task = new TaskInfo();
            task.setId(String.valueOf(DB.genLongId("T_SCH_TASK")));
            task.setJobId(job.getId());
            task.setJobType(job.getJobType());
            task.setStatus(TaskStatusConstant.SCHEDULED);
            DbTaskDAO taskDao = new DbTaskDAO();
            taskDao.save(task);
            job.setTaskId(task.getId());
            MessageInfo message = new MessageInfo();
            message.setTaskId(task.getId());
            message.setMessageType(MessageType.BIZJOB);
            message.setJobInfo(job);
            MQHelper.getJobMessagePulisher(message).publish(SerializationUtils.toJsonString(message));

            for (int i = 0; i < 200 && !TaskStatusConstant.isEnd(taskDao.get(task.getId()).getStatus()); i++) {
                Thread.sleep(100);
            }
            TaskInfo done = taskDao.get(task.getId());
            assertEquals("COMPLETED", done.getStatus());
            assertEquals(100, done.getProgress());
            assertEquals(ZkConfig.getExecutorServerName(), done.getRunAt());
            assertTrue(ExeMachineObservableInfo.inQueueOneMin.get() > 0 && ExeMachineObservableInfo.outQueueOneMin.get() > 0);
        } finally {
            if (server == null) {
                System.clearProperty("Schedule.zk.server");
            } else {
                System.setProperty("Schedule.zk.server", server);
            }
        }
    }
}
