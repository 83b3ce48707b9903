/*
 * Callback that takes a source object and a viewer descriptor and returns a Map.
 */
package uk.ac.ic.doc.automed.p2p.gui;

import java.util.Map;

/**
 * Used by {@link SearchResultBrowserTool}
 */
public interface SearchBrowserHandler {
    public Map findRelated(Object source, HTMLObjectListViewer.Descriptor d);
}
