/*
 * Rebuilds a thread's stack as the debugger should show it, hiding frames contributed by generated
 * rebel code, and offers location checks used by the stepping logic. filter walks the frames from
 * outermost to innermost, collapsing forwarding calls and indy lambda-form chains and dropping
 * listed classes and methods. A second pass then removes inner frames on rebel lines. Locations
 * are read through getLocation, and errors such as InternalError are swallowed, so a frame or
 * check falls back instead of failing. isRebelLine defines the generated line ranges that the
 * other checks share.
 */
package com.talnolio.jdi.util;

import com.talnolio.api.jdi.AbsentInformationException;
import com.talnolio.api.jdi.IncompatibleThreadStateException;
import com.talnolio.api.jdi.InvalidStackFrameException;
import com.talnolio.api.jdi.Location;
import com.talnolio.api.jdi.StackFrame;
import com.talnolio.api.jdi.ThreadReference;
import com.talnolio.jdi.StackFrameImpl;
import com.talnolio.jdi.util.log.Logger;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Implements RebelConstants so the line constants can be used unqualified.
 */
public class StackFrameUtil implements RebelConstants {
	private static final Logger log = Logger.getLogger("sfu");

	private static final boolean ASYNC_JDI = false;
	private static final boolean DEBUG_FRAMES = false;

	private static Field locationField;

	/**
	 * Per-thread flag that starts as false in every thread.
	 */
	public final static ThreadLocal<Boolean> showUnfilteredFrames = new ThreadLocal<Boolean>() {
		@Override
		protected Boolean initialValue() {
			return false;
		}
	};

	/**
	 * Fixed pool of 10 daemon threads, so pending work does not keep the JVM alive; the warmup
	 * methods submit to it.
	 */
	private final static ExecutorService async_jdi_executor = Executors.newFixedThreadPool(10, new ThreadFactory() {
		ThreadFactory factory = Executors.defaultThreadFactory();

		public Thread newThread(Runnable r) {
			Thread t = factory.newThread(r);
			t.setDaemon(true);
			t.setName("rebel-jdi-" + t.getName());
			return t;
		};
	});

	/**
	 * Returns a new list in the input order (innermost frame first) and leaves originalFrames
	 * unchanged. Frames are visited outermost first and kept ones are added with addFirst, so
	 * result.getFirst() is the nearest kept caller of the frame being examined.
	 */
	public static List<StackFrame> filter(VirtualMachineCustomization vm, List<StackFrame> originalFrames) {
		StopWatch sw = StopWatchImpl.create("StackFrameUtil#filter");
		if(log.isEnabled()) {
			log.log("using ASYNC_JDI=" + ASYNC_JDI);
		}
		try {
			List<StackFrame> frames = new ArrayList<>(originalFrames);
			Collections.reverse(frames);
			int index = frames.size();

			boolean skipElements = false;
			boolean indyForwarding = false;
			String searchMethodName = "";

			LinkedList<StackFrame> result = new LinkedList<StackFrame>();

			if(log.isEnabled()) {
				log.log("filter 1st pass. n=" + frames.size());
			}

			for(Iterator<StackFrame> frameIterator = frames.iterator(); frameIterator.hasNext();) {
				StackFrame sf = frameIterator.next();
				index--;

				String className = "";
				String methodName = "";
				// If the location cannot be read, the names stay empty and the name-based rules
				// below see empty strings.
				try {
					// spec states that the order of stack frames is guaranteed to be maintained, but machine-wide frame
					// index may vary due frame invalidation;
					// thread should be suspended during getting the stack frames (or one by one) when calling this method
					Location loc = getLocation(sf);
					className = loc.declaringType().name();
					methodName = loc.method().name();
				} catch(InvalidStackFrameException e) {
					// defensive programming
					if(log.isEnabled()) {
						log.log("Invalid stackframe (dropping): " + toString(sf));
						log.error(e);
					}
				} catch(InternalError e) {
					// this can happen and must be ignored for safety
					if(log.isEnabled()) {
						log.log("Stepping error (dropping stack frame): " + toString(sf));
						log.error(e);
					}
				}
				// Once an indy chain has started, consecutive lambda-form frames are dropped; the
				// first other frame ends the chain and is examined normally.
				if(indyForwarding) {
					if(canBeIndyForwardingFrame(className)) {
						continue; // just drop these frames
					} else {
						indyForwarding = false;
					}
				} else if(canBeIndyForwardingFrame(className)) {
					try {
						int lineNumber = getLocation(result.getFirst()).lineNumber();
						if(isRebelLine(lineNumber)) {
							result.removeFirst();
							indyForwarding = true;
							continue;
						}
					} catch(InternalError e) {
						// ignored : defensive programming
					}
				}
				// While skipping, frames are dropped until one has the same method name as the
				// caller removed at a forwarding method; that frame goes on to the checks below.
				if(skipElements) {
					if(!searchMethodName.equals(methodName)) {
						continue;
					}
					skipElements = false;
				}

				// Example: foo calls invokeWithOneParam, which passes through helper frames to
				// another frame named foo; the outer foo, the forwarding frame and the helpers are
				// dropped, and the inner foo stays as if called directly.
				if(isForwardingMethod(methodName)) {
					StackFrame ste = result.removeFirst();
					searchMethodName = getLocation(ste).method().name();
					skipElements = true;
					continue;
				}

				// Classes listed by the VM customization, and methods with the prefixes checked in
				// isGriffinFilterOutMethod, are dropped.
				if(vm.getGriffinStackTraceClasses().contains(className) || isGriffinFilterOutMethod(methodName)) {
					continue;
				}

				result.addFirst(sf);
			}

			if(log.isEnabled()) {
				log.log("filter 2nd pass. n=" + result.size());
			}

			boolean first = true;

			// result is now innermost first; the innermost frame is kept even on a rebel line,
			// while frames further out on rebel lines are removed.
			for(Iterator<StackFrame> resultIterator = result.iterator(); resultIterator.hasNext();) {
				StackFrame sf = resultIterator.next();
				try {
					int lineNumber = getLocation(sf).lineNumber();
					if(!first && isRebelLine(lineNumber)) {
						resultIterator.remove();
					}
				} catch(InternalError e) {
					// ignored : defensive programming
				}
				first = false;
			}

			if(log.isEnabled()) {
				log.log("filter 2nd pass result size=" + result.size());
			}

			return result;

		} finally {
			sw.stop();
		}

	}

