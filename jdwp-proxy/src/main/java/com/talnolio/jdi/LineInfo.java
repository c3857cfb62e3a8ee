/*
 * Location details for one line: stratum, line number, and source name and path, either of which
 * may be absent.
 */
package com.talnolio.jdi;

import com.talnolio.api.jdi.AbsentInformationException;

interface LineInfo {

    String liStratum();

    int liLineNumber();

    String liSourceName() throws AbsentInformationException;

    String liSourcePath() throws AbsentInformationException;

}
