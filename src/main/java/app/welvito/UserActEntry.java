/*
 * Holds one user's traffic tally and quota flag for the owning NodeInfo, which creates entries on
 * first use and reads their fields directly. addBytes is synchronized, so concurrent updates to
 * the remainder and the MB count happen one at a time.
 */
package app.welvito;

class UserActEntry {
	public String name;
	public long bandwidthMb;
	public long bytes;
	public boolean overQuota;
	final NodeInfo owner;
	
	public UserActEntry(NodeInfo owner, String name){
		this.owner = owner;
		this.name = null;
		this.bandwidthMb = 0L;
		this.bytes = 0L;
		this.overQuota = false;
		
		this.name = name;
	}
	
	// Add bytes
	public synchronized void addBytes(long bytes){
		this.bytes += bytes;
		// Carries every whole MB. For example, 1,048,000 + 600 gives 1 MB with 24 bytes left.
		this.bandwidthMb += this.bytes / (1024L * 1024L);
		this.bytes %= (1024L * 1024L);
	}


	// ToString
	@Override
	public String toString() {
		return "UserAct{name=" + name + ", bwdtConsumed=" + bandwidthMb + ", bytes=" + bytes + ", isBwdtOver=" + overQuota + '}';
	}
}
