package app.checkable;

/** Stand-in for material's MaterialCheckable.OnCheckedChangeListener (renamed here). */
public interface ChipChangeCallback<T> {
    void onCheckedChanged(T view, boolean checked);
}
