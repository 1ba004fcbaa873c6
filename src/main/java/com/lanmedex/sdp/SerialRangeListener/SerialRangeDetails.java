/*
 * Holds one serial range (start, end, an optional constant value and an old array index) and a
 * comparator that sorts ranges by their numeric start.
 */
package com.lanmedex.sdp.SerialRangeListener;

import java.util.Comparator;

public class SerialRangeDetails {
    public int int_OldArrayIndex;
    public boolean hasConstant;
    public String str_SerialStart;
    public String str_SerialEnd;
    public String str_ConstantValue;

    public int getInt_OldArrayIndex() {
        return int_OldArrayIndex;
    }

    public void setInt_OldArrayIndex(int int_OldArrayIndex) {
        this.int_OldArrayIndex = int_OldArrayIndex;
    }

    public boolean isHasConstant() {
        return hasConstant;
    }

    public void setHasConstant(boolean hasConstant) {
        this.hasConstant = hasConstant;
    }

    public String getStr_SerialStart() {
        return str_SerialStart;
    }

    public void setStr_SerialStart(String str_SerialStart) {
        this.str_SerialStart = str_SerialStart;
    }

    public String getStr_SerialEnd() {
        return str_SerialEnd;
    }

    public void setStr_SerialEnd(String str_SerialEnd) {
        this.str_SerialEnd = str_SerialEnd;
    }

    public String getStr_ConstantValue() {
        return str_ConstantValue;
    }

    public void setStr_ConstantValue(String str_ConstantValue) {
        this.str_ConstantValue = str_ConstantValue;
    }

    // Orders by serial start, highest first; a start that is null or not a number comes last
    public static Comparator<SerialRangeDetails> SerialRangeComparator = new Comparator<SerialRangeDetails>() {

        public int compare(SerialRangeDetails s1, SerialRangeDetails s2) {
            try {
                long serial1 = Long.MIN_VALUE;
                long serial2 = Long.MIN_VALUE;
                try {
                    // Parsed as int, so a start beyond the int range, such as 3000000000, also
                    // fails and sorts last like text.
                    serial1 = Integer.parseInt(s1.getStr_SerialStart());
                } catch (NumberFormatException e) {
                    // stays below every number
                }
                try {
                    serial2 = Integer.parseInt(s2.getStr_SerialStart());
                } catch (NumberFormatException e) {
                    // stays below every number
                }

                // The reversed comparison gives descending order: starts "5" and "12" give 5 < 12,
                // so it returns 1 and "12" comes before "5".
                if (serial1 < serial2) {
                    return 1;
                } else if (serial1 > serial2) {
                    return -1;
                } else {
                    return 0;
                }

            } catch (Throwable e) {
            }

            // Reached only when something other than a parse failure throws, such as a null range
            // object; the pair is then reported as first-before-second.
            return -1;
        }
    };
}
