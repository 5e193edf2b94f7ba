/*
 * Every node of the tree shares this attribute map keyed by Object, so enum keys and string keys
 * such as LOAD_PROFILE live side by side.
 */
package de.pelvera.stuttgart.weldanor2.datastructure;

import java.util.HashMap;
import java.util.Map;

/**
 * Common base of model, building, part and zone: the gml id and a map of attributes.
 */
public abstract class WeldaNorObject {
	private final String gmlId;
	private final Map<Object, Object> attributes = new HashMap<>();

	protected WeldaNorObject(String gmlId) {
		this.gmlId = gmlId;
	}

	public String getGmlId() {
		return gmlId;
	}

	/** The value stored under key, or null; the caller names the type it expects. */
	@SuppressWarnings("unchecked")
	public <T> T getAttribute(Object key) {
		// A value read as the wrong type fails with ClassCastException where the caller assigns
		// it, not here.
		return (T) attributes.get(key);
	}

	public void setAttribute(Object key, Object value) {
		attributes.put(key, value);
	}
}
