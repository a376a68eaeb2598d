package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * A TLS handshake message. write() gives the complete message: type, 24-bit length and body;
 * parse() reads a received body.
 */
abstract class HandshakeMessage
{
    abstract int getType();

    abstract void writeBody(ByteArrayOutputStream out) throws IOException;

    void write(OutputStream out) throws IOException
    {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        writeBody(body);
        out.write(getType());
        put24(out, body.size());
        body.writeTo(out);
    }

    /* Parses the body of a message of the given type; ownCurve is the curve of our own ECDHE
     * key on a server (then a ClientKeyExchange holds a point), else null.
     */
    static HandshakeMessage parse(int type, byte[] body, boolean tls12, CurveParams ownCurve) throws TlsException
    {
        ByteBuffer in = ByteBuffer.wrap(body);
        HandshakeMessage msg;
        try
        {
            switch (type)
            {
            case 1: msg = new ClientHello(in); break;
            case 2: msg = new ServerHello(in); break;
            case 11: msg = new Certificate(in); break;
            case 12: msg = new ServerKeyExchange(in, tls12); break;
            case 13: msg = new CertificateRequest(in, tls12); break;
            case 14: msg = new ServerHelloDone(); break;
            case 15: msg = new CertificateVerify(in, tls12); break;
            case 16: msg = new ClientKeyExchange(in, ownCurve); break;
            case 20: msg = new Finished(vector(in, body.length)); break;
            default: throw new TlsException("TLS unknown handshake message type " + type);
            }
        }
        catch (BufferUnderflowException | IllegalArgumentException e)
        {
            throw new TlsException("TLS handshake message " + type + " malformed: " + e);
        }
        if (in.hasRemaining())
            throw new TlsException("TLS handshake message " + type + " has " + in.remaining() + " extra bytes");
        return msg;
    }

    static int u8(ByteBuffer in)
    {
        return in.get() & 0xff;
    }

    static int u16(ByteBuffer in)
    {
        return in.getShort() & 0xffff;
    }

    static byte[] vector(ByteBuffer in, int length)
    {
        byte[] b = new byte[length];
        in.get(b);
        return b;
    }

    static void put16(OutputStream out, int v) throws IOException
    {
        out.write(v >> 8);
        out.write(v);
    }

    static void put24(OutputStream out, int v) throws IOException
    {
        out.write(v >> 16);
        put16(out, v);
    }

    /* Writes data with a length prefix of the given number of bytes (1, 2 or 3).
     */
    static void putVector(OutputStream out, int lengthBytes, byte[] data) throws IOException
    {
        if (lengthBytes == 3)
            put24(out, data.length);
        else if (lengthBytes == 2)
            put16(out, data.length);
        else
            out.write(data.length);
        out.write(data);
    }
}
