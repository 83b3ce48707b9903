package uk.ac.ic.doc.automed.util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Named parameters of a run (keys such as "qproc.query.id"), with typed getters that accept the
 * value as set or as its text (parameters that came in a message are text). Remote parameters are
 * kept apart: a peer sets them for the peer it sends the parameters to, which pops them.
 */
public class RuntimeParameters implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	/**
	 * Not final, because clone() replaces both maps.
	 */
	private HashMap params = new HashMap();
	private HashMap remoteParams = new HashMap();

	public RuntimeParameters() {
	}

	/** New parameters holding the entries of the map (the values are not copied). */
	public static RuntimeParameters shallowCopy(Map content) {
		RuntimeParameters rp = new RuntimeParameters();
		// Null content gives empty parameters.
		if (content != null)
			rp.params.putAll(content);
		return rp;
	}

	/**
	 * A copy holding the same values (not copied themselves), less the parameters named in
	 * exclude, which the caller sets anew.
	 */
	public RuntimeParameters shallowCopy(String[] exclude) {
		// clone() gives the copy its own maps, so removing the excluded names leaves this object
		// untouched.
		RuntimeParameters rp = (RuntimeParameters) clone();
		for (int i = 0; exclude != null && i < exclude.length; i++) {
			rp.params.remove(exclude[i]);
			rp.remoteParams.remove(exclude[i]);
		}
		return rp;
	}

	/** A copy with its own parameter maps; the values are shared. */
	public Object clone() {
		try {
			RuntimeParameters rp = (RuntimeParameters) super.clone();
			// super.clone() shares the maps; new maps keep the copy's changes apart. The values
			// stay shared.
			rp.params = new HashMap(params);
			rp.remoteParams = new HashMap(remoteParams);
			return rp;
		} catch (CloneNotSupportedException e) {
			// Cannot happen, since this class implements Cloneable.
			throw new InternalError(e.toString());
		}
	}

	public synchronized void setParameter(String name, Object value) {
		params.put(name, value);
	}

	public synchronized Object getParameter(String name) {
		return params.get(name);
	}

	public synchronized boolean hasParam(String name) {
		return params.containsKey(name);
	}

	/** The parameters themselves (not a copy). */
	public Map getParameterMap() {
		// Changes made through this map bypass the lock that the setters take.
		return params;
	}

	public String getStringParameter(String name) {
		Object v = getParameter(name);
		return (v == null) ? null : v.toString();
	}

	/** 0 when the parameter is not set. */
	public int getIntParameter(String name) {
		Object v = getParameter(name);
		if (v instanceof Number)
			return ((Number) v).intValue();
		// Text is trimmed, so " 42 " gives 42. Text that is not an integer throws
		// NumberFormatException. A Number is truncated: 3.7 gives 3.
		return (v == null) ? 0 : Integer.parseInt(v.toString().trim());
	}

	/** 0 when the parameter is not set. */
	public long getLongParameter(String name) {
		Object v = getParameter(name);
		if (v instanceof Number)
			return ((Number) v).longValue();
		return (v == null) ? 0L : Long.parseLong(v.toString().trim());
	}

	/** True when the parameter is Boolean.TRUE or the text "true" (in any case). */
	public boolean getBooleanParameter(String name) {
		Object v = getParameter(name);
		if (v instanceof Boolean)
			return ((Boolean) v).booleanValue();
		// Any other text, such as "yes" or "1", gives false.
		return (v != null) && Boolean.valueOf(v.toString().trim()).booleanValue();
	}

	public synchronized void setRemoteParameter(String name, Object value) {
		remoteParams.put(name, value);
	}

	/** Returns the remote parameter and removes it, or null when it is not set. */
	public synchronized Object popRemoteParameter(String name) {
		// A second pop of the same name gives null.
		return remoteParams.remove(name);
	}
}
