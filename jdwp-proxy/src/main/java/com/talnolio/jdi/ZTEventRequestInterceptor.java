/*
 * Keeps a local model of a debugger's event requests in step with the JDWP EventRequest commands
 * that pass through the proxy. For a Set command, interceptCommand reads the event kind, suspend
 * policy and modifiers, builds a matching local request and hands it to the breakpoint, step,
 * class prepare or method breakpoint manager, sometimes rewriting the request packet's data before
 * it goes on. The new request waits in the shared context map, and interceptResponse later takes
 * it out, copies in the ID from the VM's reply and enables it, so the two calls must see the same
 * map. Clear and ClearAllBreakpoints remove requests locally, and IDs handed out for unusable
 * breakpoint locations are answered without the VM.
 */
package com.talnolio.jdi;

import com.talnolio.api.jdi.request.BreakpointRequest;
import com.talnolio.api.jdi.request.ClassPrepareRequest;
import com.talnolio.api.jdi.request.ClassUnloadRequest;
import com.talnolio.api.jdi.request.EventRequest;
import com.talnolio.api.jdi.request.MethodEntryRequest;
import com.talnolio.api.jdi.request.MethodExitRequest;
import com.talnolio.api.jdi.request.StepRequest;
import com.talnolio.jdi.EventRequestManagerImpl.ClassPrepareRequestImpl;
import com.talnolio.jdi.EventRequestManagerImpl.EventRequestImpl;
import com.talnolio.jdi.JDWP.EventRequest.Set.Modifier;
import com.talnolio.jdi.JDWP.EventRequest.Set.Modifier.ModifierCommon;
import com.talnolio.jdi.util.FakeId;
import com.talnolio.jdi.util.VSCodeSupport;
import com.talnolio.jdi.util.VirtualMachineCustomization;
import com.talnolio.jdi.util.log.Logger;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Holds no per-command state of its own; the request created in interceptCommand travels to
 * interceptResponse only through the context map passed to both.
 */
public class ZTEventRequestInterceptor implements ZTCommandInterceptor {

	private static final Logger log = Logger.getLogger("eventreq");

	/**
	 * Context key under which interceptSetCommand leaves the freshly built request and from which
	 * interceptSet removes it when the reply arrives.
	 */
	private static final String CURRENT_EVENT_REQUEST = "current.event.request";
	
	/**
	 * Source of the VirtualMachineImpl, the generic class prepare and unload requests, and the
	 * managers every request kind is registered with.
	 */
	private VirtualMachineCustomization vm;

	/**
	 * Thrown by createEventRequest when a breakpoint location can't be resolved even in the
	 * current type, or when the corrected location already has a breakpoint; interceptSetCommand
	 * turns it into a fake-ID reply.
	 */
	private static class InvalidBreakpointLocationException extends Exception {

		private static final long serialVersionUID = -5929576103692196428L;
		
	}

	public ZTEventRequestInterceptor(VirtualMachineCustomization vm) {
		this.vm = vm;
	}

	/**
	 * Only Set and Clear are handled here; for every other command the result is null.
	 */
	@Override
	public Packet interceptCommand(Packet packet, Map<String, Object> context) {
		Packet responsePacket = null;
		switch (packet.cmd) {
			case JDWP.EventRequest.Set.COMMAND:
				responsePacket = interceptSetCommand(packet, context);
				break;
			case JDWP.EventRequest.Clear.COMMAND:
				responsePacket = interceptClearCommand(packet, context);
				break;
		}
		return responsePacket;
	}

