/*
 * Carries the TLS Certificate handshake message (type 11) in both directions: one constructor
 * wraps a chain to send, the other reads one from a buffer. Both directions use three-byte length
 * prefixes, one for the whole list and one for each certificate, through the HandshakeMessage
 * helpers.
 */
package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * The TLS Certificate message: a certificate chain, leaf first.
 */
class Certificate extends HandshakeMessage
{
    private final SecPKICertificate[] certificates;

    /* null sends an empty list.
     */
    Certificate(SecPKICertificate[] certificates)
    {
        this.certificates = (null == certificates) ? new SecPKICertificate[0] : certificates;
    }

    Certificate(ByteBuffer in)
    {
        // The list length is 24 bits, one high byte and then two low bytes, so 0x01 0x00 0x10
        // gives 65552.
        ByteBuffer list = ByteBuffer.wrap(HandshakeMessage.vector(in, (HandshakeMessage.u8(in) << 16) | HandshakeMessage.u16(in)));
        List<SecPKICertificate> certs = new ArrayList<>();
        while (list.hasRemaining())
        {
            byte[] der = HandshakeMessage.vector(list, (HandshakeMessage.u8(list) << 16) | HandshakeMessage.u16(list));
            try
            {
                certs.add(new SecPKICertificate(der));
            }
            catch (ParseException e)
            {
                // ParseException is rethrown unchecked, so one bad entry aborts reading the whole
                // message.
                throw new IllegalArgumentException("bad certificate: " + e.getMessage());
            }
        }
        certificates = certs.toArray(new SecPKICertificate[0]);
    }

    @Override
    int getType()
    {
        return 11;
    }

    @Override
    void writeBody(ByteArrayOutputStream out) throws IOException
    {
        // Entries are collected first so that the outer three-byte length can be written before
        // them.
        ByteArrayOutputStream list = new ByteArrayOutputStream();
        for (SecPKICertificate c : certificates)
            HandshakeMessage.putVector(list, 3, c.getEncoded());
        HandshakeMessage.putVector(out, 3, list.toByteArray());
    }

    SecPKICertificate[] getCertificates()
    {
        return certificates;
    }
}
