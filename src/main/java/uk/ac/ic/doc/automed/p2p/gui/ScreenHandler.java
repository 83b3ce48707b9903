/*
 * Turns AWT mouse and key events from any number of components into one integer of bit flags, plus
 * the last mouse point and key code. It then notifies the single ActionListener registered for the
 * event's source. A caller registers a component through one of the add methods, which attaches
 * this handler to the component and records the listener. Inside actionPerformed, the listener
 * queries this same handler with isLeftClicked, isCtrlDown, getMousePoint and the other accessors
 * to learn what happened. All of this lives in one shared instance, so a listener must read it
 * during its callback, before the next event overwrites it.
 */
package uk.ac.ic.doc.automed.p2p.gui;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.HashMap;
import java.util.Map;

public class ScreenHandler extends MouseAdapter
        implements MouseMotionListener, KeyListener {

    /**
     * Position of the latest mouse event in the source component's coordinates. It is null until
     * the first mouse event, and key events leave it unchanged.
     */
    private Point currentPoint;
    public static final int INIT = 0;
    // key state bit masks
    public static final int K_CTRL = 0x1;
    public static final int K_SHIFT = 0x2;
    public static final int K_UP = 0x4;
    public static final int K_DOWN = 0x8;
    public static final int K_ENTER = 0x10;
    public static final int MIN_MOUSE_STATE = 64;
    /**
     * Key flags use the values 1 to 16, and all of them together add up to 31, while mouse flags
     * start at 64. Any state of 63 or less therefore holds only key flags, which is the boundary
     * isTypingMode tests.
     */
    public static final int MAX_KEY_STATE = 63;
    // mouse state bit masks
    public static final int M_LEFT_CLICKED = 64;
    public static final int M_RIGHT_CLICKED = 128;
    public static final int M_DOUBLE_CLICKED = 256;
    public static final int M_RELEASED = 512;
    public static final int M_DRAGGED = 1024;
    public static final int M_MOVED = 2048;
    /**
     * Built from the K_ and M_ masks. Each mouse handler first resets it to INIT, so it describes
     * only the latest mouse event, whereas key presses can accumulate flags.
     */
    private int state;
    private int kc;  // last key code read (non control)
    private Map handlerMap =
            new HashMap();  // a Map between event sources and listeners

    public ScreenHandler() {
        state = INIT;
        // Starts at -1, so getKeyCode reports no key until a key outside the special ones is
        // pressed.
        kc = -1;
    }

    /**
     * All three add methods attach this handler to the component and register the listener.
     * Because registerHandler keeps only the first listener per source, every event kind on one
     * component reaches that same listener.
     */
    public void addMouseListener(Component source, ActionListener handler) {
        source.addMouseListener(this);
        registerHandler(source, handler);
    }

    public void addMouseMotionListener(Component source, ActionListener handler) {
        source.addMouseMotionListener(this);
        registerHandler(source, handler);
    }

    public void addKeyListener(Component source, ActionListener handler) {
        source.addKeyListener(this);
        registerHandler(source, handler);
    }

    /**
     * Keeps the first listener given for a source. Later calls for the same source are ignored
     * rather than replacing it.
     */
    public void registerHandler(Object source, ActionListener handler) {
        if (!handlerMap.containsKey(source))
            handlerMap.put(source, handler);
    }

    /**
     * Sends an ActionEvent with id -1 and a null command, and skips sources that have no listener.
     * The event carries no details, so the listener reads them back from this handler.
     */
    private void raiseEvent(Object source) {
        ActionListener l = (ActionListener) handlerMap.get(source);
        if (l != null) {
            ActionEvent e = new ActionEvent(source, -1, null);
            l.actionPerformed(e);
        }
    }

    public boolean isCtrlDown() {
        return (state & K_CTRL) == K_CTRL;
    }

    public boolean isShiftDown() {
        return (state & K_SHIFT) == K_SHIFT;
    }

    public boolean isDoubleClicked() {
        return (state & M_DOUBLE_CLICKED) == M_DOUBLE_CLICKED;
    }

    public boolean isLeftClicked() {
        return (state & M_LEFT_CLICKED) == M_LEFT_CLICKED;
    }

    public boolean isRightClicked() {
        return (state & M_RIGHT_CLICKED) == M_RIGHT_CLICKED;
    }

    public boolean isKeyDown() {
        return (state & K_DOWN) == K_DOWN;
    }

    public boolean isKeyUp() {
        return (state & K_UP) == K_UP;
    }

    public boolean isKeyEnter() {
        return (state & K_ENTER) == K_ENTER;
    }

    /**
     * True while the state holds only key flags (0 to 63), including the initial state. It becomes
     * false once a mouse event sets any mouse flag.
     */
    public boolean isTypingMode() {
        return (state <= MAX_KEY_STATE);
    }

    public int getState() {
        return state;
    }

    /**
     * @return the key code of the last non-control key read
     */
    public int getKeyCode() {
        return kc;
    }


    public Point getMousePoint() {
        return currentPoint;
    }

    // MouseListener methods

    public void mouseClicked(MouseEvent e) {
        currentPoint = e.getPoint();
        Object source = e.getSource();
        int count = e.getClickCount();
        state = INIT;
        // A click count below 1 leaves the state at INIT and raises no event.
        if (count >= 1) {
            // A double click gives exactly 256, because this branch skips the modifier and button
            // flags. Counts of 3 or more take the single-click path, where a Shift click with
            // button 1 gives 2 + 64 = 66.
            if (count == 2)  // double click
                state += M_DOUBLE_CLICKED;
            else {
                if (e.isControlDown()) state += K_CTRL;
                if (e.isShiftDown()) state += K_SHIFT;
                // A popup trigger or button 3 counts as a right click. Every other button,
                // including the middle one, counts as a left click.
                state +=
                        e.isPopupTrigger()
                                || e.getButton() == MouseEvent.BUTTON3 ?
                                M_RIGHT_CLICKED : M_LEFT_CLICKED;
            }
            raiseEvent(source);
        }
    }


    public void mouseReleased(MouseEvent e) {
        currentPoint = e.getPoint();
        Object source = e.getSource();
        // Release, drag and move each replace the whole state with one flag and drop any modifier
        // or click flags.
        state = INIT;
        state += M_RELEASED;
        raiseEvent(source);
    }

    /// MouseMotionListener methods

    public void mouseDragged(MouseEvent e) {
        currentPoint = e.getPoint();
        state = INIT;
        Object source = e.getSource();
        state += M_DRAGGED;
        raiseEvent(source);
    }

    public void mouseMoved(MouseEvent e) {
        currentPoint = e.getPoint();
        state = INIT;
        state += M_MOVED;
        Object source = e.getSource();
        raiseEvent(source);
    }

    /// KeyListener methods

    public void keyTyped(KeyEvent e) {}


    public void keyPressed(KeyEvent e) {
        int kcode = e.getKeyCode();
        Object source = e.getSource();
        // After a mouse event the state is cleared first. While the state still holds only key
        // flags, the new flag is ORed in, so pressing Ctrl and then Down gives 1 | 8 = 9.
        // keyReleased does nothing, so only a mouse event clears key flags. Shift has no branch
        // below, so pressing it stores its code in kc.
        if (!isTypingMode())
            state = INIT;
        if (kcode == KeyEvent.VK_DOWN) {
            state |= K_DOWN;
        } else if (kcode == KeyEvent.VK_UP) {
            state |= K_UP;
        } else if (kcode == KeyEvent.VK_CONTROL) {
            state |= K_CTRL;
        } else if (kcode == KeyEvent.VK_ENTER) {
            state |= K_ENTER;
        } else {
            // key is one of the texting ones
            kc = kcode;
        }
        // Raised on every key press, including the special keys that leave kc unchanged.
        raiseEvent(source);
    }

    public void keyReleased(KeyEvent e) {}
}