	/**
	 * Reads the Set payload in wire order (event kind byte, suspend policy byte, then the modifier
	 * list); changing the read order would misparse every later field. The result is null except
	 * when a fake-ID reply is built for an invalid breakpoint location.
	 */
	private Packet interceptSetCommand(Packet requestPacket, Map<String, Object> context) {
		Packet responsePacket = null;
		VirtualMachineImpl virtualMachine = vm.getVirtualMachine();
		EventRequestManagerImpl eventRequestManager = (EventRequestManagerImpl) virtualMachine.eventRequestManager();
		PacketStream requestPacketStream = new PacketStream(virtualMachine, requestPacket);
		byte eventKind = requestPacketStream.readByte();
		byte suspendPolicy = requestPacketStream.readByte();
		
		// The array may be changed in place by createEventRequest when a breakpoint location is
		// corrected, so it must be read before the request is created and copied into the request
		// afterwards.
		Modifier[] modifiers = extractModifiers(requestPacketStream, virtualMachine);
		
		EventRequest eventRequest;
		try {
			eventRequest = createEventRequest(eventKind, modifiers, eventRequestManager);
		} catch (InvalidBreakpointLocationException e) {
			// The reply carries an ID registered with FakeId, so a later Clear with that ID is
			// recognised and answered locally without looking it up in the request manager.
			log.log("INVALID BREAKPOINT LOCATION. Faking response");
			PacketStream responsePacketStream = ZTJdwpHelper.createResponsePacketStream(vm.getVirtualMachine(), requestPacket);
			int fakeId = FakeId.instance.register();
			responsePacketStream.writeInt(fakeId);
			return responsePacketStream.commit();
		}
		if (eventRequest != null) {
			// The request is marked enabled only once the response to the set command arrives, see interceptSet
			eventRequest.setSuspendPolicy(EventRequestManagerImpl.JDWPtoJDISuspendPolicy(suspendPolicy));
			// Runs after createEventRequest, so a corrected breakpoint location is already in the
			// modifiers copied here, and before the process methods, which rebuild the packet from
			// this filter list.
			copyFilters(modifiers, eventRequest);
			eventRequest.putProperty("JrIdeRequest", true); // marks requests that were created by the IDE
			EventRequestImpl eventRequestImpl = (EventRequestImpl) eventRequest;
			// Picked up by interceptSet once the VM answers; without it the request would never
			// receive its ID or be enabled.
			context.put(CURRENT_EVENT_REQUEST, eventRequestImpl);
			log.log("Created event request: " + eventRequestImpl.getClass().getSimpleName() + " locally, suspendPolicy: " + suspendPolicy);
			// Exception, thread, watchpoint, monitor and VM death requests fall through this chain
			// and get only the local request and the context entry.
			if (eventRequestImpl instanceof ClassPrepareRequest) {
				processClassPrepareRequest(requestPacket, modifiers, (ClassPrepareRequest) eventRequestImpl);
			} else if (eventRequestImpl instanceof ClassUnloadRequest) {
				processClassUnloadRequest(requestPacket, modifiers, (ClassUnloadRequest) eventRequestImpl);
			} else if (eventRequestImpl instanceof BreakpointRequest) {
				responsePacket = processBreakpointRequest(requestPacket, modifiers, (BreakpointRequest) eventRequestImpl);
			} else if (eventRequestImpl instanceof StepRequest) {
				responsePacket = processStepRequest(requestPacket, modifiers, (StepRequest) eventRequestImpl);
			} else if (eventRequestImpl instanceof MethodEntryRequest) {
				processMethodEntryRequest(requestPacket, modifiers, (MethodEntryRequest) eventRequestImpl);
			} else if (eventRequestImpl instanceof MethodExitRequest) {
				processMethodExitRequest(modifiers, (MethodExitRequest) eventRequestImpl);
			}
		} else {
			log.log("WARN: Could not create EventRequest for event kind " + eventKind);
		}
		return responsePacket;
	}

	/**
	 * Only class exclusion modifiers are passed to the step manager here; the rest reach the
	 * request through copyFilters alone. The result is always null.
	 */
	private Packet processStepRequest(Packet requestPacket, Modifier[] modifiers, StepRequest sr) {
		for (Modifier mod : modifiers) {
			if (mod.modKind == JDWP.ModKind.CLASS_EXCLUDE) {
				String patternExcl = ((Modifier.ClassExclude) mod.aModifierCommon).classPattern;
				vm.stepManager().addClassExclusionFilter(sr, patternExcl);
			}
		}

		vm.stepManager().handleStepRequest(sr);
		return null;
	}

	/**
	 * Registers the breakpoint and its suspend policy first, then adds count, instance and thread
	 * filters; other modifier kinds are skipped. If the location was moved to the current type,
	 * the outgoing packet is rebuilt so the VM sets the breakpoint at the corrected location
	 * rather than the one the IDE sent.
	 */
	private Packet processBreakpointRequest(Packet requestPacket, Modifier[] modifiers, BreakpointRequest br) {
		log.log("Breakpoint request: " + br);
		vm.breakpointManager().createBreakpointRequest(br);
		vm.breakpointManager().setSuspendPolicy(br, br.suspendPolicy());

		for (Modifier mod : modifiers) {
			switch (mod.modKind) {
				case JDWP.ModKind.COUNT: {
					int count = ((Modifier.Count) mod.aModifierCommon).count;
					vm.breakpointManager().addCountFilter(br, count);
					break;
				}
				case JDWP.ModKind.INSTANCE_ONLY: {
					ObjectReferenceImpl o = ((Modifier.InstanceOnly) mod.aModifierCommon).instance;
					vm.breakpointManager().addInstanceFilter(br, o);
					break;
				}
				case JDWP.ModKind.THREAD_ONLY: {
					ThreadReferenceImpl thr = ((Modifier.ThreadOnly) mod.aModifierCommon).thread;
					vm.breakpointManager().addThreadFilter(br, thr);
					break;
				}
			}
		}

		// Property set by createEventRequest only when it had to swap in a LocationImpl on the
		// current type.
		if (Boolean.TRUE.equals(br.getProperty("locationCorrected"))) {
			EventRequestImpl brImpl = (EventRequestImpl) br;
			log.log("Breakpoint location was corrected for obsolete type, rewriting request packet. Location: " + br.location());
			replaceRequestPacketData(requestPacket, brImpl);
		}
		return null;
	}

