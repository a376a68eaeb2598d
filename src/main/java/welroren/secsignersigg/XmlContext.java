package welroren.secsignersigg;

import java.util.HashMap;

/**
 * State shared while the signatures of one document are processed: the document and node lists
 * cached for it (key "DepthFirstList": all nodes below the document, root element first, in
 * document order).
 */
class XmlContext {
    private XmlDocument document;
    private final HashMap<String, NodeSet> nodeLists = new HashMap<String, NodeSet>();

    public XmlContext() {
    }

    public XmlDocument getDocument() {
        return document;
    }

    public void setDocument(XmlDocument document) {
        this.document = document;
    }

    /**
     * Gets a cached node list, or null.
     */
    public NodeSet getNodeList(String key) {
        return nodeLists.get(key);
    }

    public void putNodeList(String key, NodeSet nodes) {
        nodeLists.put(key, nodes);
    }
}
