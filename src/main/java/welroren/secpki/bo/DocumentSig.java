package welroren.secpki.bo;

import java.io.Serializable;

/**
 * One document of a signature request: the data to be signed.
 */
public class DocumentSig implements Serializable {

    private static final long serialVersionUID = 1L;

    private byte[] data;

    public DocumentSig(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
