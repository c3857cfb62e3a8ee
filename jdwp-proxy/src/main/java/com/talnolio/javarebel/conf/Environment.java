/*
 * Immutable holder for one resolved environment: its name plus headless, API and web endpoint
 * URLs. The constructor is package-private, so instances come from same-package code, and callers
 * only read them through getters.
 */
package com.talnolio.javarebel.conf;

public class Environment {
	
	private final String name;
	private final String headlessUrl;
	private final String apiUrl;
	private final String zeroturnaroundComUrl;

	Environment(String name, String headlessUrl, String apiUrl, String zeroturnaroundComUrl) {
		this.name = name;
		this.headlessUrl = headlessUrl;
		this.apiUrl = apiUrl;
		this.zeroturnaroundComUrl = zeroturnaroundComUrl;
	}

	public String getName() {
		return name;
	}

	public String getHeadlessUrl() {
		return headlessUrl;
	}

	public String getZeroturnaroundComUrl() {
		return zeroturnaroundComUrl;
	}

	public String getApiUrl() {
		return apiUrl;
	}

}