	/**
	 * Builds a log line by reflection over each modifier's instance fields; for one ClassMatch and
	 * one ClassExclude it gives "{ ClassMatch: {classPattern: a.*}, ClassExclude: {classPattern:
	 * b.*} }". Static fields are skipped, and a field that can't be read leaves its name with no
	 * value.
	 */
	private static String dumpModifiers(List<Object> filters) {
		StringBuilder sb = new StringBuilder("{ ");
		int nFilter = 0;
		for (Object filter : filters) {
			if (++nFilter > 1) sb.append(", ");
			Modifier m = (Modifier) filter;
			ModifierCommon modifierCommon = m.aModifierCommon;
			sb.append(modifierCommon.getClass().getSimpleName()).append(": {");
			Field[] fields = modifierCommon.getClass().getDeclaredFields();
			int nField = 0;
			for (Field field : fields) {
				if ((field.getModifiers() & java.lang.reflect.Modifier.STATIC) != 0) continue;
				if (++nField > 1) sb.append(", ");
				sb.append(field.getName()).append(": ");
				try {
					field.setAccessible(true);
					Object o = field.get(modifierCommon);
					sb.append(o);
				} catch (Exception e) {
				}
			}
			sb.append("}");
		}
		sb.append(" }");
		return sb.toString();
	}

	/**
	 * Registers the request and its filters with the class prepare manager, may record it as the
	 * generic request, adds default exclusions when nothing narrows it to particular classes, and
	 * always rewrites the outgoing packet from the request's filter list.
	 */
	private void processClassPrepareRequest(Packet requestPacket, Modifier[] modifiers, ClassPrepareRequest cpr) {
		ClassPrepareRequestImpl cprimpl = (ClassPrepareRequestImpl) cpr;
		log.log("ClassPrepareRequest filters: " + dumpModifiers(cprimpl.filters));

		vm.classPrepareManager().createClassPrepareRequest(cpr);
		vm.classPrepareManager().setSuspendPolicy(cpr, cpr.suspendPolicy());

		for (Modifier mod : modifiers) {
			switch (mod.modKind) {
				case JDWP.ModKind.CLASS_ONLY: {
					ReferenceTypeImpl rt = ((Modifier.ClassOnly) mod.aModifierCommon).clazz;
					vm.classPrepareManager().addClassFilter(cpr, rt);
					break;
				}
				case JDWP.ModKind.CLASS_MATCH: {
					String pattern = ((Modifier.ClassMatch) mod.aModifierCommon).classPattern;
					vm.classPrepareManager().addClassFilter(cpr, pattern);
					break;
				}
				case JDWP.ModKind.CLASS_EXCLUDE: {
					String patternExcl = ((Modifier.ClassExclude) mod.aModifierCommon).classPattern;
					vm.classPrepareManager().addClassExclusionFilter(cpr, patternExcl);
					break;
				}
				case JDWP.ModKind.SOURCE_NAME_MATCH: {
					String patternSrc = ((Modifier.SourceNameMatch) mod.aModifierCommon).sourceNamePattern;
					vm.classPrepareManager().addSourceNameFilter(cpr, patternSrc);
					break;
				}
			}
		}

		// Only the first non-suspending class prepare request becomes the generic one; later ones
		// leave the recorded request unchanged.
		if (cpr.suspendPolicy() == EventRequest.SUSPEND_NONE && vm.getGenericClassPrepareRequest() == null) {
			vm.setGenericClassPrepareRequest(cpr);
		}

		// Without any class or source name filter, exclude the zeroturnaround classes automatically
		List<Object> filters = cprimpl.filters;
		// A request with only count, thread or exclusion modifiers counts as unfiltered here; one
		// ClassOnly, ClassMatch or SourceNameMatch modifier is enough to skip the extra
		// exclusions.
		if (filters.stream().map(filter -> ((Modifier) filter).aModifierCommon).noneMatch(mc -> mc instanceof Modifier.ClassOnly
				|| mc instanceof Modifier.ClassMatch || mc instanceof Modifier.SourceNameMatch)) {
			cpr.addClassExclusionFilter("com.talnolio.*");
			cpr.addClassExclusionFilter("org.zeroturnaround.*");
			// Example: with a generic request already recorded, an unfiltered SUSPEND_ALL request
			// gets the property here; with none recorded, the check below sets it instead, so
			// every suspending unfiltered request ends up marked.
			if (vm.getGenericClassPrepareRequest() != null && cpr.suspendPolicy() != EventRequest.SUSPEND_NONE) {
				cpr.putProperty("JrDisableWhenInvokingMethod", true);
			}
			log.log("Added zeroturnaround.* class exclusion filters to class prepare request");
		}
		// Also marks filtered suspending requests, but only while no generic request exists.
		if (vm.getGenericClassPrepareRequest() == null && cpr.suspendPolicy() != EventRequest.SUSPEND_NONE) {
			cpr.putProperty("JrDisableWhenInvokingMethod", true);
		}

		// Sends the VM what the local request now holds, including any filters added in this
		// method, instead of the IDE's original bytes.
		replaceRequestPacketData(requestPacket, (EventRequestImpl) cpr);
	}

