/*
 * Turns Swing mouse events on a graph canvas, and drags that start in other components such as a
 * JList, into actions on graph shapes. Each listener callback first records the event's point and
 * source in shared fields, then asks the inner InteractiveState machine for a new state. The
 * machine accepts a state only if the current one is among its listed predecessors, and only then
 * runs the matching handle method. Handlers keep two lists: activeShapes for mouse-over
 * highlighting and onClickShapes for the click selection, which also serves as the drag group. The
 * shape under the pointer reaches the handlers through the GClipboard, which the callbacks fill
 * before changing state.
 */
package uk.ac.ic.doc.automed.p2p.gui.graph;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.JList;
import javax.swing.SwingUtilities;

import uk.ac.ic.doc.automed.p2p.gui.graph.commands.GCommand;
import uk.ac.ic.doc.automed.p2p.gui.graph.events.GEvent;
import uk.ac.ic.doc.automed.p2p.gui.graph.events.GEventReceiver;

/**
 * Handle mouse pointer and drag/drop events for GraphUI objects.
 */
public class CommonScreenHandler extends MouseAdapter implements MouseMotionListener, KeyListener {

  /**
   * Gates every debugPrint call, which writes to standard output.
   */
  private boolean debug = false; // turns on/off debug messages
  private GraphViz gviz;
  private GraphUI gui;

  /**
   * Receives the event submitted when a canvas drag ends outside the canvas bounds; its callback
   * clears the clipboard's dragged object and restores the default cursor.
   */
  private GEventReceiver mouseDragRcv;

  /**
   * Carries the shape under the pointer from the listener callbacks to the handlers through
   * setSelectedObject and getSelectedObject.
   */
  private transient GClipboard clipboard;

  private Image draggedCursor;
  /**
   * Image for the custom cursor shown while a selection is dragged.
   */
  private Image draggedCursorGUI;
  /**
   * Cursor restored after a drag ends and by clear.
   */
  private Cursor defaultCursor;
  private Toolkit toolKit;
  private InteractiveState istate;

  /**
   * Shapes highlighted by hovering; with shift held, new shapes are appended instead of replacing
   * the list.
   */
  private List activeShapes;
  /**
   * Click selection, toggled per shape with ctrl. During a drag from a non-canvas component, index
   * 0 briefly holds the JList's selected-values array, which is removed when the drag stops.
   */
  private List onClickShapes;

  /**
   * Refreshed by updateMouseKeyState only on mouse moves and single clicks, so a drag uses the
   * modifiers from the last move or click.
   */
  private boolean ctrlDown;
  private boolean shiftDown;

  /**
   * source and currentPoint are overwritten by every callback before it changes state, so the
   * handlers always read the current event's values.
   */
  private Object source;
  private Point currentPoint;

  public CommonScreenHandler(GraphViz gviz, GraphUI gui, GClipboard clipboard) {
    this.gviz = gviz;
    this.gui = gui;
    gui.setHandler(this);
    this.clipboard = clipboard;

    toolKit = Toolkit.getDefaultToolkit();
    istate = new InteractiveState();

    activeShapes = new ArrayList();
    onClickShapes = new ArrayList();

    // Read before any custom cursor is set, so it is the cursor to restore.
    defaultCursor = gviz.getMainGUI().getCursor();
    draggedCursor =
      toolKit.getImage(this.getClass().getResource("/uk/ac/ic/doc/automed/p2p/gui/graph/draggedCursor.gif"));
    draggedCursorGUI =
      toolKit.getImage(this.getClass().getResource("/uk/ac/ic/doc/automed/p2p/gui/graph/node66.gif"));

    mouseDragRcv =
      new GEventReceiver() {
        public void processResult(final GEvent eventObj, final Object result) {
          clipboard.setDraggedObject(null);
          gviz.getMainGUI().setCursor(defaultCursor);
        }
      };
  }

  /**
   * State machine that ignores any requested state whose predecessor list lacks the current state.
   * From INIT only MOVED is accepted (its list is ANY), so clicks or drags before the first mouse
   * move do nothing.
   */
  class InteractiveState {

