/*
 * Completes the typed text to the first dictionary key, in iterator order, that starts with it. It
 * returns null when there is no dictionary or no key matches. An empty string matches the first
 * key.
 */
package uk.ac.ic.doc.automed.p2p.gui;

import java.util.Iterator;

import uk.ac.ic.doc.automed.p2p.util.matcher.dictionary.Dictionary;

public class SearchPopUp extends TextFieldPopUp {
    private Dictionary dict;

    public SearchPopUp(Dictionary dict) {
        super();
        this.dict = dict;
        defaultText = "<keyword>";
    }

    protected String postProcess(String txtStr) {
        boolean found = false;
        String t = null;

        if (dict != null) {
            Iterator tit = dict.keyIterator();
            while (tit.hasNext()) {
                String kobj = tit.next().toString();
                if (kobj.startsWith(txtStr)) {
                    t = kobj;
                    found = true;
                    break;
                }
            }
        }
        if (!found) return null;
        return t;
    }
}
