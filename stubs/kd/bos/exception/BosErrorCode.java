// Stand-in for the host platform's common error codes.
package kd.bos.exception;

public class BosErrorCode {

    public static final ErrorCode sQL = new ErrorCode("bos.sql", "SQL error: %s");
    public static final ErrorCode bOS = new ErrorCode("bos.bos", "Platform error: %s");
    public static final ErrorCode configZookeepConfig = new ErrorCode("bos.configZookeepConfig", "ZooKeeper configuration error: %s");
}
