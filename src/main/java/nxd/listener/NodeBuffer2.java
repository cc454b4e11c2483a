package nxd.listener;

import java.util.ArrayList;
import java.util.List;

class NodeBuffer2 {
    private List<String> entries = null;
    private final int MAX_SIZE = 10000;

    final UdpTalkie owner;

    public NodeBuffer2(UdpTalkie owner) {
        this.owner = owner;
        entries = new ArrayList<>();
    }

    synchronized public void add(String line) {
        if (entries.size() >= MAX_SIZE) {
            owner.logger.error("UdpTalkie.NodeBuffer.add, MAX_BUF_SIZE exceeded!");
        } else {
            entries.add(line);
        }
    }

    synchronized public List<String> drain() {
        List<String> lines = new ArrayList<>();
        lines.addAll(entries);
        entries.clear();
        return lines;
    }

    synchronized public boolean isEmpty() {
        return entries.isEmpty();
    }

    synchronized public void clear() {
        entries.clear();
    }
}
