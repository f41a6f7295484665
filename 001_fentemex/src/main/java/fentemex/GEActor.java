/*
 * Defines a diagram node that draws as one of four shapes (Actor, Agent, Role, Position) and owns
 * an oval field of service nodes. Node keeps a reference-counted DataModel, which may be shared
 * with other nodes, and a GENodeShape that both fills and outlines it; setShape writes the shape's
 * name into that data's type. collapse, compact and expand hide or show the field and its owned
 * services, replacing connectors that cross the field edge with locked bridge or derived
 * connectors attached to the node. Those replacements are tracked in m_bridgeConnectors and
 * m_bridgeNodes, and root services kept out during compact wait in m_root until expand puts them
 * back. PropertiesPanel edits the type, the shared data, model visibility, root choice and FT/DL
 * properties, and the descriptors write and read all of this as XmlNode trees.
 */
package fentemex;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.SpringLayout;

public abstract class GEActor {
	/**
	 * Returns a Node with the default Actor shape and no data model; setData must be called before
	 * getCaption or getType, because both read m_data directly.
	 */
	public static Node createNode() {
		return new Node();
	}

	/**
	 * Each shape gives a fill outline through getShape and a stroke through draw, both from the
	 * same box arguments, so Node.draw can fill and then outline with matching geometry.
	 */
	public static class Shape {
		/**
		 * A plain circle whose diameter is the shorter side of the box, centred along the longer
		 * side.
		 */
		public static class Actor implements GENodeShape {
			Ellipse2D.Float ellipse = new Ellipse2D.Float();

			public Actor() {
			}

			public Actor(int x, int y, int w, int h) {
				if (w > h)
					ellipse = new Ellipse2D.Float(x, y, h, h);
				else
					ellipse = new Ellipse2D.Float(x, y, w, w);
			}

			/**
			 * Passes the full bounds on, so the circle is centred in the rectangle, unlike Agent
			 * and Role, which pass the height twice.
			 */
			public java.awt.Shape getShape(Rectangle bounds) {
				return getShape(bounds.x, bounds.y, bounds.width, bounds.height);
			}

			/**
			 * Wider than tall: diameter rh, shifted right by rw/2 - rh/2; for rx=0, rw=100, rh=60
			 * the circle is 60 wide at x=20. Otherwise diameter rw, shifted down by rh/2 - rw/2;
			 * rw=60, rh=100 puts it at y=20.
			 */
			public java.awt.Shape getShape(int rx, int ry, int rw, int rh) {
				if (rw > rh)
					return (new Ellipse2D.Float(rx + rw / 2 - rh / 2, ry, rh, rh));
				else
					/* circle */
					return (new Ellipse2D.Float(rx, ry + rh / 2 - rw / 2, rw, rw));
			}

			/**
			 * Uses the same integer arithmetic as getShape, so the stroke lies on the edge of the
			 * filled area for the same arguments.
			 */
			public void draw(Graphics2D g, int rx, int ry, int rw, int rh) {
				if (rw > rh)
					g.drawOval(rx + rw / 2 - rh / 2, ry, rh, rh);
				else
					/* circle */
					g.drawOval(rx, ry + rh / 2 - rw / 2, rw, rw);
			}

			public String getName() {
				return "Actor";
			}
		}

		/**
		 * A circle with a horizontal line inside it one third of the way down.
		 */
		public static class Agent implements GENodeShape {
			Ellipse2D.Float ellipse = new Ellipse2D.Float();

			public Agent() {
			}

			public Agent(int x, int y, int w, int h) {
				ellipse = new Ellipse2D.Float(x, y, w, h);
			}

			/**
			 * Width is replaced by height, so rw equals rh and the else branch in the next method
			 * applies: bounds 100x60 at (10,10) give a 60-wide circle at (10,10), at the left of
			 * the rectangle rather than centred.
			 */
			public java.awt.Shape getShape(Rectangle bounds) {
				return getShape(bounds.x, bounds.y, bounds.height, bounds.height);
			}

			public java.awt.Shape getShape(int rx, int ry, int rw, int rh) {
				if (rw > rh)
					return (new Ellipse2D.Float(rx + rw / 2 - rh / 2, ry, rh, rh));
				else
					/* circle */
					return (new Ellipse2D.Float(rx, ry + rh / 2 - rw / 2, rw, rw));
			}

			/**
			 * The clip is set to the circle so a line spanning the whole box width shows only
			 * inside it. The clip stays set on g afterwards, so anything drawn later on the same
			 * Graphics2D, such as the caption Node.draw paints, is clipped to the circle too.
			 */
			public void draw(Graphics2D g, int rx, int ry, int rw, int rh) {
				if (rw > rh) {
					g.drawOval(rx + rw / 2 - rh / 2, ry, rh, rh);
					g.setClip(new Ellipse2D.Float(rx + rw / 2 - rh / 2, ry, rh, rh));
					g.drawLine(rx, rh / 3, rx + rw, rh / 3);
				} else {
					/* circle */
					g.drawOval(rx, ry + rh / 2 - rw / 2, rw, rw);
					g.setClip(new Ellipse2D.Float(rx, ry + rh / 2 - rw / 2, rw, rw));
					// The line sits a third of the diameter below the circle's top: rw=60, rh=100,
					// ry=0 put the top at 20 and the line at y=40.
					g.drawLine(rx, ry + rh / 2 - rw / 2 + rw / 3, rx + rw, ry + rh / 2 - rw / 2 + rw / 3);
				}
			}

			public String getName() {
				return "Agent";
			}
		}

		/**
		 * A circle with the lower edge of a circle twice its size drawn inside it, clipped to it,
		 * giving a curved line across its lower quarter.
		 */
		public static class Role implements GENodeShape {
			Ellipse2D.Float ellipse = new Ellipse2D.Float();

			public Role() {
			}

			public Role(int x, int y, int w, int h) {
				ellipse = new Ellipse2D.Float(x, y, w, h);
			}

			/**
			 * Height is used for both sides, as in Agent, so the result is a circle at the left of
			 * the bounds.
			 */
			public java.awt.Shape getShape(Rectangle bounds) {
				return getShape(bounds.x, bounds.y, bounds.height, bounds.height);
			}

			public java.awt.Shape getShape(int rx, int ry, int rw, int rh) {
				if (rw > rh)
					return (new Ellipse2D.Float(rx + rw / 2 - rh / 2, ry, rh, rh));
				else
					/* circle */
					return (new Ellipse2D.Float(rx, ry + rh / 2 - rw / 2, rw, rw));
			}

			/**
			 * Draws the small circle, clips to it, then draws the large oval; only the arc falling
			 * inside the clip shows, and the clip remains set afterwards.
			 */
			public void draw(Graphics2D g, int rx, int ry, int rw, int rh) {
				if (rw > rh) {
					g.drawOval(rx + rw / 2 - rh / 2, ry, rh, rh);
					g.setClip(new Ellipse2D.Float(rx + rw / 2 - rh / 2, ry, rh, rh));
					// The large oval has radius rh and shares the small circle's centre line, with
					// its centre a quarter of rh above the top. For rh=80, ry=0 it spans y -100 to
					// 60, so its visible edge crosses the circle at y=60, three quarters down.
					g.drawOval(rx + rw / 2 - rh, ry - rh - rh / 4, rh * 2, rh * 2);
				} else {
					/* circle */
					g.drawOval(rx, ry + rh / 2 - rw / 2, rw, rw);
					g.setClip(new Ellipse2D.Float(rx, ry + rh / 2 - rw / 2, rw, rw));
					// Same construction with the diameter rw: the oval's centre lies rw/4 above
					// the circle's top, so its lower edge again crosses at three quarters of the
					// diameter.
					g.drawOval(rx + rw / 2 - rw, ry + rh / 2 - rw / 2 - rw - rw / 4, rw * 2, rw * 2);
				}
			}

			public String getName() {
				return "Role";
			}
		}

		/**
		 * An irregular rounded outline built from four 120-degree arcs, each in its own inset box.
		 */
		public static class Position implements GENodeShape {
			Ellipse2D.Float ellipse = new Ellipse2D.Float();

			public Position() {
			}

			public Position(int x, int y, int w, int h) {
				ellipse = new Ellipse2D.Float(x, y, w, h);
			}

			public java.awt.Shape getShape(Rectangle bounds) {
				return getShape(bounds.x, bounds.y, bounds.width, bounds.height);
			}

			/**
			 * Each arc's box is the outer box with m taken from the three sides it does not face,
			 * so each arc reaches the outer box only on its own side: top (30-150 degrees), left
			 * (120-240), bottom (210-330), right (300-60). Neighbouring arcs overlap by 30
			 * degrees.
			 */
			public java.awt.Shape getShape(int rx, int ry, int rw, int rh) {
				GeneralPath path = new GeneralPath();
				// The inset is height / 5.5, as in draw, so fill and outline match. For example, 55
				// high gives m = 10.
				float m = (float) (rh / 5.5);
				path.append(new Arc2D.Float(rx + m, ry, rw - 2 * m, rh - m, 30, 120, Arc2D.OPEN), false);
				// The first arc starts the path; connect=true on the other three joins each to the
				// previous end with a straight segment, making one outline that fill() can close.
				path.append(new Arc2D.Float(rx, ry + m, rw - m, rh - 2 * m, 120, 120, Arc2D.OPEN), true);
				path.append(new Arc2D.Float(rx + m, ry + m, rw - 2 * m, rh - m, 210, 120, Arc2D.OPEN), true);
				path.append(new Arc2D.Float(rx + m, ry + m, rw - m, rh - 2 * m, 300, 120, Arc2D.OPEN), true);
				return path;
			}

			/**
			 * The clip is cleared first, so the arcs are drawn without any clip previously set on
			 * g. The four arcs match the boxes and angles used in getShape.
			 */
			public void draw(Graphics2D g, int rx, int ry, int rw, int rh) {
				/* oval */
				g.setClip(null);
				// The int cast truncates, while getShape keeps the float: 60 high gives 10 here
				// but about 10.9 there, so fill and outline can differ by under a pixel.
				int m = (int) (rh / 5.5);
				g.drawArc(rx + m, ry, rw - 2 * m, rh - m, 30, 120);
				g.drawArc(rx, ry + m, rw - m, rh - 2 * m, 120, 120);
				g.drawArc(rx + m, ry + m, rw - 2 * m, rh - m, 210, 120);
				g.drawArc(rx + m, ry + m, rw - m, rh - 2 * m, 300, 120);
			}

			public String getName() {
				return "Position";
			}
		}
	}

	public static class Node extends GENode {
		/**
		 * Shared tool-model instances; DataModel.getToolModel returns the Actor one whatever the
		 * data's type.
		 */
		static final GEToolModel TOOLMODEL_ACTOR = new ToolModel.Actor();
		static final GEToolModel TOOLMODEL_AGENT = new ToolModel.Agent();
		static final GEToolModel TOOLMODEL_ROLE = new ToolModel.Role();
		static final GEToolModel TOOLMODEL_POSITION = new ToolModel.Position();

		/**
		 * Each tool model creates a fresh DataModel and a 50x50 Node of its shape, and loads its
		 * icon from a resource beside GEActor.
		 */
		public abstract static class ToolModel {
			public static class Actor implements GEToolModel {
				public GEDataModel createData() {
					return new DataModel();
				}

				public GEObject createInstance() {
					// The new Node has no data yet, so setShape only stores the shape; the type
					// string reaches the data when setData later calls setShape again.
					return new Node(new Shape.Actor(0, 0, 50, 50));
				}

				public ImageIcon getIcon() {
					return new ImageIcon(GEActor.class.getResource("a-actor.png"));
				}
			}

			public static class Agent implements GEToolModel {
				public GEDataModel createData() {
					return new DataModel();
				}

				public GEObject createInstance() {
					return new Node(new Shape.Agent(0, 0, 50, 50));
				}

				public ImageIcon getIcon() {
					return new ImageIcon(GEActor.class.getResource("a-agent.png"));
				}
			}

			public static class Role implements GEToolModel {
				public GEDataModel createData() {
					return new DataModel();
				}

				public GEObject createInstance() {
					return new Node(new Shape.Role(0, 0, 50, 50));
				}

				public ImageIcon getIcon() {
					return new ImageIcon(GEActor.class.getResource("a-task.png"));
				}
			}

			public static class Position implements GEToolModel {
				public GEDataModel createData() {
					return new DataModel();
				}

				public GEObject createInstance() {
					return new Node(new Shape.Position(0, 0, 50, 50));
				}

				public ImageIcon getIcon() {
					return new ImageIcon(GEActor.class.getResource("a-position.png"));
				}
			}
		}

		/**
		 * One shared instance is the automatic fill colour; isFillColorAuto compares by identity,
		 * so only this object counts as automatic, not another PreferredColor with the same RGB.
		 */
		static PreferredColor predefinedFillColor = new PreferredColor(GEApp.getConf().shortcuts.actorsFillColor());
		/**
		 * 80x80 is the size init applies, the minimum width and height, and the fixed drawing box
		 * while resizing is locked.
		 */
		static Dimension s_initDim = new Dimension(80, 80);

		/**
		 * Data may be shared by several nodes; setData keeps its reference count, and the
		 * properties panel removes it from the document when the count drops below one.
		 */
		protected DataModel m_data;
		private GENodeShape m_shape = new Shape.Actor(0, 0, 50, 50);

		/**
		 * Created lazily by getField or createField, by evtCreated, by expand, or rebuilt in
		 * setDescriptor; getOwnedNodes and removeSelf need it to exist.
		 */
		protected Field m_field = null;
		/**
		 * Connectors created or claimed while collapsing or compacting; evtConnectorRemoved and
		 * unlock detach them from this node, and expand and collapse clear the list.
		 */
		protected ArrayList m_bridgeConnectors = new ArrayList();
		/**
		 * Owned services that must stay visible while the field is hidden because a bridge reaches
		 * them.
		 */
		protected ArrayList m_bridgeNodes = new ArrayList();
		/**
		 * Starts true; with m_collapsing_mode it gives three states: expanded, collapsed (mode 0)
		 * and compacted (mode 1).
		 */
		protected boolean m_collapsed = true;
		// while m_collapsed is set: 0 - standard collapsing, 1 - compacted
		protected int m_collapsing_mode = 0;
		/**
		 * Field position relative to the node, saved when hiding the field and reapplied by expand
		 * and createField; its initial (0,0) places a new field at the node's top-left.
		 */
		protected Point m_deltaField = new Point();
		/**
		 * Root services taken out of the field by compact, so they stay visible; expand adds them
		 * back to the field.
		 */
		Set m_root = new HashSet();

		/**
		 * The field initializer already supplies an Actor shape, so this constructor sets only the
		 * fill colour.
		 */
		public Node() {
			m_fillColor = predefinedFillColor;
		}

