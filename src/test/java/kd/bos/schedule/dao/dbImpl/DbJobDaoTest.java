package kd.bos.schedule.dao.dbImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.lang.Lang;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;

public class DbJobDaoTest {

    private final DbJobDao dao = new DbJobDao();

    @Test
    public void saveFillsDefaultsThatGetReadsBack() {
        JobInfo job = new JobInfo();
        job.setTaskClassname("demo.Handler");
        job.setRunByLang(Lang.from("zh_CN"));
        assertTrue(dao.save(job));

        JobInfo read = dao.get(job.getId());
        assertEquals(job.getId(), read.getId());
        assertEquals(JobType.BIZ, read.getJobType());
        assertEquals(100L, read.getRunByUserId());
        assertTrue(read.getNumber().startsWith("JOB"));
        assertEquals("demo.Handler", read.getTaskClassname());
        assertEquals("自动生成", read.getlName().get("zh_CN"));
    }
}
