/*
 * Replaces a request worker that died with an uncaught exception. It logs the error, then starts a
 * new RequestWorker with the next worker number and the same dispatcher. The new worker gets its
 * own handler of this type, so it is replaced in turn if it dies, and is added to app.workers.
 */
package admin;

import nxd.filter.RequestWorker;
import app.file.StringUtil;

class WorkerExceptionHandler implements Thread.UncaughtExceptionHandler {
  final Main app;

  WorkerExceptionHandler(Main app) {
    this.app = app;
  }

  @Override
  public void uncaughtException(Thread t, Throwable e) {
    app.logger.error("MHRuE, {}, {}", t.getName(), e.toString());
    app.logger.debug(StringUtil.getStackTrace(e));
    app.logger.info("MHRuE, Starting a new request handler for replacing a dead one.");

    RequestWorker w = new RequestWorker(++app.workerCount, app.requestDispatcher);
    w.setUncaughtExceptionHandler(new WorkerExceptionHandler(app));
    w.start();
    app.workers.add(w);
  }
}