		public Node(GENodeShape shape) {
			setShape(shape);
			m_fillColor = predefinedFillColor;
		}

		/**
		 * Restores the default shape only if it was set to null, and always resets the size to
		 * 80x80.
		 */
		public GEObject init() {
			if (m_shape == null)
				m_shape = new Shape.Actor(0, 0, s_initDim.width, s_initDim.height);
			setSize(s_initDim.width, s_initDim.height);
			return this;
		}

		public boolean isFiltered(ModelFilter mf) {
			return getActor().isFiltered(mf);
		}

		public boolean isFiltered() {
			return getActor().isFiltered();
		}

		/**
		 * Tests the class of the current shape; the properties panel uses it to preselect the type
		 * entry.
		 */
		public boolean is(Class cls) {
			return cls.isInstance(m_shape);
		}

		public GEDataModel createData() {
			return new DataModel();
		}

		public GEDataModel getData() {
			return getActor();
		}

		/**
		 * Decreases the old data's count before replacing it and increases the new one's after, so
		 * passing the current data leaves its count unchanged. data must not be null, since its
		 * caption is read next.
		 */
		public void setData(GEDataModel data) {
			if (getData() != null)
				getData().decreaseRefCount();
			m_data = (DataModel) data;
			setCaption(getData().getCaption());
			getData().increaseRefCount();
			// Re-applying the current shape copies its name into the new data's type.
			setShape(m_shape);
		}

		public DataModel getActor() {
			return m_data;
		}

		public Color getFillColor() {
			return m_fillColor.getColor();
		}

		public boolean isFillColorAuto() {
			return m_fillColor == predefinedFillColor;
		}

		/**
		 * Called after the node's data changed. A ternary relation may reach this node through
		 * several connectors, so tset makes sure each is orphaned and retargeted once; other
		 * relations, unless the connector is a copy, are relinked between the same ends and
		 * reported as added again.
		 */
		public void retargetConnectors() {
			Set tset = new HashSet();
			for (int i = 0; i < m_connectors.size(); i++) {
				GERelation.Connector ctn = (GERelation.Connector) m_connectors.get(i);
				GERelation.DataModel rel = ctn.getRelation();
				if (rel instanceof GERelation.DataModel.Ternary) {
					GERelation.DataModel.Ternary ter = (GERelation.DataModel.Ternary) rel;
					if (!tset.contains(ter)) {
						ter.setOrphan();
						ctn.getModel().retarget(ctn, ter.getClass());
						tset.add(rel);
					}
				} else if (!ctn.m_copy) {
					rel.link(ctn.startg, ctn.endg);
					evtConnectorAdded(ctn);
				}
			}
		}

		/**
		 * getPropertiesPanel passes the same node as owner and node; owner supplies the root lists
		 * and the DL tab, while the inherited node field is what the controls edit.
		 */
		static class PropertiesPanel extends GENode.PropertiesPanel {
			public PropertiesPanel(Node owner, Node node) {
				super(node);
				this.owner = owner;
			}

			JComboBox cmbType = new JComboBox();
			JButton btnSnapshot = new JButton("Snapshot", GEApp.loadIcon("stripactor.png"));
			private final Node owner;
			JToggleButton btnShrink = new JToggleButton("Collapsed", GEApp.loadIcon("shrinkactor.png"));
			JButton btnGoal = new JButton("...");
			CheckBoxList lstRoots = new CheckBoxList();
			JCheckBox chkStandardTropos = new JCheckBox("Standard Tropos model", true);
			JCheckBox chkPermissionTrust = new JCheckBox("Permission trust model", true);
			JCheckBox chkExecutionTrust = new JCheckBox("Execution trust model", true);
			JCheckBox chkFuncReq = new JCheckBox("Functional requirements model", true);
			JCheckBox chkTrustMan = new JCheckBox("Trust management implementation", true);

			/**
			 * Returns the index of the first exact match, or -1 when none; -1 matches no case in
			 * actionPerformed's switch, so an unknown entry changes nothing.
			 */
			public int getEnum(String ss[], String f) {
				for (int i = 0; i < ss.length; i++)
					if (ss[i].compareTo(f) == 0)
						return i;
				return -1;
			}

			/**
			 * Used when structural root candidates exist: checked leaves rooting automatic,
			 * unchecked excludes the service.
			 */
			class CblActionListener implements ActionListener {
				public void actionPerformed(ActionEvent evt) {
					CheckBoxList.CheckBox chk = (CheckBoxList.CheckBox) evt.getSource();
					Property prp = (Property) chk.getObject();
					GEService.Node nd = (GEService.Node) prp.item("Node").getValue();
					nd.setPotentiallyRoot(chk.isSelected() ? TriState.AUTO : TriState.NO);
				}
			}

			/**
			 * Used when no service qualifies structurally: checked forces the service to be a
			 * root, unchecked returns it to automatic.
			 */
			class CblForceRoots implements ActionListener {
				public void actionPerformed(ActionEvent evt) {
					CheckBoxList.CheckBox chk = (CheckBoxList.CheckBox) evt.getSource();
					Property prp = (Property) chk.getObject();
					GEService.Node nd = (GEService.Node) prp.item("Node").getValue();
					nd.setPotentiallyRoot(chk.isSelected() ? TriState.YES : TriState.AUTO);
				}
			}

			/**
			 * Every source test runs independently, then the base panel handles the event as well,
			 * so shared controls such as the caption are processed there.
			 */
			public void actionPerformed(ActionEvent e) {
				// The type names are compared with the selected entry's text, so the order of this
				// array must match the cases: 0 Actor, 1 Agent, 2 Role, 3 Position.
				if (e.getSource() == cmbType)
					switch (getEnum(new String[] { "Actor", "Agent", "Role", "Position" }, ((ComboBoxItem) ((JComboBox) e.getSource()).getSelectedItem()).toString())) {
						// The new shape comes from a no-argument constructor, and setShape also
						// rewrites the data's type.
						case 0: {
							((Node) node).setShape(new Shape.Actor());
							break;
						}
						case 1: {
							((Node) node).setShape(new Shape.Agent());
							break;
						}
						case 2: {
							((Node) node).setShape(new Shape.Role());
							break;
						}
						case 3: {
							((Node) node).setShape(new Shape.Position());
							break;
						}
					}
				if (e.getSource() == btnGoal) {
					// The chooser returns a caption; blank means cancelled and changes nothing.
					String str = new GEServiceChooser(GEApp.getFrame(), GEActor.DataModel.class).chooseGoal(node);
					if (str.trim().length() < 1)
						return;
					// "[own]" asks for a private copy of shared data.
					if (str.trim().equals("[own]")) {
						// A count below two means no other node uses this data, so no copy is
						// needed.
						if (((Node) node).getData().getRefCount() < 2)
							return;
						// The copy gets a new id from UID.pop and a caption made unique by the
						// document; setData then moves the reference count from the shared data to
						// the copy, and connectors are retargeted to the copy.
						DataModel newg = (DataModel) node.getData().duplicate();
						newg.setGuid(UID.pop());
						newg.setCaption(GEApp.getDocument().createUniqueCaption(newg.getCaption()));
						((Node) node).setData(newg);
						GEApp.getDocument().add(newg);
						((Node) node).retargetConnectors();
						node.repaint();
						GEApp.getFrame().setPropView(node.getPropertiesPanel());
						return;
					}
					// Any other answer must be an existing actor caption; an unknown one leaves
					// everything unchanged.
					DataModel g = (DataModel) GEApp.getDocument().findNodeByCaption(str.trim());
					if (g == null)
						return;
					// The previous data is kept so it can be dropped from the document once
					// setData has removed this node's reference and nothing else uses it.
					DataModel oldg = ((Node) node).getActor();
					node.setData(g);
					if (oldg.getRefCount() < 1)
						GEApp.getDocument().remove(oldg);
					((Node) node).retargetConnectors();
					node.repaint();
					GEApp.getFrame().setPropView(node.getPropertiesPanel());
				}
				// Entry 0 means automatic and restores the shared predefined colour, so
				// isFillColorAuto stays true and the descriptor saves "auto"; other entries hold
				// an RGB int.
				if (e.getSource() == cmbFillColor) {
					int val = ((ComboBoxItem) ((JComboBox) e.getSource()).getSelectedItem()).toInt();
					if (((JComboBox) e.getSource()).getSelectedIndex() == 0)
						((Node) node).setFillColor(predefinedFillColor);
					else
						((Node) node).setFillColor(new Color(val));
				}
				// Same scheme for the foreground: entry 0 restores defForeColor.
				if (e.getSource() == cmbForeColor) {
					int val = ((ComboBoxItem) ((JComboBox) e.getSource()).getSelectedItem()).toInt();
					if (((JComboBox) e.getSource()).getSelectedIndex() == 0)
						((Node) node).setForeColor(defForeColor);
					else
						((Node) node).setForeColor(new Color(val));
				}
				if (e.getSource() == btnSnapshot)
					GEApp.getDocument().doSnapshot((Node) node);
				if (e.getSource() == btnShrink)
					((Node) node).toggleExpanded();
				// A checked box means visible in that model, so addFilter receives the negated
				// state.
				if (e.getSource() == chkStandardTropos)
					((Node) node).addFilter(GEDocument.Filter_StandardTropos, !chkStandardTropos.isSelected());
				if (e.getSource() == chkPermissionTrust)
					((Node) node).addFilter(GEDocument.Filter_PermissionTM, !chkPermissionTrust.isSelected());
				if (e.getSource() == chkExecutionTrust)
					((Node) node).addFilter(GEDocument.Filter_ExecutionTM, !chkExecutionTrust.isSelected());
				if (e.getSource() == chkFuncReq)
					((Node) node).addFilter(GEDocument.Filter_FuncReq, !chkFuncReq.isSelected());
				if (e.getSource() == chkTrustMan)
					((Node) node).addFilter(GEDocument.Filter_TrustMan, !chkTrustMan.isSelected());
				super.actionPerformed(e);
			}

			/**
			 * The data tab is added first so it leads the tab row, then the base tabs, then the FT
			 * and DL tabs.
			 */
			public void addPropertyTabs(JTabbedPane tab) {
				tab.addTab("", new ImageIcon(GEFrame.class.getResource("prop-data.png")), getDataPanel(), "Data properties");
				super.addPropertyTabs(tab);
				tab.addTab("", new ImageIcon(GEFrame.class.getResource("prop-ft.png")), getFtPanel(), "Formal Tropos properties");
				tab.addTab("", new ImageIcon(GEFrame.class.getResource("prop-dl.png")), getDlPanel(), "Datalog properties");
			}

			/**
			 * Only the lock-resizing checkbox is offered here; its events reach actionPerformed.
			 */
			protected Container getClassPanel() {
				JPanel c = new JPanel();
				Component northc = null;
				c.setLayout(new SpringLayout());
				northc = addRowComponent(c, chkLockResizing, northc);
				chkLockResizing.addActionListener(this);
				return c;
			}

			/**
			 * Rows are stacked with SpringLayout, each addRowComponent call anchored under the
			 * component returned by the previous one through northc.
			 */
			protected Container getDataPanel() {
				JPanel c = new JPanel();
				Component northc = null;
				c.setLayout(new SpringLayout());
				txtCaption.setText(node.getCaption());
				JPanel jp = new JPanel();
				jp.setLayout(new BorderLayout());
				btnGoal.setPreferredSize(new Dimension(20, 20));
				btnGoal.addActionListener(this);
				jp.add(new JLabel("Actor " + node.getData().getGuid()), "West");
				jp.add(btnGoal, "East");
				northc = addRowComponent(c, jp, northc);
				northc = addRowComponent(c, new JLabel("Name:"), northc);
				northc = addRowComponent(c, txtCaption, northc);
				northc = addRowComponent(c, new JLabel("Type:"), northc);
				northc = addRowComponent(c, cmbType, northc);
				northc = addRowComponent(c, new JLabel("Visible in this models:"), northc);
				northc = addRowComponent(c, chkStandardTropos, northc);
				northc = addRowComponent(c, chkPermissionTrust, northc);
				northc = addRowComponent(c, chkExecutionTrust, northc);
				northc = addRowComponent(c, chkFuncReq, northc);
				northc = addRowComponent(c, chkTrustMan, northc);
				// nodes comes from the edited node and root_nodes from owner (policy 0, structural
				// candidates); both are the same node when built by getPropertiesPanel.
				ArrayList nodes = ((Node) node).getOwnedNodes();
				ArrayList root_nodes = owner.findRootNodes(0);
				// Three cases: structural candidates exist, so they are listed with
				// CblActionListener; none exist but the field has services, so all services are
				// listed with CblForceRoots; or the list stays empty.
				if (root_nodes.size() > 0) {
					northc = addRowComponent(c, "Root goals:", new JScrollPane(lstRoots), northc);
					CblActionListener cbll = new CblActionListener();
					lstRoots.setBorder(null);
					// With exactly one candidate the list is shown but left empty, as there is
					// nothing to choose between.
					if (root_nodes.size() > 1) {
						for (int i = 0; i < root_nodes.size(); i++) {
							GEService.Node nd = (GEService.Node) root_nodes.get(i);
							// A candidate is listed only if it has no connector to anything
							// outside this actor in either direction; the non-short-circuit | runs
							// both checks.
							if (!(owner.hasOutgoingConnectors(nd) | owner.hasIncomingConnectors(nd))) {
								Property prp = new Property("", ((GEService.Node) root_nodes.get(i)).getCaption());
								prp.add(new Property("Node", nd));
								CheckBoxList.CheckBox chk = lstRoots.add(prp);
								chk.setSelected(nd.isPotentiallyRoot());
								// Dependum services are shown but cannot be toggled.
								if (nd.isDependum())
									chk.setEnabled(false);
								chk.addActionListener(cbll);
							}
						}
					}
				} else if (owner.getOwnedNodes().size() > 0) {
					root_nodes = owner.getOwnedNodes();
					northc = addRowComponent(c, "Root goals:", new JScrollPane(lstRoots), northc);
					CblForceRoots cbll = new CblForceRoots();
					lstRoots.setBorder(null);
					for (int i = 0; i < nodes.size(); i++) {
						GEService.Node nd = (GEService.Node) nodes.get(i);
						Property prp = new Property("", ((GEService.Node) nodes.get(i)).getCaption());
						prp.add(new Property("Node", nd));
						CheckBoxList.CheckBox chk = lstRoots.add(prp);
						// A box starts checked only where the root policy is already YES.
						chk.setSelected(nd.getRootPolicy() == TriState.YES);
						chk.addActionListener(cbll);
					}
				} else
					northc = addRowComponent(c, "Root goals:", new JScrollPane(lstRoots), northc);
				northc = addRowComponent(c, btnSnapshot, northc);
				northc = addRowComponent(c, btnShrink, northc);
				// Items are added and check states set before the listeners are attached below, so
				// filling the controls does not feed changes back through actionPerformed.
				addComboBoxItem(cmbType, "Actor", 0, (((Node) node)).is(Shape.Actor.class));
				addComboBoxItem(cmbType, "Agent", 1, (((Node) node)).is(Shape.Agent.class));
				addComboBoxItem(cmbType, "Role", 2, (((Node) node)).is(Shape.Role.class));
				addComboBoxItem(cmbType, "Position", 3, (((Node) node)).is(Shape.Position.class));
				chkStandardTropos.setSelected(!((Node) node).isFiltered(GEDocument.Filter_StandardTropos));
				chkExecutionTrust.setSelected(!((Node) node).isFiltered(GEDocument.Filter_ExecutionTM));
				chkPermissionTrust.setSelected(!((Node) node).isFiltered(GEDocument.Filter_PermissionTM));
				chkFuncReq.setSelected(!((Node) node).isFiltered(GEDocument.Filter_FuncReq));
				chkTrustMan.setSelected(!((Node) node).isFiltered(GEDocument.Filter_TrustMan));
				btnShrink.setSelected(((Node) node).isCollapsed());
				btnShrink.setEnabled(!((Node) node).isCompacted());
				// Listeners go on last, after all initial values are in place.
				txtCaption.addActionListener(this);
				cmbType.addActionListener(this);
				btnSnapshot.addActionListener(this);
				btnShrink.addActionListener(this);
				chkStandardTropos.addActionListener(this);
				chkExecutionTrust.addActionListener(this);
				chkPermissionTrust.addActionListener(this);
				chkFuncReq.addActionListener(this);
				chkTrustMan.addActionListener(this);
				// The panel sits in a borderless scroll pane; doLayout runs first so
				// recalcPreferredSize can measure the laid-out rows.
				JScrollPane scr = new JScrollPane();
				scr.setBorder(null);
				scr.getViewport().add(c);
				c.doLayout();
				recalcPreferredSize(c);
				return scr;
			}

