package welroren.secpki.bo;

import welroren.secpki.api.SecPKIRequest;

/**
 * A request to sign one or more documents.
 */
public class ReqSign extends SecPKIRequest implements Cloneable {

    private static final long serialVersionUID = 1L;

    private DocumentSig[] documentSig;

    public DocumentSig[] getDocumentSig() {
        return documentSig;
    }

    public void setDocumentSig(DocumentSig[] documentSig) {
        this.documentSig = documentSig;
    }

    /**
     * @return a copy of this request holding every field but the documents, which are null
     */
    public ReqSign cloneEveryThingButDocumentSigArray() {
        try {
            ReqSign copy = (ReqSign) clone();
            copy.documentSig = null;
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