    /**
     * isInDrag depends on DRAG_STARTED through DRAG_STOPPED being the contiguous values 2 to 4;
     * RIGHT_CLICKED and DOUBLE_CLICKED lie outside that range.
     */
    static final int INIT = -1;
    static final int MOVED = 0;
    static final int ON_SHAPE = 1;
    static final int DRAG_STARTED = 2;
    static final int IN_DRAGGING = 3;
    static final int DRAG_STOPPED = 4;
    static final int SHAPE_SELECTED = 5;
    static final int MULTIPLE_SHAPE_SELECTED = 6;
    static final int SHAPE_DESELECTED = 7;
    static final int RIGHT_CLICKED = 20;
    static final int DOUBLE_CLICKED = 21;
    static final int ANY = 99;

    private int _state;

    public InteractiveState() {
      _state = INIT;
    }

    // states from which each transition is allowed
    final int[] preMoved = { ANY };
    final int[] preOnShape = { MOVED, SHAPE_SELECTED };
    final int[] preDragStarted = { MOVED, ON_SHAPE };
    /**
     * IN_DRAGGING lists itself so that repeated drag events keep the state.
     */
    final int[] preInDragging = { DRAG_STARTED, IN_DRAGGING };
    /**
     * Ensures a release counts as a drop only after a drag began.
     */
    final int[] preDragStopped = { DRAG_STARTED, IN_DRAGGING };
    final int[] preShapeSelected = { MOVED, ON_SHAPE };
    final int[] preMultipleShapeSelected = { ON_SHAPE };
    final int[] preShapeDeselected = { SHAPE_SELECTED };
    final int[] preRightClicked = { ON_SHAPE, MOVED };
    final int[] preDoubleClicked = { MOVED, ON_SHAPE, SHAPE_SELECTED };

    /**
     * With changeStateOnly true the state is recorded without running a handler; handlers use this
     * to settle the machine after their work. The lock is reentrant, so handlers that call
     * setState again from within it proceed.
     */
    synchronized void setState(final int state, final boolean changeStateOnly) {
      switch (state) {
        case MOVED:
          if (isIn(preMoved)) {
            _state = state;
            if (!changeStateOnly) {
              handleMoved();
            }
          }
          break;
        case ON_SHAPE:
          if (isIn(preOnShape)) {
            _state = state;
            if (!changeStateOnly) {
              handleOnShape();
            }
          }
          break;
        case MULTIPLE_SHAPE_SELECTED:
          if (isIn(preMultipleShapeSelected)) {
            _state = state;
            if (!changeStateOnly) {
              handleMultipleShapeSelected();
            }
          }
          break;
        case SHAPE_SELECTED:
          if (isIn(preShapeSelected)) {
            _state = state;
            if (!changeStateOnly) {
              handleOnClick();
            }
          }
          break;
        case SHAPE_DESELECTED:
          if (isIn(preShapeDeselected)) {
            _state = state;
            if (!changeStateOnly) {
              handleShapeDeselected();
            }
          }
          break;
        case DRAG_STARTED:
          if (isIn(preDragStarted)) {
            _state = state;
            if (!changeStateOnly) {
              handleDragStarted();
            }
          }
          break;
        case IN_DRAGGING:
          if (isIn(preInDragging)) {
            _state = state;
            if (!changeStateOnly) {
              handleInDragging();
            }
          }
          break;
        case DRAG_STOPPED:
          if (isIn(preDragStopped)) {
            _state = state;
            if (!changeStateOnly) {
              handleDragStopped();
            }
          }
          break;
        case RIGHT_CLICKED:
          if (isIn(preRightClicked)) {
            _state = state;
            if (!changeStateOnly) {
              handleRightClicked();
            }
          }
          break;
        case DOUBLE_CLICKED:
          if (isIn(preDoubleClicked)) {
            _state = state;
            if (!changeStateOnly) {
              handleDoubleClicked();
            }
          }
          break;
        // Values with no case, including INIT and ANY, are ignored; INIT is reached only through
        // clear.
        default:
      }
    }

    /**
     * True if the list holds ANY or the current state; called only from setState, which already
     * holds the lock.
     */
    private boolean isIn(final int[] states) {
      for (int i = 0; i < states.length; i++) {
        if (states[i] == ANY) {
          return true;
        }
        if (_state == states[i]) {
          return true;
        }
      }
      return false;
    }

    synchronized boolean isInDrag() {
      return (_state >= DRAG_STARTED) && (_state <= DRAG_STOPPED);
    }

