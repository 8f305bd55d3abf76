/*
 * Rebuilds a ParcelData from a parcel framed by a header and made of tagged fields. Tag 1 is a
 * string, 2 an int and 3 a long, and any other tag is skipped. A field missing from the parcel
 * keeps its default of null, 0 or -1.
 */
package app.certs;

import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.ParcelUtils;

public final class ParcelDataCreator implements Parcelable.Creator
{
    @Override
    public final Object createFromParcel(final Parcel in)
    {
        // readHeader gives the position where this object's data ends, and the loop reads fields
        // until it reaches it.
        final int readPosition = ParcelUtils.readHeader(in);
        String  str       = null;
        int     num       = 0;
        long    number    = -1;

        while (in.dataPosition() < readPosition) {
            final int field = in.readInt();
            // Only the low 16 bits of the field word, cast to char, choose the case, but the whole
            // word goes to the reader.
            switch ((char) field) {
            case 1:
                str = ParcelUtils.readStringField(in, field);
                break;
            case 2:
                num = ParcelUtils.readIntField(in, field);
                break;
            case 3:
                number = ParcelUtils.readLongField(in, field);
                break;
            default:
                ParcelUtils.skipUnknownField(in, field);
            }
        }

        ParcelUtils.finishHeader(in, readPosition);
        return new ParcelData(str, num, number);
    }

    @Override
    public final Object[] newArray(final int size) { return new ParcelData[size]; }
}