	/**
	 * Serializes the request in Set layout: event kind byte, JDWP suspend policy byte, filter
	 * count, then each modifier. Only the packet's data is replaced, so its header fields such as
	 * ID and command stay as the IDE sent them.
	 */
	@SuppressWarnings("rawtypes")
	private void replaceRequestPacketData(Packet requestPacket, EventRequestImpl eventRequest) {
		// A scratch stream used only to encode the new payload; its committed packet is discarded
		// after the data is taken.
		PacketStream ps = new PacketStream(vm.getVirtualMachine(), 0, 0);
		ps.writeByte((byte) eventRequest.eventCmd());
		ps.writeByte(EventRequestManagerImpl.JDItoJDWPSuspendPolicy(eventRequest.suspendPolicy()));
		ps.writeInt(eventRequest.filters.size());
		for (Object m : eventRequest.filters) {
			((Modifier) m).write(ps);
		}
		Packet p = ps.commit();
		requestPacket.data = p.data;
	}

	/**
	 * Only records the first non-suspending class unload request as the generic one; nothing is
	 * passed to a manager and the packet is unchanged.
	 */
	private void processClassUnloadRequest(Packet requestPacket, Modifier[] modifiers, ClassUnloadRequest cur) {
		if (cur.suspendPolicy() == EventRequest.SUSPEND_NONE && vm.getGenericClassUnloadRequest() == null) {
			vm.setGenericClassUnloadRequest(cur);
		}
	}

	/**
	 * Registers the request and its filters with the method breakpoint manager; the packet is
	 * rewritten only when the IDE's modifiers include a "reactor.tools.*" exclusion.
	 */
	private void processMethodEntryRequest(Packet requestPacket, Modifier[] modifiers, MethodEntryRequest mer) {
		vm.methodBreakpointManager().createMethodEntryRequest(mer);
		vm.methodBreakpointManager().setSuspendPolicy(mer, mer.suspendPolicy());

		addMethodEntryOrExitFilters(modifiers, mer);

		// A "reactor.tools.*" exclusion filter triggers adding further exclusion filters
		boolean hasReactorToolsExclusion = Stream.of(modifiers)
				.anyMatch(mod -> mod.modKind == JDWP.ModKind.CLASS_EXCLUDE
				&& ((Modifier.ClassExclude) mod.aModifierCommon).classPattern.equals("reactor.tools.*"));
		// When triggered, the eight extra exclusions are added to the request and the packet is
		// rebuilt so the VM receives them as well.
		if (hasReactorToolsExclusion) {
			if (log.isEnabled()) log.log("add additional ClassExclusionFilters");
			mer.addClassExclusionFilter("com.talnolio.*");
			mer.addClassExclusionFilter("org.zeroturnaround.*");
			mer.addClassExclusionFilter("com.sun.*");
			mer.addClassExclusionFilter("com.intellij.openapi.util.io.win32.*");
			mer.addClassExclusionFilter("com.intellij.rt.*");
			mer.addClassExclusionFilter("org.jcp.*");
			mer.addClassExclusionFilter("apple.security.*");
			mer.addClassExclusionFilter("javax.*");
			replaceRequestPacketData(requestPacket, (EventRequestImpl) mer);
			// Remember the request so the method breakpoint manager can delay it
			if (vm.methodBreakpointManager().delayNextMethodEntryRequest) {
				// The flag is cleared as the request is stored, so it delays only one such request
				// per setting.
				vm.methodBreakpointManager().delayNextMethodEntryRequest = false;
				vm.methodBreakpointManager().delayedMethodEntryRequest = mer;
				if (log.isEnabled()) log.log("delaying MethodEntryRequest " + mer);
			}
		}
	}

	/**
	 * Shared by entry and exit requests; modifier kinds not listed here are left to the copied
	 * filter list and aren't passed to the manager.
	 */
	private void addMethodEntryOrExitFilters(Modifier[] modifiers, EventRequest evtReq) {
		for (Modifier mod : modifiers) {
			switch (mod.modKind) {
				case JDWP.ModKind.COUNT: {
					int count = ((Modifier.Count) mod.aModifierCommon).count;
					vm.methodBreakpointManager().addCountFilter(evtReq, count);
					break;
				}
				case JDWP.ModKind.THREAD_ONLY: {
					ThreadReferenceImpl thr = ((Modifier.ThreadOnly) mod.aModifierCommon).thread;
					vm.methodBreakpointManager().addThreadFilter(evtReq, thr);
					break;
				}
				case JDWP.ModKind.CLASS_ONLY: {
					ReferenceTypeImpl rt = ((Modifier.ClassOnly) mod.aModifierCommon).clazz;
					vm.methodBreakpointManager().addClassFilter(evtReq, rt);
					break;
				}
				case JDWP.ModKind.CLASS_MATCH: {
					String pattern = ((Modifier.ClassMatch) mod.aModifierCommon).classPattern;
					vm.methodBreakpointManager().addClassFilter(evtReq, pattern);
					break;
				}
				case JDWP.ModKind.CLASS_EXCLUDE: {
					String patternExcl = ((Modifier.ClassExclude) mod.aModifierCommon).classPattern;
					vm.methodBreakpointManager().addClassExclusionFilter(evtReq, patternExcl);
					break;
				}
				case JDWP.ModKind.INSTANCE_ONLY: {
					ObjectReferenceImpl o = ((Modifier.InstanceOnly) mod.aModifierCommon).instance;
					vm.methodBreakpointManager().addInstanceFilter(evtReq, o);
					break;
				}
			}
		}
	}

