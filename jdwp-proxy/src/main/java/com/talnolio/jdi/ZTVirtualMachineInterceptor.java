/*
 * Sits in a JDWP proxy and rewrites VirtualMachine command-set traffic so that a debugger sees
 * reloaded class versions under their original names. The first IDSizes reply creates the
 * VirtualMachineImpl through vmCreator and decides whether interception is allowed, and most other
 * paths dereference that VM, so they need that reply first. Replies to AllClasses,
 * ClassesBySignature, AllThreads and Version are decoded and re-encoded, while RedefineClasses
 * requests are split between the debugger integration and direct redefinition. Caches of
 * reloadability, current types and wrappers are shared across these paths and are dropped when
 * types are retransformed or prepared. DebuggerIntegrationHolder makes integration lookups wait
 * until attaching finishes or times out.
 */
package com.talnolio.jdi;

import com.talnolio.api.jdi.ArrayType;
import com.talnolio.api.jdi.ClassLoaderReference;
import com.talnolio.api.jdi.ClassNotPreparedException;
import com.talnolio.api.jdi.ClassType;
import com.talnolio.api.jdi.InterfaceType;
import com.talnolio.api.jdi.InternalException;
import com.talnolio.api.jdi.ReferenceType;
import com.talnolio.api.jdi.ThreadReference;
import com.talnolio.api.jdi.Type;
import com.talnolio.api.jdi.Value;
import com.talnolio.api.jdi.request.ClassPrepareRequest;
import com.talnolio.api.jdi.request.ClassUnloadRequest;
import com.talnolio.jdi.util.Configuration;
import com.talnolio.jdi.util.DebuggerIntegration;
import com.talnolio.jdi.util.RebelBreakpointManager;
import com.talnolio.jdi.util.RebelClassPrepareManager;
import com.talnolio.jdi.util.RebelConventions;
import com.talnolio.jdi.util.RebelEventManager;
import com.talnolio.jdi.util.RebelMethodBreakpointManager;
import com.talnolio.jdi.util.RebelStepManager;
import com.talnolio.jdi.util.StopWatch;
import com.talnolio.jdi.util.StopWatchImpl;
import com.talnolio.jdi.util.TypeUtil;
import com.talnolio.jdi.util.VSCodeSupport;
import com.talnolio.jdi.util.VirtualMachineCustomization;
import com.talnolio.jdi.util.VmUtil;
import com.talnolio.jdi.util.log.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;

/**
 * One object plays three roles: it intercepts commands and replies, answers
 * VirtualMachineCustomization queries, and, as a packet listener, only forwards raw packets to the
 * debugger-thread controller.
 */
public class ZTVirtualMachineInterceptor implements ZTCommandInterceptor, VirtualMachineCustomization, ZTPacketListener {

    /**
     * Milliseconds: 15 * 1000 = 15000, so waiters give up 15 seconds after startAttach recorded
     * attachTime.
     */
    private static final long ATTACH_TIMEOUT = 15 * 1000;
    private static final Logger log = Logger.getLogger("vm");

    /**
     * Records whether the IDSizes reply has been handled and whether interception is allowed, so
     * both facts hold for the whole session.
     */
    private final ZTSessionState sessionState;
    /**
     * Applied once, on the first IDSizes reply, with the decoded ID sizes and this object as the
     * packet listener that the new VM reports to.
     */
    private final BiFunction<JDWP.VirtualMachine.IDSizes, ZTPacketListener, VirtualMachineImpl> vmCreator;
    /**
     * Null until the first IDSizes reply has been processed; command parsing, reply rewriting and
     * type lookups all need it.
     */
    private VirtualMachineImpl virtualMachine;
    private volatile boolean rebelPresent;
    private boolean canDisableGC;
    private ThreadReference debuggerThread;
    /**
     * Set when initForJRebel resumed the debugger thread, so vmStartEventReceived does not resume
     * it a second time.
     */
    private boolean debuggerThreadResumedOnInit;
    private RebelEventManager eventManager;
    private RebelClassPrepareManager classPrepareManager;
    private RebelBreakpointManager breakpointManager;
    private RebelMethodBreakpointManager methodBreakpointManager;
    private RebelStepManager stepManager;
    /**
     * The marker interface that detectReloadableType compares against the interfaces of a type;
     * volatile because it is written and read on different threads.
     */
    private volatile ReferenceType griffinMarker;
    /**
     * Holds a class set through setGriffinObject together with its superclasses, excluding
     * java.lang.Object.
     */
    private final Collection<ReferenceType> griffinObject = Collections.synchronizedSet(new HashSet<ReferenceType>());
    private final Set<String> griffinStackTraceClasses = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Names reported through classRetransformed; redefineClasses polls this set to learn which
     * reloads have arrived and clears it after each reload.
     */
    private final Collection<String> redefineCallbacks = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Monitor handed out by threadLock(); detach holds it while resuming the debugger thread.
     */
    private final Object threadLock = new Object();
    /**
     * Entries for a type are removed whenever it is redefined directly, retransformed or has a new
     * version prepared, so that a stale wrapper is not reused.
     */
    private Map<ReferenceType, ReferenceType> referenceTypeWrapperCache = Collections
            .synchronizedMap(new HashMap<ReferenceType, ReferenceType>());
    /**
     * Maps a reloadable type to the current version reported by the debugger integration;
     * rebelClassPrepared clears it completely, because any cached answer may then be out of date.
     */
    private final Map<ReferenceType, ReferenceType> currentTypeMap = Collections
            .synchronizedMap(new HashMap<ReferenceType, ReferenceType>());
    /**
     * Created by setDebuggerThread; until then the three packet callbacks do nothing.
     */
    private ZTDebuggerThreadController debuggerThreadController;
    private ClassPrepareRequest genericClassPrepareRequest;
    private ClassUnloadRequest genericClassUnloadRequest;
    /**
     * Raised by a RedefineClasses command when VSCodeSupport reports support, and consumed
     * atomically by getAndResetJustReloaded.
     */
    private AtomicBoolean justReloaded = new AtomicBoolean(false);

    public ZTVirtualMachineInterceptor(ZTSessionState sessionState, BiFunction<JDWP.VirtualMachine.IDSizes, ZTPacketListener, VirtualMachineImpl> vmCreator) {
        this.sessionState = sessionState;
        this.vmCreator = vmCreator;
    }

    @Override
    public Packet interceptCommand(final Packet packet, Map<String, Object> context) {
        Packet responsePacket = null;

        switch (packet.cmd) {
            case JDWP.VirtualMachine.Resume.COMMAND: {
                interceptResumeCommand();
                break;
            }

            case JDWP.VirtualMachine.RedefineClasses.COMMAND: {
                responsePacket = interceptRedefineClassesCommand(packet);
                break;
            }
            default:
                break;
        }

        return responsePacket;
    }

    private void interceptResumeCommand() {
        // A Resume only notifies the thread-state listeners; nothing in the command is changed.
        threadStateChanged();
    }

    /**
     * Decodes the JDWP body (a class count, then for each class its reference ID, byte length and
     * class file bytes), redefines the classes through redefineClasses and builds the reply
     * itself. A successful reply has an empty body.
     */
    private Packet interceptRedefineClassesCommand(Packet packet) {
        // Parsing needs virtualMachine, so this path depends on the IDSizes reply having been
        // intercepted first.
        PacketStream cmdPacketStream = new PacketStream(virtualMachine, packet);
        int numClasses = cmdPacketStream.readInt();
        Map<ReferenceType, byte[]> classes = new HashMap<ReferenceType, byte[]>(numClasses);
        for (int i = 0; i < numClasses; i++) {
            long classRef = cmdPacketStream.readClassRef();
            int classFileLength = cmdPacketStream.readInt();
            byte[] classBytes = cmdPacketStream.readByteArray(classFileLength);
            ReferenceType refType;
            // The command does not say whether an ID names a class or an interface, so the
            // ACC_INTERFACE bit in the class file header picks the wrapper type.
            if (isInterface(classBytes)) {
                refType = virtualMachine.interfaceType(classRef);
            } else {
                refType = virtualMachine.classType(classRef);
            }
            classes.put(refType, classBytes);
        }
        if (VSCodeSupport.isVsCodeSupported()) {
            // The flag is raised before redefinition starts and stays raised even if redefinition
            // then fails.
            justReloaded.set(true);
        }
        try {
            redefineClasses(classes);
        } catch (Exception e) {
            log.error(e);
            // A JDWPException carried as the cause keeps its own error code in the reply. Any
            // other failure, such as a NumberFormatException from version parsing or an
            // interrupted wait, becomes JDWP.Error.INTERNAL.
            if (e.getCause() instanceof JDWPException) {
                return ZTJdwpHelper.createErrorPacket(packet, ((JDWPException) e.getCause()).errorCode);
            }
            return ZTJdwpHelper.createErrorPacket(packet, JDWP.Error.INTERNAL);
        }
        return ZTJdwpHelper.createResponsePacketStream(virtualMachine, packet).commit();
    }

