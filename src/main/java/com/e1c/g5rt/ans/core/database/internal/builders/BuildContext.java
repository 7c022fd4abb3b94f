/*
 * Mutable state shared across one query build. It maps reference ids and epoch-second times to
 * generated parameter names, keeps their presentations and argument values, and holds counters
 * that number the names.
 */
package com.e1c.g5rt.ans.core.database.internal.builders;

import com.e1c.g5rt.ans.core.database.internal.TempTableNamer;

import java.util.HashMap;
import java.util.Map;

public final class BuildContext {
    public final Map<String, String> guidsToNames = new HashMap<>();
    public final Map<String, String> refIdToPresentation = new HashMap<>();
    public final Map<Long, String> timesToNames = new HashMap<>();
    public final Map<String, String> timeIdToPresentation = new HashMap<>();
    public final TempTableNamer textWriter = new TempTableNamer();

    /**
     * Parameter name to value, for example ref0 to a reference id, time0 to "date:<seconds>", and
     * currentDate.
     */
    public final Map<String, String> args = new HashMap<>();

    /**
     * Each counter is the number to use for the next new parameter of its kind.
     */
    public int refCounter = 0;
    public int timeCounter = 0;
}
