package welroren.secsignersigg;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copying between streams.
 */
class StreamUtils
{
    private StreamUtils()
    {
    }

    /* Copies until the end of the input.
     */
    static void copy(InputStream in, OutputStream out) throws IOException
    {
        in.transferTo(out);
    }

    /* Copies exactly n bytes; fewer bytes before the end of the input are an error.
     */
    static void copy(InputStream in, OutputStream out, long n) throws IOException
    {
        byte[] buf = new byte[8192];
        while (n > 0)
        {
            int r = in.read(buf, 0, (int) Math.min(buf.length, n));
            if (r < 0)
                throw new IOException("Stream ended " + n + " bytes early");
            out.write(buf, 0, r);
            n -= r;
        }
    }
}