	/**
	 * Unlike entry requests, exit requests never get extra exclusions and the request packet is
	 * left as sent.
	 */
	private void processMethodExitRequest(Modifier[] modifiers, MethodExitRequest mexr) {
		vm.methodBreakpointManager().createMethodExitRequest(mexr);
		vm.methodBreakpointManager().setSuspendPolicy(mexr, mexr.suspendPolicy());

		addMethodEntryOrExitFilters(modifiers, mexr);
	}

	/**
	 * Reads the event kind byte and request ID int from the Clear payload. Whether or not a
	 * request is found, the result is an empty reply built for this packet.
	 */
	private Packet interceptClearCommand(Packet packet, Map<String, Object> context) {
		VirtualMachineImpl virtualMachine = vm.getVirtualMachine();
		EventRequestManagerImpl eventRequestManager = (EventRequestManagerImpl) virtualMachine.eventRequestManager();
		PacketStream requestPacketStream = new PacketStream(virtualMachine, packet);
		byte eventKind = requestPacketStream.readByte();
		int requestID = requestPacketStream.readInt();

		// Fake IDs come from failed breakpoint locations and have no local request, so they are
		// cleared and answered straight away.
		if (FakeId.instance.clear(requestID)) {
			log.log("Removed fake event request ID: " + requestID);
			return ZTJdwpHelper.createResponsePacketStream(virtualMachine, packet).commit();
		}

		EventRequest request = eventRequestManager.request(eventKind, requestID);
		// Fallback lookup that scans requests of the same kind and compares their JrIdeRequest
		// property with the ID from the packet.
		if (request == null) {
			// Fall back to searching the requests of this kind by their IDE request property
			List<? extends EventRequest> eventRequests = eventRequestManager.requestList(eventKind);
			for (EventRequest r : eventRequests) {
				Object origId = r.getProperty("JrIdeRequest");
				if (origId != null && origId.equals(requestID)) {
					request = r;
					break;
				}
			}
		}

		// Removes the request from the request manager first, then from the manager of its kind;
		// step requests are only deleted, and other kinds have no second manager to update.
		if (request != null) {
			EventRequestImpl requestImpl = (EventRequestImpl) request;
			eventRequestManager.deleteEventRequest(request);

			log.log("Cleared event request: " + request.getClass().getSimpleName() + " locally with id: " + requestImpl.id);
			if (request instanceof ClassPrepareRequest) {
				vm.classPrepareManager().disable((ClassPrepareRequest) request);
				vm.classPrepareManager().deleteEventRequest(request);
			} else if (request instanceof BreakpointRequest) {
				vm.breakpointManager().disable((BreakpointRequest) request);
				vm.breakpointManager().deleteEventRequest(request);
			} else if (request instanceof MethodEntryRequest || request instanceof MethodExitRequest) {
				vm.methodBreakpointManager().disable(request);
				vm.methodBreakpointManager().deleteEventRequest(request);
			} else if (request instanceof StepRequest) {
				vm.stepManager().deleteEventRequest(request);
			}
		}

		return ZTJdwpHelper.createResponsePacketStream(virtualMachine, packet).commit();
	}

	/**
	 * The VM's reply is always forwarded as it came; this only updates local state after a Set or
	 * ClearAllBreakpoints has been answered.
	 */
	@Override
	public Packet interceptResponse(Packet requestPacket, Packet responsePacket, Map<String, Object> context) {
		Packet forwardPacket = responsePacket;
		switch (requestPacket.cmd) {
			case JDWP.EventRequest.Set.COMMAND:
				forwardPacket = interceptSet(requestPacket, responsePacket, context);
				break;
			case JDWP.EventRequest.ClearAllBreakpoints.COMMAND:
				interceptClearAllBreakpoints();
				break;
		}
		return forwardPacket;
	}

	/**
	 * Removing the context entry keeps a later Set from picking up this request again. The reply
	 * is parsed for the new request ID, which becomes the local ID before the request is marked
	 * enabled and enabled in its manager.
	 */
	private Packet interceptSet(Packet requestPacket, Packet responsePacket, Map<String, Object> context) {
		Packet forwardPacket = responsePacket;
		EventRequestImpl eventRequestImpl = (EventRequestImpl) context.remove(CURRENT_EVENT_REQUEST);
		if (eventRequestImpl != null) {
			VirtualMachineImpl virtualMachine = vm.getVirtualMachine();
			JDWP.EventRequest.Set set = new JDWP.EventRequest.Set(virtualMachine, new PacketStream(virtualMachine, responsePacket));
			eventRequestImpl.id = set.requestID;
			eventRequestImpl.isEnabled = true;
			log.log("Registered event request: " + eventRequestImpl.getClass().getSimpleName() + " locally with id: " + set.requestID);
			if (eventRequestImpl instanceof ClassPrepareRequest) {
				vm.classPrepareManager().enable((ClassPrepareRequest) eventRequestImpl);
			} else if (eventRequestImpl instanceof BreakpointRequest) {
				vm.breakpointManager().enable((BreakpointRequest) eventRequestImpl);
			} else if (eventRequestImpl instanceof MethodEntryRequest || eventRequestImpl instanceof MethodExitRequest) {
				vm.methodBreakpointManager().enable(eventRequestImpl);
			}
		} else {
			log.log("WARN: Could not not find EventRequest for event kind " + requestPacket.cmd);
		}
		return forwardPacket;
	}

