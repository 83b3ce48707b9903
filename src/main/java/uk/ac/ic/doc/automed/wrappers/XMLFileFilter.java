package uk.ac.ic.doc.automed.wrappers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.filechooser.FileFilter;

/**
 * A file chooser filter accepting directories and files with one of the added extensions.
 */
public class XMLFileFilter extends FileFilter {

	private List extensions = new ArrayList();
	private String description = "";

	public XMLFileFilter() {
	}

	/** Adds an extension, without the dot (e.g. "xsd"). */
	public void addExtension(String extension) {
		// Stored in lower case. accept lowers the file's extension too, so "A.XSD" matches "xsd".
		extensions.add(extension.toLowerCase());
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public boolean accept(File f) {
		// Directories are always accepted so the chooser can browse into them.
		if (f.isDirectory())
			return true;
		String n = f.getName();
		int dot = n.lastIndexOf('.');
		// Only the text after the last dot counts: "a.tar.xsd" gives "xsd". A name with no dot is
		// rejected.
		return dot >= 0 && extensions.contains(n.substring(dot + 1).toLowerCase());
	}
}
