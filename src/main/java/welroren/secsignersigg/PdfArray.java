/*
 * Keeps a PDF array's items in order and hands decryption and writing down to them; get returns
 * items unresolved and the number views cast each item to PdfNumber.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.function.UnaryOperator;

/**
 * A PDF array, written as "[a b c]" with single spaces.
 */
class PdfArray extends PdfBaseObject {
    private final ArrayList<PdfObject> items = new ArrayList<PdfObject>();

    int size() {
        return items.size();
    }

    /** The element as stored (references are not followed). */
    PdfObject get(final int index) {
        return items.get(index);
    }

    void add(final PdfObject item) {
        items.add(item);
    }

    void addAll(final Collection<? extends PdfObject> all) {
        items.addAll(all);
    }

    boolean contains(final Object item) {
        return items.contains(item);
    }

    int indexOf(final Object item) {
        return items.indexOf(item);
    }

    /** The numbers of the array as ints. */
    int[] toIntArray() {
        final int[] values = new int[items.size()];
        for (int i = 0; i < values.length; i++) {
            // Any item that is not a PdfNumber throws ClassCastException, so the array must hold
            // direct numbers only.
            values[i] = ((PdfNumber) items.get(i)).intValue();
        }
        return values;
    }

    /** The numbers of the array as floats. */
    float[] toFloatArray() {
        final float[] values = new float[items.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = (float) ((PdfNumber) items.get(i)).value;
        }
        return values;
    }

    @Override
    PdfArray resolve() {
        // An array is a direct value, so resolving returns this same object.
        return this;
    }

    @Override
    void decrypt(final UnaryOperator<byte[]> cipher) {
        for (final PdfObject item : items) {
            // Only PdfBaseObject items can be decrypted; others are left as they are.
            if (item instanceof PdfBaseObject) {
                ((PdfBaseObject) item).decrypt(cipher);
            }
        }
    }

    @Override
    void write(final OutputStream out, final UnaryOperator<byte[]> cipher) throws IOException {
        out.write('[');
        for (int i = 0; i < items.size(); i++) {
            // Spaces go only between items, so three numbers write as [1 2 3] and an empty array
            // as [].
            if (i > 0) {
                out.write(' ');
            }
            // cipher is passed down so strings and streams inside are encrypted as they are
            // written.
            PdfDictionary.writeValue(out, items.get(i), cipher);
        }
        out.write(']');
    }
}
