package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The status line and headers of an HTTP response, read from the connection's stream up to the
 * blank line and not a byte further, so that the body can be read from the same stream.
 */
class HttpResponse
{
    private final int statusCode;
    private final String statusMessage;
    private long contentLength = -1;
    private boolean chunked;

    HttpResponse(InputStream in) throws IOException
    {
        String statusLine = readLine(in);
        String[] parts = statusLine.split(" ", 3);
        if (parts.length < 2 || !parts[0].startsWith("HTTP/") || !parts[1].matches("\\d{3}"))
            throw new IOException("No HTTP response: " + statusLine);
        statusCode = Integer.parseInt(parts[1]);
        statusMessage = (parts.length > 2) ? parts[2] : "";
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in))
        {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length"))
            {
                try
                {
                    contentLength = Long.parseLong(line.substring(colon + 1).trim());
                }
                catch (NumberFormatException e)
                {
                    throw new IOException("Bad HTTP header: " + line);
                }
            }
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Transfer-Encoding"))
                chunked = line.trim().toLowerCase().endsWith("chunked");
        }
    }

    int getStatusCode()
    {
        return statusCode;
    }

    String getStatusMessage()
    {
        return statusCode + " " + statusMessage;
    }

    /* The length of the body, or -1 if the response gives none. */
    long getContentLength()
    {
        return contentLength;
    }

    /* Whether the body comes in chunked transfer coding. */
    boolean isChunked()
    {
        return chunked;
    }

    /* Copies a chunked body from the stream to out without its chunk sizes, extensions and
     * trailer (RFC 9112, 7.1), reading up to its end and not a byte further.
     */
    static void copyChunked(InputStream in, OutputStream out) throws IOException
    {
        for (int size = chunkSize(in); size > 0; size = chunkSize(in))
        {
            byte[] chunk = in.readNBytes(size);
            if (chunk.length < size)
                throw new EOFException("HTTP response ends within a chunk");
            out.write(chunk);
            readLine(in); // the line end after the chunk
        }
        while (!readLine(in).isEmpty())
            ; // trailer fields
    }

    private static int chunkSize(InputStream in) throws IOException
    {
        String line = readLine(in);
        try
        {
            return Integer.parseInt(line.split(";", 2)[0].trim(), 16);
        }
        catch (NumberFormatException e)
        {
            throw new IOException("Bad HTTP chunk size: " + line);
        }
    }

    private static String readLine(InputStream in) throws IOException
    {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read())
        {
            if (b < 0)
                throw new EOFException("HTTP response ends within its header");
            if (b != '\r')
                line.write(b);
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }
}
