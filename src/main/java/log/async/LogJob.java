package log.async;

/**
 * One queued unit of work: payload is a Session or a String key, chosen by opType.
 */
class LogJob {

    final LogWriter owner;


    public LogJob(LogWriter owner, Object payload, int opType) {
        this.owner = owner;
        this.payload = null;
        this.opType = 0;

        this.payload = payload;
        this.opType = opType;
    }


    public Object payload;
    public int opType;

}