    /**
     * Reloadable prepared types go to the debugger integration's checkAndReload, while the rest
     * are redefined through the VM. Types whose names RebelConventions treats as its own, and that
     * do not take the reloadable path, are dropped without being redefined.
     */
    private void redefineClasses(Map<? extends ReferenceType, byte[]> classes) {
        if (log.isEnabled()) {
            log.log("redefineClasses called for " + classes.keySet().stream().map(t -> t.name()).collect(Collectors.joining(", ")));
        }
        // Listeners are told before any class changes, because redefinition may change what they
        // have cached about thread state.
        threadStateChanged();

        List<ReferenceType> proxyClasses = new ArrayList<ReferenceType>();
        // Rebel classes are filtered out of the classes redefined directly.
        Map<ReferenceType, byte[]> map = new HashMap<ReferenceType, byte[]>();
        Set<String> reloadableClassNames = new HashSet<String>();

        // getDebuggerIntegration can block for up to the attach timeout while an attach is in
        // progress.
        boolean debuggerIntegrationIsActive = getDebuggerIntegration() != null;
        boolean handleReloading = debuggerIntegrationIsActive && Configuration.getInstance().handleReloading();
        if (debuggerIntegrationIsActive) {
            // Keeps only the newest version of each class per class loader, as worked through in
            // filterGriffinIntermediate.
            classes = filterGriffinIntermediate(classes);
        }
        for (Map.Entry<? extends ReferenceType, byte[]> e : classes.entrySet()) {
            ReferenceType rt = e.getKey();
            // Unprepared types are only logged here. They then fail the isPrepared test below and
            // fall through to the direct path, unless their name marks them as the agent's own.
            if (rt.isPrepared() == false) {
                if (log.isEnabled()) {
                    log.log("Encountered unprepared type in redefineClasses " + rt);
                }
            }
            // isReloadableType is consulted only when reloading is handled, and only for prepared
            // types, so its cache is not filled with answers for types that are not yet prepared.
            if (handleReloading && rt.isPrepared() && isReloadableType(rt)) {
                proxyClasses.add(rt);
                reloadableClassNames.add(getRTSignature(rt));
                continue;
            }
            // Types that are not reloadable but carry the agent's naming are never passed to
            // VirtualMachine.redefineClasses.
            if (RebelConventions.isRebelClassName(rt.name()) == false) {
                map.put(rt, e.getValue());
            }
        }

        if (debuggerIntegrationIsActive) {
            if (Configuration.getInstance().getIDEType() != Configuration.IDETYPE_NETBEANS) {
                // For IDE types other than NetBeans, a type that matches a reloadable one by name and
                // generic signature is not redefined directly, even if it comes from another
                // loader, because getRTSignature leaves the loader out.
                Iterator<ReferenceType> i = map.keySet().iterator();
                while (i.hasNext()) {
                    ReferenceType r = i.next();
                    if (reloadableClassNames.contains(getRTSignature(r))) {
                        i.remove();
                    }
                }
            }
            if (log.isEnabled()) {
                log.log("Redefine classes reloadable [" + proxyClasses + ']');
            }

            // Cached data for the reloadable types is flushed both before and after
            // checkAndReload, so the reload neither sees nor leaves stale state.
            VmUtil.flushTypes(proxyClasses);

            if (!proxyClasses.isEmpty()) {
                // Only unversioned reloadable types add names to wait for. For example, a.B adds
                // "a.B", while a.B$$M$_jr_X_3 adds nothing, because versioned names are filtered
                // out first.
                Set<String> classNames = proxyClasses.stream()
                    .filter(rt -> !RebelConventions.isVersionedClassName(rt.name()))
                    .map(rt -> RebelConventions.originalClassName(rt.name()))
                    .collect(Collectors.toSet());

                if (log.isEnabled()) {
                    log.log("Will call checkAndReload for: [" + classNames + ']');
                }
                // A snapshot of the callback count. The loop reads the set again only when the
                // size has moved away from this value.
                int s = redefineCallbacks.size();
                synchronized (redefineCallbacks) {
                    classNames.removeAll(redefineCallbacks);
                }
                // Polls every 10 ms until every expected name has been reported through
                // classRetransformed. The counter i resets whenever a new callback arrives, so the
                // wait ends after about 502 polls, or roughly five seconds, with no new callback.
                int i = 0;
                while (classNames.size() > 0) {
                    try {
                        Thread.sleep(10);
                    } catch (Exception e) {
                        // An interrupted sleep becomes a RuntimeException, which
                        // interceptRedefineClassesCommand turns into an INTERNAL error reply.
                        throw new RuntimeException(e);
                    }
                    if (redefineCallbacks.size() != s) {
                        s = redefineCallbacks.size();
                        synchronized (redefineCallbacks) {
                            classNames.removeAll(redefineCallbacks);
                        }
                        i = 0;
                    } else if (i > 500) {
                        log.log("reloads not come for: [" + classNames + ']');
                        break;
                    }
                    ++i;
                }

                // Runs even when the wait above timed out with names still missing.
                getDebuggerIntegration().checkAndReload(proxyClasses);

                VmUtil.flushTypes(proxyClasses);
                // Callbacks already received are forgotten once the reload is done, so they cannot
                // satisfy the wait of a later redefinition.
                redefineCallbacks.clear();
            }
        }

        if (!map.isEmpty()) {
            if (log.isEnabled()) {
                log.log("Redefine classes other [" + map.keySet() + ']');
            }
            // The remaining types go through the ordinary JDWP redefinition; failures propagate to
            // the caller.
            virtualMachine.redefineClasses(map);
        }

        // Only directly redefined types are evicted here; retransformed types are evicted by
        // classRetransformed.
        Iterator<ReferenceType> i = map.keySet().iterator();
        while (i.hasNext()) {
            referenceTypeWrapperCache.remove(i.next());
        }
    }

    /**
     * Builds a key from the name and the generic signature, leaving out the class loader. For
     * example, a.B with generic signature <T:Ljava/lang/Object;>Ljava/lang/Object; gives "a.B
     * <T:Ljava/lang/Object;>Ljava/lang/Object;", and a.B with a null signature gives "a.B ".
     */
    private static String getRTSignature(ReferenceType rt) {
        String name = rt.name();
        String signature = rt.genericSignature();
        return name + ' ' + ((signature == null) ? "" : signature);
    }

    /**
     * Holds the best candidate for one key of class name and loader while
     * filterGriffinIntermediate picks the newest version.
     */
    private static class VersionReferenceType {
        final String name;
        final ReferenceType type;
        final int version;
        final byte[] bytes;

        public VersionReferenceType(String name, ReferenceType type, int version, byte[] bytes) {
            this.name = name;
            this.type = type;
            this.version = version;
            this.bytes = bytes;
        }
    }

    /**
     * Survives across redefinition requests: a later request holding an older version for the same
     * name and loader is skipped, while an equal version passes again.
     */
    private final Map<String, Integer> maxSeenVersion = new HashMap<String, Integer>();

