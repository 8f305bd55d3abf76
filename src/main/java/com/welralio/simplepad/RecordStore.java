/*
 * Writes gesture records into SharedPreferences as one Base64 string per slot. putRecords first
 * sums the exact byte size, then writes little-endian ints and floats into a buffer of that size.
 * The layout is a 12-byte header of the int 1, the play count and the record count, then each
 * record as StrokeRecord.read parses it. The slot key is removed when nothing is written.
 * saveRecords opens the "saverecords" file, writes the slot, marks it selected and commits.
 */
package com.welralio.simplepad;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class RecordStore {

    public static void putRecords(SharedPreferences.Editor editor, int index, ArrayList<GestureTrace.StrokeRecord> records, int recPlayCount) {
        String base64 = null;
        if(records != null) {
            // Per record: 12 bytes of start, end and count, then 16 bytes plus 8 per point for
            // each stroke, or 8 more for minStart and maxEnd. For example, one record with one
            // 3-point stroke needs 12 + 12 + 16 + 24 = 64 bytes.
            int size = 12;
            for (GestureTrace.StrokeRecord record : records) {
                if (record.points != null && record.points.size() > 0) {
                    size += 12;
                    for (GestureTrace.StrokePoints p : record.points) {
                        size += 16;
                        size += (4 * 2) * p.count;
                    }
                } else {
                    size += 20;
                }
            }

            ByteBuffer bf = ByteBuffer.wrap(new byte[size]).order(ByteOrder.LITTLE_ENDIAN);

            bf.putInt(1).putInt(recPlayCount);
            bf.putInt(records.size());
            int end = -1;
            int i;
            for (i = 0; i < records.size(); i++) {
                GestureTrace.StrokeRecord r = records.get(i);
                if (r == null) {
                    // A null record or null stroke stops writing, so i stays below the record
                    // count and the slot is cleared below.
                    break;
                }
                bf.putInt(r.startTime).putInt(r.endTime);
                int c = 0;
                if(r.points != null) {
                    c = r.points.size();
                }
                bf.putInt(c);
                if (c > 0) {
                    //points != null
                    boolean success = true;
                    for (int j = 0; j < c; j++) {
                        GestureTrace.StrokePoints p = r.points.get(j);
                        if (p == null) {
                            success = false;
                            break;
                        }
                        bf.putInt(p.startTime).putInt(p.endTime).putInt(p.flags).putInt(p.count);
                        for (int k = 0; k < p.count; k++) {
                            bf.putFloat(p.xs[k]).putFloat(p.ys[k]);
                        }
                    }
                    if (!success) {
                        break;
                    }
                } else {
                    //ranges
                    bf.putInt(r.minStart).putInt(r.maxEnd);
                }
                // end tracks the largest maxEnd, so a list whose records all have maxEnd below
                // zero, or an empty list, saves nothing.
                end = Math.max(end, r.maxEnd);
            }
            // an incompletely written list saves nothing
            if (i < records.size()) {
                end = -1;
            }
            if (end >= 0) {
                ((Buffer) bf).position(0);
                // NO_WRAP keeps the text on one line and NO_PADDING drops trailing '=' characters;
                // the encoded bytes are the whole backing array.
                base64 = Base64.encodeToString(bf.array(), Base64.NO_WRAP | Base64.NO_PADDING);
            }
        }
        String key = "s" + index;
        if(base64 == null) {
            editor.remove(key);
        } else {
            editor.putString("s" + index, base64);
        }
    }

    public static void saveRecords(Context context, int index, ArrayList<GestureTrace.StrokeRecord> records, int recPlayCount) {
        SharedPreferences prefs = context.getSharedPreferences("saverecords", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        putRecords(editor, index,records, recPlayCount);
        editor.putInt("selectrecord", index);
        // commit writes synchronously on the calling thread, unlike apply.
        editor.commit();
    }
}
