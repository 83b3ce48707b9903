/*
 * Arranges up to three components in nested split panes. A vertical split holds slots 0 (top) and
 * 2 (bottom) and forms the left side of a horizontal split, whose right side is slot 1. The outer
 * pane is returned as the UI.
 */
package uk.ac.ic.doc.automed.p2p.gui.layout;

import javax.swing.JComponent;
import javax.swing.JSplitPane;

import uk.ac.ic.doc.automed.InconsistentException;

public class SplitLayoutComponent extends LayoutComponent {

  private int[][] layoutMatrix;
  private int cc;
  private int numComs;

  public SplitLayoutComponent(int[][] layoutMatrix) {
    this.layoutMatrix = layoutMatrix;
  }

  /**
   * Runs from the superclass constructor, before this class's constructor body. numComs has no
   * initializer, so the 3 set here is kept; giving it an initializer would overwrite it.
   */
  @Override
  protected void init() {
    numComs = 3;
    JSplitPane s1 = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
    float rzw = .5f;
    s1.setResizeWeight(rzw);
    s1.setOneTouchExpandable(true);
    s1.setContinuousLayout(true);
    s1.setDividerLocation(-1);

    JSplitPane s2 = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, s1, null);
    // A weight of 0 gives all extra width to the right-hand component, while the inner 0.5 splits
    // extra height evenly.
    float rzw2 = .0f;
    s2.setResizeWeight(rzw2);
    s2.setOneTouchExpandable(true);
    s2.setContinuousLayout(false);
    s2.setDividerLocation(-1);

    components.add(s1);
    components.add(s2);

    container = s2;
  }


  /**
   * Each call takes the next slot in order, and a null argument leaves its slot empty but still
   * uses it up. For example, calling it with null and then with x puts x on the right. A fourth
   * call throws.
   */
  public void addComponent(JComponent com) {
    if(cc >= numComs)
      throw new InconsistentException("More components than can be displayed, max = "+numComs);

    if(com != null)
      addComponent(com,cc);

    cc++;
  }

  protected void addComponent(JComponent com, int pos) {
    if(pos==0)
      ((JSplitPane)components.get(0)).setTopComponent(com);
    else if(pos==1)
      ((JSplitPane)components.get(1)).setRightComponent(com);
    else if(pos==2)
      ((JSplitPane)components.get(0)).setBottomComponent(com);
  }
}