			Container getFtPanel() {
				return new FtTab(this);
			}

			/**
			 * Shows the three FT property groups of the edited data as editable lists and writes a
			 * group back whenever its list fires an event.
			 */
			static class FtTab extends JPanel implements ActionListener {
				FormalTropos.AttributesPanel m_attributes;
				FormalTropos.AttributesPanel m_creation_props;
				FormalTropos.AttributesPanel m_invar_props;

				public FtTab(PropertiesPanel panel) {
					this.panel = panel;
					m_attributes = new FormalTropos.AttributesPanel();
					m_creation_props = new FormalTropos.AttributesPanel();
					m_invar_props = new FormalTropos.AttributesPanel();
					setLayout(new SpringLayout());
					Component northc = null;
					northc = panel.addRowComponent(this, "Attributes:", m_attributes, northc);
					northc = panel.addRowComponent(this, "Creation-properties:", m_creation_props, northc);
					northc = panel.addRowComponent(this, "Invar-properties:", m_invar_props, northc);
					// Each group's child values are loaded in the order its item set iterates,
					// with "" for a child that holds no string.
					Set attributes = panel.node.getData().getFtProperties().item("attributes", true).items();
					Iterator it = attributes.iterator();
					while (it.hasNext()) {
						String key = (String) it.next();
						m_attributes.add(panel.node.getData().getFtProperties().item("attributes").item(key).getString(""));
					}
					Set creationProps = panel.node.getData().getFtProperties().item("creation-properties", true).items();
					Iterator it1 = creationProps.iterator();
					while (it1.hasNext()) {
						String key = (String) it1.next();
						m_creation_props.add(panel.node.getData().getFtProperties().item("creation-properties").item(key).getString(""));
					}
					Set invars = panel.node.getData().getFtProperties().item("invar-properties", true).items();
					Iterator it2 = invars.iterator();
					while (it2.hasNext()) {
						String key = (String) it2.next();
						m_invar_props.add(panel.node.getData().getFtProperties().item("invar-properties").item(key).getString(""));
					}
					m_attributes.addActionListener(this);
					m_creation_props.addActionListener(this);
					m_invar_props.addActionListener(this);
				}

				/**
				 * Changing one list rewrites only its own group.
				 */
				public void actionPerformed(ActionEvent evt) {
					if (evt.getSource() == m_attributes) {
						Object attributes[] = m_attributes.getList();
						// The group is cleared and rebuilt from the list, keyed "0", "1", … in
						// list order, so earlier keys are lost; for ["a","b"] the children are
						// 0="a" and 1="b", each tagged with $xml="item".
						panel.node.getData().getFtProperties().item("attributes").clear();
						for (int i = 0; i < attributes.length; i++) {
							panel.node.getData().getFtProperties().item("attributes").add(new Property(String.valueOf(i), (String) attributes[i])).add(new Property.Attribute("$xml", "item"));
						}
					}
					if (evt.getSource() == m_creation_props) {
						Object props[] = m_creation_props.getList();
						panel.node.getData().getFtProperties().item("creation-properties").clear();
						for (int i = 0; i < props.length; i++) {
							panel.node.getData().getFtProperties().item("creation-properties").add(new Property(String.valueOf(i), (String) props[i])).add(new Property.Attribute("$xml", "item"));
						}
					}
					if (evt.getSource() == m_invar_props) {
						Object props[] = m_invar_props.getList();
						panel.node.getData().getFtProperties().item("invar-properties").clear();
						for (int i = 0; i < props.length; i++) {
							panel.node.getData().getFtProperties().item("invar-properties").add(new Property(String.valueOf(i), (String) props[i])).add(new Property.Attribute("$xml", "item"));
						}
					}
				}

				private final PropertiesPanel panel;
			}

			Container getDlPanel() {
				return new DlTab(this);
			}

			/**
			 * Binds one checkbox to the monitoring flag of owner's data.
			 */
			static class DlTab extends JPanel implements ActionListener {
				JCheckBox m_chkMonitoring = new JCheckBox("Monitor capabilities");

				public DlTab(PropertiesPanel panel) {
					this.panel = panel;
					setLayout(new SpringLayout());
					Component northc = null;
					// The box starts from the saved flag before its listener is attached.
					m_chkMonitoring.setSelected(panel.owner.getActor().isMonitoring());
					northc = panel.addRowComponent(this, m_chkMonitoring, northc);
					m_chkMonitoring.addActionListener(this);
				}

				public void actionPerformed(ActionEvent evt) {
					if (evt.getSource() == m_chkMonitoring)
						panel.owner.getActor().setMonitoring(m_chkMonitoring.isSelected());
				}

				private final PropertiesPanel panel;
			}

			/**
			 * Sets the preferred height to the lowest child bottom plus 20 and keeps the current
			 * width; children bottoming at 40 and 300 give 320, and no children give 20. The
			 * container must be laid out first, or every bottom is 0.
			 */
			public void recalcPreferredSize(JComponent container) {
				int maxy = 0;
				for (int i = 0; i < container.getComponentCount(); i++) {
					Component c = container.getComponent(i);
					int t = c.getY() + c.getHeight();
					if (t > maxy)
						maxy = t;
				}
				container.setPreferredSize(new Dimension(container.getWidth(), maxy + 20));
			}
		}

		/**
		 * Removes the field as well, so the field must already exist.
		 */
		public void removeSelf() {
			super.removeSelf();
			m_field.removeSelf();
		}

		/**
		 * The CLASS attribute "ACTOR" matches the name ToolClass reports.
		 */
		public XmlNode createDescriptor() {
			XmlNode nd = new XmlNode("NODE");
			nd.setAttr("CLASS", "ACTOR");
			return nd;
		}

		/**
		 * getField creates the field if missing, so saving always writes field bounds and
		 * visibility.
		 */
		public XmlNode getDescriptor() {
			XmlNode d = super.getDescriptor();
			d.add("MODEL", m_shape.getName());
			d.add("FIELDX", getField().getX());
			d.add("FIELDY", getField().getY());
			d.add("FIELDW", getField().getWidth());
			d.add("FIELDH", getField().getHeight());
			// Colours are written as "auto" when the default is in use, or as an RGB int
			// otherwise.
			d.add("FIELDVISIBLE", getField().isVisible());
			// store colors
			if (isForeColorAuto())
				d.item("COLOR").item("FOREGROUND").setValue("auto");
			else
				d.item("COLOR").item("FOREGROUND").setValue(getForeColor().getRGB());
			// Automatic means the shared predefined instance, as tested by isFillColorAuto.
			if (isFillColorAuto())
				d.item("COLOR").item("BACKGROUND").setValue("auto");
			else
				d.item("COLOR").item("BACKGROUND").setValue(getFillColor().getRGB());
			return d;
		}

		/**
		 * The shape comes from MODEL by exact name; an unknown name keeps the current shape.
		 */
		public void setDescriptor(XmlNode nd) {
			super.setDescriptor(nd);
			String strModel = nd.item("MODEL").getValue();
			if (strModel.compareTo("Actor") == 0)
				setShape(new Shape.Actor());
			if (strModel.compareTo("Agent") == 0)
				setShape(new Shape.Agent());
			if (strModel.compareTo("Role") == 0)
				setShape(new Shape.Role());
			if (strModel.compareTo("Position") == 0)
				setShape(new Shape.Position());
			// A new field is built with the saved bounds but is not added to the view here;
			// evtCreated does that, since m_field is no longer null.
			m_field = new Field(this);
			m_field.setBounds(nd.item("FIELDX").getInt(), nd.item("FIELDY").getInt(), nd.item("FIELDW").getInt(), nd.item("FIELDH").getInt());
			m_field.setVisible(nd.item("FIELDVISIBLE").getBoolean(true));
			// The collapsed flag follows the saved field visibility; the collapsing mode is not
			// read.
			m_collapsed = !m_field.isVisible();
			// load colors
			if (nd.item("COLOR").item("FOREGROUND").getValue("auto").compareTo("auto") != 0)
				setForeColor(new PreferredColor(nd.item("COLOR").item("FOREGROUND").getInt(defForeColor.getRGB())));
			else
				setForeColor(defForeColor);
			// For both colours, "auto" or an absent value restores the defaults; otherwise the
			// stored int is used, with the default colour's RGB if it cannot be read.
			if (nd.item("COLOR").item("BACKGROUND").getValue("auto").compareTo("auto") != 0)
				setFillColor(new PreferredColor(nd.item("COLOR").item("BACKGROUND").getInt(defFillColor.getRGB())));
			else
				setFillColor(predefinedFillColor);
		}

		/**
		 * Counts the services owned by the field; the field must exist.
		 */
		public int getChildsCount() {
			return m_field.getOwnedNodes().size();
		}

		public int getMinimalWidth() {
			return s_initDim.width;
		}

		public int getMinimalHeight() {
			return s_initDim.height;
		}

		public GENodeShape getModel() {
			return m_shape;
		}

		/**
		 * Without data only the shape is stored; setData calls this again so the data's type ends
		 * up matching the shape.
		 */
		public void setShape(GENodeShape sh) {
			m_shape = sh;
			if (m_data == null)
				return;
			if (m_shape instanceof Shape.Actor)
				m_data.setType("Actor");
			if (m_shape instanceof Shape.Agent)
				m_data.setType("Agent");
			if (m_shape instanceof Shape.Role)
				m_data.setType("Role");
			if (m_shape instanceof Shape.Position)
				m_data.setType("Position");
		}

		public String getType() {
			return m_data.getType();
		}

		/**
		 * With resizing locked the outline is a fixed 80x80 centred in the node: a 200x120 node at
		 * (100,100) gives 80x80 at (160,120), matching paint.
		 */
		public java.awt.Shape getShape() {
			if (m_lockResizing)
				return m_shape.getShape(getX() + getWidth() / 2 - s_initDim.width / 2, getY() + getHeight() / 2 - s_initDim.height / 2, s_initDim.width, s_initDim.height);
			return m_shape.getShape(getX(), getY(), getWidth(), getHeight());
		}

		/**
		 * Gathers visible connectors on owned services whose far end lies outside this actor:
		 * another actor node, an unowned service, or a service whose owner id differs from this
		 * node's id. Connectors to this node itself, between two owned services, or ending at the
		 * service they were found on are left out.
		 */
		public ArrayList enumOutgoingConnectors() {
			ArrayList list = new ArrayList();
			ArrayList nodes = getField().getOwnedNodes();
			for (int i = 0; i < nodes.size(); i++) {
				GENode nd = (GENode) nodes.get(i);
				ArrayList relations = nd.getConnectors();
				for (int r = 0; r < relations.size(); r++) {
					GERelation.Connector rel = (GERelation.Connector) relations.get(r);
					if (!rel.isVisible())
						continue;
					GENode endg = rel.endg;
					// A connector found on nd that ends at nd points into it, so it is skipped
					// here and left to enumIncomingConnectors.
					if (endg == nd)
						continue;
					if (endg instanceof Node) {
						if (endg != this)
							list.add(rel);
					} else if (endg instanceof GEService.Node) {
						// Field.getId returns its owner node's id, so comparing ids tells services
						// of this actor from those of another.
						GEService.Node endn = (GEService.Node) endg;
						if (endn.getOwner() == null)
							list.add(rel);
						else if (endn.getOwner().getId() != this.getId())
							list.add(rel);
					}
				}
			}
			return list;
		}

		/**
		 * Mirror of enumOutgoingConnectors: visible connectors into owned services whose start
		 * lies outside this actor.
		 */
		public ArrayList enumIncomingConnectors() {
			ArrayList list = new ArrayList();
			ArrayList nodes = getField().getOwnedNodes();
			for (int i = 0; i < nodes.size(); i++) {
				GENode nd = (GENode) nodes.get(i);
				ArrayList relations = nd.getConnectors();
				for (int r = 0; r < relations.size(); r++) {
					GERelation.Connector rel = (GERelation.Connector) relations.get(r);
					if (!rel.isVisible())
						continue;
					GENode startg = rel.startg;
					if (startg == nd)
						continue;
					if (startg instanceof Node) {
						if (startg != this)
							list.add(rel);
					} else if (startg instanceof GEService.Node) {
						GEService.Node startn = (GEService.Node) startg;
						if (startn.getOwner() == null)
							list.add(rel);
						else if (startn.getOwner().getId() != this.getId())
							list.add(rel);
					}
				}
			}
			return list;
		}

		/**
		 * Outgoing connectors first, then incoming.
		 */
		public ArrayList enumConnectors() {
			ArrayList list = new ArrayList();
			list.addAll(enumOutgoingConnectors());
			list.addAll(enumIncomingConnectors());
			return list;
		}

