package com.lanmedex.sdp.util;

import android.util.Log;

import com.lanmedex.sdp.ExceptionsHandler.ExceptionHandler;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sorts the objects of a JSONArray by date-valued string fields and returns the result as JSON
 * text.
 */
public class CommonSort {
    public enum SORTING {
        ASCENDING, DESCENDING
    }

    private static String TAG = "COMMON_SORT";

    /**
     * DESCENDING puts later dates first and ASCENDING puts earlier dates first. With "yyyy-MM-dd",
     * "2020-01-05" comes before "2020-01-02" when descending. A missing, null or unparseable date
     * counts as earlier than any date. A null array gives "[]". An element that is not an object
     * makes it return the input text unsorted.
     */
    public static String applySorting(JSONArray jArray, final String keyName, final String dateFormat, final SORTING sortingBy) {
        String jSorted = null;
        try {
            List<JSONObject> jsons = new ArrayList<JSONObject>();
            if (jArray != null) {
                for (int i = 0, len = jArray.length(); i < len; i++) {
                    jsons.add(jArray.getJSONObject(i));
                }
            }

            Collections.sort(jsons, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject a, JSONObject b) {
                    String valA = "";
                    String valB = "";

                    try {
                        valA = a.isNull(keyName) ? "" : a.getString(keyName);
                        valB = b.isNull(keyName) ? "" : b.getString(keyName);

                        // Equal dates compare as equal, and so do two unparseable ones.
                        String compareResult = CommonSort.CompareDates(valA, valB, dateFormat);
                        if (compareResult.equalsIgnoreCase("2")) {
                            valA = "2";
                            valB = "1";
                        } else if (compareResult.equalsIgnoreCase("1")) {
                            valA = "1";
                            valB = "2";
                        } else {
                            valA = "0";
                            valB = "0";
                        }
                    }
                    catch (JSONException e) {
                        // not reached: a missing key reads as ""
                    }

                    // "1" and "2" encode the date order. DESCENDING keeps their natural order and
                    // ASCENDING negates it.
                    if (sortingBy == SORTING.DESCENDING)
                        return valA.compareTo(valB);
                    else
                        return -valA.compareTo(valB);
                }
            });

            jSorted = jsons.toString();
        }
        catch (JSONException e) {
            e.printStackTrace();
            jSorted = jArray.toString();
        }
        return jSorted;
    }

    /**
     * Orders by firstSortedField, and by secondSortedField only when the first compares equal.
     * Each field has its own format and direction. A null source gives "[]". Any failure outside
     * the comparator returns the input text.
     */
    public static String applyMutipleFieldsSorting(JSONArray source, final String firstSortedField, final String secondSortedField, final String dateFormat1, final String dateFormat2, final SORTING firstSortingParam, final SORTING secondSortingParam) {
        String sortedSource = null;

        try {
            List<JSONObject> jsons = new ArrayList<JSONObject>();
            if (source != null) {
                for (int i = 0, len = source.length(); i < len; i++) {
                    jsons.add(source.getJSONObject(i));
                }
            }

            Collections.sort(jsons, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject a, JSONObject b) {
                    String valA = "";
                    String valB = "";
                    try {
                        valA = (String) a.get(firstSortedField);
                        valB = (String) b.get(firstSortedField);

                        // CompareDates gives "" for equal dates or two unparseable ones. Both then
                        // become "0", so the second field decides.
                        String compareResult = CommonSort.CompareDates(valA, valB, dateFormat1);
                        if (compareResult.equalsIgnoreCase("2")) {
                            valA = "2";
                            valB = "1";
                        } else if (compareResult.equalsIgnoreCase("1")) {
                            valA = "1";
                            valB = "2";
                        } else {
                            valA = "0";
                            valB = "0";
                        }
                    } catch (Throwable e) {
                        // A missing or non-string first field also counts as equal, and the second
                        // field decides.
                        Log.d(TAG, "compare: valA: " + valA + " valB: " + valB + " " + ExceptionHandler.getExceptionString(e));
                        valA = "0";
                        valB = "0";
                    }

                    int compare1 = 0;
                    if (firstSortingParam == SORTING.DESCENDING) {
                        compare1 = valA.compareTo(valB);
                    } else {
                        compare1 = -valA.compareTo(valB);
                    }

                    if (compare1 != 0) {
                        return compare1;
                    }


                    String valA2 = "";
                    String valB2 = "";
                    try {
                        valA2 = (String) a.get(secondSortedField);
                        valB2 = (String) b.get(secondSortedField);

                        String compareResult = CommonSort.CompareDates(valA2, valB2, dateFormat2);

                        if (compareResult.equalsIgnoreCase("2")) {
                            valA2 = "2";
                            valB2 = "1";
                        } else if (compareResult.equalsIgnoreCase("1")) {
                            valA2 = "1";
                            valB2 = "2";
                        }
                        // otherwise the raw field values are compared
                    } catch (Throwable e) {
                        // A missing or non-string second field makes the pair equal.
                        // Collections.sort is stable, so such a pair keeps its input order.
                        Log.d(TAG, "compare: valA2: " + valA2 + " valB2: " + valB2 + " " + ExceptionHandler.getExceptionString(e));
                        valA2 = "0";
                        valB2 = "0";
                    }

                    if (secondSortingParam == SORTING.DESCENDING) {
                        return valA2.compareTo(valB2);
                    } else {
                        return -valA2.compareTo(valB2);
                    }


                }
            });

            sortedSource = jsons.toString();
        } catch (Throwable e) {
            e.printStackTrace();
            Log.d(TAG, "applyMutipleFieldsSorting: " + ExceptionHandler.getExceptionString(e));
            sortedSource = source.toString();
        }
        return sortedSource;
    }

    /**
     * Returns "2" when strDate1 is earlier and "1" when it is later. A null or unparseable string
     * counts as earlier than any date. It returns "" when the dates are equal, when both strings
     * are null or unparseable, or when dateFormat is not a valid pattern. parse reads from the start
     * and may ignore trailing text, so "2020-01-05x" still parses.
     */
    public static String CompareDates(String strDate1, String strDate2, String dateFormat) {
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);
            // A null or unparseable string gives a null date.
            Date dt1 = strDate1 == null ? null : simpleDateFormat.parse(strDate1, new ParsePosition(0));
            Date dt2 = strDate2 == null ? null : simpleDateFormat.parse(strDate2, new ParsePosition(0));

            if (dt1 != null && dt2 != null) {
                if (dt1.before(dt2)) {
                    return "2";
                } else if (dt1.after(dt2)) {
                    return "1";
                } else
                    return "";
            } else if (dt1 != null) {
                return "1";
            } else if (dt2 != null) {
                return "2";
            }

        } catch (Exception e) {
            Log.d(TAG, "CompareDates: " + ExceptionHandler.getExceptionString(e));
        }
        return "";
    }

}
