package welroren.secsignersigg;

import java.text.ParseException;

/**
 * The result of an XPath evaluation.
 */
interface XPathResult {
    /**
     * Gets the result as a node set.
     * 
     * @throws ParseException
     *             if the result is no node set.
     */
    NodeSet asNodeSet() throws ParseException;
}