		/**
		 * A bridge connector is detached from this actor and dropped from the list before the base
		 * class handles its removal.
		 */
		public void evtConnectorRemoved(GERelation.Connector r) {
			if (m_bridgeConnectors.contains(r)) {
				r.setActor(null);
				m_bridgeConnectors.remove(r);
			}
			super.evtConnectorRemoved(r);
		}

		/**
		 * Drops the service from the owned list; unlike Field.remove, the service's owner is left
		 * set.
		 */
		public void evtNodeRemoved(GEService.Node node) {
			m_field.getOwnedNodes().remove(node);
		}

		public ArrayList enumBridgeNodes() {
			return new ArrayList();
		}

		/**
		 * For each outgoing ternary connector ending at a non-actor, adds a locked copy starting
		 * at this node to the view and hides the original.
		 */
		protected void bridgeConnectorsToOwnedServices_old() {
			ArrayList outgoingConnectors = enumOutgoingConnectors();
			for (int r = 0; r < outgoingConnectors.size(); r++) {
				GERelation.Connector rel = (GERelation.Connector) outgoingConnectors.get(r);
				if (!(rel.getRelation() instanceof GERelation.DataModel.Ternary))
					continue;
				if (!(rel.endg instanceof GEActor.Node)) {
					GERelation.Connector bridge = new GERelation.Connector(rel);
					bridge.setStartGoal(this, false);
					bridge.lock(true);
					getView().add(bridge, GENode.class, null);
					bridge.recalcLine();
					m_bridgeConnectors.add(bridge);
					bridge.setActor(this);
					rel.setVisible(false);
				}
			}
		}

		/**
		 * Same selection as bridgeConnectorsToOwnedServices_old, but the replacement comes from
		 * deriveConnector with this node as the new start and null for the end; the original is
		 * hidden.
		 */
		protected void bridgeConnectorsToOwnedServices() {
			ArrayList outgoingConnectors = enumOutgoingConnectors();
			for (int r = 0; r < outgoingConnectors.size(); r++) {
				GERelation.Connector rel = (GERelation.Connector) outgoingConnectors.get(r);
				if (!(rel.getRelation() instanceof GERelation.DataModel.Ternary))
					continue;
				if (!(rel.endg instanceof GEActor.Node)) {
					GERelation.Connector bridge = rel.deriveConnector(this, null);
					bridge.lock(true);
					bridge.recalcLine();
					m_bridgeConnectors.add(bridge);
					bridge.setActor(this);
					rel.setVisible(false);
				}
			}
		}

		/**
		 * Adds a locked, non-draggable copy of every outgoing connector (ternary or not) from this
		 * node to its owned start service, keeping that service as a bridge node.
		 */
		protected void bridgeConnectorsToActors_old() {
			ArrayList outgoingConnectors = enumOutgoingConnectors();
			for (int r = 0; r < outgoingConnectors.size(); r++) {
				GERelation.Connector rel = (GERelation.Connector) outgoingConnectors.get(r);
				GERelation.Connector bridge = new GERelation.Connector(rel);
				bridge.setStartGoal(this, false);
				bridge.setEndGoal(rel.startg, false);
				bridge.allowDragging(false);
				bridge.lock(true);
				m_bridgeConnectors.add(bridge);
				m_bridgeNodes.add(rel.startg);
				bridge.setActor(this);
				getView().add(bridge, GENode.class, null);
				bridge.recalcLine();
			}
		}

		/**
		 * Derived version of bridgeConnectorsToActors_old: each outgoing connector yields a
		 * connector from this node to its owned start, which stays visible as a bridge node;
		 * originals are not hidden.
		 */
		protected void bridgeConnectorsToActors() {
			ArrayList outgoingConnectors = enumOutgoingConnectors();
			for (int r = 0; r < outgoingConnectors.size(); r++) {
				GERelation.Connector rel = (GERelation.Connector) outgoingConnectors.get(r);
				GERelation.Connector bridge = rel.deriveConnector(this, rel.startg);
				bridge.allowDragging(false);
				bridge.lock(true);
				m_bridgeConnectors.add(bridge);
				m_bridgeNodes.add(rel.startg);
				bridge.setActor(this);
				bridge.recalcLine();
			}
		}

		protected void bridgeConnectorsFromActors_old() {
			ArrayList incomingConnectors = enumIncomingConnectors();
			for (int r = 0; r < incomingConnectors.size(); r++) {
				GERelation.Connector rel = (GERelation.Connector) incomingConnectors.get(r);
				if (!(rel.getRelation() instanceof GERelation.DataModel.Ternary))
					continue;
				GERelation.Connector bridge = new GERelation.Connector(rel);
				bridge.setStartGoal(rel.endg, false);
				bridge.setEndGoal(this, false);
				bridge.allowDragging(false);
				bridge.lock(true);
				m_bridgeConnectors.add(bridge);
				m_bridgeNodes.add(rel.endg);
				bridge.setActor(this);
				getView().add(bridge);
				bridge.recalcLine();
			}
		}

		/**
		 * For incoming ternary connectors, derives a connector from the owned end service to this
		 * node and keeps that service visible.
		 */
		protected void bridgeConnectorsFromActors() {
			ArrayList incomingConnectors = enumIncomingConnectors();
			for (int r = 0; r < incomingConnectors.size(); r++) {
				GERelation.Connector rel = (GERelation.Connector) incomingConnectors.get(r);
				if (!(rel.getRelation() instanceof GERelation.DataModel.Ternary)) {
					continue;
				}
				// The owned end becomes the start and this node the end, so the bridge points out
				// of the service towards the actor.
				GERelation.Connector bridge = rel.deriveConnector(rel.endg, this);
				bridge.allowDragging(false);
				bridge.lock(true);
				m_bridgeConnectors.add(bridge);
				m_bridgeNodes.add(rel.endg);
				bridge.setActor(this);
				bridge.recalcLine();
			}
		}

		/**
		 * Incoming ternary connectors from non-actors: an unowned end, or a non-dependum end, gets
		 * a hidden original and a locked copy ending at this node; a dependum end gets a copy from
		 * it to this node and stays visible.
		 */
		protected void bridgeConnectorsFromOwnedServices_old() {
			ArrayList incomingConnectors = enumIncomingConnectors();
			for (int r = 0; r < incomingConnectors.size(); r++) {
				GERelation.Connector rel = (GERelation.Connector) incomingConnectors.get(r);
				if (!(rel.getRelation() instanceof GERelation.DataModel.Ternary))
					continue;
				if (!(rel.startg instanceof GEActor.Node)) {
					if (((GEService.Node) rel.endg).getOwner() == null) {
						GERelation.Connector bridge = new GERelation.Connector(rel);
						bridge.setEndGoal(this, false);
						bridge.lock(true);
						getView().add(bridge);
						bridge.recalcLine();
						m_bridgeConnectors.add(bridge);
						bridge.setActor(this);
						rel.setVisible(false);
					} else if (((GERelation.DataModel.Ternary) rel.getRelation()).getDependumId() == rel.endg.getData().getGuid()) {
						GERelation.Connector bridge = new GERelation.Connector(rel);
						bridge.setStartGoal(rel.endg, false);
						bridge.setEndGoal(this, false);
						bridge.allowDragging(false);
						bridge.lock(true);
						m_bridgeConnectors.add(bridge);
						m_bridgeNodes.add(rel.endg);
						bridge.setActor(this);
						getView().add(bridge);
						bridge.recalcLine();
					} else {
						GERelation.Connector bridge = new GERelation.Connector(rel);
						bridge.setEndGoal(this, false);
						bridge.lock(true);
						getView().add(bridge);
						bridge.recalcLine();
						m_bridgeConnectors.add(bridge);
						bridge.setActor(this);
						rel.setVisible(false);
					}
				}
			}
		}

		/**
		 * For incoming ternary connectors starting at a non-actor, bridges either from the owned
		 * dependum service to this node or, otherwise, straight into this node.
		 */
		protected void bridgeConnectorsFromOwnedServices() {
			ArrayList incomingConnectors = enumIncomingConnectors();
			for (int r = 0; r < incomingConnectors.size(); r++) {
				GERelation.Connector rel = (GERelation.Connector) incomingConnectors.get(r);
				if (!(rel.getRelation() instanceof GERelation.DataModel.Ternary))
					continue;
				if (!(rel.startg instanceof GEActor.Node)) {
					// The owned end is kept when it is the relation's dependum: it stays visible
					// as a bridge node and is linked to this node, and the original stays visible.
					if (((GEService.Node) rel.endg).getOwner() != null && ((GERelation.DataModel.Ternary) rel.getRelation()).getDependumId() == rel.endg.getData().getGuid()) {
						GERelation.Connector bridge = rel.deriveConnector(rel.endg, this);
						bridge.allowDragging(false);
						bridge.lock(true);
						m_bridgeConnectors.add(bridge);
						m_bridgeNodes.add(rel.endg);
						bridge.setActor(this);
						bridge.recalcLine();
					} else {
						// Otherwise this node replaces the end, and the original is hidden.
						GERelation.Connector bridge = rel.deriveConnector(null, this);
						bridge.lock(true);
						bridge.recalcLine();
						m_bridgeConnectors.add(bridge);
						bridge.setActor(this);
						rel.setVisible(false);
					}
				}
			}
		}

		/**
		 * Adds locked copies linking root to this node for connectors at root, provided root still
		 * shows connectors. Every visible outgoing connector is locked whether or not it is
		 * copied.
		 */
		protected void linkConnectors(GEService.Node root) {
			ArrayList outgoingConnectors = enumOutgoingConnectors();
			for (int r = 0; r < outgoingConnectors.size(); r++) {
				GERelation.Connector rel = (GERelation.Connector) outgoingConnectors.get(r);
				if (!rel.isVisible())
					continue;
				/* effectively root */
				if (rel.startg == root && rel.startg.hasVisibleConnectors()) {
					GERelation.Connector bridge = new GERelation.Connector(rel);
					bridge.setStartGoal(this, false);
					bridge.setEndGoal(rel.startg, false);
					bridge.lock(true);
					getView().add(bridge, GENode.class, null);
					bridge.recalcLine();
					m_bridgeConnectors.add(bridge);
					bridge.setActor(this);
				}
				// Locking applies to every visible outgoing connector, not only the one bridged to
				// root.
				rel.lock(true);
			}
			ArrayList incomingConnectors = enumIncomingConnectors();
			for (int r = 0; r < incomingConnectors.size(); r++) {
				GERelation.Connector rel = (GERelation.Connector) incomingConnectors.get(r);
				if (!rel.isVisible())
					continue;
				/* effectively root */
				if (rel.endg == root && rel.startg.hasVisibleConnectors()) {
					GERelation.Connector bridge = new GERelation.Connector(rel);
					bridge.setStartGoal(rel.endg, false);
					bridge.setEndGoal(this, false);
					bridge.lock(true);
					getView().add(bridge, GENode.class, null);
					bridge.recalcLine();
					m_bridgeConnectors.add(bridge);
					bridge.setData(rel.getData());
					bridge.setActor(this);
				}
			}
		}

		/**
		 * Outgoing connectors to services are replaced by locked copies from this node and hidden;
		 * incoming ones from services are replaced only when they end at root or start at an
		 * unowned service.
		 */
		protected void bypassConnectors(GEService.Node root) {
			ArrayList outgoingConnectors = enumOutgoingConnectors();
			for (int r = 0; r < outgoingConnectors.size(); r++) {
				GERelation.Connector rel = (GERelation.Connector) outgoingConnectors.get(r);
				if (rel.endg instanceof GEService.Node) {
					GERelation.Connector bridge = new GERelation.Connector(rel);
					bridge.setStartGoal(this, false);
					bridge.setEndGoal(rel.endg, false);
					bridge.lock(true);
					getView().add(bridge, GENode.class, null);
					rel.setVisible(false);
					bridge.recalcLine();
					m_bridgeConnectors.add(bridge);
					bridge.setActor(this);
					rel.lock(true);
				}
			}
			ArrayList incomingConnectors = enumIncomingConnectors();
			for (int r = 0; r < incomingConnectors.size(); r++) {
				GERelation.Connector rel = (GERelation.Connector) incomingConnectors.get(r);
				if (rel.startg instanceof GEService.Node) {
					/* effectively root */
					if (rel.endg == root) {
						GERelation.Connector bridge = new GERelation.Connector(rel);
						bridge.setStartGoal(rel.startg, false);
						bridge.setEndGoal(this, false);
						bridge.lock(true);
						getView().add(bridge, GENode.class, null);
						rel.setVisible(false);
						bridge.recalcLine();
						m_bridgeConnectors.add(bridge);
						bridge.setData(rel.getData());
						bridge.setActor(this);
					} else if (((GEService.Node) rel.startg).getOwner() == null) {
						GERelation.Connector bridge = new GERelation.Connector(rel);
						bridge.setStartGoal(rel.startg, false);
						bridge.setEndGoal(this, false);
						bridge.lock(true);
						getView().add(bridge, GENode.class, null);
						rel.setVisible(false);
						bridge.recalcLine();
						m_bridgeConnectors.add(bridge);
						bridge.setData(rel.getData());
						bridge.setActor(this);
					}
				}
			}
		}

		/**
		 * Does nothing unless node's owner compares equal to this node; each connector of node
		 * gets a locked copy joining node and this node in the same direction.
		 */
		protected void bridgeConnectors(GEService.Node node) {
			if (node.getOwner() != this)
				return;
			ArrayList relations = node.getConnectors();
			for (int i = 0; i < relations.size(); i++) {
				GERelation.Connector connector = (GERelation.Connector) relations.get(i);
				GERelation.Connector bridge = new GERelation.Connector(connector);
				// Both tests run, and the incoming test runs second, so a connector that passes
				// both ends up running from node to this node.
				if (connector.isOutgoing(node)) {
					bridge.setStartGoal(this);
					bridge.setEndGoal(node);
				}
				if (connector.isIncoming(node)) {
					bridge.setStartGoal(node);
					bridge.setEndGoal(this);
				}
				bridge.lock(true);
				getView().add(bridge, GENode.class, null);
				bridge.recalcLine();
				m_bridgeConnectors.add(bridge);
			}
		}

		/**
		 * Lets other code register a connector that expand and unlock should treat as this actor's
		 * bridge.
		 */
		public void addBridgeConnector(GERelation.Connector ctn) {
			m_bridgeConnectors.add(ctn);
		}

		protected void assignConnectors(GEService.Node node) {
			assignConnectors(node, this);
		}

