/*
 * Tracks class prepare requests made through the proxy. For each plain class-name filter, it
 * installs a derived request that matches versioned copies of that class. Each registered request
 * has a RequestInfo that records its filters and suspend policy and forwards later changes to its
 * derived requests. originalRequest maps each derived request back to its registered one, and
 * filterOurClassPrepareRequest uses that map to hide derived requests from request lists. Patterns
 * that start or end with '*' are kept as ordinary filters and mark the request as wildcard
 * instead.
 */
package com.talnolio.jdi.util;

import com.talnolio.api.jdi.ReferenceType;
import com.talnolio.api.jdi.request.ClassPrepareRequest;
import com.talnolio.api.jdi.request.EventRequest;
import com.talnolio.jdi.util.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RebelClassPrepareManager {

	static class RequestInfo {
		List<String> classExclusionFilters = new ArrayList<String>(1);
		List<String> classFilters = new ArrayList<String>(1);
		List<ReferenceType> classTypeFilters = new ArrayList<ReferenceType>(1);
		List<String> sourceNamePatternFilters = new ArrayList<String>(1);
		boolean enabled = false;
		/**
		 * Set once a derived request exists; before that, setEnabled only records the flag.
		 */
		boolean mayEnable = false;
		int suspendPolicy;
		List<ClassPrepareRequest> ourRequests = new ArrayList<ClassPrepareRequest>(1);

		public void addClassExclusionFilter(String classPattern) {
			classExclusionFilters.add(classPattern);
			for (ClassPrepareRequest req : ourRequests) {
				req.addClassExclusionFilter(classPattern);
			}
		}

		public void addClassFilter(String classPattern) {
			classFilters.add(classPattern);
			for (ClassPrepareRequest req : ourRequests) {
				req.addClassFilter(classPattern);
			}
		}

		public void addClassFilter(ReferenceType rt) {
			classTypeFilters.add(rt);
			for (ClassPrepareRequest req : ourRequests) {
				req.addClassFilter(rt);
			}
		}

		public void addSourceNameFilter(String sourceNamePattern) {
			sourceNamePatternFilters.add(sourceNamePattern);
			for (ClassPrepareRequest req : ourRequests) {
				req.addSourceNameFilter(sourceNamePattern);
			}
		}

		public void setEnabled(boolean val) {
			enabled = val;
			if (!mayEnable) {
				return;
			}
			for (ClassPrepareRequest req : ourRequests) {
				// For derived requests that suspend, the property is set to true before their
				// enabled state changes; with SUSPEND_NONE it is left untouched.
				if (this.suspendPolicy != EventRequest.SUSPEND_NONE) {
					req.putProperty(RebelConstants.DISABLE_WHEN_INVOKING_METHOD, true);
				}
				req.setEnabled(val);
			}
		}

		public void setSuspendPolicy(int policy) {
			suspendPolicy = policy;
			for (ClassPrepareRequest req : ourRequests) {
				req.setSuspendPolicy(policy);
			}
		}

		/**
		 * Replays the recorded filters and suspend policy but not the enabled flag, so a derived
		 * request changes state only through setEnabled.
		 */
		public void addRequest(ClassPrepareRequest req) {
			ourRequests.add(req);
			for (String s : classExclusionFilters) {
				req.addClassExclusionFilter(s);
			}
			for (String s : classFilters) {
				req.addClassFilter(s);
			}
			for (ReferenceType rt : classTypeFilters) {
				req.addClassFilter(rt);
			}
			for (String s : sourceNamePatternFilters) {
				req.addSourceNameFilter(s);
			}
			req.setSuspendPolicy(suspendPolicy);
		}

		void mayEnable() {
			mayEnable = true;
		}

	}

	private final static Logger log = Logger.getLogger("classprepare");

	private final VirtualMachineCustomization vm;

	/**
	 * Registered request to its settings; only requests accepted by createClassPrepareRequest have
	 * an entry, and the setters ignore all others.
	 */
	private Map<ClassPrepareRequest, RequestInfo> requestInfo = Collections.synchronizedMap(new HashMap<ClassPrepareRequest, RequestInfo>());

	private Map<ClassPrepareRequest, ClassPrepareRequest> originalRequest = Collections.synchronizedMap(new HashMap<ClassPrepareRequest, ClassPrepareRequest>());

	/**
	 * Registered requests that received at least one pattern starting or ending with '*'.
	 */
	private Set<ClassPrepareRequest> wildcardRequest = Collections.synchronizedSet(new HashSet<ClassPrepareRequest>());

	public RebelClassPrepareManager(VirtualMachineCustomization vm) {
		this.vm = vm;
	}

	/**
	 * Nothing is sent to the VM here; derived requests appear only when addClassFilter receives a
	 * plain pattern.
	 */
	public void createClassPrepareRequest(ClassPrepareRequest req) {

		if (!Configuration.getInstance().handleBreakpoints()) {
			return;
		}

		requestInfo.put(req, new RequestInfo());
	}

	public EventRequest originalClassPrepareRequest(EventRequest req) {
		return originalRequest.get(req);
	}

	public boolean isWildcardRequest(EventRequest req) {
		return wildcardRequest.contains(req);
	}

	/**
	 * Deletes the derived requests in the VM and forgets them, but the registered request itself
	 * is not deleted here; exceptions from the VM are not caught.
	 */
	private void deleteClassPrepareRequest(ClassPrepareRequest req) {

		RequestInfo ri = requestInfo.remove(req);
		if (ri == null) {
			return;
		}
		for (ClassPrepareRequest r : ri.ourRequests) {
			vm.getVirtualMachine().eventRequestManager().deleteEventRequest(r);
			originalRequest.remove(r);
		}
		wildcardRequest.remove(req);
	}

	/**
	 * Keeps the input order and drops derived requests; for example, [a, d, b] where d is derived
	 * yields [a, b].
	 */
	public List<ClassPrepareRequest> filterOurClassPrepareRequest(List<ClassPrepareRequest> requests) {
		List<ClassPrepareRequest> result = new ArrayList<ClassPrepareRequest>();
		for (ClassPrepareRequest cpr : requests) {
			if (!originalRequest.containsKey(cpr)) {
				result.add(cpr);
			}
		}
		return result;
	}

	public void deleteEventRequest(EventRequest er) {
		if (er instanceof ClassPrepareRequest) {
			deleteClassPrepareRequest((ClassPrepareRequest) er);
		}
	}

	public void deleteEventRequests(List<? extends EventRequest> requests) {
		if (requests == null) {
			return;
		}
		for (EventRequest er : requests) {
			deleteEventRequest(er);
		}
	}

	public void addClassExclusionFilter(ClassPrepareRequest req, String classPattern) {
		RequestInfo ri = getRequestInfo(req);
		if (ri != null) {
			ri.addClassExclusionFilter(classPattern);
		}
	}

	public void addClassFilter(ClassPrepareRequest req, ReferenceType rt) {
		RequestInfo ri = getRequestInfo(req);
		if (ri != null) {
			ri.addClassFilter(rt);
		}
	}

	public void addClassFilter(ClassPrepareRequest req, String classPattern) {
		RequestInfo ri = getRequestInfo(req);
		if (ri != null) {

			// Example: "com.x.*" or "*Test" is recorded on req and marks it as wildcard.
			// "com.x.Foo" is not recorded on req at all; instead a derived request with filter
			// "com.x.Foo$$M$*" is created.
			if (classPattern.startsWith("*") || classPattern.endsWith("*")) {
				ri.addClassFilter(classPattern);
				wildcardRequest.add(req);
			} else {
				// also watch for versioned copies of the class
				addRequest(ri, req, classPattern + RebelConstants.VERSIONED_NAME_INSERT + "*");
			}

		}
	}

	/**
	 * Each call adds one more derived request, so two plain filters yield two derived requests.
	 * Each one carries every filter recorded so far, followed by its own versioned pattern.
	 */
	private void addRequest(RequestInfo ri, ClassPrepareRequest req, String classPattern) {
		ClassPrepareRequest newReq = vm.getVirtualMachine().eventRequestManager().createClassPrepareRequest();
		ri.addRequest(newReq);
		originalRequest.put(newReq, req);
		newReq.addClassFilter(classPattern);
		ri.mayEnable();
		if (log.isEnabled()) {
			log.log("submit additional request for " + classPattern);
		}
	}

	public void addSourceNameFilter(ClassPrepareRequest req, String sourceNamePattern) {
		RequestInfo ri = getRequestInfo(req);
		if (ri != null) {
			ri.addSourceNameFilter(sourceNamePattern);
		}
	}

	public void disable(ClassPrepareRequest req) {
		setEnabled(req, false);
	}

	public void enable(ClassPrepareRequest req) {
		setEnabled(req, true);
	}

	public void setEnabled(ClassPrepareRequest req, boolean val) {
		RequestInfo ri = getRequestInfo(req);
		if (ri != null) {
			ri.setEnabled(val);
		}
	}

	public void setSuspendPolicy(ClassPrepareRequest req, int policy) {
		RequestInfo ri = getRequestInfo(req);
		if (ri != null) {
			ri.setSuspendPolicy(policy);
		}
	}

	private RequestInfo getRequestInfo(ClassPrepareRequest req) {
		return requestInfo.get(req);
	}

}