    /**
     * Groups the requested types by original name plus loader uniqueID and keeps only the highest
     * version of each group. For example, a.B$$M$_jr_X_7 takes "7" after the last underscore,
     * giving version 7 and key "a.B::" plus the loader ID, and it beats a.B$$M$_jr_X_4 from the
     * same loader. An unversioned name gets version 0.
     */
    private Map<? extends ReferenceType, byte[]> filterGriffinIntermediate(Map<? extends ReferenceType, byte[]> classes) {
        Map<ReferenceType, byte[]> result = new HashMap<ReferenceType, byte[]>();
        Map<String, VersionReferenceType> maxVersion = new HashMap<String, VersionReferenceType>();
        for (Map.Entry<? extends ReferenceType, byte[]> e : classes.entrySet()) {
            ReferenceType rt = e.getKey();
            int version = 0;
            String originName = rt.name();
            if (originName.contains("$$M$_jr_")) {
                String versionSuffix = originName.substring(originName.lastIndexOf('_') + 1);
                int slash = versionSuffix.indexOf('/');
                // Anything from a '/' onward is cut off before parsing, so a suffix of "7/12"
                // still yields 7. A suffix that is not numeric throws NumberFormatException, which
                // is not caught here.
                if (slash != -1) {
                    versionSuffix = versionSuffix.substring(0, slash);
                }
                version = Integer.parseInt(versionSuffix);
                originName = originName.substring(0, originName.indexOf("$$M$_jr_"));
            }
            // Because the loader ID is part of the key, copies of one class in different loaders
            // are filtered independently.
            originName += "::" + rt.classLoader().uniqueID();
            VersionReferenceType vtype = maxVersion.get(originName);
            // On equal versions the entry seen first is kept, so the map's iteration order decides
            // ties.
            if (vtype != null && version <= vtype.version) {
                continue;
            }
            maxVersion.put(originName, new VersionReferenceType(originName, rt, version, e.getValue()));
        }
        for (VersionReferenceType vtype : maxVersion.values()) {
            // Only a strictly older version is skipped, and an accepted entry raises the
            // remembered maximum for later calls.
            if (maxSeenVersion.containsKey(vtype.name) && vtype.version < maxSeenVersion.get(vtype.name)) {
                continue;
            }
            maxSeenVersion.put(vtype.name, vtype.version);
            result.put(vtype.type, vtype.bytes);
        }
        return result;
    }

    /**
     * ASM reads only the access flags from the class file header; the bytes are not otherwise
     * parsed.
     */
    private static boolean isInterface(byte[] classBytes) {
        ClassReader cr = new ClassReader(classBytes);
        int access = cr.getAccess();
        return (access & Opcodes.ACC_INTERFACE) != 0;
    }

    @Override
    public Packet interceptResponse(final Packet requestPacket, final Packet responsePacket, final Map<String, Object> context) {
        Packet replacedPacket = responsePacket;

        // only the VirtualMachine command set is handled
        if (requestPacket.cmdSet != JDWP.VirtualMachine.COMMAND_SET) {
            return replacedPacket;
        }
        switch (requestPacket.cmd) {
            case JDWP.VirtualMachine.AllClasses.COMMAND:
            case JDWP.VirtualMachine.AllClassesWithGeneric.COMMAND: {
                replacedPacket = interceptAllClasses(requestPacket, responsePacket);
                break;
            }

            case JDWP.VirtualMachine.Version.COMMAND: {
                replacedPacket = interceptVersion(responsePacket);
                break;
            }

            case JDWP.VirtualMachine.ClassesBySignature.COMMAND: {
                replacedPacket = interceptClassesBySignature(requestPacket, responsePacket);
                break;
            }

            case JDWP.VirtualMachine.IDSizes.COMMAND: {
                // The IDSizes reply is passed through unchanged; handling it only has side
                // effects.
                interceptIDSizes(responsePacket);
                break;
            }

            case JDWP.VirtualMachine.AllThreads.COMMAND: {
                replacedPacket = interceptAllThreads(responsePacket);
                break;
            }

            default:
                break;
        }

        return replacedPacket;
    }

    /**
     * Runs its body only once per session. The first reply creates the VM, decides whether
     * interception is allowed and, if it is, initializes the managers.
     */
    private void interceptIDSizes(Packet packet) {
        if (sessionState.isIdSizesObtained()) {
            return;
        }
        sessionState.setIdSizesObtained(true);

        detectJRebelAgentPresent(packet);

        // interceptionAllowed was set by detectJRebelAgentPresent just above, so this tests the
        // result of that detection.
        if (sessionState.isInterceptionAllowed()) {
            initForJRebel();
        }
    }

    private void detectJRebelAgentPresent(Packet packet) {
        // create dummy VM to simply decode IDSizes packet, and let to VM factory
        // create proxying variant of that class
        VirtualMachineImpl dummyVM = VirtualMachineImpl.dummy();
        // The dummy VM exists only to decode the reply. The VM that is kept is built by vmCreator
        // from the decoded sizes.
        JDWP.VirtualMachine.IDSizes idSizes = new JDWP.VirtualMachine.IDSizes(dummyVM, new PacketStream(dummyVM, packet));
        virtualMachine = vmCreator.apply(idSizes, this);
        log.log("Got IDSizes: " + idSizes);
        // isNotRebelVm is negated, so interception is allowed only when the target is recognized
        // as running the agent.
        boolean isRebelVm = !VmUtil.isNotRebelVm(virtualMachine);
        sessionState.setInterceptionAllowed(isRebelVm);
        log.log("Is Rebel VM? " + isRebelVm);
    }

    /**
     * Must run after detectJRebelAgentPresent, because it queries virtualMachine for its name, its
     * threads and its event requests.
     */
    private void initForJRebel() {
        // GC cannot be disabled on the "Classic VM"
        canDisableGC = !"Classic VM".equals(virtualMachine.name());
        if (log.isEnabled()) {
            log.log("Underlying VM is name:" + virtualMachine.name()
                    + ", version:" + virtualMachine.version()
                    + ", description:" + virtualMachine.description()
            );
            log.log("VM canDisableGC flag: " + canDisableGC);
        }

        List<ThreadReference> allThreads = virtualMachine.allThreads();
        boolean hasRunningThread = false;
        // The scan stops early once both a debugger thread and a running thread are known. A
        // thread that throws is logged and skipped, so one dead thread does not abort the scan.
        for (ThreadReference tr : allThreads) {
            try {
                // Only the first thread that VmUtil recognizes becomes the debugger thread;
                // setDebuggerThread also creates its controller.
                if (debuggerThread == null && VmUtil.isRebelDebuggerThread(tr)) {
                    setDebuggerThread(tr);
                }
                if (!hasRunningThread && !tr.isSuspended()) {
                    hasRunningThread = true;
                }

                if (debuggerThread != null && hasRunningThread) {
                    break;
                }
            } catch (Exception ex) {
                if (log.isEnabled()) {
                    String threadName = "<cannot evaluate>";
                    try {
                        threadName = tr.name();
                    } catch (Exception e) {
                        // ignore, we want to report original exception. Name is not crucial
                    }
                    log.log("Cannot determine status of thread " + threadName + ": " + ex);
                }
            }
        }
        log.log("Found running threads " + hasRunningThread);
        log.log("Found debugger control thread " + (debuggerThread != null));

        // A suspended debugger control thread is resumed so that JRebel can initialize.
        if (debuggerThread != null && debuggerThread.isSuspended()) {
            log.log("Resuming debugger control thread");
            // Recorded so that vmStartEventReceived does not resume the thread again.
            debuggerThreadResumedOnInit = true;
            debuggerThread.resume();
        }

        // Each manager receives this interceptor. eventManager.init runs only after all five
        // exist, and later calls such as createProxyTypeData and classRetransformed rely on them.
        eventManager = new RebelEventManager(this);
        breakpointManager = new RebelBreakpointManager(this);
        classPrepareManager = new RebelClassPrepareManager(this);
        methodBreakpointManager = new RebelMethodBreakpointManager(this);
        stepManager = new RebelStepManager(this);
        eventManager.init();

        if (hasRunningThread || debuggerThread != null) {
            // wait only if there are any threads running or debuggerThread exists
            // otherwise we're at startup and nothing is gonna happen anyway
            waitForAttachToComplete();
        }
        log.log("VirtualMachine created");
    }

    /**
     * Attach handshake: startAttach marks an attach as pending, and attachCompleted or
     * attachSuccess clears the mark and wakes threads blocked in waitForAttachToComplete.
     * attachSuccess also stores the integration.
     */
    public void attachCompleted() {
        diHolder.attachCompleted();
    }

    public void attachSuccess(DebuggerIntegration di) {
        diHolder.attach(di);
    }

    /**
     * Stays true until detach, which turns it off permanently.
     */
    public boolean canAttach() {
        return diHolder.canAttach();
    }

    public boolean canDisableGC() {
        return canDisableGC;
    }