	/**
	 * Maps the JDWP event kind to the matching factory on the request manager; kinds that need a
	 * modifier (step, breakpoint, exception, field) return null when it is missing, as do unknown
	 * kinds, which the caller logs.
	 */
	@SuppressWarnings("deprecation")
	private EventRequest createEventRequest(byte eventKind, Modifier[] modifiers, EventRequestManagerImpl eventRequestManager)
			throws InvalidBreakpointLocationException {
		EventRequest request = null;
		switch (eventKind) {
			case JDWP.EventKind.SINGLE_STEP: {
				Modifier.Step step = findModifier(modifiers, (byte) JDWP.ModKind.STEP, Modifier.Step.class);
				if (step != null) {
					// Deletes leftover enabled step requests on this thread before the new one is
					// created, so the new request isn't caught by that cleanup.
					deleteDanglingStepRequestsInThread(eventRequestManager, step.thread);
					request = eventRequestManager.createStepRequest(step.thread, toJdiStepSize(step.size), toJdiStepDepth(step.depth));
				} else {
					log.log("WARN: Modifier for SINGLE_STEP not found");
				}
				break;
			}
			case JDWP.EventKind.BREAKPOINT: {
				Modifier.LocationOnly locationOnly = findModifier(modifiers, (byte) JDWP.ModKind.LOCATION_ONLY, Modifier.LocationOnly.class);
				if (locationOnly != null) {
					LocationImpl loc = (LocationImpl) locationOnly.loc;
					// Calling method() is used as a check that the location still resolves; an
					// IllegalArgumentException means its type may be an obsolete one.
					try {
						loc.method();
					} catch (IllegalArgumentException e) {
						ReferenceTypeImpl currentType = (ReferenceTypeImpl) vm.getCurrentType(loc.declaringType());
						// If the current type is the same as the location's type, nothing is
						// replaced and the breakpoint is created at the original location.
						if (currentType.ref() != ((ReferenceTypeImpl) loc.declaringType()).ref()) {
							log.log("INVALID BREAKPOINT LOCATION - obsolete type. "
									+ "Trying to replace it with the current type.");
							// Keeps the raw method reference and code index and changes only the
							// declaring type to the current one.
							loc = new LocationImpl(loc.virtualMachine(), currentType, loc.getRawMethodRef(), loc.getRawCodeIndex());
							try {
								loc.method();
								LocationImpl finalLoc = loc;
								// A breakpoint already at the corrected location makes the request
								// invalid rather than a duplicate.
								boolean alreadyExists = eventRequestManager.breakpointRequests().stream()
										.anyMatch(br -> br.location().equals(finalLoc));
								if (alreadyExists) {
									log.log("INVALID BREAKPOINT LOCATION - cannot replace with current type. Breakpoint already exists");
									throw new InvalidBreakpointLocationException();
								}
								// Update the modifiers array to replace the LocationOnly with the new location
								for (int i = 0; i < modifiers.length; i++) {
									if (modifiers[i].modKind == JDWP.ModKind.LOCATION_ONLY) {
										modifiers[i] = Modifier.LocationOnly.create(finalLoc);
										break;
									}
								}
								log.log("Updated modifiers array with corrected location: " + finalLoc);
							} catch (IllegalArgumentException e1) {
								throw new InvalidBreakpointLocationException();
							}
						}
					}
					request = eventRequestManager.createBreakpointRequest(loc);
					// Reference comparison: loc is a different object only after the replacement
					// above.
					if (loc != locationOnly.loc) {
						// The location was replaced with one in the current type; the request packet data
						// is rewritten with the new location later
						request.putProperty("locationCorrected", Boolean.TRUE);
					}
				} else {
					log.log("WARN: Modifier for BREAKPOINT not found");
				}
				break;
			}
			case JDWP.EventKind.EXCEPTION: {
				Modifier.ExceptionOnly exceptionOnly = findModifier(modifiers, (byte) JDWP.ModKind.EXCEPTION_ONLY, Modifier.ExceptionOnly.class);
				if (exceptionOnly != null) {
					request = eventRequestManager.createExceptionRequest(exceptionOnly.exceptionOrNull, exceptionOnly.caught, exceptionOnly.uncaught);
				} else {
					log.log("WARN: Modifier for EXCEPTION not found");
				}
				break;
			}
			case JDWP.EventKind.THREAD_START: {
				request = eventRequestManager.createThreadStartRequest();
				break;
			}
			case JDWP.EventKind.THREAD_DEATH: {
				request = eventRequestManager.createThreadDeathRequest();
				break;
			}
			case JDWP.EventKind.CLASS_PREPARE: {
				request = eventRequestManager.createClassPrepareRequest();
				break;
			}
			case JDWP.EventKind.CLASS_UNLOAD: {
				request = eventRequestManager.createClassUnloadRequest();
				break;
			}
			case JDWP.EventKind.FIELD_ACCESS: {
				Modifier.FieldOnly fieldOnly = findModifier(modifiers, (byte) JDWP.ModKind.FIELD_ONLY, Modifier.FieldOnly.class);
				if (fieldOnly != null) {
					request = eventRequestManager.createAccessWatchpointRequest(fieldOnly.declaring.getFieldMirror(fieldOnly.fieldID));
				} else {
					log.log("WARN: Modifier for FIELD_ACCESS not found");
				}
				break;
			}
			case JDWP.EventKind.FIELD_MODIFICATION: {
				Modifier.FieldOnly fieldOnly = findModifier(modifiers, (byte) JDWP.ModKind.FIELD_ONLY, Modifier.FieldOnly.class);
				if (fieldOnly != null) {
					request = eventRequestManager.createModificationWatchpointRequest(fieldOnly.declaring.getFieldMirror(fieldOnly.fieldID));
				} else {
					log.log("WARN: Modifier for FIELD_MODIFICATION not found");
				}
				break;
			}
			case JDWP.EventKind.VM_DEATH: {
				request = eventRequestManager.createVMDeathRequest();
				break;
			}
			case JDWP.EventKind.METHOD_ENTRY: {
				request = eventRequestManager.createMethodEntryRequest();
				break;
			}
			case JDWP.EventKind.METHOD_EXIT: {
				request = eventRequestManager.createMethodExitRequest();
				break;
			}
			// Asked for with return values, but created as a plain method exit request.
			case JDWP.EventKind.METHOD_EXIT_WITH_RETURN_VALUE: {
				request = eventRequestManager.createMethodExitRequest();
				break;
			}
			case JDWP.EventKind.MONITOR_CONTENDED_ENTER: {
				request = eventRequestManager.createMonitorContendedEnterRequest();
				break;
			}
			case JDWP.EventKind.MONITOR_CONTENDED_ENTERED: {
				request = eventRequestManager.createMonitorContendedEnteredRequest();
				break;
			}
			case JDWP.EventKind.MONITOR_WAIT: {
				request = eventRequestManager.createMonitorWaitRequest();
				break;
			}
			case JDWP.EventKind.MONITOR_WAITED: {
				request = eventRequestManager.createMonitorWaitedRequest();
				break;
			}
		}
		return request;
	}

