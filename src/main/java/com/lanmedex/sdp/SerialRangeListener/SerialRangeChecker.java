package com.lanmedex.sdp.SerialRangeListener;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds which serial number range a serial number falls in. Ranges are keyed "start-end", e.g.
 * "100-199" or "A100-A199". A serial number is read as a constant part followed by a trailing
 * number ("A100" is "A" and 100); serials compare by the constant part first, ignoring case, then
 * by the number.
 */
public class SerialRangeChecker {

    private static String TAG = "INSIDE_SerialRangeChecker";

    /**
     * Splits each "start-end" key into its bounds. Each result keeps the key's index in the given
     * list in int_OldArrayIndex, so callers can look the key up again. An empty bound leaves that
     * side of the range open; "-" holds every serial.
     */
    public static ArrayList<SerialRangeDetails> GetRangeDetails(List<String> rangeList) {
        ArrayList<SerialRangeDetails> rangeDetailsList = new ArrayList<>();
        for (int i = 0; i < rangeList.size(); i++) {
            try {
                String range = rangeList.get(i);
                int dash = getMiddleDash(range);
                if (dash < 0) {
                    Log.d(TAG, "GetRangeDetails: not a range: " + range);
                    continue;
                }
                SerialRangeDetails details = new SerialRangeDetails();
                details.setInt_OldArrayIndex(i);
                details.setStr_SerialStart(range.substring(0, dash).trim());
                details.setStr_SerialEnd(range.substring(dash + 1).trim());
                String constant = getConstant(details.getStr_SerialStart());
                details.setHasConstant(!constant.isEmpty());
                details.setStr_ConstantValue(constant);
                rangeDetailsList.add(details);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return rangeDetailsList;
    }

    /**
     * Returns the range that holds the serial number; when several do, the one with the highest
     * start. Returns a new SerialRangeDetails, with null bounds, when none does or the serial
     * number is blank.
     */
    public static SerialRangeDetails getRangeIndexNew(String serialNumber, ArrayList<SerialRangeDetails> rangeDetailsList) {
        SerialRangeDetails found = null;
        try {
            if (serialNumber != null && !serialNumber.trim().isEmpty()) {
                String serial = serialNumber.trim();
                for (SerialRangeDetails details : rangeDetailsList) {
                    String start = details.getStr_SerialStart();
                    String end = details.getStr_SerialEnd();
                    // An open side still needs the serial to share the other bound's constant:
                    // "A200-" holds "A250" but not "B250".
                    boolean aboveStart = start.isEmpty() ? end.isEmpty() || getConstant(serial).equalsIgnoreCase(getConstant(end))
                            : compareSerials(serial, start) >= 0;
                    boolean belowEnd = end.isEmpty() ? start.isEmpty() || getConstant(serial).equalsIgnoreCase(getConstant(start))
                            : compareSerials(serial, end) <= 0;
                    if (aboveStart && belowEnd) {
                        if (found == null || isHigherStart(start, found.getStr_SerialStart())) {
                            found = details;
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            found = null;
        }
        if (found == null) {
            Log.d(TAG, "getRangeIndexNew: no range for serial " + serialNumber);
            return new SerialRangeDetails();
        }
        Log.d(TAG, "getRangeIndexNew: " + serialNumber + " is in " + found.getStr_SerialStart() + "-" + found.getStr_SerialEnd() + " at " + found.getInt_OldArrayIndex());
        return found;
    }

    /* An empty start is the lowest of all. */
    private static boolean isHigherStart(String start, String otherStart) {
        if (start.isEmpty()) {
            return false;
        }
        return otherStart.isEmpty() || compareSerials(start, otherStart) > 0;
    }

    /* Negative, zero or positive as serial a sorts before, with or after serial b. */
    private static int compareSerials(String a, String b) {
        int byConstant = getConstant(a).compareToIgnoreCase(getConstant(b));
        if (byConstant != 0) {
            return byConstant;
        }
        // Digits only, so with leading zeros gone the longer number is the bigger one.
        String numberA = a.substring(getConstant(a).length()).replaceFirst("^0+", "");
        String numberB = b.substring(getConstant(b).length()).replaceFirst("^0+", "");
        if (numberA.length() != numberB.length()) {
            return numberA.length() - numberB.length();
        }
        return numberA.compareTo(numberB);
    }

    /* The serial without its trailing digits: "A100" gives "A", "100" gives "". */
    private static String getConstant(String serial) {
        int i = serial.length();
        while (i > 0 && Character.isDigit(serial.charAt(i - 1))) {
            i--;
        }
        return serial.substring(0, i);
    }

    /*
     * The "-" joining start and end. Serials may hold a "-" of their own ("A-100-A-199"), so the
     * middle one of the dashes is taken.
     */
    private static int getMiddleDash(String range) {
        int count = 0;
        for (int i = 0; i < range.length(); i++) {
            if (range.charAt(i) == '-') {
                count++;
            }
        }
        int dash = -1;
        for (int n = 0; n < (count + 1) / 2; n++) {
            dash = range.indexOf('-', dash + 1);
        }
        return dash;
    }
}