    synchronized boolean isIn(final int state) {
      return _state == state;
    }

    synchronized int getState() {
      return _state;
    }

    /**
     * After a reset only a mouse move is accepted, which restarts the machine.
     */
    void clear() {
      _state = INIT;
    }

  }

  /**
   * Hover logic, active only when the event came from the canvas. The shape lookup is skipped
   * during a drag so highlights stay fixed. Moving from A to B without shift unhighlights A,
   * leaves [B] and runs onMouseOver for B; with shift it leaves [A, B] and runs the group command.
   * Staying on a known shape reruns nothing.
   */
  private void handleMoved() {
    final boolean drawingGui = source instanceof GraphUI;
    if (drawingGui) {
      GShape currentShape = null;
      if (!istate.isInDrag()) {
        currentShape = gui.getClosestShape(currentPoint, null);
      }
      if (currentShape != null) {
        final boolean sameShape = activeShapes.contains(currentShape);
        if (!sameShape) {
          if (shiftDown) {
            activeShapes.add(currentShape);
            invokeShapeGroupOnMouseOver(activeShapes);
          }
          else {
            gui.toggleHighlighted(activeShapes, false, true);
            activeShapes.clear();
            activeShapes.add(currentShape);
            invokeShapeOnMouseOver(currentShape);
          }
        }
        // Recorded without a handler; if no shape is found the state stays MOVED.
        istate.setState(InteractiveState.ON_SHAPE, true);
      }
      else if (!istate.isInDrag()) {
        // Off every shape, the tooltip is cleared, and highlights are dropped unless shift holds
        // the group.
        gui.clearToolTip(false);
        if (!shiftDown && !activeShapes.isEmpty()) {
          gui.toggleHighlighted(activeShapes, false, true);
          activeShapes.clear();
        }
      }
    }
  }

  private void handleOnShape() {
  }

  /**
   * Reads the shape that mouseClicked stored in the clipboard. Null means empty space, which
   * clears the whole selection. Ctrl toggles one shape and runs the group onClick only when
   * adding. A plain click on an already selected shape deselects it; otherwise the selection is
   * replaced. For example, with [A, B], a plain click on C leaves [C], and a plain click on A
   * leaves [B].
   */
  private void handleOnClick() {
    final GShape currentShape = (GShape) clipboard.getSelectedObject();
    if (currentShape == null) {
      gui.toggleOnClick(onClickShapes, false, true);
      onClickShapes.clear();
      ctrlDown = false;
      istate.setState(InteractiveState.MOVED, true);
    }
    else {
      if (ctrlDown) {
        final int ind = onClickShapes.indexOf(currentShape);
        if (ind > -1) {
          onClickShapes.remove(ind);
          gui.toggleOnClick(currentShape, false, true);
        }
        else {
          onClickShapes.add(currentShape);
          gui.toggleOnClick(currentShape, true, true);
          invokeShapeGroupOnClick(onClickShapes);
        }
      }
      else {
        final boolean presel = onClickShapes.contains(currentShape) & (onClickShapes.size() > 0);
        if (!presel) {
          gui.toggleOnClick(onClickShapes, false, false);
          onClickShapes.clear();
          onClickShapes.add(currentShape);
          gui.toggleOnClick(currentShape, true, false);
          // invokeShapeOnClick adds only when absent, so the shape added just above is not
          // duplicated.
          invokeShapeOnClick(currentShape);
        }
        else {
          gui.toggleOnClick(currentShape, false, true);
          onClickShapes.remove(currentShape);
        }
      }
      istate.setState(InteractiveState.ON_SHAPE, true);
    }

    if (debug) {
      debugPrint("on click shapes: " + onClickShapes);
    }
  }

  private void handleMultipleShapeSelected() {
  }

  private void handleShapeDeselected() {
  }