		/**
		 * Copies each of node's connectors with node's end replaced by to and the other end kept,
		 * locks the copy and records it as this actor's bridge.
		 */
		protected void assignConnectors(GEService.Node node, GENode to) {
			if (node.getOwner() != this)
				return;
			ArrayList relations = node.getConnectors();
			for (int i = 0; i < relations.size(); i++) {
				GERelation.Connector connector = (GERelation.Connector) relations.get(i);
				GERelation.Connector bridge = new GERelation.Connector(connector);
				if (connector.isOutgoing(node)) {
					bridge.setStartGoal(to);
					bridge.setEndGoal(connector.endg);
				}
				if (connector.isIncoming(node)) {
					bridge.setStartGoal(connector.startg);
					bridge.setEndGoal(to);
				}
				bridge.lock(true);
				getView().add(bridge, GENode.class, null);
				bridge.recalcLine();
				m_bridgeConnectors.add(bridge);
				bridge.setActor(this);
			}
		}

		/**
		 * Visible collapsed services are expanded first so their connectors are in place, then
		 * collapse(false) hides rather than deletes.
		 */
		public void collapse() {
			ArrayList ss = m_field.getOwnedNodes();
			for (int i = 0; i < ss.size(); i++) {
				GEService.Node nd = (GEService.Node) ss.get(i);
				if (nd.isVisible() && nd.isCollapsed())
					nd.expand();
			}
			collapse(false);
		}

		public void collapse2(boolean cut) {
			m_bridgeNodes.clear();
			ArrayList outgoingConnectors = enumOutgoingConnectors();
			for (int i = 0; i < outgoingConnectors.size(); i++) {
				GERelation.Connector ctn = (GERelation.Connector) outgoingConnectors.get(i);
				if (!(ctn.getRelation() instanceof GERelation.DataModel.Ternary)) {
					/* owned node */
					/* derived connector */
					if (ctn.startg == this) {
						/* [a] ==> */
						if (ctn.endg instanceof Node) {
							/* service <== [a] trust1 [a/s] $ */
							m_bridgeNodes.add(ctn.endg);
							m_bridgeConnectors.add(ctn);
						} else if (((ctn.endg instanceof GEService.Node) && (((GEService.Node) ctn.endg).getOwner() != null)) && ((GEService.Node) ctn.endg).getOwner().getNode() == this) {
							m_bridgeNodes.add(ctn.endg);
							m_bridgeConnectors.add(ctn);
						}
					} else if (ctn.startg instanceof GEService.Node) {
						/* [s] ==> */
						if (ctn.endg == this) {
							/* service <== [a] trust1 [a/s] $ */
							m_bridgeNodes.add(ctn.endg);
							m_bridgeConnectors.add(ctn);
						}
					}
				}
			}
			ArrayList incomingConnectors = enumIncomingConnectors();
			for (int i = 0; i < incomingConnectors.size(); i++) {
				GERelation.Connector ctn = (GERelation.Connector) incomingConnectors.get(i);
			}
		}

		/**
		 * hide_roots defaults to true, so root services are hidden like the rest.
		 */
		public void collapse(boolean cut) {
			collapse(cut, true);
		}

		/**
		 * Builds replacement connectors for the boundary, hides or deletes everything else owned,
		 * then hides the field. With cut true, owned services and connectors are removed instead
		 * of hidden.
		 */
		public void collapse(boolean cut, boolean hide_roots) {
			ArrayList outgoingConnectors = enumOutgoingConnectors();
			ArrayList incomingConnectors = enumIncomingConnectors();
			// The owned list is copied because removeSelf on a service can change the field's list
			// during the loop.
			ArrayList nodes = new ArrayList(getField().getOwnedNodes());
			/* standard collapse */
			for (int i = 0; i < outgoingConnectors.size(); i++) {
				GERelation.Connector ctn = (GERelation.Connector) outgoingConnectors.get(i);
				GERelation.DataModel rel = ctn.getRelation();
				// Ternary connectors not starting at the relation's dependum get a derived
				// connector starting at this node; hidden ones are skipped.
				if (rel instanceof GERelation.DataModel.Ternary) {
					GERelation.DataModel.Ternary ter = (GERelation.DataModel.Ternary) rel;
					if (ter.getDependumId() == ctn.startg.getData().getGuid())
						continue;
					if (!ctn.isVisible())
						continue;
					// Derived connectors go into m_bridgeConnectors so the loop below leaves them
					// alone.
					GERelation.Connector der = ctn.deriveConnector(this, null);
					der.recalcLine();
					m_bridgeConnectors.add(der);
				}
			}
			for (int i = 0; i < incomingConnectors.size(); i++) {
				GERelation.Connector ctn = (GERelation.Connector) incomingConnectors.get(i);
				GERelation.DataModel rel = ctn.getRelation();
				if (rel instanceof GERelation.DataModel.Ternary) {
					if (!ctn.isVisible())
						continue;
					GERelation.DataModel.Ternary ter = (GERelation.DataModel.Ternary) rel;
					if (ter.getDependumId() == ctn.endg.getData().getGuid())
						continue;
					GERelation.Connector der = ctn.deriveConnector(null, this);
					der.recalcLine();
					m_bridgeConnectors.add(der);
				}
			}
			/* compact connectors */
			for (int i = 0; i < outgoingConnectors.size(); i++) {
				GERelation.Connector ctn = (GERelation.Connector) outgoingConnectors.get(i);
				// Second pass: ternary connectors whose owned start is the dependum get a locked
				// copy from this node to that service; the service stays visible as a bridge node,
				// and both copy and original are kept.
				if (ctn.startg == this)
					continue;
				GERelation.DataModel rel = ctn.getRelation();
				if (rel instanceof GERelation.DataModel.Ternary) {
					GERelation.DataModel.Ternary ter = (GERelation.DataModel.Ternary) rel;
					if (ter.getDependumId() != ctn.startg.getData().getGuid())
						continue;
					GERelation.Connector der = new GERelation.Connector(ctn);
					der.setStartGoal(this, false);
					der.setEndGoal(ctn.startg, false);
					der.lock(true);
					getView().add(der);
					der.recalcLine();
					m_bridgeConnectors.add(der);
					m_bridgeConnectors.add(ctn);
					m_bridgeNodes.add(ctn.startg);
				}
			}
			// Mirror for incoming connectors: a dependum end gets a locked copy from it to this
			// node.
			for (int i = 0; i < incomingConnectors.size(); i++) {
				GERelation.Connector ctn = (GERelation.Connector) incomingConnectors.get(i);
				if (ctn.endg == this)
					continue;
				GERelation.DataModel rel = ctn.getRelation();
				if (rel instanceof GERelation.DataModel.Ternary) {
					GERelation.DataModel.Ternary ter = (GERelation.DataModel.Ternary) rel;
					if (ter.getDependumId() != ctn.endg.getData().getGuid())
						continue;
					GERelation.Connector der = new GERelation.Connector(ctn);
					der.setStartGoal(ctn.endg, false);
					der.setEndGoal(this, false);
					der.lock(true);
					getView().add(der);
					der.recalcLine();
					m_bridgeConnectors.add(der);
					m_bridgeConnectors.add(ctn);
					m_bridgeNodes.add(ctn.endg);
				}
			}
			// Each owned service's connectors that were not claimed are removed or hidden, then
			// the service itself unless it is a bridge node or is spared as a root.
			for (int i = 0; i < nodes.size(); i++) {
				GENode nd = (GENode) nodes.get(i);
				// The connector list is copied because removal changes the service's own list.
				ArrayList ndrels = new ArrayList(nd.getConnectors());
				for (int r = 0; r < ndrels.size(); r++) {
					GERelation.Connector ctn = (GERelation.Connector) ndrels.get(r);
					if (!m_bridgeConnectors.contains(ctn)) {
						if (cut)
							ctn.removeSelf(false);
						else
							ctn.setVisible(false);
					}
				}
				// Keeps nd only if it is a bridge node, or if it is a root and hide_roots is
				// false: with hide_roots false, a root that is not a bridge gives (false | false),
				// so it stays.
				if (!m_bridgeNodes.contains(nd) && (!isRoot((GEService.Node) nd) | hide_roots)) {
					if (cut)
						nd.removeSelf();
					else
						nd.setVisible(false);
				}
			}
			// After a cut, bridges are unhooked and their start and end stacks emptied, so expand
			// has no earlier ends to restore them to.
			if (cut) {
				for (int j = 0; j < m_bridgeConnectors.size(); j++) {
					GERelation.Connector ctn = (GERelation.Connector) m_bridgeConnectors.get(j);
					ctn.hook(null);
					ctn.startg_stack.clear();
					ctn.endg_stack.clear();
				}
				for (int j = 0; j < m_bridgeNodes.size(); j++) {
					GEService.Node srv = (GEService.Node) m_bridgeNodes.get(j);
				}
			}
			// Both lists are emptied here, so nothing stays tracked after a collapse.
			m_bridgeConnectors.clear();
			m_bridgeNodes.clear();
			if (cut) {
				for (int j = 0; j < getView().getComponentCount(); j++) {
					GEObject o = (GEObject) getView().getComponent(j);
				}
			}
			// The offset is saved before hiding so expand can put the field back in the same place
			// relative to the node.
			m_deltaField.x = m_field.getX() - getX();
			m_deltaField.y = m_field.getY() - getY();
			m_field.setVisible(false);
			// m_collapsing_mode is not changed here; expand resets it to 0.
			m_collapsed = true;
		}

		/**
		 * Builds all four kinds of bridge first, then hides or removes the owned connectors that
		 * are neither bridges nor boundary connectors; connectors starting at this node instead
		 * mark their end as a bridge node.
		 */
		public void collapse_old(boolean cut) {
			m_bridgeNodes.clear();
			bridgeConnectorsToOwnedServices();
			bridgeConnectorsFromOwnedServices();
			bridgeConnectorsToActors();
			bridgeConnectorsFromActors();
			ArrayList outgoingConnectors = enumOutgoingConnectors();
			ArrayList incomingConnectors = enumIncomingConnectors();
			ArrayList nodes = getField().getOwnedNodes();
			for (int i = 0; i < nodes.size(); i++) {
				GENode nd = (GENode) nodes.get(i);
				ArrayList ndrels = nd.getConnectors();
				for (int r = 0; r < ndrels.size(); r++) {
					GERelation.Connector ctn = (GERelation.Connector) ndrels.get(r);
					if (!m_bridgeConnectors.contains(ctn) && !incomingConnectors.contains(ctn) && !outgoingConnectors.contains(ctn)) {
						if (ctn.startg != this) {
							if (cut)
								ctn.removeSelf();
							else
								ctn.setVisible(false);
						} else
							m_bridgeNodes.add(ctn.endg);
					}
				}
				if (!m_bridgeNodes.contains(nd)) {
					if (cut)
						nd.removeSelf();
					else
						nd.setVisible(false, true);
				}
			}
			m_deltaField.x = m_field.getX() - getX();
			m_deltaField.y = m_field.getY() - getY();
			m_field.setVisible(false);
			m_collapsed = true;
		}

		/**
		 * Shows the field, removes every bridge connector, shows owned services and stored roots,
		 * re-collapses visible services that report collapsed, then clears the root set and resets
		 * state.
		 */
		public void expand_old() {
			if (m_field == null) {
				m_field = new Field(this);
				getView().add(m_field, GEArc.class, GEMetaObject.class);
				m_field.setSize(new Dimension(getWidth() * 3, getHeight() * 3));
			}
			if (!m_field.isVisible()) {
				m_field.setLocation(getX() + m_deltaField.x, getY() + m_deltaField.y);
				m_field.setVisible(true);
			}
			// Each removal is expected to drop the connector from m_bridgeConnectors through
			// evtConnectorRemoved, which is what ends this loop.
			while (m_bridgeConnectors.size() > 0) {
				GERelation.Connector ctn = (GERelation.Connector) m_bridgeConnectors.get(0);
				ctn.setActor(null);
				ctn.removeSelf(false);
			}
			ArrayList owned_nodes = getField().getOwnedNodes();
			for (int i = 0; i < owned_nodes.size(); i++) {
				GENode node = (GENode) owned_nodes.get(i);
				node.setVisible(true, true);
			}
			Iterator it = m_root.iterator();
			while (it.hasNext()) {
				GEService.Node root = (GEService.Node) it.next();
				root.setVisible(true, true);
			}
			m_bridgeNodes.clear();
			m_bridgeConnectors.clear();
			for (int i = 0; i < owned_nodes.size(); i++) {
				GENode node = (GENode) owned_nodes.get(i);
				if (!(node instanceof GEService.Node))
					continue;
				if (!node.isVisible())
					continue;
				if (((GEService.Node) node).isCollapsed())
					((GEService.Node) node).collapse();
			}
			m_root.clear();
			m_collapsed = false;
			m_collapsing_mode = 0;
			getView().repaint();
			GEApp.getFrame().automaticRetargeting();
		}

		/**
		 * An actor node counts as inner only if it is this node; anything else only if the field
		 * owns it.
		 */
		boolean isInner(GENode node) {
			if (node instanceof Node)
				return node == this;
			return getField().getOwnedNodes().contains(node);
		}

		/**
		 * A connector is inner only when both its ends are inner.
		 */
		boolean isInner(GERelation.Connector ctn) {
			return isInner(ctn.startg) && isInner(ctn.endg);
		}

