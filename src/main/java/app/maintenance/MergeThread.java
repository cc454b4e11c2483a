package app.maintenance;

import nxd.data.ActiveThreadData;

/**
 * Runs one blocklist merge of merger; refuses to start while getActiveThread reports another
 * active thread, and calls finish only after merge returns.
 */
class MergeThread extends Thread {
	
	final BlocklistMerger merger;
	
	final int blocklistId;
	
	MergeThread(BlocklistMerger merger, int blocklistId) {
		this.merger = merger;
		this.blocklistId = blocklistId;
	}
	
	@Override
	public void run() {
		ActiveThreadData data = merger.getActiveThread();
		if (data != null) {
			merger.log.error("BlocklistUpdate.merge, We already have an active thread working on {} from {}.", data.url, data.getStime());
			return;
		}
		merger.merge(this.blocklistId);
		merger.finish();
	}

}
