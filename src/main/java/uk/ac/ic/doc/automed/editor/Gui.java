package uk.ac.ic.doc.automed.editor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.DSRConfiguration;
import uk.ac.ic.doc.automed.InconsistentException;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.reps.ModelChangeEvent;
import uk.ac.ic.doc.automed.reps.ModelChangeListener;
import uk.ac.ic.doc.automed.reps.ModelsListener;
import uk.ac.ic.doc.automed.reps.Network;
import uk.ac.ic.doc.automed.reps.NetworkChangeEvent;
import uk.ac.ic.doc.automed.reps.NetworkChangeListener;
import uk.ac.ic.doc.automed.reps.Node;
import uk.ac.ic.doc.automed.reps.NetworksListener;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;
import uk.ac.ic.doc.automed.reps.Transformation;

/**
 * The schema editor's main window: the schemas of the repository, listed and drawn as networks
 * joined by their transformations, and an editor frame per opened schema. The Actions and Tools
 * menus come from the configuration file MENU_FILE; their entries are static methods called by
 * reflection, actions as m(Gui, {schema, selected objects...}), tools as m({arguments}) or
 * m(Gui, {arguments}). A schema in the UserActionResult of a tool is opened in an editor frame.
 */
public class Gui extends JFrame implements NetworksListener, NetworkChangeListener, ModelsListener, ModelChangeListener
{
	/**
	 * This is loaded as a class-path resource, not from the working directory.
	 */
	public static final String MENU_FILE = "editor-menus.cfg";
	public static final String ACTION = "action", TOOL = "tool";
	public static final String ARG_SCHEMAS = "schemas", ARG_OBJECTS = "objects", ARG_NAME = "name";

	/** One line of the menu configuration. */
	public static class MenuEntry
	{
		public String kind, label, className, methodName, argument;
		public MenuEntry(String kind, String label, String className, String methodName, String argument)
		{
			this.kind = kind; this.label = label; this.className = className;
			this.methodName = methodName; this.argument = argument;
		}
	}

	protected List entries;
	protected DefaultListModel schemaNames = new DefaultListModel();
	protected JList schemaList = new JList(schemaNames);
	protected EditorPanel networkPanel = new EditorPanel();
	protected JMenu actionsMenu = new JMenu("Actions"), toolsMenu = new JMenu("Tools");
	/** the editor frames open, and the one used last */
	protected List editorFrames = new ArrayList();
	protected EditorFrame currentFrame = null;

	/** A frame showing one schema in an EditorPanel. */
	public class EditorFrame extends JFrame
	{
		public final Schema schema;
		public final EditorPanel panel = new EditorPanel();

		EditorFrame(Schema schema) throws Exception
		{
			super("Schema " + schema.getName());
			this.schema = schema;
			showSchema(panel, schema);
			final JPopupMenu popup = new JPopupMenu();
			popup.addPopupMenuListener(new PopupMenuListener()
			{
				public void popupMenuWillBecomeVisible(PopupMenuEvent e) { fillActions(popup, EditorFrame.this); }
				public void popupMenuWillBecomeInvisible(PopupMenuEvent e) { }
				public void popupMenuCanceled(PopupMenuEvent e) { }
			});
			panel.setPopupMenu(popup);
			getContentPane().add(new JScrollPane(panel));
			setSize(800, 600);
			addWindowListener(new WindowAdapter()
			{
				public void windowActivated(WindowEvent e) { currentFrame = EditorFrame.this; }
				public void windowClosed(WindowEvent e)
				{
					editorFrames.remove(EditorFrame.this);
					if (currentFrame == EditorFrame.this) currentFrame = null;
				}
			});
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		}
	}

