/*
 * Holds the entries of a dictionary in insertion order, optionally with stream bytes, and serves
 * both parsing and writing. Values may be references; getResolved follows them through the owner,
 * which may be null for dictionaries built in code. Stream bytes are kept as stored: setStreamData
 * can Flate-compress them, getStreamData undoes the supported filters in order, and decrypt and
 * write apply a cipher to them, in place or on the way out. The Contents of a signature
 * dictionary, recognised by a ByteRange entry beside it, is kept out of every cipher pass.
 */
package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * A PDF dictionary, and with stream data a PDF stream. Keys are names without the slash, kept in
 * order. Entries are written "/Key value", so "/ByteRange [" takes exactly 12 bytes.
 */
class PdfDictionary extends PdfBaseObject {
    /**
     * Used to look up referenced objects; null for dictionaries created without a document, in
     * which case getResolved falls back to the value's own resolve().
     */
    private final PdfObjectOwner owner;
    /**
     * A LinkedHashMap keeps insertion order, so entries are written in the order they were first
     * put, and putting an existing key again keeps its position.
     */
    private final LinkedHashMap<String, PdfObject> entries = new LinkedHashMap<String, PdfObject>();
    /** The stream data as stored (encoded, decrypted), or null for a plain dictionary. */
    private byte[] streamData;

    PdfDictionary(final PdfObjectOwner owner) {
        this.owner = owner;
    }

    /** The value as stored: references are not followed. */
    PdfObject get(final String key) {
        return entries.get(key);
    }

    /** The value with a reference followed to its object. */
    PdfObject getResolved(final String key) throws ParseException {
        final PdfObject value = entries.get(key);
        // A reference needs the owner to find its object; without an owner the value's own
        // resolve() decides.
        if (value instanceof PdfReference && owner != null) {
            return ((PdfReference) value).resolve(owner);
        }
        return (value == null) ? null : value.resolve();
    }

    /** Sets the value; null removes the key. */
    void put(final String key, final PdfObject value) {
        // Null is never stored, so get returning null always means the key is absent.
        if (value == null) {
            entries.remove(key);
        } else {
            entries.put(key, value);
        }
    }

    boolean containsKey(final String key) {
        return entries.containsKey(key);
    }

    void remove(final String key) {
        entries.remove(key);
    }

    List<String> getKeys() {
        // A copy, so a caller may put or remove entries while walking the keys.
        return new ArrayList<String>(entries.keySet());
    }

    int size() {
        return entries.size();
    }

    /** True if /Type is the given name. */
    boolean isType(final String type) {
        final PdfObject value = entries.get("Type");
        // Relies on the stored object's equals accepting a plain String; a missing /Type gives
        // false.
        return value != null && value.equals(type);
    }

    /** "n g", with " obj" appended if withKeyword. */
    String getIdentifier(final boolean withKeyword) {
        // For object 12, generation 0 this gives "12 0" or "12 0 obj".
        return objectNumber + " " + generationNumber + (withKeyword ? " obj" : "");
    }

    @Override
    PdfDictionary resolve() {
        // A dictionary is already a direct object, so resolving it returns itself.
        return this;
    }

    boolean isStream() {
        return streamData != null;
    }

    /** The length of the stream data as stored. */
    int getStreamLength() {
        // 0 for a plain dictionary, which cannot be told apart from an empty stream here; use
        // isStream for that.
        return (streamData == null) ? 0 : streamData.length;
    }

