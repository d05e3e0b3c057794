/*
 * Serializable holder for a session's origin: a map from parent to local session ids, the root
 * host, and that host's home. The setters store the given references as they are, null included.
 */
package com.oracle.glcm.patch.auto.db.framework.session;

import java.io.Serializable;
import java.util.Map;

public class SessionOriginStore implements Serializable {

	private static final long serialVersionUID = 1L;

	// stores associated sessionids
	private Map<String, String> localSessionMap;

	// stores the root host
	private String rootHost;

	// stores the home for the root host
	private String rootHome;

	public Map<String, String> getLocalSessionMap() {
		return localSessionMap;
	}

	public void setLocalSessionMap(Map<String, String> localSessionMap) {
		this.localSessionMap = localSessionMap;
	}

	public String getRootHost() {
		return rootHost;
	}

	public void setRootHost(String rootHost) {
		this.rootHost = rootHost;
	}

	public String getRootHome() {
		return rootHome;
	}

	public void setRootHome(String rootHome) {
		this.rootHome = rootHome;
	}

	/**
	 * Puts each field on its own line; a null field prints as the text null, as
	 * StringBuffer.append does for null references.
	 */
	public String toString() {
		return new StringBuffer("\n RootHost : ").append(rootHost)
				.append("\n RootHome : ")
				.append(rootHome)
				.append("\n SessionMap<ParentSessionId:LocalSessionId>:")
				.append(localSessionMap).toString();
	}

}