	public Gui() throws ConfigException, IOException
	{
		super("Schema editor");
		InputStream in = Gui.class.getClassLoader().getResourceAsStream(MENU_FILE);
		if (in == null) throw new ConfigException("Menu configuration " + MENU_FILE + " not found");
		entries = readMenuConfig(new BufferedReader(new InputStreamReader(in)));
		in.close();
		createMenus();
		schemaList.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				// Each double click opens a new frame, even for a schema already open.
				if (e.getClickCount() == 2 && schemaList.getSelectedValue() != null) openSchema((String)schemaList.getSelectedValue());
			}
		});
		networkPanel.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				Positionable p = networkPanel.getPositionableAt(e.getPoint());
				if (e.getClickCount() != 2 || !(p instanceof Network)) return;
				try
				{
					openNetwork((Network)p);
				}
				catch (Exception ex)
				{
					reportException(ex);
				}
			}
		});
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(schemaList), new JScrollPane(networkPanel));
		split.setDividerLocation(200);
		getContentPane().add(split, BorderLayout.CENTER);
		setSize(new Dimension(900, 600));
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		Network.addNetworksListener(this);
		Model.addModelsListener(this);
		Model[] models = Model.getModels();
		for (int i = 0; i < models.length; i++) models[i].addModelChangeListener(this);
		refresh();
	}

	/**
	 * Reads the menu configuration: per line kind | label | class | method [| argument]; blank lines
	 * and lines starting with # are skipped.
	 */
	public static List readMenuConfig(BufferedReader r) throws IOException, ConfigException
	{
		List l = new ArrayList();
		String line;
		int lineno = 0;
		while ((line = r.readLine()) != null)
		{
			lineno++;
			String t = line.trim();
			if (t.length() == 0 || t.startsWith("#")) continue;
			// The bar is escaped because split takes a regex. Trailing empty fields are dropped,
			// so "a|b|c|d|" counts as four fields and uses the default argument.
			String[] f = t.split("\\|");
			for (int i = 0; i < f.length; i++) f[i] = f[i].trim();
			if (f.length < 4 || f.length > 5)
				throw new ConfigException("Expected kind | label | class | method [| argument]", lineno, line);
			if (!f[0].equals(ACTION) && !f[0].equals(TOOL))
				throw new ConfigException("Unknown entry kind \"" + f[0] + "\"", lineno, line);
			// Without a fifth field, the argument is schemas.
			String arg = f.length == 5 ? f[4] : ARG_SCHEMAS;
			if (!arg.equals(ARG_SCHEMAS) && !arg.equals(ARG_OBJECTS) && !arg.equals(ARG_NAME))
				throw new ConfigException("Unknown argument \"" + arg + "\"", lineno, line);
			l.add(new MenuEntry(f[0], f[1], f[2], f[3], arg));
		}
		return l;
	}

	protected void createMenus()
	{
		JMenuBar mb = new JMenuBar();
		JMenu file = new JMenu("File");
		JMenuItem wrap = new JMenuItem("Wrap data source...");
		wrap.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e) { wrapSource(); }
		});
		file.add(wrap);
		JMenuItem refresh = new JMenuItem("Refresh");
		refresh.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e) { refresh(); }
		});
		file.add(refresh);
		JMenuItem exit = new JMenuItem("Exit");
		exit.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e) { System.exit(0); }
		});
		file.add(exit);
		mb.add(file);
		actionsMenu.addMenuListener(new MenuListener()
		{
			public void menuSelected(MenuEvent e)
			{
				// The menu is rebuilt on every opening because the frame and selection change;
				// with no frame it stays empty.
				actionsMenu.removeAll();
				if (currentFrame != null) fillActions(actionsMenu.getPopupMenu(), currentFrame);
			}
			public void menuDeselected(MenuEvent e) { }
			public void menuCanceled(MenuEvent e) { }
		});
		mb.add(actionsMenu);
		// Only tools go into the Tools menu; actions are offered per selection in fillActions.
		for (Iterator i = entries.iterator(); i.hasNext(); )
		{
			final MenuEntry me = (MenuEntry)i.next();
			if (!me.kind.equals(TOOL)) continue;
			JMenuItem mi = new JMenuItem(me.label);
			mi.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e) { runTool(me); }
			});
			toolsMenu.add(mi);
		}
		mb.add(toolsMenu);
		setJMenuBar(mb);
	}

	/** The action entries whose preconditions hold for the frame's selection. */
	protected void fillActions(JPopupMenu menu, final EditorFrame f)
	{
		menu.removeAll();
		Positionable[] sel = f.panel.getSelection();
		// For example, selecting a and then b gives {schema, a, b}.
		final Object[] args = new Object[sel.length + 1];
		args[0] = f.schema;
		System.arraycopy(sel, 0, args, 1, sel.length);
		for (Iterator i = entries.iterator(); i.hasNext(); )
		{
			final MenuEntry me = (MenuEntry)i.next();
			// Nothing is offered for an empty selection.
			if (!me.kind.equals(ACTION) || sel.length == 0 || !preconditionsHold(me, args)) continue;
			JMenuItem mi = new JMenuItem(me.label);
			mi.addActionListener(new ActionListener()
			{
				// args are taken when the menu is built, so the action runs on the selection as it
				// was when the menu opened.
				public void actionPerformed(ActionEvent e) { runEntry(me, args); }
			});
			menu.add(mi);
		}
		if (menu.getComponentCount() == 0)
		{
			JMenuItem none = new JMenuItem(sel.length == 0 ? "(select objects first)" : "(no action applies)");
			none.setEnabled(false);
			menu.add(none);
		}
	}

	protected void runTool(MenuEntry me)
	{
		Object[] args;
		if (me.argument.equals(ARG_NAME))
		{
			String name = JOptionPane.showInputDialog(this, me.label + ": name");
			// A cancelled dialog returns null and nothing runs.
			if (name == null) return;
			args = new Object[]{name};
		}
		else if (me.argument.equals(ARG_OBJECTS))
		{
			if (currentFrame == null) { JOptionPane.showMessageDialog(this, "Select objects in an editor frame first"); return; }
			// The selection may be empty; the tool gets it as it is.
			args = currentFrame.panel.getSelection();
		}
		else
		{
			List l = new ArrayList();
			Object[] names = schemaList.getSelectedValues();
			try
			{
				// One unknown name stops the tool from running at all.
				for (int i = 0; i < names.length; i++) l.add(Schema.getSchema((String)names[i]));
			}
			catch (AutoMedException e)
			{
				reportException(e);
				return;
			}
			// With no schema chosen in the list, the current frame's schema is used; with neither,
			// args is empty.
			if (l.isEmpty() && currentFrame != null) l.add(currentFrame.schema);
			args = l.toArray();
		}
		runEntry(me, args);
	}

	/** Calls the entry's method and handles its result; errors are shown in a ReportException. */
	protected void runEntry(MenuEntry me, Object[] args)
	{
		try
		{
			handleResult(dispatch(this, me.className, me.methodName, args));
		}
		catch (InvocationTargetException e)
		{
			// The tool's own exception is unwrapped for the dialog; a cause that is not an
			// Exception is reported as the wrapper.
			Throwable t = e.getCause();
			reportException(t instanceof Exception ? (Exception)t : e);
		}
		catch (Exception e)
		{
			reportException(e);
		}
	}

	/**
	 * Calls the static method m(Gui, Object[]) or m(Object[]) of the class by reflection; what the
	 * method throws comes wrapped in an InvocationTargetException.
	 */
	public static UserActionResult dispatch(Gui gui, String className, String methodName, Object[] args) throws Exception
	{
		Class c = Class.forName(className);
		Method m;
		Object[] params;
		try
		{
			// (Gui, Object[]) is tried first. Only methods declared in the class itself are found;
			// if neither form exists, the second lookup's NoSuchMethodException propagates.
			m = c.getDeclaredMethod(methodName, new Class[]{Gui.class, Object[].class});
			params = new Object[]{gui, args};
		}
		catch (NoSuchMethodException e)
		{
			m = c.getDeclaredMethod(methodName, new Class[]{Object[].class});
			params = new Object[]{args};
		}
		m.setAccessible(true);		// tools such as IDTool are not public classes
		// The null receiver requires a static method, and the result must be a UserActionResult or
		// null.
		return (UserActionResult)m.invoke(null, params);
	}

	/** A schema in the result is opened; any other result object is only listed. */
	protected void handleResult(UserActionResult r) throws Exception
	{
		// Refreshes even for a null result, since the tool may have changed schemas.
		refresh();
		if (r == null || r.getResultObj() == null) return;
		Object o = r.getResultObj();
		if (o instanceof Schema) createEditorFrame((Schema)o);
		else System.out.println("Result: " + o);
	}

	/**
	 * Whether the preconditions the action's class gives for the method (its static String[]
	 * preconditions, entries "name[:code:index];inverse;schema types;codes...") hold for the
	 * selection args[1..]. The codes are asked of the last selected object, or with name:code:index
	 * of the selected object at index, which must then be of that code. A method without an entry
	 * is always offered.
	 */
	public static boolean preconditionsHold(MenuEntry me, Object[] args)
	{
		String[] table;
		try
		{
			// Any failure here (no class, no field, wrong type) means no preconditions, so the
			// action is offered.
			table = (String[])Class.forName(me.className).getField("preconditions").get(null);
		}
		catch (Throwable t)
		{
			return true;
		}
		for (int i = 0; i < table.length; i++)
		{
			// The -1 keeps trailing empty fields; for example, "m;;;e;" gives [m, "", "", e, ""],
			// and an empty code holds.
			String[] f = table[i].split(";", -1);
			String[] name = f[0].split(":");
			// The first entry naming the method decides; later entries for it are ignored.
			if (!name[0].equals(me.methodName)) continue;
			// The index is 0-based into the selection, so +1 skips the schema in args[0]; "m:e:1"
			// checks the second selected object.
			int k = name.length == 3 ? Integer.parseInt(name[2]) + 1 : args.length - 1;
			// An out-of-range index or a selected object that is not a SchemaObject hides the
			// action.
			if (k < 1 || k >= args.length || !(args[k] instanceof SchemaObject)) return false;
			Schema s = (Schema)args[0];
			SchemaObject o = (SchemaObject)args[k];
			if (name.length == 3 && !codeHolds(name[1], s, o)) return false;
			// f[2], the schema types, names the models the HDM schema was made from, which the
			// schema does not record; the codes follow it
			for (int j = 3; j < f.length; j++)
				if (!codeHolds(f[j], s, o)) return false;
			return true;
		}
		return true;
	}

	/**
	 * One precondition code on o: e edge, n node, c constraint, l leaf (a node with at most one
	 * edge, an edge whose last node has no other edge), h hyperedge (an edge of more than two
	 * objects), r / u with a reflexive / unique constraint, j join (an edge on an edge); a leading n
	 * negates, x and an empty code always hold.
	 */
	static boolean codeHolds(String code, Schema s, SchemaObject o)
	{
		if (code.length() == 0 || code.equals("x")) return true;
		// "n" alone means node, so only longer codes are negated; "ne" means not an edge.
		if (code.equals("n")) return is(o, "node", Construct.NODAL);
		if (code.startsWith("n")) return !codeHolds(code.substring(1), s, o);
		SchemaObject[] refs = o.getReferencedSchemaObjects();
		switch (code.charAt(0))
		{
			case 'e': return is(o, "edge", Construct.LINK);
			case 'c': return is(o, "constraint", Construct.CONSTRAINT);
			case 'h': return is(o, "edge", Construct.LINK) && refs.length > 2;
			case 'r': return hasConstraint(s, o, "R");
			case 'u': return hasConstraint(s, o, "U");
			case 'j':
				for (int i = 0; i < refs.length; i++) if (is(refs[i], "edge", Construct.LINK)) return true;
				return false;
			case 'l':
				if (is(o, "node", Construct.NODAL)) return edges(s, o) <= 1;
				// The edge itself counts among its last node's edges, so <= 1 means that node has
				// no other edge.
				return refs.length > 0 && is(refs[refs.length - 1], "node", Construct.NODAL) && edges(s, refs[refs.length - 1]) <= 1;
			default: return false;
		}
	}

	private static boolean is(SchemaObject o, String name, int cClass)
	{
		Construct c = o.getConstruct();
		// A construct named node, edge or constraint matches by name only; any other construct
		// matches by its construct class.
		return c.getName().equals(name) || (!c.getName().equals("node") && !c.getName().equals("edge")
				&& !c.getName().equals("constraint") && c.getConstructClass() == cClass);
	}

	private static int edges(Schema s, SchemaObject o)
	{
		SchemaObject[] d = s.getDependentSchemaObjects(o);
		int n = 0;
		for (int i = 0; i < d.length; i++) if (is(d[i], "edge", Construct.LINK)) n++;
		return n;
	}

	private static boolean hasConstraint(Schema s, SchemaObject o, String value)
	{
		SchemaObject[] d = s.getDependentSchemaObjects(o);
		for (int i = 0; i < d.length; i++)
			if (is(d[i], "constraint", Construct.CONSTRAINT) && value.equals(d[i].getValue())) return true;
		return false;
	}

	protected void openSchema(String name)
	{
		try
		{
			createEditorFrame(Schema.getSchema(name));
		}
		catch (Exception e)
		{
			reportException(e);
		}
	}

	/** Shows the schema in a new editor frame. */
	public EditorFrame createEditorFrame(Schema s)
	{
		EditorFrame f;
		try
		{
			f = new EditorFrame(s);
		}
		catch (Exception e)
		{
			throw new InconsistentException("Cannot draw schema " + s.getName(), e);
		}
		editorFrames.add(f);
		currentFrame = f;
		// Each frame is offset 40 px per open frame; with three open, the offset is 120.
		f.setLocation(getX() + 40 * editorFrames.size(), getY() + 40 * editorFrames.size());
		f.setVisible(true);
		refresh();
		return f;
	}

	/**
	 * Draws the schema's objects, owners before the objects that refer to them. Objects still at
	 * (0,0) are placed first: nodes on a grid, link-nodal objects (whose position is an offset from
	 * their owner) in a column beside it, the others below the objects they join.
	 */
	public static void showSchema(EditorPanel ep, Schema s) throws Exception
	{
		SchemaObject[] objs = s.getSchemaObjects();
		// Sorting by construct class places owners first: nodal, then link-nodal, link and
		// constraint. This lets later objects use their owners' drawables and the owned counts.
		Arrays.sort(objs, new Comparator()
		{
			public int compare(Object a, Object b)
			{
				return ((SchemaObject)a).getConstruct().getConstructClass() - ((SchemaObject)b).getConstruct().getConstructClass();
			}
		});
		int nodes = 0, others = 0;
		// owned[k] counts the link-nodal objects already placed for the owner at objs[k], so they
		// stack 22 px apart.
		int[] owned = new int[objs.length];
		for (int i = 0; i < objs.length; i++)
		{
			SchemaObject o = objs[i];
			SchemaObject[] refs = o.getReferencedSchemaObjects();
			if (o.getXPos() == 0 && o.getYPos() == 0)
			{
				int cClass = o.getConstruct().getConstructClass();
				if (cClass == Construct.NODAL || refs.length == 0)
				{
					// Four per row, 300 apart, with rows 260 apart; the sixth node (nodes = 5)
					// goes to (400, 320).
					o.setPosition(100 + 300 * (nodes % 4), 60 + 260 * (nodes / 4));
					nodes++;
				}
				else if (cClass == Construct.LINK_NODAL)
				{
					int k = Arrays.asList(objs).indexOf(refs[0]);
					// An owner not among objs gives slot 0.
					int n = k < 0 ? 0 : owned[k]++;
					o.setPosition(70, -20 + 22 * n);
				}
				else
				{
					int x = 0, y = 0;
					for (int j = 0; j < refs.length; j++)
					{
						DrawableVertex v = ep.getVertexDrawable(refs[j]);
						// A drawn vertex's centre is preferred; otherwise the raw absolute
						// position is used.
						Point p = v != null ? v.getCentre() : refs[j].getAbsolutePosition();
						x += p.x; y += p.y;
					}
					// below what it joins, staggered so that neighbours do not cover each other
					o.setAbsolutePosition(x / refs.length, y / refs.length + 90 + 30 * (others++ % 4));
				}
			}
			// Objects not at (0,0) are drawn where they already are.
			ep.addObject(o, o.getConstruct(), refs);
		}
	}

	private boolean refreshing = false;

	/**
	 * Lists the schemas and draws the networks again; a schema made in this session that is in no
	 * network yet gets one (whose NETWORK_ADDED event comes back here while refreshing).
	 */
	public void refresh()
	{
		// Events fired during refreshNow call refresh again; the flag stops that recursion.
		if (refreshing) return;
		refreshing = true;
		try { refreshNow(); } finally { refreshing = false; }
	}

	private void refreshNow()
	{
		String[] names = Schema.getSchemaNames();
		Arrays.sort(names);
		schemaNames.clear();
		for (int i = 0; i < names.length; i++) schemaNames.addElement(names[i]);
		networkPanel.clear();
		try
		{
			List nets = Network.getNetworks(Network.DEFAULT_INDENT);
			for (int i = 0; i < names.length; i++)
				if (Node.getNode(names[i]) == null) Network.getNetwork(Schema.getKnownSchema(names[i]));
			for (Iterator i = nets.iterator(); i.hasNext(); )
			{
				Network n = (Network)i.next();
				n.addNetworkChangeListener(this);
				// Networks are drawn as vertices only, with no arcs between them.
				networkPanel.addVertex(n, DrawNetwork.class.getName(), null);
			}
		}
		catch (Exception e)
		{
			// On failure the schema list is still filled, while the network panel may be partly
			// drawn.
			System.out.println("Cannot draw the networks: " + e);
		}
	}

	/**
	 * A frame drawing the schemas of the network joined by their transformations; schemas still
	 * at (0,0) are placed along rows first. A double click opens a schema.
	 */
	public JFrame openNetwork(Network n) throws Exception
	{
		final EditorPanel ep = new EditorPanel();
		Schema[] ss = n.getSchemas();
		for (int j = 0; j < ss.length; j++)
		{
			if (ss[j].getXPos() == 0 && ss[j].getYPos() == 0)
				ss[j].setAbsolutePosition(60 + 200 * (j % 5), 60 + 90 * (j / 5) + 30 * (j % 2));
			ep.addVertex(ss[j], DrawSchema.class.getName(), null);
		}
		Set done = new HashSet();
		for (int j = 0; j < ss.length; j++)
		{
			Transformation[] t = ss[j].getTransformations();
			for (int k = 0; k < t.length; k++)
			{
				Schema o = t[k].getOtherSchema(ss[j]);
				// The key orders the two names so a pair gets one arc, whichever end is seen first
				// and however many transformations join them.
				String key = ss[j].getName().compareTo(o.getName()) < 0 ? ss[j].getName() + "#" + o.getName() : o.getName() + "#" + ss[j].getName();
				// Arcs are drawn only to schemas of this network.
				if (done.add(key) && ep.getVertexDrawable(o) != null)
					ep.addArc(new DrawArc(ep, new Positionable[]{ss[j], o}));
			}
		}
		ep.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				Positionable p = ep.getPositionableAt(e.getPoint());
				if (e.getClickCount() == 2 && p instanceof Schema) openSchema(((Schema)p).getName());
			}
		});
		JFrame f = new JFrame("Network " + n.getName());
		f.getContentPane().add(new JScrollPane(ep));
		f.setSize(800, 500);
		f.setLocationRelativeTo(this);
		f.setVisible(true);
		return f;
	}

	protected void wrapSource()
	{
		WrapperToolDialog d = new WrapperToolDialog(this);
		d.displayDialog(this);
		try
		{
			if (d.getAutomedSchema() != null) createEditorFrame(d.getAutomedSchema());
		}
		catch (Exception e)
		{
			reportException(e);
		}
	}

	public void reportException(Exception e)
	{
		e.printStackTrace();
		// The stack trace also goes to the console.
		new ReportException("Error", e).setVisible(true);
	}

	public void networkAdded(NetworkChangeEvent event) { refresh(); }
	/**
	 * Changes within a network only repaint; structural events below rebuild through refresh.
	 */
	public void networkChanged(NetworkChangeEvent event) { networkPanel.repaint(); }
	public void networkRemoved(NetworkChangeEvent event) { refresh(); }
	public void nodeAdded(NetworkChangeEvent event) { refresh(); }
	public void nodeRemoved(NetworkChangeEvent event) { refresh(); }
	public void edgeAdded(NetworkChangeEvent event) { refresh(); }
	public void edgeRemoved(NetworkChangeEvent event) { refresh(); }
	public void networkMerged(NetworkChangeEvent event) { refresh(); }
	public void networkSplit(NetworkChangeEvent event) { refresh(); }
	public void schemaChanged(NetworkChangeEvent event) { networkPanel.repaint(); }

	public void modelAdded(ModelChangeEvent mce) { repaintFrames(); }
	public void modelRemoved(ModelChangeEvent mce) { repaintFrames(); }
	public void modelChanged(ModelChangeEvent sce) { repaintFrames(); }
	public void constructAdded(ModelChangeEvent sce) { repaintFrames(); }
	public void constructRemoved(ModelChangeEvent sce) { repaintFrames(); }
	public void constructChanged(ModelChangeEvent sce) { repaintFrames(); }

	private void repaintFrames()
	{
		for (Iterator i = editorFrames.iterator(); i.hasNext(); ) ((EditorFrame)i.next()).panel.repaint();
	}

	/** Starts the editor on the repository of the DSR configuration file given, or the default one. */
	public static void main(String[] args) throws Exception
	{
		// The first argument, if given, is the DSR configuration file name.
		if (args.length > 0) DSRConfiguration.setDefaultConfigFileName(args[0]);
		new Gui().setVisible(true);
	}
}
