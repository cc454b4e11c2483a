/*
 * Runs as a single background thread that drains a bounded queue of jobs and dispatches each to
 * DbWriter. Callers on other threads add record, key and signal jobs through the enqueue and
 * signal methods and return at once. writeRecordNow, fetchRecord and logFlow skip the queue and
 * call DbWriter on the caller's thread. Construction starts DbWriter, but this thread must be
 * started by whoever obtains the instance, or queued jobs are never processed.
 */
package log.async;

import java.util.concurrent.ArrayBlockingQueue;

import nxd.filter.Session;
import nettrack.net.netflow.Flow;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Singleton that queues log jobs and hands them to the DbWriter one at a time

public class LogWriter extends Thread {

    private static LogWriter instance = null;
    private Logger logger = null;
    private DbWriter dbWriter = null;

    private ArrayBlockingQueue< LogJob > jobQueue = null;
    /**
     * When 10000 jobs are waiting, add throws instead of blocking. The catch blocks log the
     * failure with the queue size, and that job is lost.
     */
    private final int queueCapacity = 10000;
    /**
     * These codes tag each LogJob so run can pick the DbWriter call. Being final with constant
     * initialisers lets them serve as case labels.
     */
    private final int addRecordOp = 1;
    private final int addKeyOp = 2;
    private final int signalRecordOp = 3;
    private final int signalKeyOp = 4;


    /**
     * DbWriter is started here, before the job queue exists.
     */
    private LogWriter() {
        logger = LoggerFactory.getLogger(this.getClass());

        dbWriter = DbWriter.getInstance();
        dbWriter.start();

        logger.info("LFLF, LogWriter started.");

        jobQueue = new ArrayBlockingQueue<LogJob>(queueCapacity);
    }


    /**
     * Creates the writer on the first call and returns the same one afterwards. Calling this does
     * not start the thread.
     */
    public static LogWriter getInstance() {
        if (instance == null) {
            instance = new LogWriter();
        }
        return instance;
    }


    public void enqueueRecord(Session session) {

        try {
            jobQueue.add(new LogJob(this, session, addRecordOp));
        } catch (Exception e) {
            logger.error("LogFacade.add1, {}", e.toString());
            logger.error("LogFacade.add1, jobQueue.size() = {}.", jobQueue.size());
        }
    }

    public void enqueueKey(String key) {

        try {
            jobQueue.add(new LogJob(this, key, addKeyOp));
        } catch (Exception e) {
            logger.error("LogFacade.add2, {}", e.toString());
            logger.error("LogFacade.add2, jobQueue.size() = {}.", jobQueue.size());
        }
    }

    /**
     * Passes the record straight to DbWriter on the calling thread, so it is not ordered with
     * queued jobs.
     */
    public void writeRecordNow(Session session) {
        dbWriter.writeRecordNow(session);
    }

    public Session fetchRecord(Session session) {
        return dbWriter.fetchRecord(session);
    }

    public void signalRecord(Session session) {
        try {
            logger.debug("LogFacade.addSignal1, {}", session.getKey());
            jobQueue.add(new LogJob(this, session, signalRecordOp));
        } catch (Exception e) {
            logger.error("LogFacade.addSignal1, {}", e.toString());
            logger.error("LogFacade.addSignal1, jobQueue.size() = {}.", jobQueue.size());
        }
    }

    public void signalKey(String key) {
        try {
            logger.debug("LogFacade.addSignal2, {}", key);
            jobQueue.add(new LogJob(this, key, signalKeyOp));
        } catch (Exception e) {
            logger.error("LogFacade.addSignal2, {}", e.toString());
            logger.error("LogFacade.addSignal2, jobQueue.size() = {}.", jobQueue.size());
        }
    }


    public void logFlow(Flow flow) {
        dbWriter.logFlow(flow);
    }


    @Override
    public void run() {
        while (true) {
            try {
                // take blocks until a job is available, so the loop idles instead of spinning.
                LogJob job = jobQueue.take();
                // An opType outside the four codes matches no case and is dropped silently.
                switch (job.opType) {

                    case addRecordOp:
                        dbWriter.insertRecord((Session)job.payload);
                        break;

                    case addKeyOp:
                        dbWriter.insertKey((String)job.payload);
                        break;

                    case signalRecordOp:
                        dbWriter.signalRecord((Session)job.payload);
                        break;

                    case signalKeyOp:
                        // A key signal is handled by writing the key, not by a separate signal
                        // call.
                        dbWriter.writeKey((String)job.payload);
                        break;
                }
                continue;
            }
            catch (Exception e) {
                logger.error("LogFacade.run, {}", e.toString());
            }
        }
    }

}
