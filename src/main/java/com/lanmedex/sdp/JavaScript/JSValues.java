package com.lanmedex.sdp.JavaScript;

/**
 * Fixed JSON values shared by the pages and the download tasks.
 */
public class JSValues {

    /**
     * The questions a technician answers before finalising a form. Handed to the page as a JSON
     * array.
     */
    public static final String CHECK_QUESTIONS_FINALISE = "["
            + "{\"ID\":\"1\",\"Question\":\"Have all checks on the form been completed?\"},"
            + "{\"ID\":\"2\",\"Question\":\"Have all required photos been taken?\"},"
            + "{\"ID\":\"3\",\"Question\":\"Has the customer signed off the work?\"},"
            + "{\"ID\":\"4\",\"Question\":\"Has the work area been left clean and safe?\"}"
            + "]";

    /**
     * Maps a "machine fixed on first visit" option code, held as a string key, to its display
     * name.
     */
    public static final String MACHINE_FIXED_ON_FIRST_VISIT_OPTIONS = "{"
            + "\"1\":\"Parts not available\","
            + "\"2\":\"Further diagnosis required\","
            + "\"3\":\"Special tools or equipment required\","
            + "\"4\":\"Machine not available\","
            + "\"5\":\"Other\""
            + "}";
}
