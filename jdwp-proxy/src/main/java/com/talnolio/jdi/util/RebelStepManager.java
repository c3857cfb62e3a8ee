/*
 * Redirects debugger stepping around rebel code. A step may land on, or start from, a location
 * whose line number or class marks it as such; the manager then swaps it for its own line-step
 * request of a chosen depth and keeps stepping until an ordinary location is reached.
 * handleStepRequest and handleStepEvent create these replacement requests, record in two maps the
 * link between the client's request and its active replacement, and mark the thread as stepping.
 * Exclusion filters recorded through addClassExclusionFilter are copied onto replacements.
 * deleteEventRequest tears down the replacement, the filters and the thread mark together.
 */
package com.talnolio.jdi.util;

import com.talnolio.api.jdi.IncompatibleThreadStateException;
import com.talnolio.api.jdi.Location;
import com.talnolio.api.jdi.ThreadReference;
import com.talnolio.api.jdi.event.StepEvent;
import com.talnolio.api.jdi.request.EventRequest;
import com.talnolio.api.jdi.request.EventRequestManager;
import com.talnolio.api.jdi.request.InvalidRequestStateException;
import com.talnolio.api.jdi.request.StepRequest;
import com.talnolio.jdi.util.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps JRebel specific step requests.
 *
 */
public class RebelStepManager {

	private static final Logger log = Logger.getLogger("step");

	/**
	 * Request property naming the step kind to resume once the rebel location is left;
	 * handleStepEvent carries it from one replacement to the next unless the chain is ending.
	 */
	private static final String REBEL_LAST_STEP = "REBEL_LAST_STEP";

	/**
	 * Maps each replacement request to the client's request it stands for; handleStepEvent uses a
	 * hit here to tell its own intermediate requests from the client's.
	 */
	private final Map<StepRequest, StepRequest> originalRequest = Collections.synchronizedMap(new HashMap<>());

	/**
	 * Reverse map from the client's request to its current replacement, so deleting the client's
	 * request can delete the replacement too.
	 */
	private final Map<StepRequest, StepRequest> ourRequest = Collections.synchronizedMap(new HashMap<>());

	/**
	 * Exclusion filters registered per client request, keyed by that request rather than by any
	 * replacement.
	 */
	private Map<StepRequest, RequestInfo> requestInfo = Collections.synchronizedMap(new HashMap<>());

	// threads are tracked by their unique id instead of keeping references to them
	private final Set<Long> steppingThreads = Collections.synchronizedSet(new HashSet<>());

	private final VirtualMachineCustomization vm;

	public RebelStepManager(VirtualMachineCustomization vm) {
		super();
		this.vm = vm;
	}

	public EventRequest originalRequest(EventRequest request) {
		return originalRequest.get(request);
	}

	/**
	 * A null thread, or a failing uniqueID lookup, counts as not stepping.
	 */
	public boolean isStepping(ThreadReference thread) {
		if(thread == null) {
			return false; // should never happen
		}
		try {
			return steppingThreads.contains(thread.uniqueID());
		} catch(Exception e) {
			// should happen only for dead objects
			return false;
		}
	}

	private void markStepping(ThreadReference thread) {
		if(thread == null) {
			return; // should never happen
		}
		try {
			steppingThreads.add(thread.uniqueID());
		} catch(Exception e) {
			// should happen only for dead objects
		}
	}

	private void unmarkStepping(ThreadReference thread) {
		if(thread == null) {
			return; // should never happen
		}
		try {
			steppingThreads.remove(thread.uniqueID());
		} catch(Exception e) {
			// should happen only for dead objects
		}
	}

	/**
	 * STEP_INTO_SAME and STEP_OUT2 reuse the JDI depths of STEP_INTO and STEP_OUT; separate
	 * constants let handleStepEvent add a class filter for the former and schedule a follow-up
	 * step into for the latter.
	 */
	enum StepKind {
		STEP_INTO(StepRequest.STEP_INTO), STEP_INTO_SAME(StepRequest.STEP_INTO), STEP_OVER(StepRequest.STEP_OVER), STEP_OUT(StepRequest.STEP_OUT),
		STEP_OUT2(StepRequest.STEP_OUT);

		int depth;

		StepKind(int depth) {
			this.depth = depth;
		}

		/**
		 * Maps only the three plain depths, so the two variant kinds are never returned, and any
		 * other depth throws.
		 */
		static StepKind fromDepth(int depth) {
			switch(depth) {
				case StepRequest.STEP_INTO:
					return STEP_INTO;
				case StepRequest.STEP_OVER:
					return STEP_OVER;
				case StepRequest.STEP_OUT:
					return STEP_OUT;
				default:
					throw new IllegalArgumentException("unexpected step depth: " + depth);
			}
		}
	}