	/**
	 * Applies only with VS Code support on; enabled step requests are matched to the thread by
	 * unique ID and deleted in one call.
	 */
	private void deleteDanglingStepRequestsInThread(EventRequestManagerImpl eventRequestManager, ThreadReferenceImpl threadRef) {
		if (VSCodeSupport.isVsCodeSupported()) {
			// Delete enabled step requests still left on this thread before creating a new one
			List<StepRequest> stepRequestsOnThisThread = eventRequestManager.stepRequests().stream()
					.filter(r -> r.isEnabled() && r.thread().uniqueID() == threadRef.uniqueID()).collect(Collectors.toList());
			if (!stepRequestsOnThisThread.isEmpty()) {
				log.log("Deleting " + stepRequestsOnThisThread.size() + " dangling step requests "
						+ stepRequestsOnThisThread.stream().map(r -> "" + ((EventRequestImpl)r).id).collect(Collectors.joining(", ")));
				eventRequestManager.deleteEventRequests(stepRequestsOnThisThread);
			}
		}
	}

	/**
	 * Reads the modifier count, then for each modifier its kind byte and payload in wire order;
	 * multi-field payloads depend on Java evaluating constructor arguments left to right. An
	 * unrecognized kind still yields a Modifier whose common part is null.
	 */
	@SuppressWarnings("deprecation")
	private Modifier[] extractModifiers(PacketStream requestPacketStream, VirtualMachineImpl virtualMachine) {
		int modifiersLength = requestPacketStream.readInt();
		Modifier[] modifiers = new Modifier[modifiersLength];
		for (int i = 0; i < modifiersLength; i++) {
			byte modKind = requestPacketStream.readByte();
			ModifierCommon modifierCommon = null;
			switch (modKind) {
				case JDWP.ModKind.COUNT: {
					modifierCommon = new Modifier.Count(requestPacketStream.readInt());
					break;
				}
				case JDWP.ModKind.INSTANCE_ONLY: {
					modifierCommon = new Modifier.InstanceOnly(virtualMachine.objectMirror(requestPacketStream.readObjectRef()));
					break;
				}
				case JDWP.ModKind.THREAD_ONLY: {
					modifierCommon = new Modifier.ThreadOnly(requestPacketStream.readThreadReference());
					break;
				}
				case JDWP.ModKind.LOCATION_ONLY: {
					modifierCommon = new Modifier.LocationOnly(requestPacketStream.readLocation());
					break;
				}
				case JDWP.ModKind.EXCEPTION_ONLY: {
					modifierCommon = new Modifier.ExceptionOnly(readReferenceType(requestPacketStream),
							requestPacketStream.readBoolean(), requestPacketStream.readBoolean());
					break;
				}
				case JDWP.ModKind.CLASS_ONLY: {
					modifierCommon = new Modifier.ClassOnly(readReferenceType(requestPacketStream));
					break;
				}
				case JDWP.ModKind.CLASS_MATCH: {
					modifierCommon = new Modifier.ClassMatch(requestPacketStream.readString());
					break;
				}
				case JDWP.ModKind.CLASS_EXCLUDE: {
					modifierCommon = new Modifier.ClassExclude(requestPacketStream.readString());
					break;
				}
				case JDWP.ModKind.FIELD_ONLY: {
					modifierCommon = new Modifier.FieldOnly(readReferenceType(requestPacketStream), requestPacketStream.readLong());
					break;
				}
				case JDWP.ModKind.STEP: {
					modifierCommon = new Modifier.Step(requestPacketStream.readThreadReference(), requestPacketStream.readInt(),
							requestPacketStream.readInt());
					break;
				}
				case JDWP.ModKind.SOURCE_NAME_MATCH: {
					modifierCommon = new Modifier.SourceNameMatch(requestPacketStream.readString());
					break;
				}
				case JDWP.ModKind.CONDITIONAL: {
					modifierCommon = new Modifier.Conditional(requestPacketStream.readInt());
					break;
				}
				case JDWP.ModKind.PLATFORM_THREADS_ONLY: {
					modifierCommon = new Modifier.PlatformThreadsOnly();
					break;
				}
			}
			modifiers[i] = new Modifier(modKind, modifierCommon);
		}
		return modifiers;
	}