    /**
     * Sets the stream data and its /Length. With compress, the data is Flate-compressed and
     * /Filter is set to /FlateDecode; otherwise it is stored as given (already encoded as /Filter says).
     */
    void setStreamData(final byte[] data, final boolean compress) {
        if (compress) {
            // A fresh Deflater per call, released with end() below so its native memory does not
            // wait for garbage collection.
            final Deflater deflater = new Deflater();
            deflater.setInput(data);
            deflater.finish();
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] chunk = new byte[8192];
            // deflate returns only what fits in the 8 KB chunk, so it is drained until finished
            // reports all input compressed.
            while (!deflater.finished()) {
                out.write(chunk, 0, deflater.deflate(chunk));
            }
            deflater.end();
            streamData = out.toByteArray();
            put("Filter", new PdfName("/FlateDecode"));
            // Old DecodeParms (for example a predictor) no longer describe the newly compressed
            // bytes and would break decoding.
            remove("DecodeParms");
        } else {
            streamData = data;
        }
        // Set on both paths so /Length always matches the bytes held; write later replaces it with
        // the length of what it actually writes.
        put("Length", new PdfNumber(streamData.length));
    }

    /**
     * The stream data decoded by its filters (Flate with PNG predictors, ASCIIHex, ASCII85,
     * RunLength). Decoding stops at the first image filter, whose data is returned as it is.
     */
    byte[] getStreamData() throws ParseException {
        if (streamData == null) {
            return null;
        }
        // A missing /Filter leaves both null, and the raw bytes are returned unchanged.
        PdfObject filters = getResolved("Filter");
        PdfObject parms = getResolved("DecodeParms");
        // A single filter name is wrapped into one-element arrays, its DecodeParms with it, so the
        // loop below handles the name and array forms alike.
        if (filters instanceof PdfName) {
            final PdfArray one = new PdfArray();
            one.add(filters);
            filters = one;
            final PdfArray p = new PdfArray();
            if (parms != null) {
                p.add(parms);
            }
            parms = p;
        }
        byte[] data = streamData;
        if (filters instanceof PdfArray) {
            final PdfArray list = (PdfArray) filters;
            for (int i = 0; i < list.size(); i++) {
                // Compared without the slash, as the name's toString gives it.
                final String filter = list.get(i).resolve().toString();
                // Parameters are matched to filters by position; a missing or short DecodeParms
                // array gives null, meaning defaults.
                PdfObject parm = (parms instanceof PdfArray && i < ((PdfArray) parms).size()) ? ((PdfArray) parms).get(i).resolve() : null;
                if (filter.equals("FlateDecode")) {
                    // Predictors apply only after Flate, so inflate runs first and predict then
                    // undoes the row filtering.
                    data = predict(inflate(data), (parm instanceof PdfDictionary) ? (PdfDictionary) parm : null);
                } else if (filter.equals("ASCIIHexDecode")) {
                    data = asciiHexDecode(data);
                } else if (filter.equals("ASCII85Decode")) {
                    data = ascii85Decode(data);
                } else if (filter.equals("RunLengthDecode")) {
                    data = runLengthDecode(data);
                } else {
                    // Any other filter, such as an image codec, ends decoding, and the data
                    // decoded so far is returned.
                    break;
                }
            }
        }
        return data;
    }

    private static byte[] inflate(final byte[] data) throws ParseException {
        final Inflater inflater = new Inflater();
        inflater.setInput(data);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] chunk = new byte[8192];
        try {
            while (!inflater.finished()) {
                final int n = inflater.inflate(chunk);
                // With no output and a need for more input or a preset dictionary, another pass
                // would loop forever; truncated data yields what inflated so far.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                out.write(chunk, 0, n);
            }
        } catch (DataFormatException e) {
            // Offset 0, as the position in the file is not known here.
            throw new ParseException("Corrupt FlateDecode stream: " + e.getMessage(), 0);
        } finally {
            // In finally so the native inflater is freed on success and on a corrupt stream.
            inflater.end();
        }
        return out.toByteArray();
    }

    /** Undoes the PNG predictors (Predictor 10..15) row by row. */
    private static byte[] predict(final byte[] data, final PdfDictionary parms) throws ParseException {
        // No parameters, a missing Predictor, or Predictor below 10 (none or TIFF) returns the
        // data unchanged.
        if (parms == null || !(parms.getResolved("Predictor") instanceof PdfNumber)
                || ((PdfNumber) parms.getResolved("Predictor")).intValue() < 10) {
            return data;
        }
        final int colors = intEntry(parms, "Colors", 1);
        final int bits = intEntry(parms, "BitsPerComponent", 8);
        final int columns = intEntry(parms, "Columns", 1);
        // Bytes per pixel, at least 1, used as the left distance: 3 colours at 8 bits give 3, 1
        // colour at 1 bit gives 1.
        final int bpp = Math.max(1, colors * bits / 8);
        // Row bytes rounded up: 1 colour, 1 bit, 10 columns gives (10 + 7) / 8 = 2; 3 colours, 8
        // bits, 4 columns gives 12.
        final int rowLength = (colors * bits * columns + 7) / 8;
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] previous = new byte[rowLength];
        // Each row is one filter-type byte followed by rowLength data bytes, hence the step of
        // rowLength + 1.
        for (int pos = 0; pos + 1 <= data.length; pos += rowLength + 1) {
            // A type byte of 128 or more reads as negative and falls to the default case, leaving
            // the row as is.
            final int type = data[pos];
            final byte[] row = new byte[rowLength];
            // A short last row is copied as far as the data goes and the rest stays zero.
            System.arraycopy(data, pos + 1, row, 0, Math.min(rowLength, data.length - pos - 1));
            for (int i = 0; i < rowLength; i++) {
                // left uses row, already rebuilt up to i, because each filter refers to decoded
                // neighbours; up and upLeft come from the previous decoded row, all zeros for the
                // first.
                final int left = (i >= bpp) ? row[i - bpp] & 0xFF : 0;
                final int up = previous[i] & 0xFF;
                final int upLeft = (i >= bpp) ? previous[i - bpp] & 0xFF : 0;
                final int raw = row[i] & 0xFF;
                // 1 adds left, 2 adds up, 3 adds their floor average, 4 adds the closest of left,
                // up and upLeft to left + up - upLeft; 0 and unknown types pass through.
                switch (type) {
                    case 1: row[i] = (byte) (raw + left); break;
                    case 2: row[i] = (byte) (raw + up); break;
                    case 3: row[i] = (byte) (raw + (left + up) / 2); break;
                    case 4: {
                        final int p = left + up - upLeft;
                        final int pa = Math.abs(p - left);
                        final int pb = Math.abs(p - up);
                        final int pc = Math.abs(p - upLeft);
                        // Ties prefer left, then up: with left 10, up 20, upLeft 10, p = 20, pa =
                        // 10, pb = 0, so up is chosen.
                        row[i] = (byte) (raw + ((pa <= pb && pa <= pc) ? left : (pb <= pc) ? up : upLeft));
                        break;
                    }
                    default: break;
                }
            }
            out.write(row, 0, row.length);
            // The decoded row becomes the reference for the next row's up and upLeft.
            previous = row;
        }
        return out.toByteArray();
    }

    private static int intEntry(final PdfDictionary dict, final String key, final int defaultValue) throws ParseException {
        final PdfObject value = dict.getResolved(key);
        // A missing or non-number entry gives the default, so Colors, Columns and BitsPerComponent
        // default to 1, 1 and 8.
        return (value instanceof PdfNumber) ? ((PdfNumber) value).intValue() : defaultValue;
    }

    private static byte[] asciiHexDecode(final byte[] data) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        int high = -1;
        for (final byte b : data) {
            // '>' ends the data; anything after it is ignored.
            if (b == '>') {
                break;
            }
            final int v = PdfLexer.hexValue(b);
            // Non-hex bytes such as whitespace are skipped.
            if (v < 0) {
                continue;
            }
            if (high < 0) {
                high = v;
            } else {
                out.write(high << 4 | v);
                high = -1;
            }
        }
        // An odd final digit counts as followed by 0: "414" gives 0x41, 0x40.
        if (high >= 0) {
            out.write(high << 4);
        }
        return out.toByteArray();
    }

    private static byte[] ascii85Decode(final byte[] data) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        long tuple = 0;
        int count = 0;
        for (int i = 0; i < data.length; i++) {
            final int c = data[i] & 0xFF;
            // '~' starts the end marker, so decoding stops there.
            if (c == '~') {
                break;
            }
            // 'z' stands for four zero bytes only at the start of a group; elsewhere it is outside
            // the '!'..'u' range and skipped.
            if (c == 'z' && count == 0) {
                out.write(new byte[4], 0, 4);
                continue;
            }
            if (c < '!' || c > 'u') {
                continue;
            }
            // Each character is a base-85 digit, '!' being 0 and 'u' 84; five digits make one
            // 32-bit value.
            tuple = tuple * 85 + (c - '!');
            if (++count == 5) {
                // The group is written as four bytes, most significant first; out.write keeps the
                // low 8 bits of each shift.
                for (int s = 24; s >= 0; s -= 8) {
                    out.write((int) (tuple >> s));
                }
                tuple = 0;
                count = 0;
            }
        }
        // A partial group of n characters is padded with 'u' digits and gives n - 1 bytes: "!!"
        // gives one byte; a single leftover character gives none.
        if (count > 1) {
            for (int k = count; k < 5; k++) {
                tuple = tuple * 85 + 84;
            }
            for (int k = 0; k < count - 1; k++) {
                out.write((int) (tuple >> (24 - 8 * k)));
            }
        }
        return out.toByteArray();
    }

    private static byte[] runLengthDecode(final byte[] data) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < data.length) {
            final int n = data[i++] & 0xFF;
            // 128 is end of data.
            if (n == 128) {
                break;
            } else if (n < 128) {
                // 0..127 means copy the next n + 1 bytes literally, capped at what remains.
                out.write(data, i, Math.min(n + 1, data.length - i));
                i += n + 1;
            } else if (i < data.length) {
                // 129..255 means repeat the next byte 257 - n times: 254 gives 3 copies.
                for (int k = 0; k < 257 - n; k++) {
                    out.write(data[i]);
                }
                i++;
            }
        }
        return out.toByteArray();
    }

    @Override
    void decrypt(final UnaryOperator<byte[]> cipher) {
        for (final Map.Entry<String, PdfObject> entry : entries.entrySet()) {
            final PdfObject value = entry.getValue();
            // Nested objects are decrypted in place, except a signature's Contents, which is
            // stored unencrypted.
            if (value instanceof PdfBaseObject && !isSignatureContents(entry.getKey())) {
                ((PdfBaseObject) value).decrypt(cipher);
            }
        }
        if (streamData != null) {
            // The cipher returns new bytes, replacing the stored data with its decrypted form.
            streamData = cipher.apply(streamData);
        }
    }

    /** Writes the dictionary and, for a stream, its data; /Length is that of the data written. */
    @Override
    void write(final OutputStream out, final UnaryOperator<byte[]> cipher) throws IOException {
        // The data is computed before the entries are written so /Length can report the length of
        // the bytes actually written; encryption may change it, for example AES adds a 16-byte IV
        // and padding.
        final byte[] data = (streamData == null || cipher == null) ? streamData : cipher.apply(streamData);
        out.write('<');
        out.write('<');
        for (final Map.Entry<String, PdfObject> entry : entries.entrySet()) {
            new PdfName(entry.getKey()).write(out, cipher);
            out.write(' ');
            // Only an existing Length entry is replaced; none is added if the key is missing.
            final PdfObject value = (data != null && entry.getKey().equals("Length")) ? new PdfNumber(data.length) : entry.getValue();
            // The signature Contents is written with no cipher so it stays unencrypted.
            writeValue(out, value, isSignatureContents(entry.getKey()) ? null : cipher);
        }
        out.write('>');
        out.write('>');
        // The data follows the dictionary between stream and endstream lines.
        if (data != null) {
            out.write("\nstream\n".getBytes(StandardCharsets.ISO_8859_1));
            out.write(data);
            out.write("\nendstream".getBytes(StandardCharsets.ISO_8859_1));
        }
    }

    /** The Contents of a signature dictionary, which encryption leaves alone (PDF 32000-1, 7.6.1). */
    private boolean isSignatureContents(final String key) {
        // ByteRange marks the dictionary as a signature dictionary; Contents elsewhere is
        // encrypted as usual.
        return key.equals("Contents") && entries.containsKey("ByteRange");
    }

    /** Writes a value inside a dictionary or array ("null" for anything not writable). */
    static void writeValue(final OutputStream out, final PdfObject value, final UnaryOperator<byte[]> cipher) throws IOException {
        if (value instanceof PdfBaseObject) {
            ((PdfBaseObject) value).write(out, cipher);
        } else {
            // Objects outside PdfBaseObject have no write method, so null keeps the output
            // syntactically complete.
            out.write("null".getBytes(StandardCharsets.ISO_8859_1));
        }
    }
}