    public RebelBreakpointManager breakpointManager() {
        return breakpointManager;
    }

    public RebelMethodBreakpointManager methodBreakpointManager() {
        return methodBreakpointManager;
    }

    public RebelClassPrepareManager classPrepareManager() {
        return classPrepareManager;
    }

    public RebelStepManager stepManager() {
        return stepManager;
    }

    /**
     * Records the name for the wait in redefineClasses, then flushes each loaded type of that
     * name, evicts it from the wrapper cache and resubmits its breakpoints. Needs virtualMachine
     * and breakpointManager, so it must come after initForJRebel.
     */
    public void classRetransformed(String className) {
        log.log("classRetransformed " + className);
        redefineCallbacks.add(className);
        List<ReferenceType> types = virtualMachine.classesByName(className);
        if (types.isEmpty() == false) {
            // The global configuration cache is cleared only when at least one loaded type has
            // this name.
            Configuration.getInstance().removeCachedData();
        }
        for (ReferenceType rt : types) {
            flushType(rt);
            referenceTypeWrapperCache.remove(rt);
            // resubmit breakpoints if any exists
            breakpointManager.resubmitBreakpoints(rt);
        }
        DebuggerIntegration di = getDebuggerIntegration();
        if (di != null) {
            di.clearCachedData();
        }
    }

    private void flushType(ReferenceType rt) {
        if (log.isEnabled()) {
            log.log("flush type " + rt.name());
        }
        VmUtil.flushType(rt);
    }

    public DebuggerIntegration getDebuggerIntegration() {
        return diHolder.getDebuggerIntegration();
    }

    public void classRetransformed(ReferenceType retransformMarker) {
        String name = retransformMarker.name();
        // Marker types carry "$$RE$" before the class name, so "$$RE$a.B" reports a.B as
        // retransformed.
        classRetransformed(name.substring("$$RE$".length()));
    }

    /**
     * Resumes the debugger thread repeatedly until its suspend count reaches zero, holding
     * threadLock throughout, and ignores any failure. Then it drops the integration, releases
     * waiters and blocks later attaches.
     */
    public void detach() {
        ThreadReference tr = getDebuggerThread();
        if (tr != null) {
            if (log.isEnabled()) {
                log.log("detaching");
            }
            try {
                synchronized (threadLock()) {
                    while (tr.suspendCount() > 0) {
                        tr.resume();
                    }
                }
            } catch (Exception e) {

            }
        }

        diHolder.detach();
    }

    public VirtualMachineImpl getVirtualMachine() {
        return virtualMachine;
    }

    @Override
    public boolean isDebuggerIntegrationSet() {
        return diHolder.isDebuggerIntegrationSet();
    }

    /**
     * Without an integration this reports true, so callers treat the VM as already past its first
     * reload.
     */
    public boolean hasReloaded() {
        DebuggerIntegration di = getDebuggerIntegration();
        if (di != null) {
            return !di.isBeforeReload();
        }
        return true;
    }

    /**
     * Only proxyType is used; currentTypeMap is cleared completely, because a newly prepared
     * version can change the answer for any cached type.
     */
    public void rebelClassPrepared(ReferenceType proxyType, ReferenceType verType) {
        referenceTypeWrapperCache.remove(proxyType);
        currentTypeMap.clear();
        Configuration.getInstance().removeCachedData();
    }

    public void rebelPresent() {
        if (log.isEnabled()) {
            log.log("rebelPresent()");
        }
        rebelPresent = true;
    }

    /**
     * A controller is created only for a different, non-null thread. Passing null clears the
     * thread but keeps the existing controller. A non-null argument must be a ThreadReferenceImpl
     * because of the cast.
     */
    public synchronized void setDebuggerThread(ThreadReference tr) {
        if (tr != null && tr != debuggerThread) {
            debuggerThreadController = new ZTDebuggerThreadController((ThreadReferenceImpl) tr);
        }
        this.debuggerThread = tr;
    }

    public synchronized ThreadReference getDebuggerThread() {
        return debuggerThread;
    }

    public void setGriffinMarker(ReferenceType rt) {
        griffinMarker = rt;
    }

    /**
     * Waits for attach first, so a caller such as detectReloadableType can block for up to the
     * attach timeout.
     */
    public ReferenceType getGriffinMarker() {
        waitForAttachToComplete();
        return griffinMarker;
    }

    /**
     * Walks up the superclass chain and stops at java.lang.Object or at null. For example, C
     * extends B extends Object adds C and B. The argument must be a ClassType, or the cast fails.
     */
    public void setGriffinObject(ReferenceType rt) {
        for (ClassType ct = (ClassType) rt; ct != null && !Object.class.getName().equals(ct.name()); ct = ct.superclass()) {
            griffinObject.add(ct);
        }
    }

    public void setGriffinStackTraceClasses(List<ReferenceType> types) {
        for (ReferenceType rt : types) {
            griffinStackTraceClasses.add(rt.name());
        }
    }

    public void startAttach() {
        diHolder.startAttach();
    }

    public Object threadLock() {
        return threadLock;
    }

    /**
     * Caches both positive and negative answers. Concurrency level 2 sizes it for few concurrent
     * writers.
     */
    private final Map<ReferenceType, Boolean> isReloadableMap = new ConcurrentHashMap<ReferenceType, Boolean>(100, 0.75f, 2);

    /**
     * The public form asks the debugger integration directly, one type at a time, whenever
     * detection reaches an interface.
     */
    public boolean isReloadableType(ReferenceType rt) {
        return isReloadableType(rt, ZTVirtualMachineInterceptor::isReloadableTypeInTarget);
    }

    /**
     * A cached TRUE or FALSE is returned as it is. On a miss the type is detected,
     * createProxyTypeData runs for a positive result before the answer is stored, and the answer
     * is then cached so the work is not repeated.
     */
    private boolean isReloadableType(ReferenceType rt, BiPredicate<ReferenceType, DebuggerIntegration> predicate) {
        // arrays are never actual reloadable types
        if (rt instanceof ArrayType) {
            return false;
        }
        boolean result = false;
        Boolean isProxy = isReloadableMap.get(rt);
        if (Boolean.TRUE.equals(isProxy)) {
            result = true;
        }
        if (isProxy == null) {
            result = detectReloadableType(rt, predicate);
            if (result) {
                createProxyTypeData(rt);
            }
            isReloadableMap.put(rt, result);
            if (log.isEnabled()) {
                log.log("isReloadableType " + rt.name() + " " + result);
            }
        }
        return result;
    }

    private static boolean isReloadableTypeInTarget(ReferenceType rt, DebuggerIntegration di) {
        return di.isReloadableClass(rt);
    }

