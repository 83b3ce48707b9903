// Stand-in for the XML-DBMS DTD parser class of this name (org.xmlmiddleware.schemas.dtds), which no
// registry serves: only the members XMLDSSFromDTD uses. The DTD is scanned by Xerces (entities,
// comments, conditional sections included); the declarations it reports are built into a DTD.
package org.xmlmiddleware.schemas.dtds;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Hashtable;

import org.apache.xerces.impl.dtd.XMLDTDLoader;
import org.apache.xerces.xni.Augmentations;
import org.apache.xerces.xni.XMLDTDContentModelHandler;
import org.apache.xerces.xni.XMLString;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.xml.sax.InputSource;

public class DTDParser {

    /**
     * Parses a DTD external subset. namespaceURIs (prefix to URI) is not needed here: names keep
     * their prefixes.
     */
    public DTD parseExternalSubset(InputSource src, Hashtable namespaceURIs) throws IOException {
        Builder builder = new Builder();
        XMLInputSource in = src.getCharacterStream() != null
                ? new XMLInputSource(src.getPublicId(), src.getSystemId(), null, src.getCharacterStream(), src.getEncoding())
                : new XMLInputSource(src.getPublicId(), src.getSystemId(), null, src.getByteStream(), src.getEncoding());
        builder.loadGrammar(in);
        return builder.dtd;
    }

    /** Xerces' DTD loader, recording each element and attribute declaration as it goes. */
    private static class Builder extends XMLDTDLoader {
        final DTD dtd = new DTD();
        private ElementType current;
        private Group top;
        private Particle last;
        private boolean mixed;
        private final Deque<Group> open = new ArrayDeque<>();

        private ElementType elementType(String name) {
            XMLName key = new XMLName(name);
            ElementType et = (ElementType) dtd.elementTypes.get(key);
            if (et == null) {
                et = new ElementType(key);
                dtd.elementTypes.put(key, et);
            }
            return et;
        }

        public void startContentModel(String elementName, Augmentations augs) {
            super.startContentModel(elementName, augs);
            current = elementType(elementName);
            top = null;
            last = null;
            mixed = false;
            open.clear();
        }

        public void any(Augmentations augs) {
            super.any(augs);
            current.contentType = 2;
        }

        public void empty(Augmentations augs) {
            super.empty(augs);
            current.contentType = 1;
        }

        public void startGroup(Augmentations augs) {
            super.startGroup(augs);
            Group g = new Group();
            if (open.isEmpty())
                top = g;
            else
                open.peek().members.add(g);
            open.push(g);
        }

        public void pcdata(Augmentations augs) {
            super.pcdata(augs);
            mixed = true;
        }

        public void element(String elementName, Augmentations augs) {
            super.element(elementName, augs);
            ElementType child = elementType(elementName);
            last = new Reference(child);
            open.peek().members.add(last);
            current.children.put(child.name, child);
        }

        public void separator(short separator, Augmentations augs) {
            super.separator(separator, augs);
            open.peek().type = separator == XMLDTDContentModelHandler.SEPARATOR_CHOICE ? 2 : 3;
        }

        public void occurrence(short occurrence, Augmentations augs) {
            super.occurrence(occurrence, augs);
            last.isRequired = occurrence == XMLDTDContentModelHandler.OCCURS_ONE_OR_MORE;
            last.isRepeatable = occurrence != XMLDTDContentModelHandler.OCCURS_ZERO_OR_ONE;
        }

        public void endGroup(Augmentations augs) {
            super.endGroup(augs);
            last = open.pop();
        }

        public void endContentModel(Augmentations augs) {
            super.endContentModel(augs);
            if (current.contentType == 0) {
                if (mixed && top.members.isEmpty()) {
                    current.contentType = 3;
                } else {
                    current.contentType = mixed ? 4 : 5;
                    current.content = top;
                }
            }
        }

        public void attributeDecl(String elementName, String attributeName, String type, String[] enumeration,
                String defaultType, XMLString defaultValue, XMLString nonNormalizedDefaultValue, Augmentations augs) {
            super.attributeDecl(elementName, attributeName, type, enumeration, defaultType, defaultValue,
                    nonNormalizedDefaultValue, augs);
            ElementType et = elementType(elementName);
            Attribute a = new Attribute(new XMLName(attributeName));
            if ("#REQUIRED".equals(defaultType))
                a.required = 1;
            else if ("#IMPLIED".equals(defaultType))
                a.required = 2;
            else
                a.required = "#FIXED".equals(defaultType) ? 3 : 4;
            if (a.required > 2)
                a.defaultValue = defaultValue.toString();
            // The first declaration of an attribute is the binding one.
            if (!et.attributes.containsKey(a.name))
                et.attributes.put(a.name, a);
        }
    }
}
