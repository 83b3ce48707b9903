package uk.ac.ic.doc.automed.p2p.gui.expressionBuilder;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.text.DefaultFormatter;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.MaskFormatter;

import uk.ac.ic.doc.automed.p2p.gui.GuiToolKit;

/**
 * The TypedTextField provides a UI for creating typed text fields.
 */
@SuppressWarnings("serial")
public class TypedTextField {
	public static final String TYPE_STRING="string";
	public static final String TYPE_INTEGER="integer";
	public static final String TYPE_INT4="int4";
	public static final String TYPE_DOUBLE="double";
	private static final String SQUOTE="'";
	private static final String COMMA=",";
	private static final String EMPTY="";

	private static final int COM_HEIGHT=20;
	private static final String[] TYPE_LIST={
		TYPE_STRING,
		TYPE_INTEGER,
		TYPE_INT4,
		TYPE_DOUBLE
	};
	/**
	 * Shows one of the four prebuilt value fields, picked by the selected type; it is swapped
	 * whenever the type changes.
	 */
	private JComboBox type;
	private JFormattedTextField value;
	private JPanel ui;
	/**
	 * Creates a typed text field of the string type.
	 */
	public TypedTextField() {
		this(TYPE_STRING);
	}
	public TypedTextField(String defType) {
		this(defType, null);
	}
	public TypedTextField(String defType, Object defValue) {
		ui=new JPanel(new GridBagLayout());
		initComponent(ui);
		// Create a combo box with a range of value types as values
		type=new JComboBox<>();
		type.setFocusable(true);
		initComponent(type);

		Dimension d = new Dimension(70, COM_HEIGHT);
		type.setPreferredSize(d);
		type.setSize(d);

		//add mouse handler to popup a menu if detected
		FunctionBuilder.UserHandler handler=new FunctionBuilder.UserHandler(this);
		type.addMouseListener(handler);
		type.addMouseWheelListener(handler);

		// Without this fallback the loop below and initValueField would throw on a null type.
		if (defType==null)
			defType=TypedTextField.TYPE_STRING;
		for (int i=0; i<TYPE_LIST.length; i++) {
			String t=TYPE_LIST[i];
			type.addItem(t);
			// Set the default value to the defined default
			if (defType.equals(t))
				type.setSelectedIndex(i);
		}
		// Attached only after the loop so that adding and preselecting items does not rebuild the
		// value field before it exists.
		type.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				// If a selection has been made
				if (e.getStateChange()==ItemEvent.SELECTED) {
					String st=(String)type.getSelectedItem();
					// The old value is carried over as text, and the new field's formatter
					// converts it. If that conversion throws, the integer fields show all zeros.
					initValueField(st, getValueAsString());
				}
		     }
		});

		// Create label for types
		JLabel tlbl=new JLabel("Type:");
		initComponent(tlbl);
		// Create a formatted text field to hold the value
		initValueField(defType, defValue);
		d = new Dimension(100, COM_HEIGHT);
		value.setPreferredSize(d);
		value.setSize(d);

		// Create label for values
		 JLabel vlbl=new JLabel("Value:");
		 initComponent(vlbl);
		// Add the constraint layout for the label
		 GridBagConstraints c1 = new GridBagConstraints();
		 c1.weightx=0.0;
		 c1.weighty=0.0;
		 c1.insets=new Insets(1,1,1,1);
		 c1.gridx=0;
		 c1.gridy=0;
		 c1.gridwidth=1;
		 c1.fill = GridBagConstraints.NORTH;
		 c1.anchor=GridBagConstraints.WEST;
		 ui.add(tlbl, c1);
		 // Add the constraint layout for the type combo box
		c1 = new GridBagConstraints();
		c1.weightx=3.0;
		c1.weighty=2.0;
		c1.insets=new Insets(1,1,1,1);
		c1.gridx=0;
		c1.gridy=1;
		c1.gridwidth=1;
		c1.fill = GridBagConstraints.NORTH;
		ui.add(type, c1);
		// Add the constraint layout for the label
		c1 = new GridBagConstraints();
		c1.weightx=0.0;
		c1.weighty=0.0;
		c1.insets=new Insets(1,1,1,1);
		c1.gridx=1;
		c1.gridy=0;
		c1.gridwidth=1;
		c1.fill = GridBagConstraints.NORTH;
		c1.anchor=GridBagConstraints.WEST;
		ui.add(vlbl, c1);
		// Add the constraint layout for the value text field
		c1 = new GridBagConstraints();
		c1.weightx=3.0;
		c1.weighty=2.0;
		c1.insets=new Insets(1,1,1,1);
		c1.gridx=1;
		c1.gridy=1;
		c1.gridwidth=1;
		c1.fill = GridBagConstraints.NORTH;
		// Re-adding the field that initValueField already placed replaces its constraints with
		// these.
		ui.add(value, c1);
	}
	private void initComponent(JComponent component) {
		GuiToolKit.initGUIComponent(component);
	}
	private void initValueField(String st, Object val) {
		// Removed first so that only one value field ever sits in cell (1,1).
		if (value!=null)
			ui.remove(value);
		if (st.equals(TYPE_STRING)) {
			value=IQLTextField;
			value.setValue(val);
		} else {
			if (st.equals(TYPE_INTEGER))
				value=IntegerTextField;
			else if (st.equals(TYPE_INT4))
				value=Int4TextField;
			else
				value=DoubleTextField;
			value.setValue(val);
			if (val instanceof String) {
				try {
					value.commitEdit();
				} catch (ParseException ex) {}
			}
		}
		value.setColumns(10);
		value.setEditable(true);
		initComponent(value);
		GridBagConstraints c1 = new GridBagConstraints();
		c1.weightx=1.0;
		c1.weighty=1.0;
		c1.insets=new Insets(1,1,1,1);
		c1.gridx=1;
		c1.gridy=1;
		c1.gridwidth=1;
		c1.fill =  GridBagConstraints.BOTH;
		ui.add(value, c1);
		// Refreshes the panel so that the swapped-in field is shown.
		ui.updateUI();
	}
	public boolean isDouble() {
		Object selected=type.getSelectedItem();
		return (selected!=null && selected.equals(TYPE_DOUBLE));
	}
	public boolean isString() {
		Object selected=type.getSelectedItem();
		return (selected!=null && selected.equals(TYPE_STRING));
	}
	public boolean isInteger() {
		Object selected=type.getSelectedItem();
		return (selected!=null && selected.equals(TYPE_INTEGER));
	}
	public String getType() {
		return (String)type.getSelectedItem();
	}
	public Object getValue() {
		return value.getValue();
	}
	/**
	 * Returns null when the formatter throws. For example, a string field holding abc gives 'abc'.
	 */
	public String getValueAsString() {
		String str=null;
		try {
			str=value.getFormatter().valueToString(value.getValue());
		} catch (Exception ex) {}
		return str;
	}
	public JComponent getUI() {
		return ui;
	}
	// Define different masking (formatting and parsing) rules.
	private static MaskFormatter createFormatter(String fmt, String ph) {
		MaskFormatter mf=null;
		try {
		  mf = new MaskFormatter(fmt);
		  // Keystrokes that break the mask are rejected, and typing overwrites the placeholder
		  // characters.
		  mf.setAllowsInvalid(false);
		  mf.setOverwriteMode(true);
		  if (ph!=null)
		  	mf.setPlaceholder(ph);
		} catch (java.text.ParseException ex) {
		  System.err.println("Failed to create a mask formatter using "+fmt);
		}
		return mf;
	}
	/**
	 * Holds at most four digits. A null or unconvertible value shows as "0000".
	 */
	private final MaskFormatter FORMAT_INT4 =
		createIntegerFormatter(4, "####", "____");
	/**
	 * Holds at most ten digits, with no placeholder given.
	 */
	private final MaskFormatter FORMAT_INT =
		createIntegerFormatter(10, "##########", null);
	private static MaskFormatter createIntegerFormatter(
			int numDigits, String fmt, String ph) {
		MaskFormatter mf=null;
		StringBuffer sb=new StringBuffer();
		for (int i=0;i<numDigits;i++)
			sb.append("0");
		// numDigits zeros, for example "0000" for 4.
		final String def=sb.toString();
		try {
	    mf = new MaskFormatter(fmt) {
				public String valueToString(Object o) throws ParseException {
					String c=null;
					// If the object was not null then convert to a string
					if (o!=null) {
						try {
							if (o instanceof String)
								o=((String)o).replace(SQUOTE, EMPTY);
							c=super.valueToString(o);
							if (c==null)
								c=def;
						} catch (Exception ex) {
							// Re-assign to default
							c=def;
						}
					} else
						// Just set the value to default
						c=def;
					return c;
				}
				// Never returns null. Placeholders are dropped, so "12__" gives 12; null or
				// unparseable text becomes 0.
				public Object stringToValue(String s) throws ParseException {
					Integer i=null;
					if (s!=null) {
						// Trim whitespace
						s=s.trim();
						String p=getPlaceholder();
						if (p!=null)
							for (int k=0; k<p.length(); k++)
								s=s.replace(String.valueOf(p.charAt(k)), EMPTY);
						try {
							 i = new Integer(s);
						} catch (Exception e) {
							// Create an integer with 0
							i=new Integer(0);
						}
					} else {
						// Create an integer with 0
						i=new Integer(0);
					}
					return i;
				}
			};
	    mf.setAllowsInvalid(false);
	    mf.setOverwriteMode(true);
	    if (ph!=null)
	    	mf.setPlaceholder(ph);
		} catch (java.text.ParseException ex) {
	    System.err.println("Failed to create a mask formatter using "+fmt);
		}
		return mf;
	}
	/**
	 * Wraps text in single quotes for IQL. A comma list quotes each item, so a,b becomes 'a','b'.
	 * Items are not trimmed, so "a, b" gives 'a',' b'. Null shows as ''.
	 */
	private final JFormattedTextField.AbstractFormatter FORMAT_IQL_STRING=new DefaultFormatter() {
		public String valueToString(Object o) throws ParseException {
			String s=null;
			if (o!=null) {
				s=o.toString().trim();
				// Text that already starts and ends with a quote is left as is, even if it
				// contains commas.
				if (!s.startsWith(SQUOTE) || !s.endsWith(SQUOTE)) {
					if (s.indexOf(COMMA)>-1) {
						// This is a multi-item specification: convert it to
						// a series of items
						String[] sitems=s.split(COMMA);
						StringBuffer ns=new StringBuffer();
						int num=sitems.length;
						for (int i=0; i<num; i++) {
							String sitem=sitems[i];
							if (!sitem.startsWith(SQUOTE))
								sitem=SQUOTE+sitem;
							if (!sitem.endsWith(SQUOTE))
								sitem=sitem+SQUOTE;
							ns.append(sitem).append((i<num-1) ? COMMA:EMPTY);
						}
						s=ns.toString();
					} else {
						// Add quotes if none
						if (!s.startsWith(SQUOTE))
							s=SQUOTE+s;
						if (!s.endsWith(SQUOTE))
							s=s+SQUOTE;
					}
				}
			} else
				s="''";
			return s;
		}
		public Object stringToValue(String s) throws ParseException {
			if (s!=null) {
				// Trim whitespace
				s=s.trim();
				if (s.indexOf(COMMA)>-1) {
					// This is a multi-item specification: convert it to
					// a series of items
					String[] sitems=s.split(COMMA);
					StringBuffer ns=new StringBuffer();
					int num=sitems.length;
					for (int i=0; i<num; i++) {
						String sitem=sitems[i];
						if (!sitem.startsWith(SQUOTE))
							sitem=SQUOTE+sitem;
						if (!sitem.endsWith(SQUOTE))
							sitem=sitem+SQUOTE;
						ns.append(sitem).append((i<num-1) ? COMMA:EMPTY);
					}
					s=ns.toString();
				} else {
					// Add quotes if none
					if (!s.startsWith(SQUOTE))
						s=SQUOTE+s;
					if (!s.endsWith(SQUOTE))
						s=s+SQUOTE;
				}
			}
			return s;
		}
	};
	/**
	 * While the field has focus, text is shown and committed unquoted. Quotes appear only through
	 * FORMAT_IQL_STRING.
	 */
	private final JFormattedTextField.AbstractFormatter EDITFORMAT_IQL_STRING=new DefaultFormatter();
	/**
	 * Shown with at least one fraction digit, so 3 displays as "3.0". While editing, none is
	 * forced, so it shows "3".
	 */
	private final JFormattedTextField.AbstractFormatter FORMAT_DOUBLE=new DoubleFormatter(1);
	private final JFormattedTextField.AbstractFormatter EDITFORMAT_DOUBLE=new DoubleFormatter(0);
	// Create the text fields here
	private final JFormattedTextField IQLTextField=new JFormattedTextField(
			new DefaultFormatterFactory(
					FORMAT_IQL_STRING, FORMAT_IQL_STRING, EDITFORMAT_IQL_STRING));
	private final JFormattedTextField DoubleTextField=new JFormattedTextField(
			new DefaultFormatterFactory(
					FORMAT_DOUBLE, FORMAT_DOUBLE, EDITFORMAT_DOUBLE));
	private final JFormattedTextField Int4TextField=new JFormattedTextField(
			new DefaultFormatterFactory(
					FORMAT_INT4, FORMAT_INT4, FORMAT_INT4));
	
	private final JFormattedTextField IntegerTextField=new JFormattedTextField(
			new DefaultFormatterFactory(
					FORMAT_INT, FORMAT_INT, FORMAT_INT));
	
	/**
	 * This class implements a formatting / parsing class for double values.
	 */
	static class DoubleFormatter extends DefaultFormatter {
		private NumberFormat nf=null;
		/**
		 * Constructor.
		 *
		 * @param minFragDigits	the minimum number of decimal fractional digits
		 */
		public DoubleFormatter(int minFragDigits) {
			// Formatting follows the default locale, so grouping and decimal signs vary.
			nf = NumberFormat.getInstance();
	  	nf.setMinimumFractionDigits(minFragDigits);
		}
		/**
		 * Converts the specified object to a string.
		 *
		 * @param o a double value
		 * @return	the string representation
		 * @throws ParseException
		 */
		public String valueToString(Object o) throws ParseException {
  		String s=null;
			if (o!=null) {
				double d=0;
				try {
	  			String ns=super.valueToString(o);
	  			if (ns!=null)
	  				d=Double.parseDouble(ns.replace(SQUOTE, EMPTY));
				} catch (Exception e) {}
			  s = nf.format(d);
			} else
			  s = nf.format(0.00d);
			return s;
		}
		/**
		 * Converts the specified string into a double number
		 *
		 * @param s the value of the string, as shown (e.g. "1,234.5") or typed plainly
		 * @return	a double object
		 * @throws ParseException when s is no number
		 */
		public Object stringToValue(String s) throws ParseException {
			Double n=null;
			if (s!=null) {
				ParsePosition pp=new ParsePosition(0);
				Number d=nf.parse(s.trim(), pp);
				if (d==null || pp.getIndex()<s.trim().length())
					throw new ParseException(s, pp.getErrorIndex());
				n=new Double(d.doubleValue());
			}
			return n;
		}
	};
	/* Test method for the widget.
	 */
	public static void main(String[] args) {
		JFrame jf=new JFrame("test");
		TypedTextField ttf=new TypedTextField(TYPE_STRING);
		jf.getContentPane().add(ttf.getUI());
		jf.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		jf.pack();
		jf.setVisible(true);
	}
}
