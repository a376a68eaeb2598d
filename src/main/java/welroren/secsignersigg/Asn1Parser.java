package welroren.secsignersigg;

import java.text.ParseException;
import java.util.ArrayList;

/**
 * Reads DER (and BER with definite or indefinite lengths) into {@link Asn1Object}s. The objects
 * keep the input buffer, so their encodings are the bytes as received.
 */
final class Asn1Parser
{
    private Asn1Parser()
    {
    }

    /**
     * Parses one ASN.1 object that fills the whole input.
     *
     * @param der The encoded object.
     * @return The parsed object.
     * @exception ParseException if the input is no single well-formed object.
     */
    static Asn1Object parse(byte[] der)
        throws ParseException
    {
        Asn1Object object = parse(der, 0, der.length, 0);
        if (object.length != der.length)
            throw new ParseException("ASN.1: data after the object", object.length);
        return object;
    }

    /**
     * Parses the object whose tag byte is at pos in data.
     *
     * @param data The buffer.
     * @param pos  The position of the tag byte.
     * @param end  The end of the enclosing contents.
     * @param base The offset of data[0] in the parsed input.
     * @return The parsed object.
     * @exception ParseException if the encoding is not well-formed.
     */
    static Asn1Object parse(byte[] data, int pos, int end, long base)
        throws ParseException
    {
        int p = pos;
        if (end - p < 2)
            throw new ParseException("ASN.1: object truncated", (int)(base + p));
        int first = data[p++] & 0xff;
        int tag = first & 0x1f;
        if (tag == 0x1f)
        {
            tag = 0;
            int b;
            do
            {
                if (p >= end || tag >= 1 << 24)
                    throw new ParseException("ASN.1: bad tag", (int)(base + pos));
                b = data[p++] & 0xff;
                tag = (tag << 7) | (b & 0x7f);
            }
            while ((b & 0x80) != 0);
        }
        if (p >= end)
            throw new ParseException("ASN.1: object truncated", (int)(base + p));
        boolean constructed = (first & 0x20) != 0;
        int len = data[p++] & 0xff;
        boolean indefinite = len == 0x80;
        if (len > 0x80)
        {
            int n = len & 0x7f;
            if (n > 4 || n > end - p)
                throw new ParseException("ASN.1: bad length", (int)(base + pos));
            for (len = 0; n > 0; n--)
                len = (len << 8) | (data[p++] & 0xff);
        }
        if (indefinite ? !constructed : len < 0 || len > end - p)
            throw new ParseException("ASN.1: bad length", (int)(base + pos));

        Asn1Object object = create(first, tag, constructed, base + pos);
        if (constructed)
        {
            object.children = new ArrayList<>();
            int q = p;
            int limit = indefinite ? end : p + len;
            while (indefinite ? !(q + 1 < end && data[q] == 0 && data[q + 1] == 0) : q < limit)
            {
                Asn1Object child = parse(data, q, limit, base);
                object.children.add(child);
                q += child.length;
            }
            if (indefinite)
                len = q - p;
        }
        object.data = data;
        object.start = pos;
        object.headerLength = p - pos;
        object.contentLength = len;
        object.length = p - pos + len + (indefinite ? 2 : 0);
        object.offset = base + pos;
        object.tagNumber = tag;
        object.decode();
        return object;
    }

    /**
     * Creates the object for a tag.
     */
    private static Asn1Object create(int first, int tag, boolean constructed, long at)
        throws ParseException
    {
        if ((first & 0xc0) != 0)
            return new Asn1Tagged();
        switch (tag)
        {
            case 1:
                return new Asn1Boolean();
            case 2:
                return new Asn1Integer();
            case 5:
                return new Asn1Null();
            case 6:
                return new Asn1ObjectId();
            case 16:
            case 17:
                if (!constructed)
                    throw new ParseException("ASN.1: primitive SEQUENCE or SET", (int)at);
                return new Asn1Sequence();
            case 12: case 18: case 19: case 20: case 21: case 22: case 25: case 26: case 27: case 28: case 30:
                return new Asn1String();
            case 23:
            case 24:
                return new Asn1Time();
            default:
                return new Asn1Object();
        }
    }
}
