package app.welvito;

/**
 * Per-user counter. bytes holds the remainder below 1 MiB.
 */
class UserActEntry {
	public String name;
	public long bandwidthMb;
	public long bytes;
	public boolean overQuota;
	final NodeInfo owner;
	
	public UserActEntry(NodeInfo uad, String name){
		this.owner = uad;
		this.name = null;
		this.bandwidthMb = 0L;
		this.bytes = 0L;
		this.overQuota = false;
		
		this.name = name;
	}
	
	// Add bytes
	public synchronized void addBytes(long bytes){
		this.bytes += bytes;
		// Rolls over at most one MB per call and only strictly above 1,048,576. For example,
		// 1,048,000 + 600 gives 1 MB with 24 bytes left.
		if(this.bytes > (1024L * 1024L)){
			this.bandwidthMb += 1L;
			this.bytes -= (1024L * 1024L);
		}
	}


	// ToString
	@Override
	public String toString() {
		return "UserAct{name=" + name + ", bwdtConsumed=" + bandwidthMb + ", bytes=" + bytes + ", isBwdtOver=" + overQuota + '}';
	}
}
