package admin;

import nxd.filter.RequestWorker;
import app.file.StringUtil;

class UncaughtHandler2 implements Thread.UncaughtExceptionHandler {
  final Main app;

  UncaughtHandler2(Main app) {
    this.app = app;
  }

  @Override
  public void uncaughtException(Thread t, Throwable e) {
    app.logger.error("MHRuE, {}, {}", t.getName(), e.toString());
    app.logger.debug(StringUtil.getStackTrace((Exception)e));
    app.logger.info("MHRuE, Starting a new request handler for replacing a dead one.");

    RequestWorker w = new nxd.filter.RequestWorker(++app.workerCount, app.requestDispatcher);
    w.setUncaughtExceptionHandler(new UncaughtHandler2(app));
    w.start();
    app.workers.add(w);
  }
}
