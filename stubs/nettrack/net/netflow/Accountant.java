// Stand-in for nettrack.net.netflow.Accountant (NetTrack NetFlow library, not served by any registry):
// receives every flow a V5FlowHandler accepts.
package nettrack.net.netflow;

public interface Accountant {
	void account(Flow flow);
}