    /**
     * Checks run in this order: java.* names are never reloadable; versioned names always are;
     * interfaces are decided by the predicate when an integration exists; otherwise a type is
     * reloadable if a directly declared interface or superinterface is the marker. Interfaces
     * inherited from a superclass are not examined.
     */
    private boolean detectReloadableType(ReferenceType rt, BiPredicate<ReferenceType, DebuggerIntegration> predicate) {
        if (rt.name().startsWith("java.")) {
            return false;
        }
        if (RebelConventions.isVersionedClassName(rt.name())) {
            return true;
        }
        List<InterfaceType> interfaces = null;
        if (rt instanceof ClassType) {
            interfaces = ((ClassType) rt).interfaces();
        } else if (rt instanceof InterfaceType) {
            DebuggerIntegration di = getDebuggerIntegration();
            if (di != null) {
                return predicate.test(rt, di);
            }
            interfaces = ((InterfaceType) rt).superinterfaces();
        }

        if (interfaces != null) {
            for (InterfaceType it : interfaces) {
                if (it.equals(getGriffinMarker())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Needs eventManager, which exists only after initForJRebel.
     */
    private void createProxyTypeData(ReferenceType rt) {
        eventManager.monitorRebelClassPrepareEvents(rt);
    }

    public void waitForAttachToComplete() {
        diHolder.waitForAttachToComplete();
    }

    /**
     * Acts only when a debugger thread was found and initForJRebel did not already resume it. The
     * thread is resumed only if it is suspended and no thread at all is running.
     */
    public void vmStartEventReceived() {
        if (debuggerThread != null && debuggerThreadResumedOnInit == false) {
            // we have debugger control thread which is suspended
            // check if all other threads are suspended if yes than resume debugger thread
            if (debuggerThread.isSuspended()) {
                if (!hasRunningThread()) {
                    log.log("Resuming debugger control thread from VmStartEvent");
                    // nothing is running, trigger JRebel start
                    debuggerThread.resume();
                }
            }
        }
    }

    /**
     * Counts any thread that is not suspended. The debugger thread, being suspended when this is
     * called, never counts.
     */
    private boolean hasRunningThread() {
        for (ThreadReference tr : virtualMachine.allThreads()) {
            if (!tr.isSuspended()) {
                return true;
            }
        }
        return false;
    }

    public Set<String> getGriffinStackTraceClasses() {
        return griffinStackTraceClasses;
    }

    public RebelEventManager eventManager() {
        return eventManager;
    }

    /**
     * Rewrites the AllClasses reply. Before the first reload, or without integration, classes
     * under the two package prefixes checked below are hidden. After it, versioned classes
     * ("$$M$") are never listed on their own. Instead, each original class is listed with the type
     * ID and status of its latest version, under its original signature. The reply of
     * AllClassesWithGeneric, which the JDK's JDI sends, has a generic signature after each signature.
     */
    private Packet interceptAllClasses(final Packet requestPacket, final Packet responsePacket) {
        DebuggerIntegration di = getDebuggerIntegration();
        boolean withGeneric = requestPacket.cmd == JDWP.VirtualMachine.AllClassesWithGeneric.COMMAND;
        // The same ClassInfo decoder serves both commands; withGeneric tells it whether a generic
        // signature follows each signature.
        JDWP.VirtualMachine.AllClasses allClasses = new JDWP.VirtualMachine.AllClasses(virtualMachine, new PacketStream(virtualMachine, responsePacket), withGeneric);
        List<JDWP.VirtualMachine.AllClasses.ClassInfo> result = new ArrayList<JDWP.VirtualMachine.AllClasses.ClassInfo>();

        // Make sure statuses are set for the types in the cache
        for (JDWP.VirtualMachine.AllClasses.ClassInfo ci : allClasses.classes) {
            // Fetches or creates the cached wrapper for each ID, so later lookups by ID see the
            // status from this reply.
            ReferenceTypeImpl type = virtualMachine.referenceType(ci.typeID, ci.refTypeTag, ci.signature);
            type.setStatus(ci.status);
        }

        // Before the first reload, the list is only filtered and no version substitution takes
        // place.
        if (di == null || di.isBeforeReload()) {
            for (JDWP.VirtualMachine.AllClasses.ClassInfo classInfo : allClasses.classes) {
                if (!classInfo.signature.contains("Lorg/zeroturnaround/") && !classInfo.signature.contains("Lcom/talnolio/")) {
                    result.add(classInfo);
                }
            }
        } else {

            // here is the possibility of quite heavy object creation and heavy computation, can make some optimizations
            Map<String, JDWP.VirtualMachine.AllClasses.ClassInfo> latestVersions = new HashMap<String, JDWP.VirtualMachine.AllClasses.ClassInfo>();
            for (JDWP.VirtualMachine.AllClasses.ClassInfo classInfo : allClasses.classes) {
                // Versioned entries are grouped under the signature that TypeUtil.fixTypeDesc
                // returns, and the second pass looks that signature up for each unversioned class.
                if (classInfo.signature.contains("$$M$")) {
                    String originalSignature = TypeUtil.fixTypeDesc(classInfo.signature);
                    JDWP.VirtualMachine.AllClasses.ClassInfo registered = latestVersions.get(originalSignature);
                    if (registered == null) {
                        latestVersions.put(originalSignature, classInfo);
                    } else {
                        // Versions are compared as numbers taken from after the last underscore of
                        // the type name, so _12 beats _3. If either suffix fails to parse, the
                        // registered entry stays.
                        JNITypeParser parser = new JNITypeParser(classInfo.signature);
                        String typeName = parser.typeName();
                        parser = new JNITypeParser(registered.signature);
                        String registeredTypeName = parser.typeName();
                        try {
                            int classInfoVersion = Integer.parseInt(substringAfterLast(typeName, "_"));
                            int registeredVersion = Integer.parseInt(substringAfterLast(registeredTypeName,
                                    "_"));
                            if (classInfoVersion > registeredVersion) {
                                latestVersions.put(originalSignature, classInfo);
                            }
                        } catch (NumberFormatException e) {
                            // ignore type with corrupted name
                        }
                    }
                }
            }
            // Versioned entries are never emitted on their own, so a version whose original class
            // is absent from the reply disappears. Where a newest version exists, it is emitted
            // under the original signature with its own type ID and status, and the package filter
            // is not applied to it.
            for (JDWP.VirtualMachine.AllClasses.ClassInfo classInfo : allClasses.classes) {
                if (!classInfo.signature.contains("$$M$")) {
                    JDWP.VirtualMachine.AllClasses.ClassInfo latestVersion = latestVersions.get(classInfo.signature);
                    if (latestVersion != null) {
                        // This overwrites the decoded ClassInfo in place; only the signature
                        // changes, and the generic signature stays as read.
                        latestVersion.signature = classInfo.signature;
                        result.add(latestVersion);
                    } else if ((!classInfo.signature.contains("Lorg/zeroturnaround/") && !classInfo.signature.contains("Lcom/talnolio/"))) {
                        result.add(classInfo);
                    }
                }

            }
        }

        // Re-encodes in the reply layout: a count, then tag, type ID, signature, the generic
        // signature (AllClassesWithGeneric only) and status for each class.
        PacketStream responsePacketStream = ZTJdwpHelper.createResponsePacketStream(virtualMachine, responsePacket);
        responsePacketStream.writeInt(result.size());
        for (JDWP.VirtualMachine.AllClasses.ClassInfo classInfo : result) {
            responsePacketStream.writeByte(classInfo.refTypeTag);
            responsePacketStream.writeClassRef(classInfo.typeID);
            responsePacketStream.writeString(classInfo.signature);
            if (withGeneric) {
                responsePacketStream.writeString(classInfo.genericSignature);
            }
            responsePacketStream.writeInt(classInfo.status);
        }
        log.log("allClasses: got " + result.size() + " classes");

        return responsePacketStream.commit();
    }

    /**
     * Replaces each type found for the signature with the newest version in the same loader, and
     * then adds the newest version from each loader where the original itself was not found. Each
     * exit returns either the untouched reply or a rebuilt one.
     */
    private Packet interceptClassesBySignature(final Packet requestPacket, final Packet responsePacket) {
        StopWatch sw = StopWatchImpl.create("VM#classesByName");
        try {
            List<ReferenceType> result = new ArrayList<ReferenceType>();

            PacketStream requestPacketStream = new PacketStream(virtualMachine, requestPacket);
            String signature = requestPacketStream.readString();
            String name = JNITypeParser.convertSignatureToClassname(signature);
            log.log("interceptClassesBySignature " + name);

            // && binds tighter than ||, so the Integration class is hidden whether or not
            // hideRebelClasses is set, and a hidden name gets an empty list.
            if (Configuration.getInstance().hideRebelClasses() && RebelConventions.isRebelClassName(name) ||
                    "org.zeroturnaround.javarebel.Integration".equals(name)) {
                return createClassesBySignatureResponse(result, responsePacket);
            }

            DebuggerIntegration di = getDebuggerIntegration();
            // Before the first reload the target's own answer is kept. Without an integration,
            // processing continues with all classes as candidates.
            if (di != null && di.isBeforeReload()) {
                return responsePacket;
            }

            PacketStream responsePacketStream = new PacketStream(virtualMachine, responsePacket);
            JDWP.VirtualMachine.ClassesBySignature classesBySignature = new JDWP.VirtualMachine.ClassesBySignature(virtualMachine, responsePacketStream);
            // Nothing was found in any loader, so there is no original whose loader could be
            // matched.
            if (classesBySignature.classes.length == 0) {
                return responsePacket;
            }

            List<ReferenceType> originalTypes = new ArrayList<ReferenceType>(classesBySignature.classes.length);
            for (JDWP.VirtualMachine.ClassesBySignature.ClassInfo clInfo : classesBySignature.classes) {
                // All wrappers are created with the requested signature, because each found type
                // has exactly that signature.
                originalTypes.add(virtualMachine.referenceType(clInfo.typeID, clInfo.refTypeTag, signature));
            }
            List<ReferenceType> candidateTypes = getCandidateTypes(name, di);

            Set<ClassLoaderReference> foundClassLoaders = new HashSet<ClassLoaderReference>();
            // Loaders already seen here mark loaders whose versions are already covered by
            // latestType.
            for (ReferenceType rt : originalTypes) {
                foundClassLoaders.add(rt.classLoader());
                ReferenceType latest = latestType(rt, candidateTypes);
                result.add(latest);
            }

            // ClassLoader => List<(xx$$M$yy_01, xx$$M$yy_02, ...)>
            Map<ClassLoaderReference, List<ReferenceType>> found = new HashMap<ClassLoaderReference, List<ReferenceType>>();

            // This keeps versioned candidates of the requested class only from loaders where no
            // original was returned. They are grouped by loader so that each loader contributes
            // one entry.
            for (ReferenceType rt : candidateTypes) {
                if (!RebelConventions.isVersionedClassName(rt.name())) {
                    continue;
                }

                if (!name.equals(RebelConventions.originalClassName(rt.name()))) {
                    continue;
                }

                if (foundClassLoaders.contains(rt.classLoader())) {
                    continue;
                }

                ClassLoaderReference clr = rt.classLoader();
                List<ReferenceType> foundTypes = found.get(clr);
                if (foundTypes == null) {
                    foundTypes = new ArrayList<ReferenceType>();
                    found.put(clr, foundTypes);
                }
                foundTypes.add(rt);
            }

            for (List<ReferenceType> list : found.values()) {
                if (list == null) {
                    continue;
                }
                // Returns null when no suffix in the group parses as a number; such a loader adds
                // nothing.
                ReferenceType rt = findLatestVersionType(list);
                if (rt != null) {
                    result.add(rt);

                }
            }

            return createClassesBySignatureResponse(result, responsePacket);
        } finally {
            sw.stop();
        }
    }

    /**
     * Re-encodes the reply as a count followed by tag, type ID and status for each type. An empty
     * list gives a reply with count zero. Every type must be a ReferenceTypeImpl because of the
     * cast.
     */
    private Packet createClassesBySignatureResponse(List<ReferenceType> types,
                                                    Packet originalResponsePacket) {
        PacketStream responsePacketStream = ZTJdwpHelper.createResponsePacketStream(
                virtualMachine, originalResponsePacket);
        responsePacketStream.writeInt(types.size());
        for (ReferenceType t : types) {
            ReferenceTypeImpl rt = (ReferenceTypeImpl) t;
            responsePacketStream.writeByte((byte) rt.jdwpTypeTag());
            responsePacketStream.writeClassRef(rt.ref());
            responsePacketStream.writeInt(rt.rawStatus());
        }
        responsePacketStream.commit();
        return responsePacketStream.pkt;
    }

    /**
     * Falls back to the original when it has no versioned sibling with a parseable suffix.
     */
    ReferenceType latestType(ReferenceType original, List<ReferenceType> allTypes) {
        List<ReferenceType> verTypes = versionedTypes(original, allTypes);
        ReferenceType latest = findLatestVersionType(verTypes);
        return (latest != null) ? latest : original;
    }

    /**
     * A match needs a versioned name that begins with the original name plus "$$M$", and the same
     * loader as the original. For a.B, a.Bx$$M$_jr_X_2 is rejected by the prefix test. An original
     * with a null loader matches nothing.
     */
    private List<ReferenceType> versionedTypes(ReferenceType original, List<ReferenceType> allTypes) {
        String name = RebelConventions.originalClassName(original.name());
        List<ReferenceType> result = new ArrayList<ReferenceType>();
        for (ReferenceType rt : allTypes) {
            if (!RebelConventions.isVersionedClassName(rt.name())) {
                continue;
            }
            if (!rt.name().startsWith(name + "$$M$")) {
                continue;
            }
            ClassLoaderReference cl = original.classLoader();
            if (cl != null && cl.equals(rt.classLoader())) {
                result.add(rt);
            }
        }
        return result;
    }

    /**
     * Keeps the highest numeric suffix. Starting from -1 lets version 0 win, ties go to the
     * earlier entry, and a list with no parseable suffix returns null.
     */
    private ReferenceType findLatestVersionType(List<ReferenceType> verTypes) {
        StopWatch sw = StopWatchImpl.create("VM#findLatestVersionType");
        try {
            int maxVersion = -1;
            ReferenceType result = null;
            for (ReferenceType rt : verTypes) {
                String s = rt.name();
                String suffix = substringAfterLast(s, "_");
                try {
                    int version = Integer.parseInt(suffix);
                    if (version > maxVersion) {
                        maxVersion = version;
                        result = rt;
                    }
                } catch (NumberFormatException e) {

                }
            }
            return result;
        } finally {
            sw.stop();
        }
    }

    /**
     * Returns "" when the separator is missing or ends the string. For example, "a.B$$M$_jr_X_12"
     * gives "12", while "a.B" and "a.B_" both give "".
     */
    private static String substringAfterLast(String str, String separator) {
        int pos = str.lastIndexOf(separator);
        if (pos == -1 || pos == (str.length() - separator.length())) {
            return "";
        }
        return str.substring(pos + separator.length());
    }

    /**
     * Uses the integration's version list, minus unprepared types, when one is returned. With no
     * integration, or when that list is null, it falls back to every class in the VM.
     */
    private List<ReferenceType> getCandidateTypes(String name, DebuggerIntegration di) {
        StopWatch sw = StopWatchImpl.create("VM#getCandidateTypes");
        try {
            if (di != null) {
                List<ReferenceType> allVersionsOfClasses = di.getAllVersionsOfClassesByName(name);
                if (allVersionsOfClasses != null) {
                    return filterOutUnpreparedClasses(allVersionsOfClasses);
                }
            }
            return virtualMachine.allClasses();
        } finally {
            sw.stop();
        }
    }

    private List<ReferenceType> filterOutUnpreparedClasses(List<ReferenceType> classes) {
        StopWatch sw = StopWatchImpl.create("VM#filterOutUnpreparedClasses");
        try {
            List<ReferenceType> preparedClasses = new ArrayList<ReferenceType>();
            for (ReferenceType classType : classes) {
                if (!isUnPrepared(classType)) {
                    preparedClasses.add(classType);
                }
            }
            return preparedClasses;
        } finally {
            sw.stop();
        }
    }

    /**
     * isPrepared is tried first. Otherwise fields() serves as a probe: it succeeding means
     * prepared. Exceptions other than ClassNotPreparedException propagate.
     */
    private boolean isUnPrepared(ReferenceType classType) {
        StopWatch sw = StopWatchImpl.create("VM#isUnPrepared");
        try {
            if (classType.isPrepared()) {
                return false;
            }

            try {
                classType.fields();  // this throws ClassNotPreparedException for unprepared types
                return false;

            } catch (ClassNotPreparedException e) {
                return true;
            }
        } finally {
            sw.stop();
        }
    }

    /**
     * Decodes the thread IDs, keeps those that VmUtil.filterThreads returns, and writes the reply
     * again as a count followed by object IDs. Threads must be ThreadReferenceImpl because of the
     * cast.
     */
    private Packet interceptAllThreads(final Packet originalResponsePacket) {
        JDWP.VirtualMachine.AllThreads allThreads = new JDWP.VirtualMachine.AllThreads(virtualMachine, new PacketStream(virtualMachine, originalResponsePacket));
        log.log("VM#interceptAllThreads > " + allThreads.threads.length);

        List<ThreadReference> threads = Arrays.asList(allThreads.threads);
        List<ThreadReference> filteredThreads = VmUtil.filterThreads(threads);

        PacketStream responsePacketStream = ZTJdwpHelper.createResponsePacketStream(virtualMachine, originalResponsePacket);
        responsePacketStream.writeInt(filteredThreads.size());
        for (ThreadReference thread : filteredThreads) {
            ThreadReferenceImpl threadRefImpl = (ThreadReferenceImpl) thread;
            responsePacketStream.writeObjectRef(threadRefImpl.ref());
        }
        responsePacketStream.commit();
        log.log("VM#interceptAllThreads < " + filteredThreads.size());
        return responsePacketStream.pkt;
    }

    private Packet interceptVersion(final Packet originalResponsePacket) {
        JDWP.VirtualMachine.Version version = new JDWP.VirtualMachine.Version(
                virtualMachine,
                new PacketStream(virtualMachine, originalResponsePacket)
        );
        PacketStream responsePacketStream = ZTJdwpHelper.createResponsePacketStream(virtualMachine, originalResponsePacket);
        log.log("VM#interceptVersion: description=" + version.description + ", jdwpMajor=" + version.jdwpMajor + ", jdwpMinor=" + version.jdwpMinor + ", vmVersion=" + version.vmVersion + ", vmName=" + version.vmName);
        // Only the description changes, with a marker line appended after a newline. The other
        // fields are written back in their JDWP order.
        responsePacketStream.writeString(version.description + "\n[JRebel JDWP Proxy]");
        responsePacketStream.writeInt(version.jdwpMajor);
        responsePacketStream.writeInt(version.jdwpMinor);
        responsePacketStream.writeString(version.vmVersion);
        responsePacketStream.writeString(version.vmName);
        return responsePacketStream.commit();
    }

    /**
     * Weak keys mean the set does not keep a listener alive: one that nothing else references is
     * dropped. The synchronized wrapper requires iteration to lock on the collection.
     */
    private final Collection<ZTThreadStateListener> threadStateListeners = Collections
            .synchronizedCollection(Collections.newSetFromMap(new WeakHashMap<ZTThreadStateListener, Boolean>()));

    public void registerThreadStateListener(ZTThreadStateListener listener) {
        threadStateListeners.add(listener);
    }

    /**
     * Waits for attach first, because the set is filled while the integration attaches.
     */
    public boolean isGriffinObject(ReferenceType rt) {
        waitForAttachToComplete();
        return griffinObject.contains(rt);
    }

    /**
     * Compares names with a linear scan, so a type loaded by any loader matches.
     */
    public boolean isGriffinObject(String typeName) {
        waitForAttachToComplete();
        for (ReferenceType rt : griffinObject) {
            if (typeName.equals(rt.name())) {
                return true;
            }
        }
        return false;
    }

    public void threadStateChanged() {
        // Iteration holds the collection's lock, as the synchronized wrapper requires, so a
        // concurrent registration cannot break the loop.
        synchronized (threadStateListeners) {
            for (ZTThreadStateListener listener : threadStateListeners) {
                listener.threadStateMayHaveChanged();
            }
        }
    }

    /**
     * Arrays and non-reloadable types map to themselves, as does every type before the first
     * reload. Otherwise a cached answer is used, or the integration is asked and its answer
     * stored. Without an integration the type itself is returned.
     */
    public ReferenceType getCurrentType(ReferenceType rt) {
        if (rt instanceof ArrayType) {
            return rt;
        }
        DebuggerIntegration di = getDebuggerIntegration();
        if (di != null && di.isBeforeReload()) {
            return rt;
        }

        if (!isReloadableType(rt)) {
            return rt;
        }
        ReferenceType result = currentTypeMap.get(rt);
        if (result != null) {
            return result;
        }
        if (di != null) {
            result = di.getCurrentClass(rt);
            currentTypeMap.put(rt, result);
            return result;
        }
        return rt;
    }

    @Override
    public void preloadCurrentTypes(Collection<Value> values) {
        StopWatch sw = StopWatchImpl.create("VM#preloadCurrentTypes");
        try {
            DebuggerIntegration di = getDebuggerIntegration();
            if (di == null) {
                return;
            }
            List<Type> allTypes = values.stream()
                    .filter(Objects::nonNull)
                    .map(v -> v.type())
                    .collect(Collectors.toList());
            // Prefetch current types for a better performance
            List<ReferenceType> typesToQuery = allTypes.stream()
                    .distinct()
                    .filter(t -> t instanceof ReferenceType)
                    .map(t -> (ReferenceType) t)
                    .filter(t -> !(t instanceof ArrayType) && !currentTypeMap.containsKey(t))
                    .collect(Collectors.toList());
            typesToQuery = addSuperTypes(typesToQuery);
            // Pre-check reloadability for all inspecting types to avoid making queries to DI one by one for several classes in isReloadableType method.
            preloadClassesReloadability(typesToQuery);
            typesToQuery = typesToQuery.stream()
                    .filter(t -> isReloadableType(t))
                    .collect(Collectors.toList());
            // A single remaining type is not batched; getCurrentType queries it when it is needed.
            if (typesToQuery.size() > 1) {
                if (log.isEnabled()) {
                    log.log("preloading " + typesToQuery.size() + " current types");
                }
                Map<ReferenceType, ReferenceType> currentClasses = di.getCurrentClasses(typesToQuery);
                currentTypeMap.putAll(currentClasses);
                if (log.isEnabled()) {
                    log.log(currentClasses.size() + " current types preloaded");
                }
            }
        } catch (Exception ex) {
            if (log.isEnabled()) {
                log.error(ex);
            }
        } finally {
            sw.stop();
        }
    }

    /**
     * Breadth-first walk over superclasses and interfaces that keeps each type once. For C extends
     * B implements I, the result is C, B, I, then java.lang.Object and any superinterfaces of I.
     * The list lookup makes the check quadratic in the number of types.
     */
    private static List<ReferenceType> addSuperTypes(List<ReferenceType> types) {
        List<ReferenceType> resultList = new ArrayList<>();
        LinkedList<ReferenceType> front = new LinkedList<>(types);
        while (!front.isEmpty()) {
            ReferenceType type = front.poll();
            if (!resultList.contains(type)) {
                resultList.add(type);
                if (type instanceof ClassType) {
                    ClassType ct = (ClassType) type;
                    ClassType sc = ct.superclass();
                    if (sc != null) {
                        front.add(sc);
                    }
                    front.addAll(ct.interfaces());
                } else if (type instanceof InterfaceType) {
                    front.addAll(((InterfaceType) type).superinterfaces());
                }
            }
        }
        // Returns a fresh list rather than the working one.
        return resultList.stream().collect(Collectors.toList());
    }

    /**
     * Batches the reloadability query to the debugger integration. The recording predicate answers
     * true, so each uncached interface that would be asked is cached as reloadable here. When any
     * such type exists, di is asked once and its answers overwrite those entries.
     */
    private void preloadClassesReloadability(List<ReferenceType> types) {
        DebuggerIntegration di = getDebuggerIntegration();
        if (di == null) {
            return;
        }
        List<ReferenceType> needDiInvoke = new ArrayList<>();
        // This recording predicate is reached only for uncached interfaces while an integration
        // exists, so needDiInvoke collects exactly the types that would otherwise each need a
        // separate call to the integration.
        types.forEach(t -> isReloadableType(t, (rt, di1) -> {
            needDiInvoke.add(rt);
            return true;
        }));
        if (!needDiInvoke.isEmpty()) {
            if (log.isEnabled()) {
                log.log("preloading " + needDiInvoke.size() + " classes reloadability");
            }
            // A single batched call replaces many calls to isReloadableClass.
            Map<ReferenceType, Boolean> reloadableClassesInfo = di.isReloadableClasses(needDiInvoke);
            // Once more round for proxy classes creation
            reloadableClassesInfo.entrySet().stream()
                    .filter(entry -> entry.getValue())
                    .forEach(entry -> {
                        createProxyTypeData(entry.getKey());
                    });
            // The integration's answers replace the provisional true entries written during
            // recording.
            isReloadableMap.putAll(reloadableClassesInfo);
            if (log.isEnabled()) {
                log.log(reloadableClassesInfo.size() + " classes reloadability preloaded");
            }
        }
    }

    @Override
    public List<ReferenceType> latestTypes(List<ReferenceType> allTypes) {
        List<ReferenceType> result = new ArrayList<ReferenceType>();
        // ClassLoader => String => List<ProxyReferenceType>
        Map<ClassLoaderReference, Map<String, List<ReferenceType>>> found = new HashMap<ClassLoaderReference, Map<String, List<ReferenceType>>>();
        for (ReferenceType rt : allTypes) {
            ClassLoaderReference clr = classloader(rt);
            if (clr == null) {
                continue;
            }
            Map<String, List<ReferenceType>> clFound;
            clFound = found.get(clr);
            if (clFound == null) {
                clFound = new HashMap<String, List<ReferenceType>>();
                found.put(clr, clFound);
            }

            String originalClassName = RebelConventions.originalClassName(rt.name());
            List<ReferenceType> foundTypes = clFound.get(originalClassName);
            if (foundTypes == null) {
                foundTypes = new ArrayList<ReferenceType>();
                clFound.put(originalClassName, foundTypes);
            }
            foundTypes.add(rt);
        }
        for (Map<String, List<ReferenceType>> cl : found.values()) {
            for (List<ReferenceType> list : cl.values()) {
                ReferenceType rt = findLatestVersionType(list);
                if (rt != null) {
                    result.add(rt);
                } else {
                    result.addAll(list);
                }
            }
        }
        return result;
    }

    public void setGenericClassPrepareRequest(ClassPrepareRequest classPrepareRequest) {
        log.log("Set generic class prepare request");
        this.genericClassPrepareRequest = classPrepareRequest;
    }

    public ClassPrepareRequest getGenericClassPrepareRequest() {
        return genericClassPrepareRequest;
    }

    public void setGenericClassUnloadRequest(ClassUnloadRequest classUnloadRequest) {
        log.log("Set generic class unload request");
        this.genericClassUnloadRequest = classUnloadRequest;
    }

    public ClassUnloadRequest getGenericClassUnloadRequest() {
        return genericClassUnloadRequest;
    }

    /**
     * An InternalException here means the target can no longer describe the type. It is evicted
     * from the cache and reported as a null loader, which latestTypes skips.
     */
    private ClassLoaderReference classloader(ReferenceType rt) {
        try {
            return rt.classLoader();
        } catch (InternalException ie) {
            if (log.isEnabled()) {
                log.log("evicting " + rt.name() + " because of " + ie);
            }
            // we remove it from cache, so it is not looked up anymore.
            VmUtil.removeReferenceType(rt);
            return null;
        }
    }

    /**
     * Returns the cached wrapper when there is one. Otherwise it assumes a class and checks the
     * assumption with a superclass query, which the target rejects with INVALID_CLASS when the ID
     * names an interface. Other errors are rethrown.
     */
    public ReferenceTypeImpl resolveReferenceTypeByID(long classID) {
        ReferenceTypeImpl type = virtualMachine.cachedReferenceType(classID);
        //  default to classtype, should be safe as long as we use resulting type only as a holder for classID
        if (type == null) {
            type = new ClassTypeImpl(virtualMachine, classID);
            try {
                ((ClassTypeImpl) type).superclass();
            } catch (InternalException e) {
                // INVALID_CLASS: the ID denotes an interface
                if (e.errorCode() != JDWP.Error.INVALID_CLASS) {
                    throw e;
                }
                type = new InterfaceTypeImpl(virtualMachine, classID);
            }
        }
        return type;
    }

    /**
     * Disables every enabled class prepare request tagged JrDisableWhenInvokingMethod. The first
     * time a request is disabled, its ID is recorded under JrIdeRequestId, and that property is
     * what enableSuspendingEvents looks for.
     */
    public void disableSuspendingEvents() {
        EventRequestManagerImpl eventReqMgr = (EventRequestManagerImpl) virtualMachine.eventRequestManager();
        List<ClassPrepareRequest> classPrepareRequests = eventReqMgr.classPrepareRequests();
        for (ClassPrepareRequest cpr : classPrepareRequests) {
            if (cpr.getProperty("JrDisableWhenInvokingMethod") != null && cpr.isEnabled()) {
                EventRequestManagerImpl.ClassPrepareRequestImpl cprImpl = (EventRequestManagerImpl.ClassPrepareRequestImpl) cpr;
                if (cpr.getProperty("JrIdeRequestId") == null) {
                    cpr.putProperty("JrIdeRequestId", cprImpl.id);
                }
                log.log("Disabling class prepare request " + cprImpl.id);
                cpr.disable();
            }
        }
    }

    /**
     * Re-enables tagged requests that have a recorded ID, whether or not they are currently
     * disabled. Calls are meant to follow disableSuspendingEvents.
     */
    public void enableSuspendingEvents() {
        EventRequestManagerImpl eventReqMgr = (EventRequestManagerImpl) virtualMachine.eventRequestManager();
        List<ClassPrepareRequest> classPrepareRequests = eventReqMgr.classPrepareRequests();
        for (ClassPrepareRequest cpr : classPrepareRequests) {
            if (cpr.getProperty("JrDisableWhenInvokingMethod") != null && cpr.getProperty("JrIdeRequestId") != null) {
                EventRequestManagerImpl.ClassPrepareRequestImpl cprImpl = (EventRequestManagerImpl.ClassPrepareRequestImpl) cpr;
                log.log("Enabling class prepare request " + cprImpl.id + ", original id: " + cpr.getProperty("JrIdeRequestId"));
                cpr.enable();
            }
        }
    }

    @Override
    public void onCommandPacket(Packet packet) {
        if (debuggerThreadController != null) {
            debuggerThreadController.onVmCommandPacket(packet);
        }
    }

    @Override
    public void onReplyPacket(Packet packet) {
        if (debuggerThreadController != null) {
            debuggerThreadController.onVmReplyPacket(packet);
        }
    }

    @Override
    public void onEventPacket(Packet packet) {
        if (debuggerThreadController != null) {
            debuggerThreadController.onVmEventPacket(packet);
        }
    }

    @Override
    public final boolean getAndResetJustReloaded() {
        return justReloaded.getAndSet(false);
    }

    private final DebuggerIntegrationHolder diHolder = new DebuggerIntegrationHolder();

    /**
     * Guards the debugger integration and the attach state with this holder's monitor. Waiters
     * block in wait() and are woken by notifyAll from attachCompleted, attach or detach.
     */
    private class DebuggerIntegrationHolder {
        /**
         * True from startAttach until an attach finishes. After a timeout it stays true, but waits
         * then return at once because the deadline has passed.
         */
        private boolean attaching;
        private long attachTime;
        private boolean canAttach = true;
        DebuggerIntegration di;

        /**
         * Returns at once unless rebel runtime calls are allowed and an attach is pending.
         * Otherwise it waits until the attach clears or 15 seconds after attachTime pass. For
         * example, startAttach at t=1000 gives a deadline of 16000, so a call at t=10000 waits at
         * most 6000 ms.
         */
        synchronized void waitForAttachToComplete() {
            if (!Configuration.getInstance().canCallRebelRuntime() || !attaching) {
                return;
            }

            try {
                long waitTime = attachTime + ATTACH_TIMEOUT - System.currentTimeMillis();
                while (attaching && waitTime > 0) {
                    // wait releases this monitor so attach and attachCompleted can enter. The loop
                    // recomputes the remaining time after every wake-up, including spurious ones.
                    wait(waitTime);
                    waitTime = attachTime + ATTACH_TIMEOUT - System.currentTimeMillis();
                    log.log("Attaching = " + attaching + " waitTime = " + waitTime);
                }
                if (attaching) {
                    log.log("attaching timed out");
                }
            } catch (InterruptedException e) {
                // The interrupt flag is restored, and the caller carries on as if the wait had
                // ended.
                Thread.currentThread().interrupt();
            }
        }

        /**
         * Waits first, so a caller may block for up to the attach timeout before seeing the
         * integration, which may still be null.
         */
        synchronized DebuggerIntegration getDebuggerIntegration() {
            waitForAttachToComplete();
            return di;
        }

        synchronized boolean isDebuggerIntegrationSet() {
            return di != null;
        }

        /**
         * When runtime calls are disabled, attaching never becomes true, so no wait ever blocks.
         */
        synchronized void startAttach() {
            if (!Configuration.getInstance().canCallRebelRuntime()) {
                return;
            }
            attaching = true;
            attachTime = System.currentTimeMillis();
        }

        synchronized void attachCompleted() {
            log.log("attaching completed");
            attaching = false;
            notifyAll();
        }

        synchronized void attach(DebuggerIntegration di) {
            log.log("attaching completed with di");
            attaching = false;
            this.di = di;
            notifyAll();
        }

        /**
         * Blocks later attaches for good, clears the integration and, through attach(null), wakes
         * every waiter.
         */
        synchronized void detach() {
            canAttach = false;
            attach(null);
        }

        synchronized boolean canAttach() {
            return canAttach;
        }
    }
}
