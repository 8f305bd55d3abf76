package app.certs;

/** Stand-in for the play-services parcelable that ParcelDataCreator reads: a string, an int, a long. */
public final class ParcelData {

    public final String str;
    public final int num;
    public final long number;

    public ParcelData(String str, int num, long number) {
        this.str = str;
        this.num = num;
        this.number = number;
    }
}