	/**
	 * Reads the location through locationUnchecked rather than location(); requires a
	 * StackFrameImpl, so any other StackFrame implementation fails the cast.
	 */
	public static Location getLocation(StackFrame sf) {
		return ((StackFrameImpl)sf).locationUnchecked();
	}

	/**
	 * Runs the same location and name lookups as the first pass of filter, one task per frame on
	 * the shared pool, and blocks until all finish; the names read stay inside each task.
	 */
	private static void filterWarmup1(List<StackFrame> frames) {
		if(log.isEnabled()) {
			log.log("filter 1st pass warmup. n=" + frames.size());
		}

		ArrayList<CompletableFuture<Void>> futures = new ArrayList<CompletableFuture<Void>>();
		for(Iterator<StackFrame> frameIterator = frames.iterator(); frameIterator.hasNext();) {
			StackFrame sf = frameIterator.next();

			Runnable asyncTask = new Runnable() {
				String className;
				String methodName;

				@Override
				public void run() {
					try {
						// spec states that the order of stack frames is guaranteed to be maintained, but machine-wide frame
						// index may vary due frame invalidation;
						// thread should be suspended during getting the stack frames (or one by one) when calling this method
						Location loc = getLocation(sf);
						this.className = loc.declaringType().name();
						this.methodName = loc.method().name();
					} catch(InvalidStackFrameException e) {
						// defensive programming
						if(log.isEnabled()) {
							log.log("Invalid stackframe (dropping): " + StackFrameUtil.toString(sf));
							log.error(e);
						}

					} catch(InternalError e) {
						// this can happen and must be ignored for safety
						if(log.isEnabled()) {
							log.log("Stepping error (dropping stack frame): " + StackFrameUtil.toString(sf));
							log.error(e);
						}

					}
				}
			};

			CompletableFuture<Void> completableFuture = CompletableFuture.runAsync(asyncTask, async_jdi_executor);
			futures.add(completableFuture);
		}

		waitForFutures(futures);
	}

	/**
	 * Runs the line-number lookups of the second pass of filter the same way, one task per frame.
	 */
	private static void filterWarmup2(List<StackFrame> frames) {
		if(log.isEnabled()) {
			log.log("filter 2nd pass warmup. n=" + frames.size());
		}
		ArrayList<CompletableFuture<Void>> futures = new ArrayList<CompletableFuture<Void>>();
		for(Iterator<StackFrame> frameIterator = frames.iterator(); frameIterator.hasNext();) {
			StackFrame sf = frameIterator.next();

			Runnable asyncTask = new Runnable() {
				public void run() {
					try {
						getLocation(sf).lineNumber();
					} catch(InternalError e) {
						// ignored : defensive programming
					}
				}
			};

			CompletableFuture<Void> completableFuture = CompletableFuture.runAsync(asyncTask, async_jdi_executor);
			futures.add(completableFuture);
		}

		waitForFutures(futures);
	}

	/**
	 * Blocks until every task completes; interruption or a task's failure is logged and not
	 * rethrown, so the caller continues either way.
	 */
	private static void waitForFutures(ArrayList<CompletableFuture<Void>> futures) {
		CompletableFuture<Void> cfAll = CompletableFuture.allOf(futures.toArray(new CompletableFuture[futures.size()]));
		try {
			cfAll.get();
		} catch(InterruptedException | ExecutionException e1) {
			if(log.isEnabled()) {
				log.log("some future failed with exception " + e1.toString());
				log.error(e1);
			}
		}
	}

