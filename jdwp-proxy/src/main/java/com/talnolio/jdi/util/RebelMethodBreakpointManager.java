package com.talnolio.jdi.util;

import com.talnolio.api.jdi.ObjectReference;
import com.talnolio.api.jdi.ReferenceType;
import com.talnolio.api.jdi.ThreadReference;
import com.talnolio.api.jdi.request.EventRequest;
import com.talnolio.api.jdi.request.EventRequestManager;
import com.talnolio.api.jdi.request.MethodEntryRequest;
import com.talnolio.api.jdi.request.MethodExitRequest;
import com.talnolio.jdi.util.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tracks IDE method entry and exit requests and mirrors them with requests of the proxy's own
 * event request manager, whose events are reported under the IDE's request (findOriginalRequest).
 * The IDE's request itself stays in the target; a request with an exact class pattern "a.B" gets a
 * mirror for "a.B$$M$*" that also catches versioned copies of the class. A delayed method entry
 * request is taken out of the target and replaced by a mirror that only undelay enables.
 */
public class RebelMethodBreakpointManager {

	/**
	 * A filter the IDE set, replayed onto each mirror in the IDE's order. versioned tells whether
	 * exact class patterns are to match the versioned copies instead.
	 */
	private interface Filter {
		void apply(EventRequest mirror, boolean versioned);
	}

	private static class RequestInfo {
		final List<Filter> filters = new ArrayList<Filter>(2);
		final List<EventRequest> mirrors = new ArrayList<EventRequest>(1);
		boolean hasExactClassPattern;
		int suspendPolicy;
		boolean enabled;
		/** True from enable until undelay for the delayed request; its mirrors stay disabled. */
		boolean delayed;
	}

	private final static Logger log = Logger.getLogger("breakpoint");

	/**
	 * When set, ZTEventRequestInterceptor clears it and puts the next IDE method entry request that
	 * gets extra exclusion filters into delayedMethodEntryRequest.
	 */
	public volatile boolean delayNextMethodEntryRequest;

	/**
	 * The request to hold back; RebelEventManager clears it and passes it to undelay once the
	 * rebel-heartbeat-thread starts.
	 */
	public volatile MethodEntryRequest delayedMethodEntryRequest;

	private final VirtualMachineCustomization vm;

	private final Map<EventRequest, RequestInfo> requestInfo = Collections.synchronizedMap(new HashMap<EventRequest, RequestInfo>());

	private final Map<EventRequest, EventRequest> originalRequest = Collections.synchronizedMap(new HashMap<EventRequest, EventRequest>());

	public RebelMethodBreakpointManager(VirtualMachineCustomization vm) {
		this.vm = vm;
	}

	public void createMethodEntryRequest(MethodEntryRequest req) {
		track(req);
	}

	public void createMethodExitRequest(MethodExitRequest req) {
		track(req);
	}

	private void track(EventRequest req) {
		if (Configuration.getInstance().handleBreakpoints()) {
			requestInfo.put(req, new RequestInfo());
		}
	}

	/**
	 * The IDE request a mirror stands for; null for any other request.
	 */
	public EventRequest findOriginalRequest(EventRequest req) {
		return originalRequest.get(req);
	}

	public void setSuspendPolicy(EventRequest req, int policy) {
		RequestInfo ri = requestInfo.get(req);
		if (ri != null) {
			ri.suspendPolicy = policy;
		}
	}

	public void addCountFilter(EventRequest req, int count) {
		record(req, (r, versioned) -> r.addCountFilter(count));
	}

	public void addThreadFilter(EventRequest req, ThreadReference thread) {
		record(req, (r, versioned) -> {
			if (r instanceof MethodEntryRequest) {
				((MethodEntryRequest) r).addThreadFilter(thread);
			} else {
				((MethodExitRequest) r).addThreadFilter(thread);
			}
		});
	}

	public void addInstanceFilter(EventRequest req, ObjectReference instance) {
		record(req, (r, versioned) -> {
			if (r instanceof MethodEntryRequest) {
				((MethodEntryRequest) r).addInstanceFilter(instance);
			} else {
				((MethodExitRequest) r).addInstanceFilter(instance);
			}
		});
	}