  /**
   * Chooses whether to show the drag cursor: when ctrl is held with a selection, or when a canvas
   * drag has a selection. A drag from a JList instead pushes its selected values at index 0 for
   * handleDragStopped to read, and shows no icon at this point.
   */
  private void handleDragStarted() {
    boolean showIcon = false;
    final boolean hasActiveShapes = onClickShapes.size() > 0;
    if (ctrlDown && hasActiveShapes) {
      showIcon = true;
    }
    else {
      final boolean drawingGUI = source instanceof GraphUI;
      if (!drawingGUI) { // from non-graph GUI (i.e. vocabulary)

        if (debug) {
          debugPrint("drag started OUTSIDE graphui");
        }

        if (source instanceof JList) {
          final Object[] selected = ((JList) source).getSelectedValues();
          if (selected != null) {
            onClickShapes.add(0, selected);
          }
        }
      }
      else {
        if (debug) {
          debugPrint("drag started INSIDE graphui");
        }

        if (hasActiveShapes) {
          showIcon = true;
        }
      }
    }
    if (showIcon) {
      try {
        // createCustomCursor can throw, for instance in a headless environment; the error is
        // printed and the drag continues with the current cursor.
        final Cursor cursorGUI = toolKit.createCustomCursor(draggedCursorGUI, GraphViz.Point0, "cursor GUI");
        gviz.getMainGUI().setCursor(cursorGUI);
      }
      catch (final Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  /**
   * Reapplies the drag cursor on every drag event while the list is non-empty. This includes
   * external drags, because the pushed array makes the size positive.
   */
  private void handleInDragging() {
    final boolean hasActiveShapes = onClickShapes.size() > 0;
    if (hasActiveShapes) {
      try {
        final Cursor cursorGUI = toolKit.createCustomCursor(draggedCursorGUI, GraphViz.Point0, "cursor GUI");
        gviz.getMainGUI().setCursor(cursorGUI);
      }
      catch (final Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  /**
   * Handles the drop. For external drags the point is mapped into canvas coordinates, and the
   * bounds come from the canvas's scroll container when gviz returns one. Drops out of bounds
   * raise an event only for canvas drags. In bounds, external values are drawn, and canvas shapes
   * are moved either alone or with their selection. Cleanup below runs in every case.
   */
  private void handleDragStopped() {
    if (debug) {
      debugPrint("drag stopped");
    }
    final boolean drawingGui = source instanceof GraphUI;
    Dimension dg = null;
    if (!drawingGui) {
      // Both conversions change currentPoint in place, so getPoint afterwards returns canvas
      // coordinates.
      SwingUtilities.convertPointToScreen(currentPoint, (Component) source);
      SwingUtilities.convertPointFromScreen(currentPoint, gui);

      final Component guiContainer = gviz.getScrollableComponent(gui);
      if (guiContainer != null) {
        dg = guiContainer.getSize();
      }
      else {
        dg = gui.getSize();
      }
    }
    else {
      dg = gui.getSize();
    }
    final double pX = currentPoint.getX();
    final double pY = currentPoint.getY();
    // For example, with a 400x300 area, a release at (410,120) is out of bounds.
    if (pX < 0 || pX > dg.getWidth() || pY < 0 || pY > dg.getHeight()) {
      if (drawingGui) {
        if (debug) {
          debugPrint("mouse released OUTSIDE canvas, at point: " + currentPoint + " will raise event");
        }
        // Submits code 6 to the event queue; mouseDragRcv handles the result.
        gviz.getEventQueueManager().submitEvent(mouseDragRcv, 6, new GEvent(null, 6));
      }
    }
    else { // inside the canvas
      try {
        if (!drawingGui) {
          // Index 0 holds the array pushed by handleDragStarted.
          final Object draggedObj = onClickShapes.get(0);
          handleKeywordDrag(gui, currentPoint, draggedObj);
        }
        else {
          final GShape cshape = (GShape) clipboard.getSelectedObject();
          // cshape is the shape under the pointer when the first drag event arrived, as set by
          // mouseDragged.
          if (onClickShapes.contains(cshape)) {
            if (onClickShapes.size() > 1) {
              handleShapeGroupDrag(gui, currentPoint, cshape, onClickShapes);
            }
            else if (onClickShapes.size() == 1) {
              handleShapeDrag(gui, currentPoint, cshape);
            }
          }
          else if (cshape != null) {
            handleShapeDrag(gui, currentPoint, cshape);
          }
        }
      }
      catch (final Exception ex) {
        ex.printStackTrace();
      }
    }

    // Removes only the array pushed at drag start, restoring the selection to its contents before
    // the drag; the instanceof check keeps real shapes.
    if (!drawingGui && !onClickShapes.isEmpty() && onClickShapes.get(0) instanceof Object[]) {
      onClickShapes.remove(0);
    }

    gviz.getMainGUI().setCursor(defaultCursor);

    gui.toggleHighlighted(activeShapes, false, true);
    activeShapes.clear();

    // Recorded without a handler so the next move, click or drag is accepted.
    istate.setState(InteractiveState.MOVED, true);

  }

  /**
   * Chooses a context menu. The group menu appears only when more than one shape is selected and
   * the clicked shape is among them; otherwise the clicked shape's menu appears. On empty space
   * the canvas menu appears and the state stays RIGHT_CLICKED, so clicks are ignored until a mouse
   * move.
   */
  private void handleRightClicked() {

    final GShape currentShape = (GShape) clipboard.getSelectedObject();
    final boolean group = onClickShapes.size() > 1;
    if (currentShape != null) {
      clipboard.setSelectedObject(currentShape);
      if (group) {
        if (onClickShapes.contains(currentShape)) {
          gviz.displayGroupContext(gui, currentPoint);
        }
        else {
          gviz.displayContext(gui, currentPoint, currentShape);
        }
      }
      else {
        gviz.displayContext(gui, currentPoint, currentShape);
      }
      istate.setState(InteractiveState.ON_SHAPE, true);
    }
    else {

      gviz.displayContext(gui, currentPoint);

    }
  }

  /**
   * Runs onDoubleClick for the shape under the pointer, which also adds it to the selection; the
   * state returns to ON_SHAPE even over empty space.
   */
  private void handleDoubleClicked() {
    final GShape currentShape = (GShape) clipboard.getSelectedObject();
    if (currentShape != null) {
      invokeShapeOnDoubleClick(currentShape);
    }
    istate.setState(InteractiveState.ON_SHAPE, true);

  }

  /**
   * Makes this canvas active and focused, stores the shape under the pointer in the clipboard,
   * then requests a state by click count and button. AWT delivers count 1 before count 2, so a
   * double-click first selects. A count of 3 or more is handled as a single click.
   */
  public void mouseClicked(final MouseEvent e) {
    currentPoint = e.getPoint();

    source = e.getSource();

    gviz.setActiveGraphGUI(gui);

    gui.requestFocusInWindow();

    final int count = e.getClickCount();
    if (count >= 1) {
      if (count == 2) {
        clipboard.setSelectedObject(gviz.getSelectedShape(gui));
        istate.setState(InteractiveState.DOUBLE_CLICKED, false);
      }
      else {

        updateMouseKeyState(e);
        // Button 3 is checked as well because on some platforms the popup trigger is reported on
        // press, not on click.
        if (e.isPopupTrigger() || e.getButton() == MouseEvent.BUTTON3) {
          if (debug) {
            debugPrint("current state: " + istate.getState());
          }
          clipboard.setSelectedObject(gviz.getSelectedShape(gui));
          istate.setState(InteractiveState.RIGHT_CLICKED, false);
        }
        else {
          if (debug) {
            debugPrint("current state: " + istate.getState());
          }

          clipboard.setSelectedObject(gviz.getSelectedShape(gui));
          istate.setState(InteractiveState.SHAPE_SELECTED, false);
        }
      }
    }
  }

  /**
   * Copies the ctrl and shift modifiers from the event.
   */
  private void updateMouseKeyState(final MouseEvent e) {
    if (e.isControlDown()) {
      ctrlDown = true;
    }
    else {
      ctrlDown = false;
    }
    if (e.isShiftDown()) {
      shiftDown = true;
    }
    else {
      shiftDown = false;
    }
  }

  /**
   * Only ends a drag; the source is recorded so handleDragStopped can tell an external drag from a
   * canvas drag.
   */
  public void mouseReleased(final MouseEvent e) {
    currentPoint = e.getPoint();
    gviz.setActiveGraphGUI(gui);

    source = e.getSource();
    if (istate.isInDrag()) {
      istate.setState(InteractiveState.DRAG_STOPPED, false);
    }

  }

  /**
   * The first drag event stores the shape under the pointer and requests DRAG_STARTED; later
   * events request IN_DRAGGING. If the start is rejected because the state is neither MOVED nor
   * ON_SHAPE, each following drag event tries again.
   */
  public void mouseDragged(final MouseEvent e) {
    currentPoint = e.getPoint();
    gviz.setActiveGraphGUI(gui);
    source = e.getSource();

    if (istate.isIn(InteractiveState.DRAG_STARTED)) {
      istate.setState(InteractiveState.IN_DRAGGING, false);
    }
    else if (!istate.isIn(InteractiveState.IN_DRAGGING)) {
      clipboard.setSelectedObject(gviz.getSelectedShape(gui));
      istate.setState(InteractiveState.DRAG_STARTED, false);
    }
    else {
      istate.setState(InteractiveState.IN_DRAGGING, false);
    }
  }

  /**
   * MOVED is always accepted, so any movement leaves states such as RIGHT_CLICKED or DRAG_STOPPED.
   */
  public void mouseMoved(final MouseEvent e) {
    currentPoint = e.getPoint();
    gviz.setActiveGraphGUI(gui);
    source = e.getSource();
    updateMouseKeyState(e);
    istate.setState(InteractiveState.MOVED, false);
  }

  /**
   * Key events are ignored; ctrl and shift come from the mouse event modifiers instead.
   */
  public void keyTyped(final KeyEvent e) {
  }

  public void keyPressed(final KeyEvent e) {
  }

  public void keyReleased(final KeyEvent e) {
  }

  /**
   * Runs gviz's default command for the shape, using an ActionEvent with the shape as source and
   * "onMouseOver" as command, and returns its output as a GShape. Returns null when gviz has no
   * command.
   */
  public GShape invokeShapeOnMouseOver(final GShape shape) {
    GCommand cmd = null;
    GShape hshape = null;
    cmd = gviz.getDefaultCommand(gui, shape);
    if (cmd != null) {
      final ActionEvent ae = new ActionEvent(shape, -1, "onMouseOver");
      cmd.actionPerformed(ae);
      hshape = (GShape) cmd.getOutput();
    }
    return hshape;
  }

  /**
   * Group variant; the event source is the whole collection, and null is returned when no command
   * exists.
   */
  private Object invokeShapeGroupOnMouseOver(final Collection activeShapes) {
    final GCommand cmd = gviz.getDefaultCommand(gui, "onMouseOver", activeShapes);
    if (cmd != null) {
      final ActionEvent ae = new ActionEvent(activeShapes, -1, "onMouseOver");
      cmd.actionPerformed(ae);
      return cmd.getOutput();
    }
    return null;
  }

  /**
   * Adds the shape to the selection if it is absent, then runs the "onClick" command; returns its
   * output, or null when no command exists.
   */
  public Object invokeShapeOnClick(final GShape shape) {
    if (!onClickShapes.contains(shape)) {
      onClickShapes.add(shape);
    }
    GCommand cmd = null;
    cmd = gviz.getDefaultCommand(gui, "onClick", shape);
    if (cmd != null) {
      final ActionEvent ae = new ActionEvent(shape, -1, "onClick");
      cmd.actionPerformed(ae);
      return cmd.getOutput();
    }
    return null;
  }

  /**
   * Like invokeShapeOnClick, but for the "onDoubleClick" command.
   */
  public Object invokeShapeOnDoubleClick(final GShape shape) {
    if (!onClickShapes.contains(shape)) {
      onClickShapes.add(shape);
    }
    GCommand cmd = null;
    cmd = gviz.getDefaultCommand(gui, "onDoubleClick", shape);
    if (cmd != null) {
      final ActionEvent ae = new ActionEvent(shape, -1, "onDoubleClick");
      cmd.actionPerformed(ae);
      return cmd.getOutput();
    }
    return null;
  }

  /**
   * Runs the group "onClick" command with the collection as the event source.
   */
  private Object invokeShapeGroupOnClick(final Collection activeShapes) {
    final GCommand cmd = gviz.getDefaultCommand(gui, "onClick", activeShapes);
    if (cmd != null) {
      final ActionEvent ae = new ActionEvent(activeShapes, -1, "onClick");
      cmd.actionPerformed(ae);
      return cmd.getOutput();
    }
    return null;
  }

  /**
   * Turns dropped values into drawings. Several values become a path of labels, so ["a", "b"]
   * draws the path {"a", "b"}; strings are used as is, GVisualisable items by label, and other
   * items are skipped. One value becomes a node at the drop point. Returns what was drawn, or
   * null.
   */
  private Object handleKeywordDrag(final GraphUI gui, final Point p, final Object draggedObj) {
    if (draggedObj instanceof Object[]) {
      final Object[] objs = (Object[]) draggedObj;
      if ((objs.length) > 1) {
        final List vobjs = new ArrayList();
        for (int i = 0; i < objs.length; i++) {
          final Object o = objs[i];
          if (o instanceof String) {
            vobjs.add((String) objs[i]);
          }
          else if (o instanceof GVisualisable) {
            vobjs.add(((GVisualisable) objs[i]).getLabel());
          }
        }
        if (!vobjs.isEmpty()) {
          return gviz.drawPath(gui, p, (String[]) vobjs.toArray(new String[vobjs.size()]), null);
        }
      }
      else {
        final Object o = objs[0];
        String obj = null;

        if (o instanceof String) {
          obj = (String) o;
        }
        else if (o instanceof GVisualisable) {
          obj = ((GVisualisable) o).getLabel();
        }

        GNode n = null;
        if (obj != null) {
          n = new GNode(obj, obj, gui.getProperties());
          n.setTLPoint(p);
          gviz.drawTreeNode(gui, n);
          return n;
        }
      }
    }
    return null;
  }

  /**
   * Moves one shape so it sits at point p.
   */
  private void handleShapeDrag(final GraphUI gui, final Point p, final GShape draggedObj) {
    gviz.moveShape(gui, p, draggedObj);
  }

  /**
   * Moves the dragged shape to newPoint and uses the old position that moveShape returns to
   * compute the offset. For example, old (100,50) and new (130,40) give an offset of (30,-10),
   * which then moves every other group member.
   */
  private void handleShapeGroupDrag(final GraphUI gui, final Point newPoint, final GShape draggedObj,
                                    final Collection shapeGrp) {
    final Point oldPoint = gviz.moveShape(gui, newPoint, draggedObj);
    final double oldX = oldPoint.getX();
    final double oldY = oldPoint.getY();

    final double dx = newPoint.getX() - oldX;
    final double dy = newPoint.getY() - oldY;

    // shift the rest of the group by the dragged shape's offset
    final Iterator it = shapeGrp.iterator();
    GShape s = null;
    while (it.hasNext()) {
      s = (GShape) it.next();
      if (!s.equals(draggedObj)) {
        gviz.moveShape(gui, dx, dy, s);
      }
    }
  }

  /**
   * Returns the first selected element, or null when nothing is selected.
   */
  public GShape getActiveShape() {
    if (!onClickShapes.isEmpty()) {
      return ((GShape) onClickShapes.iterator().next());
    }
    return null;
  }

  public Point getPoint() {
    return currentPoint;
  }

  /**
   * Returns the internal list itself, so callers see later changes; returns null when it is empty.
   */
  public Collection getActiveShapes() {
    return (onClickShapes.size() > 0 ? onClickShapes : null);
  }

  /**
   * Adds to the selection without highlighting it or running any command.
   */
  protected void addActiveShape(final GShape s) {
    if (!onClickShapes.contains(s)) {
      onClickShapes.add(s);
    }
  }

  /**
   * Adds to the hover list without changing any highlight.
   */
  protected void addMouseOverShape(final GShape s) {
    if (!activeShapes.contains(s)) {
      activeShapes.add(s);
    }
  }

  /**
   * Sets the on-click flag of one shape, and repaints the canvas if asked.
   */
  public void toggleOnClick(final GShape shape, final boolean state, final boolean repaint) {
    shape.setIsOnClick(state);
    if (repaint) {
      gui.repaint();
    }
  }

  public boolean isShiftDown() {
    return shiftDown;
  }

  public boolean isCtrlDown() {
    return ctrlDown;
  }

  /**
   * Resets everything, with a single repaint at the deselect. shiftDown is kept until the next
   * mouse update, and the machine returns to INIT, so only a mouse move is accepted next.
   */
  public void clear() {
    gui.toggleHighlighted(activeShapes, false, false);
    activeShapes.clear();
    gui.toggleOnClick(onClickShapes, false, true);
    onClickShapes.clear();
    ctrlDown = false;
    currentPoint = null;
    source = null;
    istate.clear();
    gviz.getMainGUI().setCursor(defaultCursor);
  }

  /**
   * Used only when debug is true.
   */
  private void debugPrint(final String msg) {
    System.out.println(msg);
  }
}
