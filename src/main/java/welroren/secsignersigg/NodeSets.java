package welroren.secsignersigg;

/**
 * Operations on node sets.
 */
class NodeSets {
    private NodeSets() {
    }

    /**
     * Gets the nodes of input that are also in filtered, in the order of input.
     */
    static NodeSet intersect(NodeSet input, NodeSet filtered) {
        NodeSet result = new NodeSet();
        for (XmlNode node : input) {
            if (filtered.contains(node)) {
                result.add(node);
            }
        }
        return result;
    }
}
