package kd.bos.schedule.api;

/**
 * Storage of jobs and of their error records.
 */
public interface JobDao {

    boolean isExist(String jobId);

    boolean delete(String jobId);

    boolean save(JobInfo jobInfo);

    void writeErrorJobInfo(ErrorJobInfo errorJobInfo);
}
