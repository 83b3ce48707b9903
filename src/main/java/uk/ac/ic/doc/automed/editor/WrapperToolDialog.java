package uk.ac.ic.doc.automed.editor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.wrappers.AutoMedWrapper;
import uk.ac.ic.doc.automed.wrappers.AutoMedWrapperFactory;

/**
 * Wraps a data source: the user chooses the wrapper kind, the JDBC driver and URL, user name,
 * password and schema name. The source is read into the schema "name_source" and the schema of
 * the toolkit's model for it is "name"; both are given back by getSourceSchema and
 * getAutomedSchema after the dialog closes (null when it was cancelled).
 */
public class WrapperToolDialog extends JDialog implements ActionListener
{
	/**
	 * label, driver, URL, factory class (empty: the wrapper's own), model features (primary and
	 * foreign keys, the ones the SQL factories read)
	 */
	protected static final String[][] KINDS = {
		{"PostgreSQL", "org.postgresql.Driver", "jdbc:postgresql://localhost:5432/datatoolkit", "uk.ac.ic.doc.automed.wrappers.PostgresWrapperFactory", "6"},
		{"MySQL / MariaDB", "com.mysql.jdbc.Driver", "jdbc:mysql://localhost:3306/test?databaseTerm=SCHEMA", "uk.ac.evmerel.dcs.automed.wrappers.MySQLWrapperFactory", "6"},
		{"Other JDBC source", "", "jdbc:", "", ""}};

	protected JComboBox kind = new JComboBox();
	protected JTextField driver = new JTextField(30), url = new JTextField(30), user = new JTextField(30), schemaName = new JTextField(30);
	protected JPasswordField password = new JPasswordField(30);
	protected JButton ok = new JButton("Wrap"), cancel = new JButton("Cancel");
	private Schema sourceSchema = null, automedSchema = null;

	public WrapperToolDialog(Frame owner)
	{
		super(owner, "Wrap a data source", true);
		for (int i = 0; i < KINDS.length; i++) kind.addItem(KINDS[i][0]);
		kind.addActionListener(this);
		JPanel fields = new JPanel(new GridLayout(0, 2, 4, 4));
		fields.add(new JLabel("Wrapper")); fields.add(kind);
		fields.add(new JLabel("Driver")); fields.add(driver);
		fields.add(new JLabel("URL")); fields.add(url);
		fields.add(new JLabel("User")); fields.add(user);
		fields.add(new JLabel("Password")); fields.add(password);
		fields.add(new JLabel("Schema name")); fields.add(schemaName);
		JPanel buttons = new JPanel();
		buttons.add(ok); buttons.add(cancel);
		ok.addActionListener(this);
		cancel.addActionListener(this);
		getContentPane().add(fields, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setKind(0);
		pack();
	}

	protected void setKind(int i)
	{
		driver.setText(KINDS[i][1]);
		url.setText(KINDS[i][2]);
	}

	/** Shows the dialog by c and returns when it is closed. */
	public void displayDialog(Component c)
	{
		setLocationRelativeTo(c);
		setVisible(true);
	}

	public Schema getSourceSchema() { return sourceSchema; }

	public Schema getAutomedSchema() { return automedSchema; }

	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == kind) setKind(kind.getSelectedIndex());
		else if (e.getSource() == cancel) dispose();
		else if (e.getSource() == ok)
		{
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			try
			{
				wrap();
				dispose();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				new ReportException(this, "Cannot wrap " + url.getText(), ex).setVisible(true);
			}
			finally
			{
				setCursor(Cursor.getDefaultCursor());
			}
		}
	}

	/** Reads the source into name_source and builds the schema name from it. */
	protected void wrap() throws Exception
	{
		String name = schemaName.getText().trim();
		if (name.length() == 0) throw new IllegalArgumentException("No schema name given");
		String fc = KINDS[kind.getSelectedIndex()][3];
		AutoMedWrapperFactory wf = fc.length() == 0 ? null : (AutoMedWrapperFactory)Class.forName(fc).newInstance();
		String features = KINDS[kind.getSelectedIndex()][4];
		if (wf != null && features.length() > 0) wf.getModelDefinition().setFeatures(Integer.parseInt(features));
		AutoMedWrapper sw = AutoMedWrapper.selectNewAutoMedWrapper(user.getText(), new String(password.getPassword()),
				null, driver.getText().trim(), url.getText().trim(), null, wf);
		sourceSchema = sw.getSchema(name + "_source");
		automedSchema = sw.newAutoMedSchema(name);
	}
}