		/**
		 * Reverses collapse and compact: shows the field, returns the roots, removes the direct
		 * ternary links between this node and its services, shows the services and their
		 * connectors, then rewinds derived connectors to their original ends.
		 */
		public void expand() {
			ArrayList tlist = new ArrayList();
			if (m_field == null) {
				m_field = new Field(this);
				getView().add(m_field, GEArc.class, GEMetaObject.class);
				// A new field is three times the node's size: an 80x80 node gets 240x240.
				m_field.setSize(new Dimension(getWidth() * 3, getHeight() * 3));
			}
			if (!m_field.isVisible()) {
				m_field.setLocation(getX() + m_deltaField.x, getY() + m_deltaField.y);
				m_field.setVisible(true);
			}
			// Adding a root back to the field also sets its owner again.
			Iterator it = m_root.iterator();
			while (it.hasNext())
				getField().add((GEService.Node) it.next());
			// compact ternary arcs
			ArrayList owned_nodes = getField().getOwnedNodes();
			// Finds ternary connectors joining this node directly with one of its own services.
			for (int i = 0; i < m_connectors.size(); i++) {
				GERelation.Connector ctn = (GERelation.Connector) m_connectors.get(i);
				if (!(ctn.getData() instanceof GERelation.DataModel.Ternary)) {
					continue;
				}
				if (ctn.startg == this) {
					if (owned_nodes.contains(ctn.endg)) {
						tlist.add(ctn);
					}
				} else if (ctn.endg == this) {
					if (owned_nodes.contains(ctn.startg)) {
						tlist.add(ctn);
					}
				}
			}
			// They are removed only after the scan, so the scan over m_connectors ends before
			// anything is removed.
			for (int i = 0; i < tlist.size(); i++) {
				((GERelation.Connector) tlist.get(i)).removeSelf(false);
			}
			tlist.clear();
			for (int i = 0; i < owned_nodes.size(); i++) {
				GENode node = (GENode) owned_nodes.get(i);
				node.setVisible(true);
			}
			for (int i = 0; i < owned_nodes.size(); i++) {
				GENode node = (GENode) owned_nodes.get(i);
				ArrayList connectors = node.getConnectors();
				for (int r = 0; r < connectors.size(); r++) {
					GERelation.Connector con = (GERelation.Connector) connectors.get(r);
					con.recalcLine();
					// Non-ternary connectors come back only when both ends are visible; ternary
					// ones only when neither end is an actor node and both services have the same
					// owner, including both having none.
					if (!(con.getRelation() instanceof GERelation.DataModel.Ternary)) {
						if (con.startg.isVisible() && con.endg.isVisible())
							con.setVisible(true);
					} else {
						if (((con.startg instanceof Node) || (con.endg instanceof Node)))
							continue;
						if (((GEService.Node) con.startg).getOwner() == ((GEService.Node) con.endg).getOwner())
							con.setVisible(true);
					}
				}
			}
			// from b-arcs to origin arcs
			ArrayList connectors = new ArrayList(m_connectors);
			// Walks a copy, since restoring a base connector removes the derived one.
			for (int i = 0; i < connectors.size(); i++) {
				GERelation.Connector ctn = (GERelation.Connector) connectors.get(i);
				if (ctn.m_base_rel == null)
					continue;
				// m_base_rel holds the original ends; when its head start is still this node,
				// continue skips both the end check and the restore test for this connector.
				if (ctn.startg == this) {
					if (ctn.m_base_rel.headStartg() == this)
						continue;
					ctn.lock(false);
					ctn.setStartGoal(ctn.m_base_rel.popStartg(), false);
					ctn.lock(true);
				}
				if (ctn.endg == this) {
					if (ctn.m_base_rel.headEndg() == this)
						continue;
					ctn.lock(false);
					ctn.setEndGoal(ctn.m_base_rel.popEndg(), false);
					ctn.lock(true);
				}
				// Once both ends equal the base's ends, the derived connector is unhooked and
				// removed, and the base is shown again.
				if ((ctn.startg == ctn.m_base_rel.startg) && (ctn.endg == ctn.m_base_rel.endg)) {
					GERelation.Connector base_ctn = ctn.m_base_rel;
					ctn.hook(null);
					base_ctn.setVisible(true);
					base_ctn.recalcLine();
					ctn.removeSelf(false);
					continue;
				}
				ctn.recalcLine();
			}
			m_bridgeNodes.clear();
			m_bridgeConnectors.clear();
			for (int i = 0; i < owned_nodes.size(); i++) {
				GENode node = (GENode) owned_nodes.get(i);
				if (!(node instanceof GEService.Node))
					continue;
				if (!node.isVisible())
					continue;
			}
			// Roots were put back above, so the set is emptied; the state returns to expanded in
			// mode 0.
			m_root.clear();
			m_collapsed = false;
			m_collapsing_mode = 0;
			getView().repaint();
			GEApp.getFrame().automaticRetargeting();
		}

		/**
		 * True when the connector ends at this node or at a service this actor's field owns; its
		 * start is not examined, so a connector between two owned services counts as incoming.
		 */
		boolean isIncoming(GERelation.Connector ctn) {
			if (ctn.endg == this)
				return true;
			if (ctn.endg instanceof Node)
				return false;
			GEService.Node node = (GEService.Node) ctn.endg;
			if (node.getOwner() == null)
				return false;
			if (node.getOwner().getNode() == this)
				return true;
			return false;
		}

		/**
		 * True when the connector starts at this node, or starts at an owned service and ends
		 * outside: at any actor node, an unowned service or another actor's service. A connector
		 * between two owned services is not outgoing.
		 */
		boolean isOutgoing(GERelation.Connector ctn) {
			if (ctn.startg == this)
				return true;
			if (ctn.startg instanceof Node)
				return false;
			GEService.Node node = (GEService.Node) ctn.startg;
			if (node.getOwner() == null)
				return false;
			if (node.getOwner().getNode() != this)
				return false;
			// ctn.startg belongs to [this]
			if (ctn.endg instanceof Node)
				return true;
			node = (GEService.Node) ctn.endg;
			if (node.getOwner() == null)
				return true;
			if (node.getOwner().getNode() == this)
				return false;
			return true;
		}

		void linkService_old(GEService.Node service, GERelation.Connector ctn) {
			GERelation.Connector bridge = new GERelation.Connector(ctn);
			if (ctn.startg == service) {
				// service <== bridge <== [actor]
				bridge.setStartGoal(this, false);
				bridge.setEndGoal(ctn.startg, false);
			} else {
				bridge.setStartGoal(ctn.endg, false);
				bridge.setEndGoal(this, false);
			}
			bridge.lock(true);
			getView().add(bridge, GENode.class, null);
			bridge.recalcLine();
			m_bridgeConnectors.add(bridge);
			m_bridgeNodes.add(service);
			bridge.setActor(this);
			ctn.lock(true);
		}

		/**
		 * Adds a locked copy joining this node and service in the connector's direction, keeps
		 * service visible as a bridge node and locks the original, which stays visible.
		 */
		void linkService(GEService.Node service, GERelation.Connector ctn) {
			GERelation.Connector bridge = new GERelation.Connector(ctn);
			if (ctn.startg == service) {
				// service <== bridge <== [actor]
				bridge.setStartGoal(this, false);
				bridge.setEndGoal(ctn.startg, false);
			} else {
				bridge.setStartGoal(ctn.endg, false);
				bridge.setEndGoal(this, false);
			}
			bridge.lock(true);
			getView().add(bridge, GENode.class, null);
			bridge.recalcLine();
			m_bridgeConnectors.add(bridge);
			m_bridgeNodes.add(service);
			bridge.setActor(this);
			ctn.lock(true);
		}

		void bypassService_old(GEService.Node service, GERelation.Connector ctn) {
			GERelation.Connector bridge = new GERelation.Connector(ctn);
			if (ctn.startg == service) {
				// [actor] <== bridge <== [service] <== $
				bridge.setStartGoal(this, false);
				bridge.setEndGoal(ctn.endg, false);
			} else {
				// [service] <== bridge <== [actor]
				bridge.setStartGoal(ctn.startg, false);
				bridge.setEndGoal(this, false);
			}
			bridge.lock(true);
			getView().add(bridge, GENode.class, null);
			ctn.setVisible(false);
			bridge.recalcLine();
			m_bridgeConnectors.add(bridge);
			bridge.setActor(this);
			ctn.lock(true);
		}

		/**
		 * Replaces the service's end with this node through deriveConnector: this becomes the
		 * start when service is the start, the end otherwise.
		 */
		void bypassService(GEService.Node service, GERelation.Connector ctn) {
			GERelation.Connector bridge;
			if (ctn.startg == service) {
				// [actor] <== bridge <== [service] <== $
				bridge = ctn.deriveConnector(this, null);
			} else {
				// [service] <== bridge <== [actor]
				bridge = ctn.deriveConnector(null, this);
			}
			bridge.recalcLine();
			m_bridgeConnectors.add(bridge);
			bridge.setActor(this);
		}

		/**
		 * Hides the connector and claims it as a bridge so later steps leave it alone; it is
		 * locked but not removed.
		 */
		void cutService(GEService.Node service, GERelation.Connector ctn) {
			/* contribution, postype, support */
			ctn.setVisible(false);
			/* bridge */
			m_bridgeConnectors.add(ctn);
			ctn.lock(true);
		}

		public void compact() {
			compact(false);
		}

		/**
		 * Collapses to mode 1, keeping root services visible outside the field and routing
		 * boundary connectors through linkService, bypassService or cutService. Cases without an
		 * action leave the connector as it is.
		 */
		public void compact(boolean cut) {
			// Roots are computed once, before anything changes, so later hiding does not alter the
			// classification.
			Set roots = findRootNode();
			ArrayList connectors = enumConnectors();
			int i;
			for (i = 0; i < connectors.size(); i++) {
				GERelation.Connector ctn = (GERelation.Connector) connectors.get(i);
				// Non-ternary incoming connectors are skipped, so every incoming case below
				// handles ternary relations only.
				if (isIncoming(ctn)) {
					if (!(ctn.getRelation() instanceof GERelation.DataModel.Ternary)) {
						/* contribution, postype, support */
						continue;
					}
					// A dependum service that is not a root is cut off: its connector is hidden
					// and claimed.
					if (!roots.contains(ctn.endg) && (((GERelation.DataModel.Ternary) ctn.getRelation()).getDependumId() == ctn.endg.getData().getGuid())) {
						/*
						 * disconnect service because it is not root
						 */
						cutService((GEService.Node) ctn.endg, ctn);
						continue;
					}
					// Connectors ending at this node are left alone. Into a root service, a
					// connector from an actor is linked; from an unowned service it is bypassed;
					// from another actor's service it is linked.
					if (ctn.endg == this) {
						/* <== [this] */
						if (ctn.startg == null) {
						} else if (ctn.startg instanceof Node) {
							/* this <=== [actor] */
						} else if (ctn.startg instanceof GEService.Node) {
							/* this <=== service */
							GEService.Node service = (GEService.Node) ctn.startg;
							if (service.getOwner() == null) {
								/*
								 * independed service
								 */
							} else if (service.getOwner() == this) {
								/*
								 * [actor] <== [service] <== $
								 */
							} else {
								/*
								 * [this] <== service <== [actor2]
								 */
							}
						}
					} else if (roots.contains(ctn.endg)) {
						/* <== [service] <== */
						if (ctn.startg == null) {
						} else if (ctn.startg instanceof Node) {
							/* [seservice] <== [actor] */
							if (ctn.getRelation() instanceof GERelation.DataModel.Ternary)
								linkService((GEService.Node) ctn.endg, ctn);
							else
								/* contribution, postype, support */
								cutService((GEService.Node) ctn.endg, ctn);
						} else if (ctn.startg instanceof GEService.Node) {
							/* [service1] <== [service2] <== */
							GEService.Node service = (GEService.Node) ctn.startg;
							if (service.getOwner() == null) {
								/*
								 * independed service
								 */
								bypassService((GEService.Node) ctn.endg, ctn);
							} else if (service.getOwner() == this) {
								/*
								 * [actor] <== service1 <== [service2]
								 */
							} else {
								/*
								 * [actor1] <== service1 <== service2
								 */
								linkService((GEService.Node) ctn.endg, ctn);
							}
						}
					} else {
						/* <== [actor] or <== [service] <== ... <== [actor] */
						if (roots.contains(ctn.endg)) {
							/* <== [service] <== */
						} else if (ctn.startg == null) {
						} else if (ctn.startg instanceof Node) {
							// Into a non-root service, a connector from an actor is cut if it is
							// already locked and linked otherwise.
							if (ctn.isLocked())
								/* locked connector was not handle */
								cutService((GEService.Node) ctn.endg, ctn);
							else if (ctn.getRelation() instanceof GERelation.DataModel.Ternary)
								/* [seservice] <== [actor] */
								linkService((GEService.Node) ctn.endg, ctn);
							else
								/* contribution, postype, support */
								cutService((GEService.Node) ctn.endg, ctn);
						} else if (ctn.startg instanceof GEService.Node) {
							GEService.Node service = (GEService.Node) ctn.startg;
							// From a service into a non-root owned service: unowned start is
							// bypassed, another owner's service is cut, own services are left.
							if (service.getOwner() == null) {
								/*
								 * independed service
								 */
								bypassService((GEService.Node) ctn.endg, ctn);
							} else if (service.getOwner() == this) {
								/*
								 * [service1] <== service1 <== $
								 */
							} else {
								/*
								 * [actor2] <== service1 <== [actorss1]
								 */
								cutService((GEService.Node) ctn.endg, ctn);
							}
						}
					}
				}
				// isOutgoing is tested separately, so a connector could be handled by both
				// branches.
				if (isOutgoing(ctn)) {
					if (ctn.getRelation() instanceof GERelation.DataModel.Ternary) {
						// process pointing out ternary arcs:
						if (!roots.contains(ctn.startg) && ((GERelation.DataModel.Ternary) ctn.getRelation()).getDependumId() == ctn.startg.getData().getGuid()) {
							// As for incoming, a non-root dependum start is cut.
							cutService((GEService.Node) ctn.startg, ctn);
						} else if (ctn.startg == this) {
							/* [this] ==> */
							if (ctn.endg == null) {
							} else if (ctn.endg instanceof Node) {
								/* [this] ==> [actor2] */
							} else if (ctn.endg instanceof GEService.Node) {
								/* [this] ==> service2 */
								GEService.Node service = (GEService.Node) ctn.endg;
								if (service.getOwner() == null) {
									/*
									 * independed service
									 */
								} else if (service.getOwner() == this) {
									/*
									 * [this] ==> service1 ==>
									 * service2
									 */
								} else {
									/*
									 * [this] ==> service1 ==> [actor2]
									 */
								}
							}
						} else if (roots.contains(ctn.startg)) {
							// From a root service: a connector to an actor is linked, and one to
							// an unowned service or another actor's service is bypassed.
							if (ctn.endg == null) {
								/* [actor2] <== ... <== service2 ==> */
							} else if (ctn.endg instanceof Node) {
								/* [service2] ==> [actor2] */
								linkService((GEService.Node) ctn.startg, ctn);
							} else if (ctn.endg instanceof GEService.Node) {
								/* [actor2] <== ... <== service1 ==> */
								GEService.Node service = (GEService.Node) ctn.endg;
								if (service.getOwner() == null) {
									/*
									 * independed service
									 */
									bypassService((GEService.Node) ctn.startg, ctn);
								} else if (service.getOwner() == this) {
									/*
									 * service1 ==> [this]
									 */
								} else {
									/*
									 * [actorS1] ==> service1 ==>
									 * [actor2]
									 */
									bypassService((GEService.Node) ctn.startg, ctn);
								}
							}
						} else if (ctn.endg == null) {
						} else if (ctn.endg instanceof Node) {
							/* [serviceE] ==> [actor2] */
							cutService((GEService.Node) ctn.startg, ctn);
						} else if (ctn.endg instanceof GEService.Node) {
							/* service1 ==> service2 */
							GEService.Node service = (GEService.Node) ctn.endg;
							// From a non-root, non-dependum service: a connector to an actor is
							// cut, and one to an unowned or foreign service is bypassed.
							if (service.getOwner() == null) {
								/*
								 * independed service
								 */
								bypassService((GEService.Node) ctn.startg, ctn);
							} else if (service.getOwner() == this) {
								/*
								 * [actor1] ==> service1 ==>
								 * service2
								 */
							} else {
								/*
								 * [actor1] ==> service1 ==>
								 * [actor2]
								 */
								bypassService((GEService.Node) ctn.startg, ctn);
							}
						}
					}
				}
			}
			// Connectors between services of the same owner are hidden, or removed on cut.
			removeInnerConnectors(cut);
			i = 0;
			ArrayList owned_nodes = getOwnedNodes();
			ArrayList root_list = new ArrayList();
			// Services that are neither roots nor bridge nodes are hidden, or removed on cut;
			// roots are gathered so they can be moved out after the loop, which leaves the list
			// being walked unchanged.
			while (i < owned_nodes.size()) {
				GEService.Node node = (GEService.Node) owned_nodes.get(i);
				if (!roots.contains(node)) {
					if (!m_bridgeNodes.contains(node)) {
						if (cut) {
							// the removed node leaves the owned list, so the index stays
							node.removeSelf();
							continue;
						}
						node.setVisible(false, true);
					}
				} else
					root_list.add(node);
				i++;
			}
			// Roots leave the field, clearing their owner, so they stay visible while it is
			// hidden; m_root keeps them for expand.
			for (int n = 0; n < root_list.size(); n++) {
				getField().remove((GEService.Node) root_list.get(n));
				m_root.add(root_list.get(n));
			}
			m_deltaField.x = m_field.getX() - getX();
			m_deltaField.y = m_field.getY() - getY();
			m_field.setVisible(false);
			m_collapsed = true;
			// Mode 1 marks compacted, so isCompacted turns true and isCollapsed false.
			m_collapsing_mode = 1;
			// All connectors in the workspace are unlocked again, including those locked by link
			// and cut above.
			ArrayList allConnectors = GEApp.getWorkspace().enumObjects(GERelation.Connector.class);
			for (int j = 0; j < allConnectors.size(); j++) {
				GERelation.Connector ctn = (GERelation.Connector) allConnectors.get(j);
				ctn.lock(false);
			}
			// Without cut, both lists survive so expand or unlock can still find the bridges.
			if (cut) {
				m_bridgeNodes.clear();
				m_bridgeConnectors.clear();
			}
		}

