package admin;

import nettrack.net.netflow.Accountant;
import nettrack.net.netflow.Flow;

/**
 * Hands each NetFlow v5 flow accepted by the V5FlowHandler (only the configured router) to the
 * log writer, which stores it in the netflow table with the user of its client IP.
 */
class FlowAccountant implements Accountant {
	final Main app;

	FlowAccountant(Main app) {
		this.app = app;
	}

	/**
	 * Called once per flow the handler accepts; no filtering happens here.
	 */
	@Override
	public void account(Flow flow) {
		app.logFacade.logFlow(flow);
	}
}