	public void addClassFilter(EventRequest req, ReferenceType refType) {
		record(req, (r, versioned) -> {
			if (r instanceof MethodEntryRequest) {
				((MethodEntryRequest) r).addClassFilter(refType);
			} else {
				((MethodExitRequest) r).addClassFilter(refType);
			}
		});
	}

	public void addClassFilter(EventRequest req, String classPattern) {
		// Like RebelClassPrepareManager, a pattern not starting or ending with "*" names one class.
		boolean exact = !classPattern.startsWith("*") && !classPattern.endsWith("*");
		RequestInfo ri = record(req, (r, versioned) -> {
			String pattern = exact && versioned ? classPattern + RebelConstants.VERSIONED_NAME_INSERT + "*" : classPattern;
			if (r instanceof MethodEntryRequest) {
				((MethodEntryRequest) r).addClassFilter(pattern);
			} else {
				((MethodExitRequest) r).addClassFilter(pattern);
			}
		});
		if (ri != null && exact) {
			ri.hasExactClassPattern = true;
		}
	}

	public void addClassExclusionFilter(EventRequest req, String classPattern) {
		record(req, (r, versioned) -> {
			if (r instanceof MethodEntryRequest) {
				((MethodEntryRequest) r).addClassExclusionFilter(classPattern);
			} else {
				((MethodExitRequest) r).addClassExclusionFilter(classPattern);
			}
		});
	}

	private RequestInfo record(EventRequest req, Filter filter) {
		RequestInfo ri = requestInfo.get(req);
		if (ri != null) {
			ri.filters.add(filter);
		}
		return ri;
	}

	/**
	 * Called once the target has accepted the IDE's request, after all its filters were given, so
	 * the mirrors are made here.
	 */
	public synchronized void enable(EventRequest req) {
		RequestInfo ri = requestInfo.get(req);
		if (ri == null) {
			return;
		}
		ri.enabled = true;
		if (req == delayedMethodEntryRequest) {
			ri.delayed = true;
			if (log.isEnabled()) {
				log.log("delay " + req);
			}
			// Cleared in the target; an equal mirror stands in for it once undelayed.
			req.disable();
			addMirror(req, ri, false);
		}
		if (ri.hasExactClassPattern) {
			addMirror(req, ri, true);
		}
	}

	private void addMirror(EventRequest req, RequestInfo ri, boolean versioned) {
		EventRequestManager erm = vm.getVirtualMachine().eventRequestManager();
		EventRequest mirror = req instanceof MethodEntryRequest ? erm.createMethodEntryRequest() : erm.createMethodExitRequest();
		for (Filter f : ri.filters) {
			f.apply(mirror, versioned);
		}
		mirror.setSuspendPolicy(ri.suspendPolicy);
		ri.mirrors.add(mirror);
		originalRequest.put(mirror, req);
		mirror.setEnabled(ri.enabled && !ri.delayed);
	}

	/**
	 * Enables the mirrors of a delayed request.
	 */
	public synchronized void undelay(MethodEntryRequest req) {
		RequestInfo ri = requestInfo.get(req);
		if (ri != null && ri.delayed) {
			ri.delayed = false;
			setMirrorsEnabled(ri);
		}
	}

	public synchronized void disable(EventRequest req) {
		RequestInfo ri = requestInfo.get(req);
		if (ri != null) {
			ri.enabled = false;
			setMirrorsEnabled(ri);
		}
	}

	private static void setMirrorsEnabled(RequestInfo ri) {
		for (EventRequest mirror : ri.mirrors) {
			mirror.setEnabled(ri.enabled && !ri.delayed);
		}
	}

	/**
	 * Deletes the mirrors in the target; the IDE's own request is deleted by the caller.
	 */
	public synchronized void deleteEventRequest(EventRequest req) {
		RequestInfo ri = requestInfo.remove(req);
		if (ri == null) {
			return;
		}
		for (EventRequest mirror : ri.mirrors) {
			vm.getVirtualMachine().eventRequestManager().deleteEventRequest(mirror);
			originalRequest.remove(mirror);
		}
	}

	/**
	 * ClearAllBreakpoints clears breakpoint requests only, so method entry and exit requests and
	 * their mirrors stay as they are.
	 */
	public void allBreakpointsDeleted() {
	}
}
