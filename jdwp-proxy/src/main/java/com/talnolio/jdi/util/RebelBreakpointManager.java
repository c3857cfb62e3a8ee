/*
 * Tracks breakpoint requests made through the proxy and can recreate the VM requests for one
 * declaring type on demand. Each registered request gets a RequestInfo that records its filters,
 * suspend policy and enabled flag, and pushes every later change to the derived requests it owns.
 * resubmitBreakpoints deletes a type's registered and derived requests, then builds new derived
 * requests from the same line numbers for the enabled ones. originalRequest maps each derived
 * request back to its registered request. All three maps are synchronized, and requestsByType is
 * also locked explicitly whenever one of its lists changes.
 */
package com.talnolio.jdi.util;

import com.talnolio.api.jdi.AbsentInformationException;
import com.talnolio.api.jdi.InternalException;
import com.talnolio.api.jdi.Location;
import com.talnolio.api.jdi.ObjectReference;
import com.talnolio.api.jdi.ReferenceType;
import com.talnolio.api.jdi.ThreadReference;
import com.talnolio.api.jdi.request.BreakpointRequest;
import com.talnolio.api.jdi.request.EventRequest;
import com.talnolio.jdi.util.log.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RebelBreakpointManager {

	/**
	 * Each setter stores its value and applies it to every current derived request; addRequest
	 * replays the stored history onto a new one, so a derived request added late gets the same
	 * settings as one added early.
	 */
	static class RequestInfo {
		List<ObjectReference> instanceFilters = new ArrayList<ObjectReference>(1);
		List<ThreadReference> threadFilters = new ArrayList<ThreadReference>(1);
		List<Integer> countFilters = new ArrayList<Integer>(1);
		/**
		 * Starts false, and resubmitBreakpoints recreates only requests whose flag is true at that
		 * moment.
		 */
		boolean enabled = false;
		int suspendPolicy;
		List<BreakpointRequest> ourRequests = new ArrayList<BreakpointRequest>(1);

		public void addInstanceFilter(ObjectReference or) {
			instanceFilters.add(or);
			for (BreakpointRequest req : ourRequests) {
				req.addInstanceFilter(or);
			}
		}

		public void addThreadFilter(ThreadReference tr) {
			threadFilters.add(tr);
			for (BreakpointRequest req : ourRequests) {
				req.addThreadFilter(tr);
			}
		}

		public void addCountFilter(int count) {
			countFilters.add(count);
			for (BreakpointRequest req : ourRequests) {
				req.addCountFilter(count);
			}
		}

		public void setEnabled(boolean val) {
			enabled = val;
			for (BreakpointRequest req : ourRequests) {
				req.setEnabled(val);
			}
		}

		public void setSuspendPolicy(int policy) {
			suspendPolicy = policy;
			for (BreakpointRequest req : ourRequests) {
				req.setSuspendPolicy(policy);
			}
		}

		/**
		 * Filters are applied first, then the suspend policy, and the enabled state last, so the
		 * request is enabled only once it is fully configured.
		 */
		public void addRequest(BreakpointRequest req) {
			ourRequests.add(req);
			for (ObjectReference val : instanceFilters) {
				req.addInstanceFilter(val);
			}
			for (ThreadReference val : threadFilters) {
				req.addThreadFilter(val);
			}
			for (int val : countFilters) {
				req.addCountFilter(val);
			}
			req.setSuspendPolicy(suspendPolicy);
			req.setEnabled(enabled);
		}
	}

	private final static Logger log = Logger.getLogger("breakpoint");

	private final VirtualMachineCustomization vm;

	/**
	 * Registered request to its settings; only requests accepted by createBreakpointRequest have
	 * an entry, and every per-request setter below does nothing for the rest.
	 */
	private Map<BreakpointRequest, RequestInfo> requestInfo = Collections.synchronizedMap(new HashMap<BreakpointRequest, RequestInfo>());

	/**
	 * Derived request to the registered request it was created for; entries are removed whenever
	 * the derived request is deleted.
	 */
	private Map<BreakpointRequest, BreakpointRequest> originalRequest = Collections.synchronizedMap(new HashMap<BreakpointRequest, BreakpointRequest>());

	/**
	 * Declaring type to the registered requests located in it; each registered request is added to
	 * exactly one list.
	 */
	private Map<ReferenceType, Collection<BreakpointRequest>> requestsByType = Collections.synchronizedMap(new HashMap<ReferenceType, Collection<BreakpointRequest>>());

	public RebelBreakpointManager(VirtualMachineCustomization vm) {
		this.vm = vm;
	}

	/**
	 * Returns without registering when breakpoint handling is switched off. Requests in versioned
	 * classes get no RequestInfo either, so later filter, enable and delete calls for them have no
	 * effect here.
	 */
	public void createBreakpointRequest(BreakpointRequest req) {

		if (!Configuration.getInstance().handleBreakpoints()) {
			return;
		}

		Location loc = req.location();
		ReferenceType rt = loc.declaringType();
		boolean isRebelType = vm.isReloadableType(rt);
		if (log.isEnabled()) {
			log.log("create " + loc + " " + rt.name() + "#" + loc.method().name() + " " + isRebelType);
		}

		if (!RebelConventions.isVersionedClassName(rt.name())) { // ignore requests for versioned classes
			requestInfo.put(req, new RequestInfo());
			synchronized (requestsByType) {
				Collection<BreakpointRequest> requests = requestsByType.get(rt);
				// The list is created under the requestsByType lock, so two concurrent creations
				// for the same type share a single list.
				if (requests == null) {
					requests = new ArrayList<BreakpointRequest>(1);
					requestsByType.put(rt, requests);
				}
				requests.add(req);
			}
		}
	}

	/**
	 * Works in two passes: every old request for the type, registered and derived, is deleted
	 * before any new one is made. Disabled requests keep their RequestInfo but are left with no
	 * derived requests.
	 */
	public void resubmitBreakpoints(ReferenceType rt) {
		Collection<BreakpointRequest> requests = requestsByType.get(rt);
		if (requests == null) {
			return;
		}
		for (BreakpointRequest req : requests) {
			delete(req);
			RequestInfo ri = getRequestInfo(req);
			if (ri != null) {
				for (BreakpointRequest br : ri.ourRequests) {
					delete(br);
					originalRequest.remove(br);
				}
				ri.ourRequests.clear();
			}
		}
		for (BreakpointRequest req : requests) {
			RequestInfo ri = getRequestInfo(req);
			if (ri != null && ri.enabled) {
				recreateBreakpoint(req, ri);
			}
		}
	}

	/**
	 * InternalException is swallowed, so one failed deletion does not stop the loop in
	 * resubmitBreakpoints.
	 */
	private void delete(BreakpointRequest req) {
		try {
			vm.getVirtualMachine().eventRequestManager().deleteEventRequest(req);
		} catch (InternalException e) {
		}
	}

	/**
	 * Takes the line number of the old request and asks its declaring type for every location on
	 * that line, creating one derived request per location. For example, a line with two locations
	 * yields two derived requests, both mapping back to req. If the type has no line information,
	 * the exception is swallowed and nothing is created.
	 */
	private void recreateBreakpoint(BreakpointRequest req, RequestInfo ri) {
		Location loc = req.location();
		try {
			List<Location> locations = loc.declaringType().locationsOfLine(loc.lineNumber());
			for (Location newLoc : locations) {
				BreakpointRequest newReq = vm.getVirtualMachine().eventRequestManager().createBreakpointRequest(newLoc);
				ri.addRequest(newReq);
				originalRequest.put(newReq, req);
				if (log.isEnabled()) {
					log.log("resubmit " + loc + " " + loc.declaringType().name() + "#" + loc.method().name());
				}
			}
		} catch (AbsentInformationException e) {
		}
	}

	/**
	 * Returns null for anything that is not a derived request, including the registered requests
	 * themselves.
	 */
	public EventRequest originalBreakpointRequest(EventRequest req) {
		return originalRequest.get(req);
	}

	/**
	 * Only derived requests are deleted in the VM here; the registered request is dropped from the
	 * bookkeeping but not deleted. Requests that were never registered return at once.
	 */
	private void deleteBreakpointRequest(BreakpointRequest req) {

		RequestInfo ri = requestInfo.remove(req);
		if (ri == null) {
			return;
		}

		if (log.isEnabled()) {
			Location loc = req.location();
			ReferenceType rt = loc.declaringType();
			log.log("delete request " + loc + " " + rt.name() + "#" + loc.method().name());
		}

		for (BreakpointRequest r : ri.ourRequests) {
			try {
				vm.getVirtualMachine().eventRequestManager().deleteEventRequest(r);
			} catch (InternalException e) {
			}
			originalRequest.remove(r);
		}

		synchronized (requestsByType) {
			for (Collection<BreakpointRequest> requests : requestsByType.values()) {
				// Each request sits in only one type's list, so the search stops at the first
				// removal.
				if (requests.remove(req)) {
					break;
				}
			}
		}
	}

	/**
	 * Clears bookkeeping only; no request in the VM is deleted.
	 */
	public void deleteAll() {
		requestInfo.clear();
		originalRequest.clear();
		requestsByType.clear();
	}

	public void deleteEventRequest(EventRequest er) {
		if (er instanceof BreakpointRequest) {
			deleteBreakpointRequest((BreakpointRequest) er);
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

	public void addInstanceFilter(BreakpointRequest req, ObjectReference or) {
		RequestInfo ri = getRequestInfo(req);
		if (ri != null) {
			ri.addInstanceFilter(or);
		}
	}

	public void addThreadFilter(BreakpointRequest req, ThreadReference tr) {
		RequestInfo ri = getRequestInfo(req);
		if (ri != null) {
			ri.addThreadFilter(tr);
		}
	}

	public void addCountFilter(BreakpointRequest req, int count) {
		RequestInfo ri = getRequestInfo(req);
		if (ri != null) {
			ri.addCountFilter(count);
		}
	}

	public void disable(BreakpointRequest req) {
		setEnabled(req, false);
	}

	public void enable(BreakpointRequest req) {
		setEnabled(req, true);
	}

	public void setEnabled(BreakpointRequest req, boolean val) {
		RequestInfo ri = getRequestInfo(req);
		if (ri != null) {
			ri.setEnabled(val);
		}
	}

	public void setSuspendPolicy(BreakpointRequest req, int policy) {
		RequestInfo ri = getRequestInfo(req);
		if (ri != null) {
			ri.setSuspendPolicy(policy);
		}
	}

	private RequestInfo getRequestInfo(BreakpointRequest req) {
		return requestInfo.get(req);
	}

}