	/**
	 * Returns true when a follow-up replacement request was issued for this event, false when no
	 * further step is issued. Example: a step out lands on a plain line while the request carries
	 * REBEL_LAST_STEP = STEP_INTO; that kind drives one more step, lastRequest is true so the
	 * property is not passed on, and the next plain stop returns false.
	 */
	public boolean handleStepEvent(StepEvent event) {
		if(!Configuration.getInstance().handleStepping()) {
			return false;
		}

		StepRequest request = (StepRequest)event.request();
		Location loc = event.location();
		String className = loc.method().declaringType().name();

		// The location decides first; only a plain location falls back to the kind stored on the
		// request, or to a step out when the stop is inside an indy forwarding frame reached from
		// a rebel line.
		StepKind stepKind = getStepKindForLocation(loc, request.depth());
		boolean lastRequest = false;
		if(stepKind == null) {
			stepKind = (StepKind)request.getProperty(REBEL_LAST_STEP);
			// lastRequest becomes true both when the stored kind is used and when no kind is found
			// at all; only in the indy case does it stay false, so the stored kind travels on.
			if(stepKind == null && StackFrameUtil.isIndyForwardingFrame(request.thread(), loc)) {
				stepKind = (request.depth() == StepRequest.STEP_OUT) ? StepKind.STEP_OUT : StepKind.STEP_OUT2;
			} else {
				lastRequest = true;
			}
		}

		if(stepKind != null) {
			if(log.isEnabled()) {
				log.log("submit next request " + stepKind + " from " + event.location() + " " + event.location().method());
			}
			try {
				// The old request is disabled before a new one is created on the same thread; it
				// may already be invalid, which is harmless here.
				request.disable();
			} catch(InvalidRequestStateException e) {
				// intentionally ignored
			}

			EventRequestManager emr = vm.getVirtualMachine().eventRequestManager();
			StepRequest newRequest = emr.createStepRequest(event.thread(), StepRequest.STEP_LINE, stepKind.depth);
			newRequest.setSuspendPolicy(request.suspendPolicy());

			if(stepKind == StepKind.STEP_INTO_SAME) {
				newRequest.addClassFilter(RebelConventions.originalClassName(className) + "*");
			}

			// If this request is not a replacement it is the client's own and stays in place;
			// otherwise the intermediate replacement is deleted and the client's request is found
			// through it.
			StepRequest origin = originalRequest.remove(request);
			if(origin == null) {
				origin = (StepRequest)event.request();
			} else {
				emr.deleteEventRequest(request);
			}

			// After stepping out of rebel code the next plain stop should step into once more, so
			// STEP_INTO is stored here and copied onto the new request below.
			if(stepKind == StepKind.STEP_OUT2) {
				request.putProperty(REBEL_LAST_STEP, StepKind.STEP_INTO);
			}

			if(!lastRequest) {
				newRequest.putProperty(REBEL_LAST_STEP, request.getProperty(REBEL_LAST_STEP));
			}

			RequestInfo ri = getRequestInfo(origin);
			// Exclusion filters are not applied to step-out replacements.
			if(ri != null && stepKind.depth != StepRequest.STEP_OUT) {
				for(String name : ri.classExclusionFilters) {
					newRequest.addClassExclusionFilter(name);
				}
			}

			// ourRequest keeps only the newest replacement per client request; the previous
			// intermediate one was deleted above.
			originalRequest.put(newRequest, origin);
			ourRequest.put(origin, newRequest);
			markStepping(event.thread());

			newRequest.enable();

			return true;
		}

		unmarkStepping(event.thread());
		return false;
	}

	/**
	 * We need more naive behaviour than our step event handler maintains.
	 */
	public StepRequest handleStepRequest(StepRequest request) {
		// Decides from the thread's top frame whether a new step request needs a replacement;
		// returns null, leaving the client's request as it is, when handling is off, for step-out
		// requests, or when the top frame is ordinary. The client's request itself is not disabled
		// here.
		if(!Configuration.getInstance().handleStepping()) {
			return null;
		}
		if(request.depth() == StepRequest.STEP_OUT) {
			return null;
		}
		ThreadReference tr = request.thread();
		Location loc;
		try {
			// frame(0) requires a suspended thread; otherwise no replacement is made.
			loc = tr.frame(0).location();
		} catch(IncompatibleThreadStateException e) {
			return null;
		}
		int lineNumber = loc.lineNumber();
		String className = loc.method().declaringType().name();

		StepKind stepKind = getStepKindForLocation(loc, request.depth());

		if(stepKind != null) {
			if(log.isEnabled()) {
				log.log("replace original request " + stepKind + " from " + loc + " " + loc.method());
			}

			EventRequestManager emr = vm.getVirtualMachine().eventRequestManager();
			StepRequest newRequest = emr.createStepRequest(tr, StepRequest.STEP_LINE, stepKind.depth);
			newRequest.setSuspendPolicy(request.suspendPolicy());

			if(lineNumber == RebelConstants.LINE_STEP_INTO_SAME_TYPE) {
				newRequest.addClassFilter(RebelConventions.originalClassName(className) + "*");
			}

			// Stores the client's requested depth so handleStepEvent resumes it once the rebel
			// location is left, e.g. a STEP_OVER request resumes as STEP_OVER.
			newRequest.putProperty(REBEL_LAST_STEP, StepKind.fromDepth(request.depth()));

			originalRequest.put(newRequest, request);
			ourRequest.put(request, newRequest);
			markStepping(tr);

			newRequest.enable();

			return newRequest;
		}

		return null;
	}

