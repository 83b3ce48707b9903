package uk.ac.ic.doc.automed.wrappers.xsdomobject;

/**
 * A node of the small XML Schema object model: a name, a type and the icon it is shown with
 * in the editor's tree.
 */
public class XSDOMObject {

	protected String name;
	protected String type;
	/**
	 * Names an image file for ImageIcon. When it is null, IconAndTipRenderer keeps the icons it
	 * was given.
	 */
	protected String icon;

	public XSDOMObject(String name, String type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	/**
	 * This is the text the tree shows and what TreeDragSource transfers.
	 */
	public String toString() {
		return name;
	}
}
