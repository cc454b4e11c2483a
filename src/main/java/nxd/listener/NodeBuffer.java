/*
 * Collects text lines from several threads in a list capped at 10000 entries and hands them over
 * in batches through drain, which copies and empties the list under the same lock.
 */
package nxd.listener;

import java.util.ArrayList;
import java.util.List;

class NodeBuffer {

	final NodeTalkie talkie;
	private List<String> lines;
	private final int maxSize;

	public NodeBuffer(final NodeTalkie talkie) {

		this.talkie = talkie;

		lines = null;
		maxSize = 10000;
		lines = new ArrayList<String>();
	}

	public synchronized void add(final String line) {

		// Once the list is full, further lines are logged and discarded rather than stored.
		if (lines.size() >= maxSize) {
			talkie.logger
			         .error("NodeTalkie.NodeBuffer.add, MAX_BUF_SIZE exceeded!");
			return;
		}

		lines.add(line);
	}

	public synchronized List<String> drain() {

		final List<String> remoteLines = new ArrayList<String>();
		remoteLines.addAll(lines);
		lines.clear();

		return remoteLines;
	}

	public synchronized boolean isEmpty() {
		return lines.isEmpty();
	}

	public synchronized void clear() {
		lines.clear();
	}
}
