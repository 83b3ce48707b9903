/*
 * Builds a Swing panel where the user lists functions, each row being a label-and-combo-box panel
 * that picks an operator from arithFuncs, a typed text field for its value, and a small "+"/"-"
 * button. Each new Function goes into the functions vector, which keeps row order, and into
 * comMap, which maps it to its three row components so a clicked button can be traced back to its
 * row. UserHandler listens on the panel, the combo boxes and the buttons: non-left clicks flip a
 * button's label, and pressing it then either copies that row's settings into a new row or deletes
 * the row. toIQLString and toString join every row's text in row order inside square brackets.
 */
package uk.ac.ic.doc.automed.p2p.gui.expressionBuilder;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import uk.ac.ic.doc.automed.p2p.gui.GuiToolKit;

public class FunctionBuilder {

	/**
	 * Scrolling wrapper around ui; both share the same components, and getUI only chooses which
	 * container the caller embeds.
	 */
	private JScrollPane sui;
	private JPanel ui;
	/**
	 * Row order for output; comMap is a HashMap, so only this vector can give a stable ordering.
	 */
	private Vector functions;
	private UserHandler userHandler;
	/**
	 * Each value is a list of the row's label panel, value component and button, which
	 * removeFunction takes out of ui together.
	 */
	private Map comMap; // function component mappings

	private static final String LEFT_CURLY = "{";
	private static final String RIGHT_CURLY = "}";
	private static final String LEFT_BRACKET = "[";
	private static final String RIGHT_BRACKET = "]";
	private static final String COMMA = ",";
	private static final String EMPTY = "";
	private static final String SQUOTE = "'";

	private static final int COM_HEIGHT = 20;

	private static final String ADD = "+";
	private static final String REMOVE = "-";

	/**
	 * "{}" is the first arithFuncs entry and the default functor; Function.toIQLString treats it
	 * as a bare set rather than a function call.
	 */
	public static final String fSet = LEFT_CURLY+RIGHT_CURLY;
	
	public FunctionBuilder() {
		this.comMap = new HashMap();

		userHandler = new UserHandler(this);
		ui = new JPanel(new GridBagLayout());
		ui.addMouseListener(userHandler);
		
		GuiToolKit.initGUIComponent(ui);
		sui = new JScrollPane(ui);
		functions = new Vector();
	}

	public JComponent getUI(boolean scrollable) {
		if (scrollable) {
			return sui;
		}
		return ui;
	}

	public Function addFunction() {
		// this is for adding a set of tuples only
		return addFunction(null);
	}

	public Function addFunction(String functor) {
		return addFunction(functor,"string",null,true);
	}
	
	public Function addFunction(String functor, boolean enableSelect) {
		return addFunction(functor,"string",null,enableSelect);
	}
	
	/**
	 * Copies the functor, value type and whether the combo is enabled, but passes a null value, so
	 * the copied row starts with an empty field.
	 */
	private Function addLikeFunction(Function likeFunction){
		Function f = addFunction(likeFunction.getFunctionName(),likeFunction.getType(),null,likeFunction.getFunctionComponent().isEnabled());
		return f;
	}
	
