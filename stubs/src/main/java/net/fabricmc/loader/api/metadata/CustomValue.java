// Stand-in for Fabric Loader: a JSON value of a fabric.mod.json "custom" entry.
package net.fabricmc.loader.api.metadata;

public interface CustomValue {
    enum CvType { OBJECT, ARRAY, STRING, NUMBER, BOOLEAN, NULL }

    interface CvArray extends Iterable<CustomValue> {
        int size();

        CustomValue get(int index);
    }

    CvType getType();

    /** Throws ClassCastException when this is not an array. */
    CvArray getAsArray();

    /** Throws ClassCastException when this is not a string. */
    String getAsString();
}
