/*
 * Shared constants: JVM special method names, class and member name markers, a block of step line
 * codes, and property keys set on event requests.
 */
package com.talnolio.jdi.util;

public interface RebelConstants {

	public static final String CONSTRUCTOR_NAME = "<init>";
	public static final String STATIC_INITIALIZER_NAME = "<clinit>";

	/**
	 * RebelClassPrepareManager appends this marker plus "*" to a plain class name to match
	 * versioned copies of that class.
	 */
	static final String VERSIONED_NAME_INSERT = "$$M$";

	static final String RETRANSFORM_MARKER_NAME_PREFIX = "$$RE$";

	static final String GRIFFIN_FIELD_INIT_NAME = "_jr$$iniF";

	static final String GRIFFIN_MEMBER_PREFIX = "_jr$";

	static final int LINE_STEP_INTO = 0xFFFB;
	static final int LINE_STEP_OVER = 0xFFFC;
	static final int LINE_STEP_OUT = 0xFFFD;
	static final int LINE_STEP_INTO_SAME_TYPE = 0xFFFE;
	static final int LINE_STEP_OUT2 = 0xFFFF;
	/**
	 * The five step codes are consecutive, so a check between MIN and MAX, inclusive, covers
	 * exactly these values.
	 */
	static final int LINE_STEP_MIN = LINE_STEP_INTO;
	static final int LINE_STEP_MAX = LINE_STEP_OUT2;

	static final String IDE_REQUEST_PROPERTY_KEY = "JrIdeRequest";
	static final String IDE_REQUEST_ID_KEY = "JrIdeRequestId";
	/**
	 * Set to true on derived class prepare requests whose suspend policy is not SUSPEND_NONE.
	 */
	static final String DISABLE_WHEN_INVOKING_METHOD = "JrDisableWhenInvokingMethod";
}