		/**
		 * The owned list shrinks as nodes are removed, so it is walked from its end.
		 */
		void cutLeafNodes() {
			// Non-root services are removed with removeSelf(true), then connectors between the
			// remaining services are removed.
			Set roots = findRootNode();
			for (int n = getOwnedNodes().size() - 1; n >= 0; n--) {
				if (!roots.contains(getOwnedNodes().get(n)))
					((GEService.Node) getOwnedNodes().get(n)).removeSelf(true);
			}
			removeInnerConnectors(true);
		}

		/**
		 * Hides or removes connectors whose two ends are services with the same non-null owner;
		 * connectors touching an actor node or an unowned service are kept.
		 */
		void removeInnerConnectors(boolean cut) {
			for (int i = 0; i < getOwnedNodes().size(); i++) {
				GEService.Node node = (GEService.Node) getOwnedNodes().get(i);
				ArrayList connectors = node.getConnectors();
				for (int c = 0; c < connectors.size(); c++) {
					GERelation.Connector ctn = (GERelation.Connector) connectors.get(c);
					if (ctn.startg instanceof Node)
						continue;
					if (ctn.endg instanceof Node)
						continue;
					if (((GEService.Node) ctn.startg).getOwner() == null)
						continue;
					if (((GEService.Node) ctn.endg).getOwner() == null)
						continue;
					if (((GEService.Node) ctn.startg).getOwner() == ((GEService.Node) ctn.endg).getOwner()) {
						if (cut)
							ctn.removeSelf();
						else
							ctn.setVisible(false);
						continue;
					}
				}
			}
		}

		/**
		 * Compact is undone by expand, which also handles the roots held in m_root.
		 */
		public void uncompact() {
			expand();
		}

		/**
		 * Unlocks every tracked bridge, detaches it from this actor and forgets it; the connectors
		 * themselves stay.
		 */
		public void unlock() {
			for (int i = 0; i < m_bridgeConnectors.size(); i++) {
				GERelation.Connector ctn = (GERelation.Connector) m_bridgeConnectors.get(i);
				ctn.lock(false);
				ctn.setActor(null);
			}
			m_bridgeConnectors.clear();
		}

		public void addFilter(ModelFilter mf, boolean b) {
			getActor().addFilter(mf, b);
		}

		/**
		 * Root only if the service's own flag allows it and the structure does too.
		 */
		boolean isRoot(GEService.Node node) {
			if (!node.isPotentiallyRoot())
				return false;
			return isPotentiallyRoot(node);
		}

		/**
		 * Structurally a root unless the service starts a Contribution or Composition connector
		 * ending at a service with the same owner: if A contributes to B in one field, A is not a
		 * root, and B still is if it feeds no sibling.
		 */
		boolean isPotentiallyRoot(GEService.Node node) {
			ArrayList connectors = node.getConnectors();
			for (int i = 0; i < connectors.size(); i++) {
				GERelation.Connector ctn = (GERelation.Connector) connectors.get(i);
				if (ctn.getRelation() instanceof GERelation.DataModel.Contribution | ctn.getRelation() instanceof GERelation.DataModel.Composition) {
					if (ctn.startg != node)
						continue;
					if (!(ctn.endg instanceof GEService.Node))
						continue;
					if (((GEService.Node) ctn.endg).getOwner() != node.getOwner())
						continue;
					return false;
				}
			}
			return true;
		}

		/**
		 * A YES policy always gives true; otherwise any connector of any relation type from the
		 * service to a sibling service gives false.
		 */
		boolean hasRootState(GEService.Node node) {
			if (node.getRootPolicy() == TriState.YES)
				return true;
			ArrayList connectors = node.getConnectors();
			for (int i = 0; i < connectors.size(); i++) {
				GERelation.Connector ctn = (GERelation.Connector) connectors.get(i);
				if (ctn.startg != node)
					continue;
				if (!(ctn.endg instanceof GEService.Node))
					continue;
				if (((GEService.Node) ctn.endg).getOwner() != node.getOwner())
					continue;
				return false;
			}
			return true;
		}

		/**
		 * Policy 0 uses the structure, 1 keeps services whose policy is not NO, 2 keeps those
		 * whose policy is not YES; any other value yields an empty list.
		 */
		protected ArrayList findRootNodes(int policy) {
			GEService.Node node;
			ArrayList nodes = getOwnedNodes();
			ArrayList roots = new ArrayList();
			for (int i = 0; i < nodes.size(); i++) {
				node = (GEService.Node) nodes.get(i);
				switch (policy) {
					case 0:
						if (isPotentiallyRoot(node))
							roots.add(node);
						break;
					case 1:
						if (node.getRootPolicy() != TriState.NO)
							roots.add(node);
						break;
					case 2:
						if (node.getRootPolicy() != TriState.YES)
							roots.add(node);
						break;
					default:
						continue;
				}
			}
			return roots;
		}

		/**
		 * Like findRootNodes, except policy 0 selects services whose policy is AUTO instead of
		 * testing the structure.
		 */
		protected ArrayList findNodes(int policy) {
			GEService.Node node;
			ArrayList nodes = getOwnedNodes();
			ArrayList roots = new ArrayList();
			for (int i = 0; i < nodes.size(); i++) {
				node = (GEService.Node) nodes.get(i);
				switch (policy) {
					case 0:
						if (node.getRootPolicy() == TriState.AUTO)
							roots.add(node);
						break;
					case 1:
						if (node.getRootPolicy() != TriState.NO)
							roots.add(node);
						break;
					case 2:
						if (node.getRootPolicy() != TriState.YES)
							roots.add(node);
						break;
					default:
						continue;
				}
			}
			return roots;
		}

		protected ArrayList findEffectivelyRootNodes() {
			GEService.Node node;
			ArrayList nodes = getOwnedNodes();
			ArrayList roots = new ArrayList();
			for (int i = 0; i < nodes.size(); i++) {
				node = (GEService.Node) nodes.get(i);
				if (isRoot(node))
					roots.add(node);
			}
			return roots;
		}

		protected ArrayList findPotentiallyRootNodes() {
			GEService.Node node;
			ArrayList nodes = getOwnedNodes();
			ArrayList roots = new ArrayList();
			for (int i = 0; i < nodes.size(); i++) {
				node = (GEService.Node) nodes.get(i);
				if (isPotentiallyRoot(node))
					roots.add(node);
			}
			return roots;
		}

		/**
		 * A structural root is kept unless its policy is NO; any other service only if its policy
		 * is YES. So YES always counts, NO never does, and AUTO follows the structure.
		 */
		protected Set findRootNode() {
			GEService.Node node;
			ArrayList nodes = getOwnedNodes();
			Set roots = new HashSet();
			for (int i = 0; i < nodes.size(); i++) {
				node = (GEService.Node) nodes.get(i);
				if (isPotentiallyRoot(node)) {
					if (node.getRootPolicy() != TriState.NO)
						roots.add(node);
					continue;
				}
				if (node.getRootPolicy() == TriState.YES)
					roots.add(node);
			}
			return roots;
		}

		/**
		 * Set of services passing isRoot, that is, flag plus structure.
		 */
		protected Set findRootNode3() {
			GEService.Node node;
			ArrayList nodes = getOwnedNodes();
			Set roots = new HashSet();
			for (int i = 0; i < nodes.size(); i++) {
				node = (GEService.Node) nodes.get(i);
				if (isRoot(node))
					roots.add(node);
			}
			return roots;
		}

		/**
		 * First owned service that is not a composer, or null if there is none.
		 */
		protected GEService.Node findRootNode2() {
			GEService.Node node;
			ArrayList nodes = getOwnedNodes();
			for (int i = 0; i < nodes.size(); i++) {
				node = (GEService.Node) nodes.get(i);
				if (node.isComposer())
					continue;
				return node;
			}
			return null;
		}

		/**
		 * True when the service starts a connector to anything outside this actor: another actor
		 * node, an unowned service or another actor's service. Connectors into this node itself
		 * are ignored.
		 */
		boolean hasOutgoingConnectors(GEService.Node node) {
			ArrayList connectors = node.enumOutgoingConnectors();
			for (int i = 0; i < connectors.size(); i++) {
				GERelation.Connector ctn = (GERelation.Connector) connectors.get(i);
				if (ctn.startg != node)
					continue;
				if (ctn.endg == this)
					continue;
				if (ctn.endg instanceof Node)
					return true;
				if (((GEService.Node) ctn.endg).getOwner() == null)
					return true;
				if (((GEService.Node) ctn.endg).getOwner().getNode() != this)
					return true;
			}
			return false;
		}

		/**
		 * Mirror of hasOutgoingConnectors for connectors ending at the service.
		 */
		boolean hasIncomingConnectors(GEService.Node node) {
			ArrayList connectors = node.enumIncomingConnectors();
			for (int i = 0; i < connectors.size(); i++) {
				GERelation.Connector ctn = (GERelation.Connector) connectors.get(i);
				if (ctn.endg != node)
					continue;
				if (ctn.startg == this)
					continue;
				if (ctn.startg instanceof Node)
					return true;
				if (((GEService.Node) ctn.startg).getOwner() == null)
					return true;
				if (((GEService.Node) ctn.startg).getOwner().getNode() != this)
					return true;
			}
			return false;
		}

		protected boolean pointsOut(GEService.Node node) {
			// services
			GEService.Node service;
			// relations
			GERelation.Connector ctn;
			ArrayList relations = node.enumOutgoingConnectors();
			for (int i = 0; i < relations.size(); i++) {
				ctn = (GERelation.Connector) relations.get(i);
				if (ctn.endg instanceof Node)
					// [actor]
					continue;
				service = (GEService.Node) ctn.endg;
				if (node.getOwner() == this)
					// [aservice] ==> aservice (enclosing service)
					return false;
			}
			return true;
		}

		protected boolean pointsIn(GEService.Node node) {
			// services
			GEService.Node service;
			// relations
			GERelation.Connector ctn;
			ArrayList relations = node.enumOutgoingConnectors();
			for (int i = 0; i < relations.size(); i++) {
				ctn = (GERelation.Connector) relations.get(i);
				if (ctn.endg instanceof Node)
					// [actor]
					continue;
				service = (GEService.Node) ctn.endg;
				if (node.getOwner() == this)
					// [aservice] ==> aservice (enclosing service)
					return true;
			}
			return false;
		}

		/**
		 * Unlike getField, this does not create the field, so the field must already exist.
		 */
		public ArrayList getOwnedNodes() {
			return m_field.getOwnedNodes();
		}

		/**
		 * While bridges exist, this node stands in as the connector's start.
		 */
		public GENode findStartNode(GERelation.Connector r) {
			if (m_bridgeConnectors.size() < 1) {
				return r.startg;
			}
			return this;
		}

		/**
		 * A compacted node is not collapsed under isCollapsed, so toggling it calls collapse.
		 */
		public void toggleExpanded() {
			if (isCollapsed())
				expand();
			else
				collapse();
		}

		/**
		 * True only for a standard collapse: m_collapsed set with mode 0.
		 */
		public boolean isCollapsed() {
			return m_collapsed && (m_collapsing_mode == 0);
		}

		/**
		 * True for both collapsed and compacted.
		 */
		public boolean isClosed() {
			return m_collapsed;
		}

		public void toggleCompacted() {
			if (isCompacted())
				uncompact();
			else
				compact();
		}

		/**
		 * True for m_collapsed with mode 1, as set by compact.
		 */
		public boolean isCompacted() {
			return m_collapsed && (m_collapsing_mode == 1);
		}

		public String getCaption() {
			return m_data.getCaption();
		}

		/**
		 * A missing field is created over the node at three times its size and hidden while the
		 * node is collapsed, which a new node starts as.
		 */
		public void evtCreated() {
			if (m_field == null) {
				m_field = new Field(this);
				m_field.setBounds(getX(), getY(), getWidth() * 3, getHeight() * 3);
				if (isCollapsed())
					m_field.setVisible(false);
			}
			// The field goes in at index count-2 of the view rather than being appended, so the
			// view must already hold at least two components.
			getView().add(m_field, getView().getComponentCount() - 2);
		}

		/**
		 * While the field is visible, a move that would leave the node entirely outside the field
		 * is refused: with the field at (0,0,240,240), a move of an 80x80 node to (300,300) is
		 * ignored.
		 */
		public void move(int nx, int ny) {
			if (m_field != null) {
				if (m_field.isVisible()) {
					if (!m_field.getBounds().intersects(nx, ny, getWidth(), getHeight()))
						return;
				}
			}
			super.move(nx, ny);
		}

