/*
 * Contract for a line-based request and reply connection that TalkUtil's helpers drive.
 */
package nxd.listener;

public interface TalkChannel {
	public abstract boolean open();

	public abstract void close();

	public abstract boolean sendLine(final String line);

	public abstract String readLine();

	public boolean login(String ip, String user);

	public boolean isAvailable();
}