	public Function addFunction(String defFunc, String valType, Object value,
			boolean enableSelect) {
		Function fobj = new Function(defFunc, valType, value, enableSelect);
		functions.add(fobj);
		// The new row goes below the last component added to ui, which is the button of the latest
		// row, e.g. rows at gridy 0 and 1 give gridY 2; gridy values are not reused after a
		// removal.
		int gridY = 0;
		if (ui.getComponentCount() > 0) {
			JComponent lc = (JComponent) ui.getComponent(ui.getComponentCount() - 1);
			GridBagLayout gbl = (GridBagLayout) ui.getLayout();
			GridBagConstraints cons = gbl.getConstraints(lc);
			int lastRow = cons.gridy;
			gridY = lastRow + 1;
		}
		// this button adds funcs, and tuples (its toggleable)
		JButton more = new JButton(ADD);
		more.setContentAreaFilled(false);
		more.setMargin(new Insets(1, 2, 1, 1));
		GuiToolKit.initGUIComponent(more, true);
		Dimension bsize = new Dimension(15, 18);
		more.setPreferredSize(bsize);
		more.setSize(bsize);
		more.addActionListener(userHandler);
		more.addMouseListener(userHandler);
		
		Dimension d = ui.getSize();
		if (gridY == 0) {
			d.setSize(new Dimension(300, 50));
		} else {
			double dW = d.getWidth();
			double dH = d.getHeight() + (d.getHeight() * 1.0);
			d.setSize(new Dimension((int) dW, (int) dH));
		}

		JLabel flbl = new JLabel("Function:");
		GuiToolKit.initGUIComponent(flbl);

		// add the 3 components.
		JPanel fp = new JPanel(new GridBagLayout());

		GridBagConstraints c1 = new GridBagConstraints();
		c1.weightx = 1.0;
		c1.weighty = 1;
		c1.insets = new Insets(1, 1, 1, 1);
		c1.gridx = 0;
		c1.gridy = 0;
		c1.gridwidth = 1;
		c1.fill = GridBagConstraints.NORTH;
		c1.anchor = GridBagConstraints.WEST;

		fp.add(flbl, c1);

		c1 = new GridBagConstraints();
		c1.weightx = 1.0;
		c1.weighty = 1;
		c1.insets = new Insets(1, 1, 1, 1);
		c1.gridx = 0;
		c1.gridy = 1;
		c1.gridwidth = 1;
		c1.fill = GridBagConstraints.NORTH;

		fp.add(fobj.getFunctionComponent(), c1);

		c1 = new GridBagConstraints();
		c1.weightx = 1.0;
		c1.weighty = 1;
		c1.insets = new Insets(0, 0, 0, 0);
		c1.gridx = 0;
		c1.gridy = gridY;
		c1.gridwidth = 1;
		c1.fill = GridBagConstraints.NORTH;
		ui.add(fp, c1);

		c1 = new GridBagConstraints();
		c1.weightx = 3.0;
		c1.weighty = 1;
		c1.insets = new Insets(0, 1, 1, 1);
		c1.gridx = 1;
		c1.gridy = gridY;
		c1.gridwidth = 1;
		c1.fill = GridBagConstraints.HORIZONTAL;
		ui.add(fobj.getValueComponent(), c1);

		c1 = new GridBagConstraints();
		c1.weightx = 1.0;
		c1.weighty = 1;
		// The large top inset lowers the button below the top of its grid row.
		c1.insets = new Insets(17, 1, 1, 1);
		c1.gridx = 2;
		c1.gridy = gridY;
		c1.gridwidth = 1;
		c1.fill = GridBagConstraints.NORTH;
		c1.anchor = GridBagConstraints.EAST;

		ui.add(more, c1);

		// These are the components lookUpFunction and removeFunction search with indexOf to find
		// the row that owns a button.
		List coms = new ArrayList();
		coms.add(fp); // add label.
		coms.add(fobj.getValueComponent());
		coms.add(more); // remove or add button.
		
		comMap.put(fobj,coms);

		// Revalidates the panel so the new row appears without the caller having to repaint.
		ui.updateUI();

		return fobj;
	}

	/**
	 * Linear scan over comMap; the map entry is removed only after the loop, so the key set is not
	 * changed while it is being iterated. A button that belongs to no row leaves everything
	 * unchanged.
	 */
	private void removeFunction(JButton action) {

		Function found = null;

		Iterator kit = comMap.keySet().iterator();

		while (kit.hasNext()) {
			Function fobj = (Function) kit.next();
			List coms = (ArrayList) comMap.get(fobj);
			if (coms != null && coms.indexOf(action) > -1) {
				found = fobj;
				functions.remove(fobj);

				Iterator it = coms.iterator();

				while (it.hasNext()) {
					JComponent com = (JComponent) it.next();
					ui.remove(com);
				}

				ui.updateUI();
				break;
			}
		}

		if (found != null) {
			comMap.remove(found);
		}

	}

	/**
	 * Returns null when the button belongs to no registered row.
	 */
	private Function lookUpFunction(JButton action) {

		Function found = null;

		Iterator kit = comMap.keySet().iterator();

		while (kit.hasNext()) {
			Function fobj = (Function) kit.next();
			List coms = (ArrayList) comMap.get(fobj);
			if (coms != null && coms.indexOf(action) > -1) {
				found = fobj;
				break;
			}
		}

		return found;
	}