		void evtUnselected() {
			super.evtUnselected();
			m_handles.clear();
		}

		/**
		 * Filtered nodes paint nothing.
		 */
		public void paint(Graphics g) {
			if (isFiltered())
				return;
			// Locked resizing draws a fixed 80x80 box centred in the component.
			if (m_lockResizing)
				draw((Graphics2D) g, getWidth() / 2 - s_initDim.width / 2, getHeight() / 2 - s_initDim.height / 2, s_initDim.width, s_initDim.height);
			else
				draw((Graphics2D) g, 0, 0, getWidth(), getHeight());
		}

		private void draw(Graphics2D g, Rectangle r) {
			g.setColor(getForeColor());
			m_shape.draw(g, 0, 0, getWidth() - 1, getHeight() - 1);
		}

		/**
		 * Fills the outline, strokes it in the same box, then centres the caption over the whole
		 * component.
		 */
		private void draw(Graphics2D g, int rx, int ry, int rw, int rh) {
			java.awt.Shape shape;
			// Width and height are reduced by one so the stroke's right and bottom pixels stay
			// inside the component.
			shape = m_shape.getShape(rx, ry, rw - 1, rh - 1);
			g.setColor(getFillColor());
			g.fill(shape);
			g.setColor(getForeColor());
			m_shape.draw(g, rx, ry, rw - 1, rh - 1);
			GEPen.drawCenteredText(g, m_attributedString, 0, 0, getWidth(), getHeight());
		}

		public PropertyPanel getPropertiesPanel() {
			return new PropertiesPanel(this, this).getComponent();
		}

		/**
		 * Creates the field on first use, so callers always get one.
		 */
		public Field getField() {
			if (m_field == null)
				createField();
			return m_field;
		}

		/**
		 * Sizes the field at three times the node and places it using the saved offset.
		 */
		protected void createField() {
			m_field = new Field(this);
			getView().add(m_field);
			m_field.setSize(new Dimension(getWidth() * 3, getHeight() * 3));
			m_field.setLocation(getX() + m_deltaField.x, getY() + m_deltaField.y);
		}
	} // end Node;

	/**
	 * An oval area holding the services an actor owns. Dragging or relocating it moves them along,
	 * and services dropped onto it join it.
	 */
	static class Field extends GEMetaObject implements GEMoveable, GEOwner {
		protected Node m_owner = null;
		GETrackList m_handles = new GETrackList();
		Ellipse2D.Float m_ellipse = new Ellipse2D.Float();
		Color m_color = Color.GRAY;
		protected BasicStroke m_stroke = new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1.0f, new float[] { 2.0f }, 0.0f);
		protected ArrayList m_nodes = new ArrayList();

		public Field(Node node) {
			m_owner = node;
		}

		public boolean canHaveFocus() {
			return true;
		}

		public ArrayList getOwnedNodes() {
			return m_nodes;
		}

		/**
		 * Returns the owner node's id, which the connector scans compare to tell this actor's
		 * services from others'.
		 */
		public int getId() {
			return m_owner.getId();
		}

		public Node getNode() {
			return m_owner;
		}

		public String getCaption() {
			return m_owner.getCaption();
		}

		/**
		 * Appends without checking for duplicates and makes this field the service's owner;
		 * evtAddObject adds the duplicate check.
		 */
		public void add(GEService.Node service) {
			getOwnedNodes().add(service);
			service.setOwner(this);
		}

		/**
		 * A service added onto the field joins it once; other objects are ignored.
		 */
		public void evtAddObject(GEObject o) {
			if (!(o instanceof GEService.Node))
				return;
			GEService.Node service = (GEService.Node) o;
			if (m_nodes.contains(service))
				return;
			add(service);
		}

		/**
		 * Moves the field by the snapped mouse delta, then passes the actual displacement on to
		 * the owner node and each owned service.
		 */
		public void evtMouseDragged(MouseEvent e) {
			Point np;
			Point delta = new Point(getX(), getY());
			if (!m_allow_dragging)
				return;
			if (m_dragPoint != null) {
				boolean moving;
				np = snapToGrid(e.getPoint());
				// Screen pixels are divided by the zoom to get model units: a 20-pixel drag at
				// zoom 2 moves by 10 before snapping.
				int dx = snapToGrid((int) ((np.x - m_dragPoint.x) * (1.0 / getView().getZoom())));
				int dy = snapToGrid((int) ((np.y - m_dragPoint.y) * (1.0 / getView().getZoom())));
				moving = dx != 0 | dy != 0;
				if (moving) {
					move(snapToGrid(getX() + dx), snapToGrid(getY() + dy));
					m_dragPoint = snapToGrid(e.getPoint());
				}
			}
			getView().scrollRectToVisible(new Rectangle(m_dragPoint.x, m_dragPoint.y, 1, 1));
			getView().ensureBounds(this);
			getParent().repaint();
			graphModified();
			// The delta is measured after the move, so it includes snapping and is zero when
			// nothing moved.
			delta.x = getX() - delta.x;
			delta.y = getY() - delta.y;
			m_owner.evtGroupDragged(delta);
			ArrayList nodes = getOwnedNodes();
			for (int i = 0; i < nodes.size(); i++) {
				GEObject o = (GEObject) nodes.get(i);
				o.evtGroupDragged(delta);
			}
		}

		/**
		 * One handle at the bottom-right corner serves to resize.
		 */
		void evtSelected() {
			super.evtSelected();
			m_handles.setTarget(this);
			m_handles.setParent(getView());
			m_handles.addHandle(0, getX() + getWidth(), getY() + getHeight()).setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
		}

		void evtUnselected() {
			super.evtUnselected();
			m_handles.clear();
		}

		/**
		 * Grows or shrinks by the handle's delta while the top-left stays fixed.
		 */
		public void evtHandleMoved(GEHandle h, MouseEvent e) {
			setBounds(getX(), getY(), getWidth() + h.deltaX(), getHeight() + h.deltaY());
		}

		/**
		 * Removes the first matching entry; the owner is cleared even when the service was not in
		 * the list.
		 */
		public void remove(GEService.Node node) {
			ArrayList nodes = getOwnedNodes();
			for (int i = 0; i < nodes.size(); i++) {
				if (node == (GEService.Node) nodes.get(i)) {
					nodes.remove(i);
					break;
				}
			}
			node.setOwner(null);
		}

		public void removeSelf() {
			evtUnselected();
			super.removeSelf();
		}

		public PropertyPanel getPropertiesPanel() {
			return new NoPropertyPanel(this);
		}

		/**
		 * Hits count only inside the ellipse, so clicks in the corners of the bounding box pass
		 * through; a hidden field is never hit.
		 */
		public boolean contains(int x, int y) {
			if (!isVisible())
				return false;
			return m_ellipse.contains(x, y);
		}

		/**
		 * Keeps the resize handle at the new corner while selected.
		 */
		public void setBounds(int _x, int _y, int _w, int _h) {
			super.setBounds(_x, _y, _w, _h);
			if (isSelected()) {
				if (m_handles.list.size() > 0)
					m_handles.getHandle(0).setPoint(_x + _w, _y + _h);
			}
			// The ellipse uses local coordinates from (0,0), matching the local points contains
			// receives.
			m_ellipse.setFrame(0, 0, _w, _h);
		}

		/**
		 * Owned services are shifted by the same delta as the field.
		 */
		public void setLocation(int nx, int ny) {
			Point delta = new Point(getX(), getY());
			super.setLocation(nx, ny);
			delta.x = getX() - delta.x;
			delta.y = getY() - delta.y;
			ArrayList nodes = getOwnedNodes();
			for (int i = 0; i < nodes.size(); i++) {
				GEObject o = (GEObject) nodes.get(i);
				o.setLocation(o.getX() + delta.x, o.getY() + delta.y);
			}
		}

		/**
		 * The union of the field's bounds and every owned service's bounds.
		 */
		public Rectangle calcGraphArea() {
			Rectangle r = getBounds();
			ArrayList nodes = getOwnedNodes();
			for (int i = 0; i < nodes.size(); i++) {
				r.add(((GEObject) nodes.get(i)).getBounds());
			}
			return r;
		}

		public void paint(Graphics g) {
			render((Graphics2D) g, 0, 0, getWidth(), getHeight());
		}

		/**
		 * The arguments are not used; the oval always fills the component minus one pixel.
		 */
		protected void render(Graphics2D g, int rx, int ry, int rw, int rh) {
			g.setColor(m_color);
			g.drawOval(0, 0, getWidth() - 1, getHeight() - 1);
		}

		/**
		 * One-shot timer: it stops itself and restores the default grey.
		 */
		public void evtTimeElapsed(ObjectTimer timer, Object data) {
			timer.stop();
			m_color = Color.GRAY;
			repaint();
		}

		public void setColor(Color color) {
			m_color = color;
		}

		public Color getDefaultColor() {
			return Color.GRAY;
		}
	}

	/**
	 * The type is overwritten from the node's shape when the data is assigned with setData.
	 */
	static class DataModel extends GENode.DefaultDataModel {
		String m_type = "Agent";
		protected String m_caption = "Actor";
		protected ArrayList m_relations = new ArrayList();
		protected ArrayList m_goals = new ArrayList();
		protected boolean m_monitoring = false;

		public String getCaption() {
			return m_caption;
		}

		public void setCaption(String str) {
			m_caption = str;
		}

		/**
		 * New data is visible in all five models and starts with empty FT attribute, creation and
		 * invariant groups.
		 */
		public DataModel() {
			m_modelFilters.add(GEDocument.Filter_StandardTropos);
			m_modelFilters.add(GEDocument.Filter_PermissionTM);
			m_modelFilters.add(GEDocument.Filter_ExecutionTM);
			m_modelFilters.add(GEDocument.Filter_FuncReq);
			m_modelFilters.add(GEDocument.Filter_TrustMan);
			m_ftprop.add(new Property("attributes", ""));
			m_ftprop.add(new Property("creation-properties", ""));
			m_ftprop.add(new Property("invar-properties", ""));
		}

		/**
		 * The Actor tool model is returned for every type.
		 */
		public GEToolModel getToolModel() {
			return Node.TOOLMODEL_ACTOR;
		}

		public XmlNode createDescriptor() {
			XmlNode nd = new XmlNode("ACTOR");
			nd.setAttr("ID", String.valueOf(getGuid()));
			return nd;
		}

		/**
		 * Writes the id attribute, type, caption and monitoring flag, the names of the models the
		 * actor is visible in, and the FT and DL property trees.
		 */
		public XmlNode getDescriptor() {
			XmlNode node = super.getDescriptor();
			node.setAttr("ID", String.valueOf(getGuid()));
			node.add("MODEL", getType());
			node.add("CAPTION", m_caption);
			node.add("MONITOR", isMonitoring());
			// With no models listed, no visibility section is written, so loading keeps the
			// constructor's five defaults.
			if (m_modelFilters.size() > 0) {
				XmlNode fn = node.add(new XmlNode("MODELS-VISIBILITY"));
				for (int i = 0; i < m_modelFilters.size(); i++) {
					ModelFilter mf = (ModelFilter) m_modelFilters.get(i);
					fn.add("MODEL", mf.getName());
				}
			}
			// ft-properties
			node.add(saveFtProperties());
			node.add(saveDlProperties());
			return node;
		}

		/**
		 * The saved MODEL type is not read here; the type comes from the node's shape when the
		 * node takes this data.
		 */
		public void setDescriptor(XmlNode nd) {
			m_caption = nd.item("CAPTION").getValue();
			setMonitoring(nd.item("MONITOR").getBoolean(false));
			// The ID attribute must parse as an int, or Integer.parseInt throws
			// NumberFormatException.
			setGuid(Integer.parseInt(nd.getAttr("ID")));
			// ft-properties
			m_ftprop = loadProp(nd.item("FT", true));
			m_dlprop = loadProp(nd.item("DL", true));
			String vis_mod = "MODELS-VISIBILITY";
			// When the section exists the list is replaced by the recognised names, and unknown
			// names are skipped; without it the defaults stay.
			if (nd.item(vis_mod).exists()) {
				int nm = nd.item(vis_mod).getChildCount("MODEL");
				m_modelFilters.clear();
				for (int i = 0; i < nm; i++) {
					String s = nd.item(vis_mod).item("MODEL", i).getValue();
					if (s.compareTo("StandardTropos") == 0)
						m_modelFilters.add(GEDocument.Filter_StandardTropos);
					if (s.compareTo("PermissionTrust") == 0)
						m_modelFilters.add(GEDocument.Filter_PermissionTM);
					if (s.compareTo("ExecutionTrust") == 0)
						m_modelFilters.add(GEDocument.Filter_ExecutionTM);
					if (s.compareTo("FunctionalRequirements") == 0)
						m_modelFilters.add(GEDocument.Filter_FuncReq);
					if (s.compareTo("TrustManagement") == 0)
						m_modelFilters.add(GEDocument.Filter_TrustMan);
				}
				return;
			}
		}

		public String getType() {
			return m_type;
		}

		public void setType(String type) {
			m_type = type;
		}

		/**
		 * Filtered for a model means that model is not in the actor's list.
		 */
		public boolean isFiltered(ModelFilter mf) {
			return m_modelFilters.contains(mf) ? false : true;
		}

		/**
		 * An active filter is a model hidden from the Models menu. When every installed filter is
		 * active nothing is hidden; otherwise the actor is hidden only if all its listed models are.
		 */
		public boolean isFiltered() {
			// Example: five filters installed, two active. An actor listing StandardTropos and
			// FuncReq is hidden if both are active and shown if either is not; an actor listing
			// none is hidden.
			if (GEApp.getDocument().getInstalledFiltersCount() == GEApp.getDocument().getActiveFiltersCount())
				return false;
			for (int i = 0; i < m_modelFilters.size(); i++) {
				if (!GEApp.getDocument().isFilterActive((ModelFilter) m_modelFilters.get(i))) {
					return false;
				}
			}
			return true;
		}

		public boolean isMonitoring() {
			return m_monitoring;
		}

		public void setMonitoring(boolean b) {
			m_monitoring = b;
		}
	}

	/**
	 * The name "ACTOR" matches the CLASS attribute Node writes and the tag DataModel writes.
	 */
	public static class ToolClass extends GEDocument.ToolClass {
		public String getName() {
			return "ACTOR";
		}

		public GEDataModel createDataModel() {
			return new DataModel();
		}

		public GEObject createObject() {
			return new Node();
		}

		/**
		 * The XmlNode is not read; a fresh DataModel with default values is returned.
		 */
		public GEDataModel createDataModel(XmlNode node) {
			return new DataModel();
		}
	}
}
