/*
 * Builds a result table from an IQL query and its two-row result, shows it in a small frame, and
 * presses the "..." button of an edited cell for a long value and then a short one. All Swing work
 * runs on the event thread. Its findings are carried out through arrays and asserted afterwards,
 * so the frame and viewer are disposed whatever happens.
 */
package uk.ac.ic.doc.automed.p2p.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static uk.ac.ic.doc.automed.matching.MatchingJobTest.find;

import java.awt.GraphicsEnvironment;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;

/**
 * A result table built as ResultTableHelper's main builds it: the "..." button of a cell being
 * edited shows the whole value in the detached viewer when it is wider than its column, and
 * hides the viewer for a value that fits (needs a display).
 */
public class ResultTableHelperTest {

	/**
	 * Finds the viewer among all open windows by its "<view entry>" title, or returns null if
	 * there is none.
	 */
	private static JDialog viewer() {
		Window[] ws = Window.getWindows();
		for (int i = 0; i < ws.length; i++)
			if (ws[i] instanceof JDialog && "<view entry>".equals(((JDialog) ws[i]).getTitle()))
				return (JDialog) ws[i];
		return null;
	}

	@Test
	public void ellipsisShowsALongValueInTheDetachedViewer() throws Exception {
		// The test is skipped where there is no display, since frames cannot be shown.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		final String text = "a value much longer than the column that shows it in the result table";
		final JTable tbl = new ResultTableHelper().setTableData(new Object[0], null);
		ResultTableHelper.displayResultTable(new ASG("[{x,y}|{x,y}<-<<_,a,b>>]"),
				new ASG("[{1,'" + text + "'}, {2,'short'}]"), tbl);
		final JFrame f = new JFrame("results");
		final JDialog[] shown = new JDialog[1];
		final boolean[] visible = new boolean[2];
		final String[] texts = new String[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				f.getContentPane().add(new JScrollPane(tbl));
				// A 300-pixel-wide frame keeps column 1 narrower than the long value.
				f.setSize(300, 200);
				f.setVisible(true);
				assertTrue(tbl.editCellAt(0, 1));
				((JButton) find(tbl.getEditorComponent(), JButton.class)).doClick();
				shown[0] = viewer();
				visible[0] = shown[0].isVisible();
				texts[0] = ((JTextArea) find(shown[0].getContentPane(), JTextArea.class)).getText();
				// Ends the first edit before the short value's cell is edited.
				tbl.getCellEditor().stopCellEditing();
				assertTrue(tbl.editCellAt(1, 1));
				((JButton) find(tbl.getEditorComponent(), JButton.class)).doClick();
				// viewer() finds the dialog by the same title; for the short value it must not be
				// showing.
				visible[1] = viewer().isVisible();
			}
		});
		try {
			assertTrue(visible[0]);
			// The viewer shows the value with its quotes.
			assertEquals("'" + text + "'", texts[0]);
			assertFalse(visible[1]);
		} finally {
			f.dispose();
			if (shown[0] != null)
				shown[0].dispose();
		}
	}
}
