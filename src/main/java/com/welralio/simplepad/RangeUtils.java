/*
 * Integer range helpers: an ordered Range pair, merging a new range into the last stored one, and
 * adding a value only when it is far enough from every stored one.
 */
package com.welralio.simplepad;

import java.util.List;

public class RangeUtils {
    public static class Range implements Comparable {
        public Range(int start, int end) {
            this.start = start;
            this.end = end;
        }
        /**
         * Orders by start, then end; a null argument counts as equal.
         */
        public int compareTo(Object p) {
            Range a = (Range)p;
            if(a == null) {
                return 0;
            }
            if(start != a.start) {
                return start - a.start;
            }
            return end - a.end;
        }
        @Override
        public String toString() {
            return super.toString();
        }
        public int start;
        public int end;
    }
    /**
     * Only the last stored range is checked, so callers must add ranges in order of start. If r
     * lies inside it, nothing changes; if it overlaps, the last range grows in place, as [10,20]
     * plus [15,25] becomes [10,25]. Otherwise r is appended.
     */
    public static void addRange(List<Range> ranges, Range r) {
        final int size = ranges.size();
        if(size > 0) {
            Range a = ranges.get(size - 1);
            if(a.start <= r.start && r.end <= a.end) {
                return;
            }
            boolean start_inside = (r.start <= a.start && a.start <= r.end);
            boolean end_inside = (r.start <= a.end && a.end <= r.end);
            if(start_inside || end_inside) {
                if(start_inside) {
                    a.start = r.start;
                }
                if(end_inside) {
                    a.end = r.end;
                }
                return;
            }
        }
        ranges.add(r);
    }

    /**
     * value is added only if it differs from every stored value by at least far: with [100] and
     * far 5, 104 is skipped but 105 is added. The check is linear in the list size.
     */
    public static void addIfFarEnough(List<Integer> values, int value, int far) {
        for(Integer i : values) {
            if(Math.abs(value - i) < far) {
                return;
            }
        }
        values.add(value);
    }
}
