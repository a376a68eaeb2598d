/*
 * Keeps the parser's open elements in a growable array used as a stack. Push writes at index size,
 * pop and peek read index size - 1, and dispose empties it once parsing ends.
 */
package welroren.secsignersigg;

import java.util.Arrays;

/**
 * Provides a simple stack of the open XML elements while parsing.
 */
class ElementStack {
    int size = 0;
    XmlElement[] elements;
    
    public ElementStack() {
        elements = new XmlElement[16];
    }

    public void push(XmlElement element) {
        // The array doubles one slot early: with 16 slots, the push at size 15 grows it to 32.
        if (size + 1 >= elements.length) {
            elements = Arrays.copyOf(elements, elements.length * 2);
        }
        elements[size++] = element;
    }
    
    /**
     * Callers must check size() first, because on an empty stack pop and peek read index -1 and
     * throw.
     */
    public XmlElement pop() {
        size--;
        return elements[size];
    }
    
    public XmlElement peek() {
        return elements[size - 1];
    }

    public int size() {
        return size;
    }
    
    public void dispose() {
        for (int i = 0; i < elements.length; i++) {
            elements[i] = null;
        }
        elements = null;
        size = -1;
    }
}