	public boolean isEmpty() {
		return functions.isEmpty();
	}

	/**
	 * Example: a "=" row whose value text is 5 followed by a "{}" row holding a,b gives
	 * "[{5,'='},{a},{b}]", or "[{5},{a},{b}]" without the functor; no rows give "[]".
	 */
	public String toIQLString(boolean includeFunctor) {

		StringBuffer sb = new StringBuffer();
		sb.append(LEFT_BRACKET);

		if (!functions.isEmpty()) {
			int num = functions.size();
			for (int i = 0; i < num; i++) {
				sb.append(
						((Function) functions.get(i))
								.toIQLString(includeFunctor)).append(
						i < num - 1 ? COMMA : EMPTY);
			}
		}
		sb.append(RIGHT_BRACKET);
		return sb.toString();
	}

	/**
	 * Gives the same text as toIQLString, because Function.toString delegates to
	 * Function.toIQLString.
	 */
	public String toString(boolean includeFunctor){
		StringBuffer sb = new StringBuffer();
		sb.append(LEFT_BRACKET);
		if(!functions.isEmpty()){
			int num = functions.size();
			for (int i = 0; i < num; i++) {
				sb.append(((Function) functions.get(i))
						.toString(includeFunctor)).append(
						i < num - 1 ? COMMA : EMPTY);
			}
		}
		sb.append(RIGHT_BRACKET);
		return sb.toString();
	}

	public String toString(){
		return toString(true);
	}

	/**
	 * Array order is the combo item order, which the mouse wheel steps through.
	 */
	private static final String[] arithFuncs = new String[] { fSet, "=", ">",
			">=", "<", "<=" };

	/**
	 * Inner, not static, because each row's combo box registers the enclosing builder's
	 * userHandler, so rows can only be made after the constructor has set it.
	 */
	class Function {

		private TypedTextField tval;
		private JComboBox fx;

		public Function(String defFunc, String type, Object val,
				boolean enableFuncSelect) {

			this.tval = new TypedTextField(type, val);

			this.fx = new JComboBox();
			fx.setFocusable(true);

			GuiToolKit.initGUIComponent(fx, true);
			Dimension d = new Dimension(50, COM_HEIGHT);
			fx.setPreferredSize(d);
			fx.setSize(d);
			fx.addMouseListener(userHandler);
			fx.addMouseWheelListener(userHandler);
			if (!enableFuncSelect) {
				fx.setEnabled(false);
			}

			// A null functor selects the set function; a name matching no entry leaves the combo
			// on its first added item, "{}".
			if (defFunc == null) {
				defFunc = arithFuncs[0]; // default is the set function
			}

			for (int i = 0; i < arithFuncs.length; i++) {
				String fname = arithFuncs[i];
				fx.addItem(fname);
				if (fname.equals(defFunc)) {
					fx.setSelectedIndex(i);
				}
			}
		}

		public JComponent getFunctionComponent() {
			return fx;
		}

		public JComponent getValueComponent() {
			return tval.getUI();
		}

		public String getFunctionName() {
			return (String) fx.getSelectedItem();
		}

		public String getType(){
			return this.tval.getType();
		}
		
		public Object getValue() {
			return tval.getValue();
		}

		public String getValueAsString(){
			return tval.getValueAsString();
		}
		
		/**
		 * For "{}", a comma-separated value becomes one braced item per part, while a value
		 * without commas is appended unwrapped; split drops trailing empty parts, so "a," yields
		 * "{a}". Any other functor wraps the value, e.g. ">" with value 3 gives "{3,'>'}" or
		 * "{3}".
		 */
		public String toIQLString(boolean includeFunctor) {
			StringBuffer sb = new StringBuffer();
			String vstr = getValueAsString();
			String fname = getFunctionName();
			if (fname.equals(fSet)) {
				if (vstr.indexOf(COMMA) > -1) {
					StringBuffer sbItems = new StringBuffer();
					String[] items = vstr.split(COMMA);
					for (int i = 0; i < items.length; i++) {
						String item = items[i];
						sbItems.append(LEFT_CURLY).append(item).append(
								RIGHT_CURLY);
						if (i < items.length - 1) {
							sbItems.append(COMMA);
						}
					}
					sb.append(sbItems);
				} else {
					sb.append(vstr);
				}
			} else {
				// func
				sb.append(LEFT_CURLY);
				sb.append(vstr);
				if (includeFunctor) {
					sb.append(COMMA).append(SQUOTE).append(getFunctionName())
							.append(SQUOTE);
				}
				sb.append(RIGHT_CURLY);
			}
			return sb.toString();
		}
		
