package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import welroren.secpki.api.SecPKIRequest;

/**
 * The two wire forms of SecPKI requests and responses.
 * <p>
 * Binary: the object in Java serialisation, compressed with gzip; the stream ends itself, so
 * no length is sent. Only classes of the library and of java.lang/java.util are read back.
 * <p>
 * SOAP 1.1 over HTTP: the body holds a wrapper element (SecPKIRequest, SecPKIResponse) around
 * the object. An object is an element named by its fully qualified class name, with one child
 * for each field that is not null, named by the field: text for strings and numbers, Base64
 * for byte arrays, the objects themselves for arrays of objects.
 */
class SoapCodec
{
    private static final ObjectInputFilter FILTER = ObjectInputFilter.Config.createFilter(
        "welroren.**;java.lang.*;java.util.*;!*");

    private SoapCodec()
    {
    }

    static byte[] toGzipBytes(Serializable object) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(bytes)))
        {
            out.writeObject(object);
        }
        return bytes.toByteArray();
    }

    /* Reads one object written by toGzipBytes; reads no further than its end. */
    static Object readGzipObject(InputStream in) throws IOException
    {
        ObjectInputStream objects = new ObjectInputStream(new GZIPInputStream(in));
        objects.setObjectInputFilter(FILTER);
        try
        {
            return objects.readObject();
        }
        catch (ClassNotFoundException e)
        {
            throw new IOException("Unknown class in the response: " + e.getMessage(), e);
        }
    }

    /**
     * The complete HTTP POST carrying the request as SOAP envelope to the URL.
     */
    static byte[] buildSoapRequest(SecPKIRequest request, String url) throws IOException
    {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body><SecPKIRequest>");
        try
        {
            encode(xml, request);
        }
        catch (IllegalAccessException e)
        {
            throw new IOException(e);
        }
        byte[] body = xml.append("</SecPKIRequest></soapenv:Body></soapenv:Envelope>").toString().getBytes(StandardCharsets.UTF_8);
        URI uri = URI.create(url);
        String head = "POST " + uri.getRawPath() + " HTTP/1.1\r\nHost: " + uri.getHost() + ":" + uri.getPort()
            + "\r\nContent-Type: text/xml; charset=utf-8\r\nSOAPAction: \"\"\r\nContent-Length: " + body.length
            + "\r\nConnection: close\r\n\r\n";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        return out.toByteArray();
    }

    /**
     * Decodes an object element (see above) into a new instance of the class, which must be
     * serialisable and have a constructor without arguments.
     */
    static Serializable decodeElement(Class c, XmlElement element) throws ReflectiveOperationException
    {
        Constructor<? extends Serializable> constructor = c.asSubclass(Serializable.class).getDeclaredConstructor();
        constructor.setAccessible(true);
        Serializable object = constructor.newInstance();
        XmlElement[] children = element.findChildren(null, null);
        for (int i = 0; null != children && i < children.length; i++)
        {
            Field field = findField(c, children[i].getName());
            field.setAccessible(true);
            field.set(object, decodeValue(field.getType(), children[i]));
        }
        return object;
    }

    private static Object decodeValue(Class<?> type, XmlElement element) throws ReflectiveOperationException
    {
        String text = (null == element.getText()) ? "" : element.getText();
        if (String.class == type)
            return text;
        if (int.class == type || Integer.class == type)
            return Integer.valueOf(text.trim());
        if (byte[].class == type)
            return Base64.decode(text);
        if (type.isArray())
        {
            XmlElement[] items = element.findChildren(null, null);
            Object array = Array.newInstance(type.getComponentType(), (null == items) ? 0 : items.length);
            for (int i = 0; null != items && i < items.length; i++)
                Array.set(array, i, decodeElement(type.getComponentType(), items[i]));
            return array;
        }
        throw new IllegalArgumentException("Cannot decode a field of " + type);
    }

    private static Field findField(Class<?> c, String name) throws NoSuchFieldException
    {
        for (Class<?> k = c; null != k; k = k.getSuperclass())
        {
            for (Field f : k.getDeclaredFields())
                if (f.getName().equals(name) && !Modifier.isStatic(f.getModifiers()))
                    return f;
        }
        throw new NoSuchFieldException(c.getName() + "." + name);
    }

    private static void encode(StringBuilder xml, Object object) throws IllegalAccessException
    {
        String name = object.getClass().getName();
        xml.append('<').append(name).append('>');
        for (Class<?> k = object.getClass(); null != k; k = k.getSuperclass())
        {
            for (Field f : k.getDeclaredFields())
            {
                if (0 != (f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)))
                    continue;
                f.setAccessible(true);
                Object value = f.get(object);
                if (null == value)
                    continue;
                xml.append('<').append(f.getName()).append('>');
                if (value instanceof byte[])
                    xml.append(new String(Base64.encode((byte[]) value, false), StandardCharsets.US_ASCII));
                else if (value instanceof Object[])
                    for (Object item : (Object[]) value)
                    {
                        if (null != item)
                            encode(xml, item);
                    }
                else
                    xml.append(StringSplitter.escapeXml(value.toString(), false));
                xml.append("</").append(f.getName()).append('>');
            }
        }
        xml.append("</").append(name).append('>');
    }
}