	/**
	 * Prefix checks only; an empty name matches none of them.
	 */
	private static boolean isGriffinFilterOutMethod(String methodName) {
		return methodName.startsWith("_jr$ig$") || methodName.startsWith("_jr$ip$") || methodName.startsWith("_jr$jni$")
				|| methodName.startsWith("_jr$jnim$");
	}

	/**
	 * If the frame's own toString fails, rebuilds "Type.method:line" from the location. When a
	 * lookup fails part way, the text built so far gets " (obsolete?)" appended, e.g. "a.B
	 * (obsolete?)" if the method lookup fails.
	 */
	private static String toString(StackFrame sf) {
		try {
			return sf.toString();
		} catch(InternalError e) {
			String result = "";
			try {
				Location loc = getLocation(sf);
				result += loc.declaringType().name();
				result += "." + loc.method().name();
				result += ":" + loc.lineNumber();
			} catch(InternalError e1) {
				result += " (obsolete?)";
			}
			return result;
		}
	}

	/**
	 * Builds "Type.method:line" followed by the frame's own toString; any Throwable appends "
	 * (obsolete?)" to whatever was built.
	 */
	private static String debugFrame(StackFrame sf) {
		StackFrame d = sf;
		String result = "";
		try {
			Location loc = getLocation(sf);
			result += loc.declaringType().name();
			result += "." + loc.method().name();
			result += ":" + loc.lineNumber();
			if(d != sf) {
				result += " (wrapped) ";
			}
			result += " with internals of (" + sf.toString() + ")";
			if(d != sf) {
				result += " inner frame " + debugFrame(d);
			}
		} catch(Throwable e) {
			result += " (obsolete?)";
		}
		return result;
	}

	/**
	 * Exact name match against the fixed set of forwarding entry points that filter collapses.
	 */
	private static boolean isForwardingMethod(String methodName) {
		return "invokeWithNoParams".equals(methodName) || "invokeWithOneParam".equals(methodName) || "invokeWithTwoParam".equals(methodName)
		        || "invokeWithThreeParam".equals(methodName) || "invokeWithParams".equals(methodName) || "invokeWithParams2".equals(methodName)
		        || "invokeNewConstructorNoParams".equals(methodName) || "invokeNewConstructorOneParam".equals(methodName)
		        || "invokeNewConstructor2".equals(methodName);
	}

	/**
	 * Returns a new list, in input order, without locations on rebel lines; the input list is not
	 * changed.
	 */
	public static List<Location> filterJRebelledStringNumbers(List<Location> locs) {
		List<Location> result = new ArrayList<>(locs.size());
		for(Location l : locs) {
			if(!isRebelLine(l.lineNumber())) {
				result.add(l);
			}
		}
		return result;
	}

	/**
	 * When the given location is on a rebel line, returns the first line location of its method
	 * that is not. A null location, missing line information, or a method with only rebel lines
	 * gives back the input.
	 */
	public static Location findFirstNonGeneratedLocation(Location dfltLocation) {
		Location result = dfltLocation;
		try {
			if(dfltLocation != null && isRebelLine(dfltLocation.lineNumber())) {
				try {
					List<Location> locations = StackFrameUtil.filterJRebelledStringNumbers(result.method().allLineLocations());
					if(!locations.isEmpty()) {
						result = locations.get(0);
					}
				} catch(AbsentInformationException e) {
					// no line information available, keep the default location
				}
			}
		} catch(InternalError e) {
			// ignored : defensive programming
		}
		return result;
	}

	/**
	 * True only when loc is in a lambda-form class and the first frame from index 1 outward that
	 * is not lambda-form sits on a rebel line. Only lambda-form frames, a thread that is not
	 * suspended, or a loc outside lambda-form classes give false.
	 */
	public static boolean isIndyForwardingFrame(ThreadReference tr, Location loc) {
		try {
			if(canBeIndyForwardingFrame(loc.declaringType().name())) {
				for(int i = 1; i < tr.frameCount(); i++) {
					Location location = tr.frame(i).location();
					if(!canBeIndyForwardingFrame(location.declaringType().name())) {
						return isRebelLine(location.lineNumber());
					}
				}
				return false;
			}

		} catch(IncompatibleThreadStateException e) {
			// it may happen if thread is not available
		} catch(InternalError e) {
			// ignored : defensive programming
		}
		return false;
	}

	/**
	 * Example: java.lang.invoke.LambdaForm$MH and java.lang.invoke.Invokers$Holder qualify;
	 * java.lang.invoke.MethodHandle does not.
	 */
	private static boolean canBeIndyForwardingFrame(String className) {
		return className.startsWith("java.lang.invoke.") && (className.startsWith("java.lang.invoke.LambdaForm$") || className.endsWith("$Holder"));
	}

	/**
	 * @param lineNumber the checked line number
	 * @return true if line number injected by generator, false otherwise
	 */
	public static boolean isRebelLine(int lineNumber) {
		// Both ranges are inclusive, so 50002 and LINE_STEP_MIN itself both count as rebel lines.
		return (lineNumber >= 50001 && lineNumber <= 50003) || (lineNumber >= LINE_STEP_MIN && lineNumber <= LINE_STEP_MAX);
	}

}
