package app.parcel;

import android.os.Parcel;

/**
 * Stand-in for play-services' SafeParcelReader (renamed here): each header int holds a field's tag
 * in its low 16 bits and the field's size in bytes in its high 16 bits.
 */
public final class ParcelUtils {

    /** Reads the object's header; returns the position where the object ends. */
    public static int readHeader(Parcel in) {
        int header = in.readInt();
        // The library reads the size from the next int when the high half is all ones; this stub
        // never does.
        return in.dataPosition() + (header >>> 16);
    }

    public static void finishHeader(Parcel in, int end) {
        if (in.dataPosition() != end) throw new IllegalArgumentException("Overread allowed size end=" + end);
    }

    public static String readStringField(Parcel in, int header) {
        int end = in.dataPosition() + (header >>> 16);
        String value = in.readString();
        in.setDataPosition(end);
        return value;
    }

    public static int readIntField(Parcel in, int header) { return in.readInt(); }

    public static long readLongField(Parcel in, int header) { return in.readLong(); }

    public static void skipUnknownField(Parcel in, int header) {
        in.setDataPosition(in.dataPosition() + (header >>> 16));
    }
}