	/**
	 * Special line numbers from RebelConstants decide first. Next comes the range 50001–50003 in
	 * versioned classes or static initializers, then the listed class name prefixes (only when
	 * preventSteppingToRebelCode is on), then rebel method names; an ordinary location gives null.
	 * Example: a step over landing in a class under a listed prefix gives STEP_OUT2, while a step
	 * out there stays STEP_OUT.
	 */
	private StepKind getStepKindForLocation(Location loc, int stepDepth) {
		int lineNumber = loc.lineNumber();
		String className = loc.method().declaringType().name();

		StepKind stepKind = null;
		switch(lineNumber) {
			case RebelConstants.LINE_STEP_INTO:
				stepKind = StepKind.STEP_INTO;
			break;
			case RebelConstants.LINE_STEP_OVER:
				stepKind = StepKind.STEP_OVER;
			break;
			case RebelConstants.LINE_STEP_OUT:
				stepKind = StepKind.STEP_OUT;
			break;
			case RebelConstants.LINE_STEP_INTO_SAME_TYPE:
				stepKind = StepKind.STEP_INTO_SAME;
			break;
			case RebelConstants.LINE_STEP_OUT2:
				stepKind = StepKind.STEP_OUT2;
			break;
			default:
				break;
		}
		if(stepKind != null) {
			return stepKind;
		}
		if((RebelConventions.isVersionedClassName(className) || RebelConventions.isStaticInitializer(loc.method().name())) && lineNumber >= 50001
				&& lineNumber <= 50003) {
			// step into initialization of redefined classes that required initialization of versioned class (or for initialization of rebel class itself)
			stepKind = StepKind.STEP_INTO;
		} else if(Configuration.getInstance().preventSteppingToRebelCode() && (className.startsWith("com.talnolio.javarebel")
				|| className.startsWith("com.talnolio.jrebel") || className.startsWith("org.zeroturnaround.javarebel")
				|| className.startsWith("org.zeroturnaround.jrebel") || className.startsWith("com.talnolio.reload"))) {
			// simulate manual step return via filters
			if(stepDepth == StepRequest.STEP_OUT) {
				stepKind = StepKind.STEP_OUT;
			} else {
				stepKind = StepKind.STEP_OUT2;
			}
		} else if(RebelConventions.isRebelMethodName(loc.method().name())) {
			// step out of rebel methods
			stepKind = StepKind.STEP_OUT2;
		}
		return stepKind;
	}

	/**
	 * Takes the client's request; its replacement is deleted from the VM and both map entries are
	 * removed.
	 */
	private void deleteStepRequest(StepRequest sr) {
		EventRequest er = ourRequest.remove(sr);
		if(er != null) {
			vm.getVirtualMachine().eventRequestManager().deleteEventRequest(er);
			originalRequest.remove(er);
		}
		requestInfo.remove(sr);
		// sr.thread() can itself throw, so the call is guarded beyond the checks inside
		// unmarkStepping.
		try {
			unmarkStepping(sr.thread());
		} catch(Exception e) {
			// e.g. InvalidThreadStateException, NPE, etc
		}
	}

	/**
	 * Non-step requests need no cleanup here.
	 */
	public void deleteEventRequest(EventRequest er) {
		if(er instanceof StepRequest) {
			deleteStepRequest((StepRequest)er);
		}
	}

	public void deleteEventRequests(List<? extends EventRequest> requests) {
		if(requests == null) {
			return;
		}
		for(EventRequest er : requests) {
			deleteEventRequest(er);
		}
	}

	private RequestInfo getRequestInfo(StepRequest req) {
		return requestInfo.get(req);
	}

	private RequestInfo getOrCreateRequestInfo(StepRequest req) {
		RequestInfo ri = requestInfo.get(req);
		if(ri == null) {
			ri = new RequestInfo();
			requestInfo.put(req, ri);
		}
		return ri;
	}

	/**
	 * Records a filter so that handleStepEvent can copy it onto later replacements of this
	 * request.
	 */
	public void addClassExclusionFilter(StepRequest req, String name) {
		RequestInfo ri = getOrCreateRequestInfo(req);
		if(ri != null) {
			ri.addClassExclusionFilter(name);
		}
	}

	static class RequestInfo {

		List<String> classExclusionFilters = new ArrayList<>();

		void addClassExclusionFilter(String name) {
			classExclusionFilters.add(name);
		}
	}

}
