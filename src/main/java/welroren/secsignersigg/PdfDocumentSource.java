package welroren.secsignersigg;

/**
 * A document given to the signer as bytes, with its bookkeeping.
 */
interface PdfDocumentSource {
    /** The kind of document (2 for PDF). */
    int getKind();

    byte[] getDocumentBytes();

    boolean isEnabled();

    void setEnabled(boolean state);

    /** Drops caches and bytes. */
    void reset();
}
