/*
 * Models recorded touch gestures and prepares them for replay through the accessibility gesture
 * API. A StrokeRecord groups StrokePoints lists, each with a time span, flags and point
 * coordinates. Records can be deep-copied, shifted in time or parsed from a ByteBuffer in the
 * layout RecordStore writes. StrokeSegment and GestureStep carry per-step playback state: screen
 * bounds adjusted for rotation, a PathMeasure for tracing, and a state code. A GestureTrace
 * instance pairs the record list with a cursor, a start time and a queue of pending strokes.
 */
package com.welralio.simplepad;

import android.accessibilityservice.GestureDescription;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Build;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class GestureTrace {

    public static Path offscreenPath;
    public static GestureDescription gesture;

    /**
     * Builds the path lazily and caches it in the static field, so every caller shares one Path
     * instance.
     */
    public static Path getOffscreenPath() {
        if(offscreenPath == null) {
            // a single point far outside the screen
            offscreenPath = new Path();
            // The point (65535, 65535) is the only content of the path.
            offscreenPath.moveTo(65535, 65535);
        }
        return offscreenPath;
    }

    /**
     * Makes a one-stroke gesture that lasts 1 ms and starts 1 ms before startTime at the cached
     * offscreen point.
     */
    public static GestureDescription createTapGesture(long startTime) {
        GestureDescription.StrokeDescription tap;
        int API = Build.VERSION.SDK_INT;
        // API 26 and later take the constructor with a willContinue argument, passed as false
        // here; older APIs use the three-argument form.
        if (API >= Build.VERSION_CODES.O) {
            tap = new GestureDescription.StrokeDescription(GestureTrace.getOffscreenPath(), startTime -1, 1, false);
        } else {
            tap = new GestureDescription.StrokeDescription(GestureTrace.getOffscreenPath(), startTime -1, 1);
        }
        return (new GestureDescription.Builder()).addStroke(tap).build();
    }

    /**
     * One continuous stroke: parallel x and y arrays of length count, a start and end time, and a
     * flag word.
     */
    public static class StrokePoints {
        public float xs[];
        public float ys[];
        public int count; //points count
        public int flags;
        public static final int FLAG_WILL_CONTINUE = 1;

        /**
         * A count of zero or less leaves both arrays null, so callers must check count before
         * indexing.
         */
        public StrokePoints(int c) {
            count = c;
            startTime = -1;
            endTime = -1;
            flags = 0;
            if(c > 0) {
                xs = new float[c];
                ys = new float[c];
            } else {
                xs = null;
                ys = null;
            }
        }

        /**
         * Deep-copies a, moving both times later by wait; the arrays are new, so later edits to
         * the copy never reach a.
         */
        public StrokePoints(StrokePoints a, int wait) {
            startTime = a.startTime + wait;
            endTime = a.endTime + wait;
            flags = a.flags;
            count = a.count;
            if(count > 0) {
                xs = new float[count];
                ys = new float[count];
                System.arraycopy(a.xs, 0, xs, 0, count);
                System.arraycopy(a.ys, 0, ys, 0, count);
            } else {
                xs = null;
                ys = null;
            }
        }

        /**
         * Forces p into the box [0, max_x] by [0, max_y] in place, for example (-3, 900) with
         * maxima 719 and 1279 becomes (0, 900).
         */
        public static void clamp(PointF p, float max_x, float max_y) {
            if(p.x < 0.0f) {
                p.x = 0.0f;
            } else if(p.x > max_x) {
                p.x = max_x;
            }

            if(p.y < 0.0f) {
                p.y = 0.0f;
            } else if(p.y > max_y) {
                p.y = max_y;
            }
        }

        /**
         * Uses only the first point and treats it as a fraction of the screen: xs[0] = 0.5 with
         * max_x 1079 gives x = 539 after truncation. The result is clamped to [0, max], and the
         * method returns true in every case.
         */
        public boolean toScreenPoint(Point p, int max_x, int max_y) {
            p.set((int)(xs[0] * max_x), (int)(ys[0] * max_y));
            if(p.x < 0) {
                p.x = 0;
            } else if(p.x > max_x) {
                p.x = max_x;
            }
            if(p.y < 0) {
                p.y = 0;
            } else if(p.y > max_y) {
                p.y = max_y;
            }
            return true;
        }

        /**
         * Indexes at or past count are silently ignored instead of throwing.
         */
        public void setPoint(int i, float x, float y) {
            if(i >= count) {
                return;
            }
            xs[i] = x;
            ys[i] = y;
        }

        public boolean willContinue() {
            return (flags & FLAG_WILL_CONTINUE) != 0;
        }

        /**
         * Turns p in place by quarter turns. Case 1 maps (x, y) to (y, max_x - x), so (100, 200)
         * with max_x 1079 becomes (200, 979). Case 2 mirrors both axes, case 3 maps (x, y) to
         * (max_y - y, x), and any other value leaves p unchanged.
         */
        public static void rotate(PointF p, int rotate, float max_x, float max_y) {
            switch(rotate) {
                case 1: {
                    float x = p.x;
                    p.x = p.y;
                    p.y = max_x - x;
                } break;
                case 2: {
                    p.x = max_x - p.x;
                    p.y = max_y - p.y;
                } break;
                case 3: {
                    float y = p.x;
                    p.x = max_y - p.y;
                    p.y = y;
                } break;
            }
        }

        /**
         * Reads four ints (start, end, flags, count) and then count pairs of floats, using the
         * buffer's own byte order. Running out of bytes anywhere returns null, not a partial
         * stroke.
         */
        public static StrokePoints read(ByteBuffer bf) {
            StrokePoints p = null;
            try {
                int startTime = bf.getInt();
                int endTime = bf.getInt();
                int flags = bf.getInt();
                int count = bf.getInt();
                p = new StrokePoints(count);
                p.startTime = startTime;
                p.endTime = endTime;
                p.flags = flags;
                int i;
                for(i=0;i<count;i++) {
                    p.xs[i] = bf.getFloat();
                    p.ys[i] = bf.getFloat();
                }
            } catch (BufferUnderflowException ex) {
                p = null;
            }
            return p;
        }

        @Override
        public String toString() {
            return super.toString();
        }

        public int startTime;
        public int endTime;
    }

    /**
     * A group of strokes plus the time range they cover; when points is null the range is carried
     * only by minStart and maxEnd.
     */
    public static class StrokeRecord {
        public List<StrokePoints> points;
        public int minStart; //min of points.startTime
        public int maxEnd; //max of points.endTime
        public int flags;
        public int startTime;
        public int endTime;

        /**
         * n is only a capacity hint; n of zero or less leaves points null, and -1 in minStart and
         * maxEnd marks the range as unset.
         */
        public StrokeRecord(int n) {
            startTime = 0;
            endTime = 0;
            if(n > 0) {
                points = new ArrayList<StrokePoints>(n);
            } else {
                points = null;
            }
            minStart = -1;
            maxEnd = -1;
        }

        /**
         * Deep-copies each non-null stroke and drops null entries. The range fields are copied as
         * they are and are not recomputed.
         */
        public StrokeRecord(StrokeRecord a) {
            startTime = a.startTime;
            endTime = a.endTime;
            if(a.points != null && a.points.size() > 0) {
                int c = a.points.size();
                points = new ArrayList<StrokePoints>(c);
                for(int i=0;i<c;i++) {
                    StrokePoints p = a.points.get(i);
                    if(p != null) {
                        points.add(new StrokePoints(p, 0));
                    }
                }
            } else {
                points = null;
            }
            minStart = a.minStart;
            maxEnd = a.maxEnd;
        }

        /**
         * Keeps the given list itself and derives the range from its non-null strokes. Example:
         * spans [40,90] and [10,60] give minStart 10 and maxEnd 90.
         */
        public StrokeRecord(ArrayList<StrokePoints> p) {
            startTime = endTime = 0;
            points = p;
            maxEnd = -1;
            minStart = -1;
            for(StrokePoints sp : p) {
                if(sp == null) {
                    continue;
                }
                if(minStart < 0 || minStart > sp.startTime) {
                    minStart = sp.startTime;
                }
                if(maxEnd < sp.endTime) {
                    maxEnd = sp.endTime;
                }
            }
        }

        /**
         * Returns a new record moved by time, never changing this one. A shift that would push the
         * earliest start below zero is cut back: minStart 50 with time -80 becomes time -50, so
         * the result starts at 0.
         */
        public StrokeRecord shift(int time) {
            if(minStart + time < 0) {
                time = -minStart;
            }
            if(points != null && points.size() > 0) {
                ArrayList<StrokePoints> lp = new ArrayList<>();
                for(StrokePoints p : points) {
                    if(p == null) {
                        continue;
                    }
                    lp.add(new StrokePoints(p, time));
                }
                // The range is recomputed from the shifted strokes, and the record's own start and
                // end times are carried over unshifted.
                StrokeRecord r = new StrokeRecord(lp);
                r.startTime = startTime;
                r.endTime = endTime;
                return r;
            } else {
                // Without strokes, only the stored range moves.
                StrokeRecord r = new StrokeRecord(this);
                r.minStart += time;
                r.maxEnd += time;
                return r;
            }
        }

        /**
         * Reads start, end and count. A count of zero or less is followed by minStart and maxEnd
         * ints, and a positive count by that many strokes. Any short or bad stroke makes the whole
         * record null.
         */
        public static StrokeRecord read(ByteBuffer bf) {
            StrokeRecord r = null;
            try {
                int startTime = bf.getInt();
                int endTime = bf.getInt();
                int count = bf.getInt();
                if(count <= 0) {
                    r = new StrokeRecord(count);
                    r.minStart = bf.getInt();
                    r.maxEnd = bf.getInt();
                } else {
                    ArrayList<StrokePoints> lp = new ArrayList<>(count);
                    for(int i=0;i<count;i++) {
                        StrokePoints p = StrokePoints.read(bf);
                        if(p == null) {
                            return null;
                        }
                        lp.add(p);
                    }
                    r = new StrokeRecord(lp);
                }
                r.startTime = startTime;
                r.endTime = endTime;
            } catch (BufferUnderflowException e) {
                r = null;
            }
            return r;
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }

    public static class StrokeSegment {
        public long startTime;
        public long endTime;

        /**
         * Builds a segment with no path: length and speed are zero and there is nothing to
         * measure.
         */
        public StrokeSegment(int x, long start, long end, Point ss, int r) {
            init(x, start, end, ss, r);
            length = 0.0f;
            position = null;
            measure = null;
            speed = 0;
        }

        /**
         * Builds a segment that traces path x in the DEFAULT mode; speed is path length divided by
         * end.
         */
        public StrokeSegment(Path x, long start, long end, Point ss, int r) {
            init(DEFAULT, start, end, ss, r);
            PathMeasure m = new PathMeasure(x, false);
            length = m.getLength();
            // A zero-length path, such as a lone moveTo, has nothing to measure, so a throwaway
            // line to (-1, -1) is added. Its position at distance 0 is then the path's starting
            // point, which is stored in position.
            if(length <= 0) {
                position = null;
                Path p = new Path(x);
                p.lineTo(-1.0f, -1.0f);
                position = new float[2];
                (new PathMeasure(p, false)).getPosTan(0, position, null);
                measure = null;
            } else {
                position = null;
                measure = m;
            }
            speed = length / end;
        }

        /**
         * For rotations 1 and 3 the screen size is swapped, so bounds follow the rotated frame:
         * size (1080, 1920) with r = 1 gives max_x 1919 and max_y 1079. Maxima are size minus one,
         * which makes them the last valid pixel.
         */
        public final void init(int x, long start, long end, Point ss, int r) {
            private_mode = x;
            startTime = start;
            endTime = end;
            if(r == 1 || r == 3) {
                max_x = ss.y - 1;
                max_y = ss.x - 1;
            } else {
                max_x = ss.x - 1;
                max_y = ss.y - 1;
            }
        }

        public void getMidpoint(float xy[]) {
            xy[0] = max_x / 2.0f;
            xy[1] = max_y / 2.0f;
        }

        public float length;
        public float speed;
        public static final int DEFAULT = 0;
        public int private_mode;
        public int max_x;
        public int max_y;
        public float position[];
        public PathMeasure measure;
    }

    /**
     * A playback step that holds either a segment to trace or a built gesture, with a state code
     * drawn from the constants below.
     */
    public static class GestureStep {
        public GestureStep(int mode, StrokeSegment t, int c) {
            gesture = null;
            segment = t;
            segment_mode = mode;
            // Any mode other than DEFAULT waits for the next segment; DEFAULT starts idle.
            if(mode != StrokeSegment.DEFAULT) {
                state = STATE_NEXT_STROKESEGMENT;
            } else {
                state = STATE_IDLE;
            }
        }

        public GestureStep(GestureDescription gesture, StrokeSegment t, boolean last, int c) {
            this.gesture = gesture;
            segment = t;
            if(gesture != null) {
                // A last gesture is marked SENT at once and drops its segment; earlier ones are
                // still SENDING; a null gesture leaves the step idle.
                if(!last) {
                    state = STATE_SENDING;
                } else {
                    state = STATE_SENT;
                    segment = null;
                }
            } else {
                state = STATE_IDLE;
            }
            segment_mode = StrokeSegment.DEFAULT;
        }

        public int state;
        public int segment_mode;
        public StrokeSegment segment;
        public GestureDescription gesture;

        public static final int STATE_IDLE = 0;
        public static final int STATE_SENDING = 1;
        public static final int STATE_SENT = 2;
        public static final int STATE_NEXT_STROKESEGMENT = 3;
    }

    /**
     * The cursor starts at the first record, with no pending strokes and a start time of zero.
     */
    public GestureTrace(List<StrokeRecord> l) {
        records = l;
        index = 0;
        strokes = null;
        startTime = 0;
    }

    public List<StrokeRecord> records;
    public int index;
    public long startTime;
    public LinkedList<GestureDescription.StrokeDescription> strokes;
}