	/**
	 * Resolves the class ID through the VM customization instead of reading a type mirror
	 * directly.
	 */
	private ReferenceTypeImpl readReferenceType(PacketStream requestPacketStream) {
		return vm.resolveReferenceTypeByID(requestPacketStream.readClassRef());
	}

	/**
	 * Returns the payload of a modifier with the given kind, or null when none exists or its
	 * payload isn't of the requested class.
	 */
	@SuppressWarnings("unchecked")
	private <M extends JDWP.EventRequest.Set.Modifier.ModifierCommon> M findModifier(Modifier[] modifiers, byte altId, Class<M> clazz) {
		Optional<Modifier> maybeModifier = Stream.of(modifiers).filter(m -> m.modKind == altId).findAny();
		if (maybeModifier.isPresent()) {
			Modifier modifier = maybeModifier.get();
			if (clazz.isInstance(modifier.aModifierCommon)) return clazz.cast(modifier.aModifierCommon);
		}
		return null;
	}

	/**
	 * Maps JDWP step size codes to JDI constants, for example 1 to STEP_LINE; any other code
	 * throws IllegalArgumentException.
	 */
	private static int toJdiStepSize(int jdwpStepSize) {
		switch (jdwpStepSize) {
			case 0: // JDWP StepSize.MIN
				return StepRequest.STEP_MIN;
			case 1: // JDWP StepSize.LINE
				return StepRequest.STEP_LINE;
			default:
				throw new IllegalArgumentException("Invalid step size");
		}
	}

	/**
	 * Maps JDWP step depth codes, for example 2 to STEP_OUT; any other code throws
	 * IllegalArgumentException.
	 */
	private static int toJdiStepDepth(int jdwpStepDepth) {
		switch (jdwpStepDepth) {
			case 0: // JDWP StepDepth.INTO
				return StepRequest.STEP_INTO;
			case 1: // JDWP StepDepth.OVER
				return StepRequest.STEP_OVER;
			case 2: // JDWP StepDepth.OUT
				return StepRequest.STEP_OUT;
			default:
				throw new IllegalArgumentException("Invalid step depth");
		}
	}

	/**
	 * Replaces the request's filter list with the parsed modifier objects themselves, in wire
	 * order, so later rewrites serialize exactly these.
	 */
	private void copyFilters(Modifier[] modifiers, EventRequest request) {
		EventRequestImpl eventRequest = (EventRequestImpl) request;
		eventRequest.filters.clear();
		eventRequest.filters.addAll(Arrays.asList(modifiers));
	}

	/**
	 * Runs only after the VM has answered ClearAllBreakpoints, and clears breakpoints in the
	 * request manager, the breakpoint manager and the method breakpoint manager.
	 */
	private void interceptClearAllBreakpoints() {
		VirtualMachineImpl virtualMachine = vm.getVirtualMachine();
		EventRequestManagerImpl eventRequestManager = (EventRequestManagerImpl) virtualMachine.eventRequestManager();
		eventRequestManager.deleteAllBreakpointsLocally();
		vm.breakpointManager().deleteAll();
		vm.methodBreakpointManager().allBreakpointsDeleted();
	}
}
