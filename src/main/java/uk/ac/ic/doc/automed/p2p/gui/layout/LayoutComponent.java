package uk.ac.ic.doc.automed.p2p.gui.layout;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

//
// Layout component is an abstraction for various representation of layout such as matrix,
// split etc.
//
// - init() is called in the constructor;
// - addComponent() is the main computational method, it should figure out how to add a new JComponent
//   into right place following a layout;
//
public abstract class LayoutComponent {

  protected List components;
  protected JComponent container;

  /**
   * init() runs here, before any subclass constructor body, so subclass fields set in their
   * constructors are still unassigned inside init().
   */
  public LayoutComponent() {
    components = new ArrayList();

    init();
  }

  protected void init() { }

  abstract public void addComponent(JComponent com);


  public JComponent getUI() {
    return container;
  }
}
