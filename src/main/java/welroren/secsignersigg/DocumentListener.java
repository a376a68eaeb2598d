package welroren.secsignersigg;

/**
 * Told by SignedDocumentPanel when the user has switched to another document.
 */
interface DocumentListener
{
   /**
    * Called after the panel shows the new document.
    *
    * @param docIndex
    *            the 0-based index of the document now shown.
    */
   void documentChanged(int docIndex);
}