		/**
		 * Equality depends only on the combo box and TypedTextField equality, not on the selected
		 * functor or the value text.
		 */
		public boolean equals(Object other){
			if(other!= null && other instanceof FunctionBuilder.Function){
				Function fother = (Function)other;
				return (fother.fx.equals(this.fx) && fother.tval.equals(this.tval));
			} else {
				return false;
			}
		}
		
		public String toString(boolean includeFunctor){
			return this.toIQLString(includeFunctor);
		}
		
		public String toString(){
			return this.toString(true);
		}
		
	}

	/**
	 * Context is typed as Object, so actionPerformed acts only when it is a FunctionBuilder.
	 */
	static class UserHandler extends MouseAdapter implements MouseWheelListener,
			ActionListener {
		
		private Object context;

		public UserHandler(Object contextObject) {
			this.context = contextObject;
		}

		/**
		 * A positive rotation selects the next item and anything else selects the previous one;
		 * the selection stops at either end instead of wrapping, and disabled combos ignore the
		 * wheel.
		 */
		public void mouseWheelMoved(MouseWheelEvent e) {
			JComponent src = (JComponent) e.getSource();
			if (src.isEnabled() && src instanceof JComboBox) {
				JComboBox cb = (JComboBox) src;
				boolean forward = e.getWheelRotation() > 0;
				int ci = cb.getSelectedIndex();
				if (forward) {
					ci++;
				} else {
					ci--;
				}
				if (ci < cb.getItemCount() && ci >= 0) {
					cb.setSelectedIndex(ci);
				}
			}
		}

		/**
		 * getButton returns 1 for the left button, so only middle or right clicks reach the toggle
		 * below.
		 */
		public void mouseClicked(MouseEvent e) {
			JComponent src = (JComponent) e.getSource();
			src.requestFocusInWindow();
			int b = e.getButton();
			// clicks with any button other than the left one toggle the
			// button between add and remove.
			if (src instanceof JButton && b > 1) {
				JButton btn = (JButton) src;
				String label = btn.getText();
				if (label.equals(ADD)) {
					btn.setText(REMOVE);
				} else {
					btn.setText(ADD);
				}
			}
		}

		public void mouseEntered(MouseEvent e) {
			JComponent src = (JComponent) e.getSource();
			src.requestFocusInWindow();
		}

		/**
		 * The button's current label, set by mouseClicked, decides the action: "+" appends a row
		 * like the clicked one, otherwise that row is removed.
		 */
		public void actionPerformed(ActionEvent e) {

			Object src = e.getSource();
			
			if (context instanceof FunctionBuilder) {
				FunctionBuilder fb = (FunctionBuilder) context;
				if (src instanceof JButton) {
					JButton btn = (JButton) src;
					String label = btn.getText();
					Function fobj = fb.lookUpFunction(btn);
					if (label.equals(ADD)) {
						fb.addLikeFunction(fobj);
					} else {
						fb.removeFunction(btn);
					}
				}
			}
		}

	}

	
	/**
	 * Emptying ui as well as both collections makes the next addFunction start again at grid row
	 * 0.
	 */
	public void clear(){
		this.comMap.clear();
		this.functions.clear();
		this.ui.removeAll();
		this.ui.updateUI();
	}
	
	/**
	 * Shows a scrollable builder with a single default set row in its own window.
	 */
	public static void main(String args[]) {
		JFrame jf = new JFrame("test");
		FunctionBuilder ttf = new FunctionBuilder();
		ttf.addFunction();
		jf.getContentPane().add(ttf.getUI(true));
		jf.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		jf.pack();
		jf.setVisible(true);
	}

}
