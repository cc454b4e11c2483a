package app.maintenance;

import nxd.data.ActiveThreadData;

/**
 * Runs one merge pass for blocklistUpdate; refuses to start while getActiveThread reports another
 * active thread, and calls finish only after merge returns.
 */
class MergeThread extends Thread {
	
	final BlocklistMerger blocklistUpdate;
	
	final int threadIndex;
	
	MergeThread(BlocklistMerger blocklistUpdate, int threadIndex) {
		this.blocklistUpdate = blocklistUpdate;
		this.threadIndex = threadIndex;
	}
	
	@Override
	public void run() {
		ActiveThreadData data = blocklistUpdate.getActiveThread();
		if (data != null) {
			blocklistUpdate.log.error("BlocklistUpdate.merge, We already have an active thread working on {} from {}.", data.url, data.getStime());
			return;
		}
		blocklistUpdate.merge(this.threadIndex);
		blocklistUpdate.finish();
	}

}
