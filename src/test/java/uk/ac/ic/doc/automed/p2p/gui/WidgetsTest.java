/*
 * Checks without a display that ASGResultTable's header shows each column's scheme. It also checks
 * that TypedTextField parses, keeps and refuses values for the double and int4 types through its
 * inner formatted field.
 */
package uk.ac.ic.doc.automed.p2p.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static uk.ac.ic.doc.automed.matching.MatchingJobTest.find;

import java.text.ParseException;

import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JTable;

import org.junit.Test;

import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.ic.doc.automed.p2p.gui.expressionBuilder.TypedTextField;

/**
 * The peer GUI's result table header and typed value field (headless).
 */
public class WidgetsTest {

	@Test
	public void resultTableHeaderShowsTheSchemeOfEachColumn() throws Exception {
		ASGResultTable rt = new ASGResultTable(true);
		rt.setData(new ASG("[{x,y}|{x,y}<-<<_,a,b>>]"), new ASG("[{1,2}]"));
		JTable t = (JTable) find(rt.getUI(), JTable.class);
		// Row -1 asks the header renderer for the header of column 1, whose scheme part is b.
		JLabel h = (JLabel) t.getColumnModel().getColumn(1).getHeaderRenderer().getTableCellRendererComponent(t,
				null, false, false, -1, 1);
		// The header text is HTML, so <<b>> appears escaped as &lt;&lt;b&gt;&gt; between tags.
		assertTrue(h.getText(), h.getText().contains(">&lt;&lt;b&gt;&gt;<"));
	}

	@Test
	public void doubleFieldKeepsLargeValuesAndRefusesLetters() throws Exception {
		TypedTextField f = new TypedTextField(TypedTextField.TYPE_DOUBLE);
		JFormattedTextField v = (JFormattedTextField) find(f.getUI(), JFormattedTextField.class);
		v.setText("1234.5");
		v.commitEdit();
		assertEquals(Double.valueOf(1234.5), f.getValue());
		// Committing the displayed text again must give back 1234.5, so the formatted display does
		// not lose the value.
		v.setText(v.getText());
		v.commitEdit();
		assertEquals(Double.valueOf(1234.5), f.getValue());
		// A failed commit throws and leaves the previous value in place.
		v.setText("abc");
		try {
			v.commitEdit();
			fail("letters were taken");
		} catch (ParseException e) {
			assertEquals(Double.valueOf(1234.5), f.getValue());
		}
		v.setText("0.123456");
		v.commitEdit();
		assertEquals(Double.valueOf(0.123456), f.getValue());
	}

	@Test
	public void int4FieldReadsDigitsTypedOverItsPlaceholders() throws Exception {
		TypedTextField i = new TypedTextField(TypedTextField.TYPE_INT4);
		JFormattedTextField iv = (JFormattedTextField) find(i.getUI(), JFormattedTextField.class);
		// Underscores mark places not typed yet, so "12__" reads as 12.
		assertEquals(Integer.valueOf(12), iv.getFormatter().stringToValue("12__"));
	}
}
