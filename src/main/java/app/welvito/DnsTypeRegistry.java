/*
 * Translates between numeric DNS record types and names registered at runtime, both one at a time
 * and for comma-separated lists held as a BitSet. Unknown types fall back to the configured
 * default name. Unknown names are dropped from sets or mapped to 0.
 */
package app.welvito;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

import admin.AppConfig;
import app.file.StringUtil;

public class DnsTypeRegistry {

	private static DnsTypeRegistry instance = null;
	private AppConfig settings = null;
	private Map<Integer, String> namesByType = null;
	private Map<String, Integer> typesByName = null;

	private DnsTypeRegistry() {
		settings = AppConfig.getInstance();
		namesByType = new HashMap<>();
		typesByName = new HashMap<>();
	}

	public static DnsTypeRegistry getInstance() {
		if (instance == null) {
			instance = new DnsTypeRegistry();
		}
		return instance;
	}

	public void clear() {
		namesByType.clear();
		typesByName.clear();
	}

	public void register(int type, String name) {
		namesByType.put(type, name);
		// Registering a name again under a new number overwrites the name lookup, but the old
		// number still maps to that name.
		typesByName.put(name, type);
	}

	public String toTypeNames(BitSet typeSet) {
		if (typeSet == null || typeSet.isEmpty()) {
			return settings.getDefaultTypeName();
		}
		StringBuilder out = new StringBuilder();
		// Example: with 1 registered as A and 28 as AAAA, a set with bits 1, 5 and 28 gives
		// A,AAAA, because unregistered bits are skipped. If no bit is registered, the default name
		// is returned.
		for (int type = typeSet.nextSetBit(0); type >= 0; type = typeSet.nextSetBit(type + 1)) {
			String name = namesByType.get(type);
			if (name != null) {
				if (out.length() > 0) out.append(',');
				out.append(name);
			}
		}
		if (out.length() == 0) {
			return settings.getDefaultTypeName();
		}
		return out.toString();
	}

	public BitSet toBitSet(String types) {
		BitSet out = new BitSet();
		if (StringUtil.isBlank(types)) return out;
		String[] temp = types.split(",");
		for (String s : temp) {
			s = s.trim();
			Integer type = typesByName.get(s);
			if (type != null) out.set(type);
		}
		return out;
	}

	public String nameOf(int type) {
		String name = namesByType.get(type);
		return StringUtil.isBlank(name) ? settings.getDefaultTypeName() : name;
	}

	public int typeOf(String name) {
		Integer type = typesByName.get(name);
		return type == null ? 0 : type;
	}
}
