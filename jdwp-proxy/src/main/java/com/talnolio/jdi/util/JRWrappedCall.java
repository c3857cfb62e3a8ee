/*
 * Wraps a method invocation in the debuggee so that, when the invocation resumes all threads, the
 * debugger's own thread stays suspended until the call returns. Each invoke first notifies the VM
 * customization and logs entry. If needed, it suspends the debugger thread under the shared thread
 * lock. It then delegates to the supplied Call and casts the result. A finally block resumes that
 * thread under the same lock and logs exit.
 */
package com.talnolio.jdi.util;

import com.talnolio.api.jdi.ClassNotLoadedException;
import com.talnolio.api.jdi.IncompatibleThreadStateException;
import com.talnolio.api.jdi.InvalidTypeException;
import com.talnolio.api.jdi.InvocationException;
import com.talnolio.api.jdi.Method;
import com.talnolio.api.jdi.ObjectReference;
import com.talnolio.api.jdi.ThreadReference;
import com.talnolio.api.jdi.Value;
import com.talnolio.jdi.util.log.Logger;

import java.util.List;

public class JRWrappedCall<T extends Value> {

	public interface Call<T extends Value> {

		/**
		 * Performs the real invocation; the declaring method and the method to run are separate
		 * parameters, but JRWrappedCall.invoke passes the same Method for both.
		 */
		T invoke(ThreadReference thread, Method declarer, Method methodToInvoke, List<? extends Value> arguments, int options) throws InvalidTypeException, ClassNotLoadedException,
				IncompatibleThreadStateException, InvocationException;

	}


	private final static Logger log = Logger.getLogger("invokemethod");

	private final VirtualMachineCustomization vm;
	private final Call<T> methodInvocation;
	private final Class<T> resultClass;

	public JRWrappedCall(VirtualMachineCustomization vm, Class<T> resultClass, Call<T> invocation) {
		this.vm = vm;
		this.resultClass = resultClass;
		this.methodInvocation = invocation;
	}

	public T invoke(ThreadReference thread, Method method, List<? extends Value> arguments, int options) throws InvalidTypeException, ClassNotLoadedException, IncompatibleThreadStateException,
			InvocationException {

		vm.threadStateChanged();

		if (log.isEnabled()) {
			log.log("enter thread=" + VmUtil.getThreadName(thread) + " method=" + method.declaringType().name() + "#" + method.name() + " suspend=" + thread.suspendCount() + " all threads="
					+ ((options & ObjectReference.INVOKE_SINGLE_THREADED) == 0));
		}

		// No extra suspend or resume happens when the customization has no debugger thread, or
		// when INVOKE_SINGLE_THREADED is set and only the target thread runs.
		ThreadReference debuggerThread = vm.getDebuggerThread();
		// when all threads are resumed for the invocation, keep the debugger thread suspended
		boolean suspendControlThread = (debuggerThread != null && (options & ObjectReference.INVOKE_SINGLE_THREADED) == 0);
		try {
			if (suspendControlThread) {
				synchronized (vm.threadLock()) {
					debuggerThread.suspend();
				}
			}
			// A null result casts to null; a value not of resultClass raises ClassCastException,
			// and the finally block still runs.
			return resultClass.cast(methodInvocation.invoke(thread, method, method, arguments, options));
		} catch (InvocationException e) {
			throw e;
		} finally {
			// Runs after success and after any exception, so each suspend above is matched by
			// exactly one resume.
			if (suspendControlThread) {
				synchronized (vm.threadLock()) {
					debuggerThread.resume();
				}
			}
			if (log.isEnabled()) {
				log.log("exit thread=" + VmUtil.getThreadName(thread) + " method=" + method.declaringType().name() + "#" + method.name() + " suspend=" + thread.suspendCount() + " all threads="
						+ ((options & ObjectReference.INVOKE_SINGLE_THREADED) == 0));
			}
		}
	}
}
