package fentemex;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

/**
 * Relations between nodes: the connector drawn on the canvas and the relation data it carries.
 */
abstract public class GERelation {

	/**
	 * The line from startg to endg. A copy made from another connector (a derived connector or an
	 * actor bridge) shares that connector's relation and only shows it elsewhere: moving its ends
	 * changes neither the relation nor the data of the nodes.
	 */
	public static class Connector extends GEArc.Connector {
		/**
		 * The bounds reach this many pixels past the line on each side, so the arrow and labels
		 * are painted inside the component.
		 */
		static int margin = 30;
		static final ToolModel TOOLMODEL_COMPOSITION = new ToolModel(DataModel.Composition.class);
		static final ToolModel TOOLMODEL_CONTRIBUTION = new ToolModel(DataModel.Contribution.class);
		static final ToolModel TOOLMODEL_DEPENDENCY = new ToolModel(DataModel.Dependency.class);
		static final ToolModel TOOLMODEL_DELEGATION_EXECUTION = new ToolModel(DataModel.DelegationExecution.class);
		static final ToolModel TOOLMODEL_DELEGATION_PERMISSION = new ToolModel(DataModel.DelegationPermission.class);
		static final ToolModel TOOLMODEL_TRUST_EXECUTION = new ToolModel(DataModel.TrustExecution.class);
		static final ToolModel TOOLMODEL_TRUST_PERMISSION = new ToolModel(DataModel.TrustPermission.class);
		static final ToolModel TOOLMODEL_TRUST_MONITOR = new ToolModel(DataModel.TrustMonitor.class);
		static final ToolModel TOOLMODEL_DISTRUST_EXECUTION = new ToolModel(DataModel.DistrustExecution.class);
		static final ToolModel TOOLMODEL_DISTRUST_PERMISSION = new ToolModel(DataModel.DistrustPermission.class);
		static final ToolModel TOOLMODEL_MONITORING_EXECUTION = new ToolModel(DataModel.MonitoringExecution.class);
		static final ToolModel TOOLMODEL_MONITORING_PERMISSION = new ToolModel(DataModel.MonitoringPermission.class);
		static final ToolModel TOOLMODEL_OWNERSHIP = new ToolModel(DataModel.Ownership.class);
		static final ToolModel TOOLMODEL_PROVIDE = new ToolModel(DataModel.Provide.class);
		static final ToolModel TOOLMODEL_PRETEND = new ToolModel(DataModel.Pretend.class);
		static final ToolModel TOOLMODEL_ASSOCIATION = new ToolModel(DataModel.Association.class);

		GENode startg, endg;
		/** On a derived copy, the connector it stands for. */
		Connector m_base_rel = null;
		/** On a base, the derived copy standing for it while a node is collapsed. */
		Connector m_derived_rel = null;
		/** On a base, the ends its copy was moved to, one per collapse level. */
		ArrayList startg_stack = new ArrayList();
		ArrayList endg_stack = new ArrayList();
		DataModel m_rel = null;
		GEActor.Node m_actor = null;
		boolean m_copy = false;
		boolean m_inserting = false;
		int m_base_id = 0;

		public Connector() { }

		/**
		 * An unlocked copy with the same relation, ends and look, not yet in a view.
		 */
		public Connector(Connector src) {
			m_rel = src.m_rel;
			m_copy = true;
			m_stroke = src.m_stroke;
			m_foreColor = src.m_foreColor;
			startg = src.startg;
			endg = src.endg;
			if (startg != null)
				startg.addConnector(this, false);
			// A loop is added to its node only once.
			if (endg != null && endg != startg)
				endg.addConnector(this, isComposition(endg));
			setLine(src.x1, src.y1, src.x2, src.y2);
		}

		public GEDataModel getData() { return m_rel; }
		public void setData(GEDataModel data) { m_rel = (DataModel)data; }
		public DataModel getRelation() { return m_rel; }
		public ToolModel getModel() { return new ToolModel(m_rel.getClass()); }
		public boolean canHaveFocus() { return true; }
		public void setActor(GEActor.Node actor) { m_actor = actor; }
		public boolean isIncoming(GENode node) { return endg == node; }
		public boolean isOutgoing(GENode node) { return startg == node; }

		boolean isComposition(GENode n) {
			return m_rel instanceof DataModel.Composition && n == endg;
		}

		/**
		 * 0 makes the relation a Composition, 1 a Contribution; the end node hears of the change.
		 */
		public void setType(int type) {
			// Any value other than 1 gives a Composition.
			Class cls = type == 1 ? DataModel.Contribution.class : DataModel.Composition.class;
			if (cls.isInstance(m_rel))
				return;
			DataModel rel = (DataModel)new ToolModel(cls).createData();
			if (m_rel != null) {
				rel.copy(m_rel);
				// The new relation keeps the old guid and ends, so anything that finds the
				// relation by guid finds the new one.
				rel.setGuid(m_rel.getGuid());
				rel.m_start = m_rel.m_start;
				rel.m_end = m_rel.m_end;
				// The document entry is replaced only when the entry for that guid is this very
				// relation object.
				if (GEApp.getDocument().findGoalByUid(m_rel.getGuid()) == m_rel) {
					GEApp.getDocument().remove(m_rel);
					GEApp.getDocument().add(rel);
				}
			}
			m_rel = rel;
			// Whether the end node treats the arc as a composition depends on the kind, so that
			// node is told about the change.
			if (endg != null)
				endg.evtRelationTypeChanged(this);
			repaint();
		}

		//----[ Ends ]------------------------------------------------------------------
		public void setStartGoal(GENode n) { setStartGoal(n, true); }
		public void setEndGoal(GENode n) { setEndGoal(n, true); }

		/**
		 * With data false the connector only moves; with data true the relation takes the node as
		 * its start and the node's data records the relation. Nothing happens while locked.
		 */
		public void setStartGoal(GENode n, boolean data) {
			if (isLocked())
				return;
			// The connector moves only to a different node. The data step below still runs for the
			// same node, which links the relation again.
			if (n != startg) {
				if (startg != null)
					detach(startg);
				startg = n;
				if (n != null)
					n.addConnector(this, false);
			}
			if (data && n != null) {
				// Joining comes before link, so link fills in the relation that may have just been
				// adopted.
				join(n, true);
				m_rel.link(startg, endg);
				n.evtConnectorAdded(this);
			}
		}

		public void setEndGoal(GENode n, boolean data) {
			if (isLocked())
				return;
			if (n != endg) {
				if (endg != null && endg != startg)
					detach(endg);
				endg = n;
				if (n != null)
					n.addConnector(this, isComposition(n));
			}
			if (data && n != null) {
				join(n, false);
				m_rel.link(startg, endg);
				n.evtConnectorAdded(this);
			}
		}

		/**
		 * Takes the connector off the node; if another connector there still carries the
		 * relation, the node's data keeps it.
		 */
		void detach(GENode n) {
			n.evtConnectorRemoved(this);
			for (int i = 0; i < n.getConnectors().size(); i++)
				if (n.getConnector(i).m_rel == m_rel)
					n.evtConnectorAdded(n.getConnector(i));
		}

		/**
		 * A new ternary arc drawn out of (or into) a dependum joins the relation of the same kind
		 * still waiting there for its dependee (or depender) instead of starting a new one.
		 */
		void join(GENode n, boolean start) {
			// Only a ternary relation with no roles yet looks for a relation to join.
			if (!(m_rel instanceof DataModel.Ternary) || !((DataModel.Ternary)m_rel).isNew())
				return;
			for (int i = 0; i < n.getConnectors().size(); i++) {
				Connector c = n.getConnector(i);
				if (c == this || c.m_rel == null || c.m_rel.getClass() != m_rel.getClass())
					continue;
				DataModel.Ternary t = (DataModel.Ternary)c.m_rel;
				// An arc leaving the dependum supplies the dependee, and an arc entering it
				// supplies the depender. Only a relation still missing that role is joined.
				if (t.m_dependum == n.getData().getGuid() && (start ? t.m_dependee : t.m_depender) == 0) {
					adopt(t);
					return;
				}
			}
		}

		void adopt(DataModel rel) {
			// The old relation is dropped from both ends' data. It leaves the document only when
			// no other connector in the view still carries it.
			GENode[] ends = { startg, endg };
			for (int i = 0; i < 2; i++)
				if (ends[i] != null)
					((GENode.DefaultDataModel)ends[i].getData()).removeRelation(m_rel);
			if (!isShared())
				GEApp.getDocument().remove(m_rel);
			m_rel = rel;
			if (startg != null)
				startg.evtConnectorAdded(this);
			if (endg != null)
				endg.evtConnectorAdded(this);
		}

		/**
		 * Whether another connector in the view carries the same relation.
		 */
		boolean isShared() {
			// A connector outside any view counts as not shared.
			if (getView() == null)
				return false;
			ArrayList l = getView().enumObjects(Connector.class);
			for (int i = 0; i < l.size(); i++)
				if (l.get(i) != this && ((Connector)l.get(i)).m_rel == m_rel)
					return true;
			return false;
		}

		//----[ Derived copies ]--------------------------------------------------------
		/**
		 * Shows the base through a locked copy whose non-null ends are replaced, and hides the
		 * base. A base has at most one copy: deriving again moves that copy and remembers the
		 * new ends on the base's stacks.
		 */
		public Connector deriveConnector(GENode start, GENode end) {
			Connector base = this;
			// Copies of copies resolve to the same root base, so that base keeps a single copy.
			while (base.m_base_rel != null)
				base = base.m_base_rel;
			Connector d = base.m_derived_rel;
			if (d == null) {
				d = new Connector(base);
				d.hook(base);
				if (base.getView() != null)
					base.getView().add(d, GENode.class, null);
			}
			// setStartGoal and setEndGoal do nothing while locked, so the copy is unlocked only
			// for the move.
			d.lock(false);
			if (start != null) {
				// Each non-null end pushes one level. A null end leaves its stack unchanged, so
				// the two stacks can differ in length.
				base.startg_stack.add(start);
				// With data false, the relation and the node data keep the base's ends.
				d.setStartGoal(start, false);
			}
			if (end != null) {
				base.endg_stack.add(end);
				d.setEndGoal(end, false);
			}
			d.lock(true);
			d.setVisible(true);
			base.setVisible(false);
			return d;
		}

		/**
		 * With null, unhooks this copy from its base.
		 */
		public void hook(Connector base) {
			// The old base is cleared only if it still points at this copy, so a newer copy stays
			// hooked.
			if (m_base_rel != null && m_base_rel.m_derived_rel == this)
				m_base_rel.m_derived_rel = null;
			m_base_rel = base;
			if (base != null)
				base.m_derived_rel = this;
		}

		public GENode headStartg() { return startg; }
		public GENode headEndg() { return endg; }

		/**
		 * Drops one collapse level and returns the end the copy goes back to: the base's own end
		 * once no level is left.
		 */
		public GENode popStartg() { return pop(startg_stack, startg); }
		public GENode popEndg() { return pop(endg_stack, endg); }

		/**
		 * With the stack [A, B] and own end X, the first pop returns A and the next returns X. An
		 * empty stack also returns X.
		 */
		static GENode pop(ArrayList stack, GENode own) {
			if (stack.size() > 0)
				stack.remove(stack.size() - 1);
			return stack.size() > 0 ? (GENode)stack.get(stack.size() - 1) : own;
		}

		//----[ Removal ]---------------------------------------------------------------
		public void removeSelf() {
			removeSelf(false);
		}

		/**
		 * Leaves both end nodes and the view, locked or not; with remove_data the relation also
		 * leaves the document.
		 */
		public void removeSelf(boolean remove_data) {
			if (startg != null)
				detach(startg);
			// A loop is detached only once.
			if (endg != null && endg != startg)
				detach(endg);
			if (remove_data)
				GEApp.getDocument().remove(m_rel);
			// This step is skipped when the connector has already left the view.
			if (getParent() != null)
				super.removeSelf();
		}

		/**
		 * Called once per connector of a node being deleted; each call takes this connector off
		 * the node. A live copy that does not touch the node goes with its base.
		 */
		public void evtNodeRemoved(GENode node) {
			Connector d = m_derived_rel;
			// A copy that ends on the node is one of the node's connectors, so it gets its own
			// call.
			if (d != null && d.startg != node && d.endg != node) {
				d.hook(null);
				d.removeSelf(false);
			}
			hook(null);
			removeSelf(false);
		}

		//----[ Geometry ]--------------------------------------------------------------
		/**
		 * The bounds hold the line plus the margin on every side.
		 */
		public void setLine(int x1, int y1, int x2, int y2) {
			super.setLine(x1, y1, x2, y2);
			// The line (100,50)-(40,80) gives bounds x 10, y 20, width 120, height 90.
			setBounds(Math.min(x1, x2) - margin, Math.min(y1, y2) - margin, Math.abs(x2 - x1) + 2 * margin, Math.abs(y2 - y1) + 2 * margin);
		}

		static Point2D centre(GENode n) {
			// Integer division happens before widening, so the centre lands on whole pixels. A
			// width of 5 gives an offset of 2.
			return new Point2D.Double(n.getX() + n.getWidth() / 2, n.getY() + n.getHeight() / 2);
		}

		/**
		 * Where the line from the node's centre towards p leaves the node's outline.
		 */
		static Point2D clip(GENode n, Point2D c, Point2D p) {
			Point2D r = GEPen.calcIntersection(new Line2D.Double(c, p), n.getShape());
			// A result of (0,0) is taken as no crossing, and the point stays at the centre.
			return r.getX() == 0 && r.getY() == 0 ? c : r;
		}

		/**
		 * From outline to outline; a composition ends at the bottom of its parent, where the
		 * parent draws its AND/OR arc.
		 */
		public void recalcLine() {
			if (startg == null)
				return;
			Point2D a = centre(startg);
			// While the arc is being drawn, the loose end (x2, y2) stands in for the end node.
			Point2D b = endg == null ? new Point(x2, y2) : centre(endg);
			Point2D p2 = b;
			if (endg instanceof GEService.Node && m_rel instanceof DataModel.Composition)
				p2 = new Point(endg.getX() + endg.getWidth() / 2, endg.getY() + ((GEService.Node)endg).getSnapY());
			else if (endg != null)
				p2 = clip(endg, b, a);
			// The start is clipped towards the end point rather than the end's centre, so both
			// clipped points lie on one straight line.
			Point2D p1 = clip(startg, a, p2);
			setLine((int)p1.getX(), (int)p1.getY(), (int)p2.getX(), (int)p2.getY());
		}

		public void evtNodeDragged(GENode node) {
			recalcLine();
			repaint();
		}

		/**
		 * Follows the group's nodes rather than moving by itself.
		 */
		public void evtGroupDragged(Point delta) {
			// The delta is ignored because the line is rebuilt from the nodes, which have already
			// moved.
			recalcLine();
		}

		/**
		 * Hit only near the line.
		 */
		public boolean contains(int x, int y) {
			if (!isVisible() || m_inserting || isHidden())
				return false;
			// The click must fall within 4 pixels of the segment, measured in this component's
			// coordinates.
			return Line2D.ptSegDist(x1 - getX(), y1 - getY(), x2 - getX(), y2 - getY(), x, y) < 4;
		}

		static boolean isFiltered(GENode n) {
			if (n instanceof GEService.Node)
				return ((GEService.Node)n).isFiltered();
			if (n instanceof GEActor.Node)
				return ((GEActor.Node)n).isFiltered();
			return false;
		}

		boolean isHidden() {
			// A connector without a start, or with a filtered end, is neither painted nor hit.
			return startg == null || isFiltered(startg) || (endg != null && isFiltered(endg));
		}

		//----[ Drawing ]---------------------------------------------------------------
		static BasicStroke s_stroke = new BasicStroke(1.5f);
		static BasicStroke s_derivedStroke = new BasicStroke(1.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1.0f, new float[] { 6.0f, 4.0f }, 0.0f);

		/**
		 * The line and the kind's arrow at the end; a composition has no arrow, its parent draws
		 * the AND/OR arc.
		 */
		public void paint(Graphics g) {
			if (isHidden())
				return;
			Graphics2D g2 = (Graphics2D)g;
			int ax = x1 - getX(), ay = y1 - getY(), bx = x2 - getX(), by = y2 - getY();
			g2.setColor(getForeColor());
			// The connector's own stroke wins. Otherwise a derived copy is dashed only when that
			// setting is on, and every other connector uses the plain stroke.
			g2.setStroke(m_stroke != null ? m_stroke : m_base_rel != null && GEApp.getConf().shortcuts.hilightDerivedRels().getBoolean(false) ? s_derivedStroke : s_stroke);
			g2.drawLine(ax, ay, bx, by);
			if (m_rel == null || m_rel instanceof DataModel.Composition)
				return;
			GEPen.drawArrow(g, ax, ay, bx, by, this, m_rel.getLabel());
			String mid = m_rel.getMiddleLabel();
			if (mid.length() > 0)
				GEPen.drawEndText(g, 0, this, mid);
		}

		//----[ Insertion ]-------------------------------------------------------------
		public boolean canStartWith(GENode node) {
			// With no relation yet, any node may start the arc.
			return m_rel == null || m_rel.canStart(node);
		}

		public void adviseForValidNodes(GEFrame frame) {
			JOptionPane.showMessageDialog(frame, m_rel.getAdvice(), "New relation", JOptionPane.INFORMATION_MESSAGE);
		}

		/**
		 * From now on the loose end follows the mouse until the button is released.
		 */
		public void beginInsert() {
			m_inserting = true;
		}

		Point modelPoint(MouseEvent e) {
			double z = getView().getZoom();
			// Mouse positions are in screen pixels. At zoom 1.5, x 300 becomes 200.
			return new Point((int)(e.getX() / z), (int)(e.getY() / z));
		}

		/**
		 * Only the loose end of a connector being drawn follows the mouse; a drawn connector is
		 * never dragged.
		 */
		public void evtMouseDragged(MouseEvent e) {
			if (!m_inserting)
				return;
			Point p = modelPoint(e);
			// startg is set before an insertion begins, so it is read without a check.
			Point2D s = clip(startg, centre(startg), p);
			setLine((int)s.getX(), (int)s.getY(), p.x, p.y);
			getView().repaint();
		}

		/**
		 * Ends the line on the node under the pointer if the kind allows it; otherwise the
		 * connector and its new relation go away.
		 */
		public void evtMouseReleased(MouseEvent e) {
			if (!m_inserting) {
				if (getParent() != null)
					super.evtMouseReleased(e);
				return;
			}
			m_inserting = false;
			GEGraphEditor vw = getView();
			GENode n = (GENode)vw.getComponentAt(modelPoint(e), GENode.class);
			// The arc is kept only when it ends on another node that the kind accepts. Releasing
			// on the start node or on empty space discards it.
			if (n != null && n != startg && m_rel.canEnd(startg, n)) {
				setEndGoal(n);
				recalcLine();
				vw.endInsert();
				vw.graphModified();
				return;
			}
			// The advice appears only for a release on an unsuitable node, not on empty space.
			if (n != null && n != startg)
				adviseForValidNodes(GEApp.getFrame());
			// A relation shared with another connector stays in the document.
			if (!isShared())
				GEApp.getDocument().remove(m_rel);
			// The selection moves to the background before the connector leaves the view.
			vw.setSelection(vw.getBgObject());
			removeSelf(false);
			vw.endInsert();
			vw.repaint();
		}

		//----[ Persistence ]-----------------------------------------------------------
		public XmlNode createDescriptor() {
			XmlNode nd = new XmlNode("CONNECTOR");
			nd.setAttr("CLASS", "RELATION");
			return nd;
		}

		/**
		 * Ends are node object ids, the relation its guid; a copy also names its base and the base
		 * its stacks. A connector still being drawn is not written.
		 */
		public XmlNode getDescriptor() {
			if (startg == null || endg == null || m_rel == null)
				return null;
			XmlNode d = createDescriptor();
			d.add("ID", getId());
			d.add("DATA", m_rel.getGuid());
			d.add("START", startg.getId());
			d.add("END", endg.getId());
			d.add("VISIBLE", isVisible());
			d.add("LOCKED", isLocked());
			d.add("COPY", m_copy);
			if (m_base_rel != null)
				d.add("BASE", m_base_rel.getId());
			XmlNode s = d.add(new XmlNode("STARTSTACK"));
			for (int i = 0; i < startg_stack.size(); i++)
				s.add("ID", ((GENode)startg_stack.get(i)).getId());
			s = d.add(new XmlNode("ENDSTACK"));
			for (int i = 0; i < endg_stack.size(); i++)
				s.add("ID", ((GENode)endg_stack.get(i)).getId());
			return d;
		}

		/**
		 * Needs the connector in the view and its nodes loaded; one whose ends or relation are
		 * missing leaves the view.
		 */
		public void setDescriptor(XmlNode nd) {
			GEGraphEditor vw = getView();
			// A missing ID keeps the current id.
			setId(nd.item("ID").getInt(getId()));
			m_rel = (DataModel)GEApp.getDocument().findGoalByUid(nd.item("DATA").getInt(0));
			m_copy = nd.item("COPY").getBoolean(false);
			GENode s = (GENode)vw.findNodeByUid(nd.item("START").getInt(0), GENode.class);
			GENode e = (GENode)vw.findNodeByUid(nd.item("END").getInt(0), GENode.class);
			if (m_rel == null || s == null || e == null) {
				removeSelf(false);
				return;
			}
			// A copy is reattached without data, so the relation keeps its base's ends. A base
			// links its relation and node data again.
			setStartGoal(s, !m_copy);
			setEndGoal(e, !m_copy);
			// Stack entries whose node is no longer found are dropped.
			readStack(vw, nd.item("STARTSTACK"), startg_stack);
			readStack(vw, nd.item("ENDSTACK"), endg_stack);
			m_base_id = nd.item("BASE").getInt(0);
			// A copy may be read before its base, so pending base ids of every connector in the
			// view are retried on each load. An id is cleared once resolved, so each link is made
			// once.
			ArrayList l = vw.enumObjects(Connector.class);
			for (int i = 0; i < l.size(); i++) {
				Connector c = (Connector)l.get(i);
				Connector b = c.m_base_id == 0 ? null : (Connector)vw.findNodeByUid(c.m_base_id, Connector.class);
				if (b != null) {
					c.hook(b);
					c.m_base_id = 0;
				}
			}
			setVisible(nd.item("VISIBLE").getBoolean(true));
			// The lock comes last because locked connectors ignore the end changes above.
			lock(nd.item("LOCKED").getBoolean(false));
			recalcLine();
		}

		static void readStack(GEGraphEditor vw, XmlNode nd, ArrayList stack) {
			for (int i = 0; i < nd.getChildCount("ID"); i++) {
				GEObject o = vw.findNodeByUid(nd.item("ID", i).getInt(0), GENode.class);
				if (o != null)
					stack.add(o);
			}
		}

		PropertyPanel getPropertiesPanel() {
			return new PropertiesPanel(this).getComponent();
		}
	}

	/**
	 * Reads relations back: the tag of their data and the CLASS of their connectors.
	 */
	public static class ToolClass extends GEDocument.ToolClass {
		public String getName() { return "RELATION"; }

		/**
		 * The kind named by MODEL; an unknown or missing one gives a plain DataModel.
		 */
		public GEDataModel createDataModel(XmlNode node) {
			if (node != null) {
				try {
					// MODEL names a class nested in DataModel, e.g. "Composition". An abstract or
					// unrelated class, or a failing lookup, falls through to a plain DataModel.
					Class cls = Class.forName(DataModel.class.getName() + "$" + node.item("MODEL").getValue());
					if (DataModel.class.isAssignableFrom(cls))
						return (GEDataModel)cls.newInstance();
				} catch (Exception ex) {
				}
			}
			return new DataModel();
		}

		public GEObject createObject() { return new Connector(); }
	}

	/**
	 * Tool model of a relation kind.
	 */
	static class ToolModel implements GEToolModel {
		Class m_cls;

		ToolModel(Class cls) {
			m_cls = cls;
		}

		/**
		 * A connector already holding a new relation, which is not yet in the document.
		 */
		public GEObject createInstance() {
			Connector c = new Connector();
			// The new relation is not yet in the document.
			c.setData(createData());
			return c;
		}

		public ImageIcon getIcon() { return new ImageIcon(); }

		public GEDataModel createData() {
			try {
				return (GEDataModel)m_cls.newInstance();
			} catch (Exception ex) {
				return new DataModel();
			}
		}

		/**
		 * Every connector carrying the connector's relation gets a new relation of class cls,
		 * with the roles taken from the ends' current data; the old relation leaves the document.
		 */
		public void retarget(Connector ctn, Class cls) {
			DataModel old = ctn.m_rel;
			DataModel rel = (DataModel)new ToolModel(cls).createData();
			rel.copy(old);
			GEApp.getDocument().add(rel);
			ArrayList l = new ArrayList();
			// Outside a view, only this connector is retargeted.
			if (ctn.getView() != null)
				l = ctn.getView().enumObjects(Connector.class);
			else
				l.add(ctn);
			for (int i = 0; i < l.size(); i++) {
				Connector c = (Connector)l.get(i);
				if (c.m_rel != old)
					continue;
				GENode[] ends = { c.startg, c.endg };
				for (int j = 0; j < 2; j++)
					if (ends[j] != null)
						((GENode.DefaultDataModel)ends[j].getData()).removeRelation(old);
				c.m_rel = rel;
				// Copies and half-drawn arcs take the new relation, but their nodes' data is not
				// told.
				if (c.m_copy || c.startg == null || c.endg == null)
					continue;
				// relink gets the old relation so each arc keeps its role in a ternary relation.
				rel.relink(old, c.startg, c.endg);
				c.startg.evtConnectorAdded(c);
				c.endg.evtConnectorAdded(c);
			}
			// The old relation leaves only after every connector has moved off it.
			GEApp.getDocument().remove(old);
		}
	}

	/**
	 * A relation: the data guids of its start and end, its kind-specific values and its FT and
	 * DL properties. Ids are resolved only when asked for.
	 */
	public static class DataModel extends GEDataModel {
		int m_start = 0;
		int m_end = 0;

		/**
		 * An empty caption, so that no node name finds a relation.
		 */
		public DataModel() {
			setCaption("");
		}

		/**
		 * 0 means no end.
		 */
		public GEDataModel getStartGoal() { return m_start == 0 ? null : GEApp.getDocument().findGoal(m_start); }
		public GEDataModel getEndGoal() { return m_end == 0 ? null : GEApp.getDocument().findGoal(m_end); }

		/**
		 * The kind's class name, e.g. "Composition".
		 */
		public String getType() {
			String n = getClass().getName();
			// "fentemex.GERelation$DataModel$Composition" gives "Composition". A plain relation
			// gives "DataModel".
			return n.substring(n.lastIndexOf('$') + 1);
		}

		static int guid(GENode n) {
			// A missing node or a node without data gives 0, the value that means no end.
			return n == null || n.getData() == null ? 0 : n.getData().getGuid();
		}

		/**
		 * Records the ends of an arc carrying this relation.
		 */
		void link(GENode s, GENode e) {
			m_start = guid(s);
			m_end = guid(e);
		}

		/**
		 * As link, for an arc whose ends may now show other data than old knew.
		 */
		void relink(DataModel old, GENode s, GENode e) {
			link(s, e);
		}

		/**
		 * Takes over the values set by the user.
		 */
		void copy(DataModel src) {
			setDescription(src.getDescription());
			m_ftprop = loadProp(src.saveFtProperties());
			m_dlprop = loadProp(src.saveDlProperties());
		}

		static boolean isActor(GENode n) { return n instanceof GEActor.Node; }
		static boolean isService(GENode n) { return n instanceof GEService.Node; }

		boolean canStart(GENode n) { return true; }
		boolean canEnd(GENode s, GENode e) { return true; }
		String getAdvice() { return "This relation cannot be drawn here."; }
		String getLabel() { return ""; }
		String getMiddleLabel() { return ""; }

		public XmlNode createDescriptor() {
			XmlNode nd = new XmlNode("RELATION");
			nd.setAttr("ID", String.valueOf(getGuid()));
			return nd;
		}

		public XmlNode getDescriptor() {
			XmlNode d = createDescriptor();
			d.add("MODEL", getType());
			d.add("START", m_start);
			d.add("END", m_end);
			save(d);
			d.add(saveFtProperties());
			d.add(saveDlProperties());
			return d;
		}

		public void setDescriptor(XmlNode nd) {
			// An ID that is not a number throws NumberFormatException.
			setGuid(Integer.parseInt(nd.getAttr("ID")));
			m_start = nd.item("START").getInt(0);
			m_end = nd.item("END").getInt(0);
			load(nd);
			m_ftprop = loadProp(nd.item("FT", true));
			m_dlprop = loadProp(nd.item("DL", true));
		}

		void save(XmlNode d) { }
		void load(XmlNode d) { }

		/**
		 * Depender, dependum and dependee, with the dependum a service. One relation is shared by
		 * the arc depender to dependum and the arc dependum to dependee.
		 */
		static abstract class Ternary extends DataModel {
			int m_depender = 0;
			int m_dependum = 0;
			int m_dependee = 0;
			int m_depth = -1;
			boolean m_orphan = false;

			int getDependumId() { return m_dependum; }
			int getDependerId() { return m_depender; }
			int getDependeeId() { return m_dependee; }
			/** -1 means full depth. */
			int getDepth() { return m_depth; }
			boolean isOrphan() { return m_orphan; }
			void setOrphan() { m_orphan = true; }

			boolean isNew() {
				return m_depender == 0 && m_dependum == 0 && m_dependee == 0;
			}

			/**
			 * The first arc names the dependum: its end if that is a service, else its start. A
			 * later arc leaving the dependum names the dependee, one entering it the depender.
			 */
			void link(GENode s, GENode e) {
				super.link(s, e);
				// A half-drawn arc records its ends but fills no roles.
				if (s == null || e == null)
					return;
				int sg = guid(s), eg = guid(e);
				// Example: the first arc actor A to service S makes A the depender and S the
				// dependum. A first arc from service S to actor B makes S the dependum and B the
				// dependee.
				if (m_dependum == 0) {
					if (isService(e)) {
						m_depender = sg;
						m_dependum = eg;
					}
					else {
						m_dependum = sg;
						m_dependee = eg;
					}
				}
				else if (m_dependum == sg)
					m_dependee = eg;
				else if (m_dependum == eg)
					m_depender = sg;
			}

			/**
			 * The arc keeps its role: into the dependum if one of its ends held that role's id.
			 */
			void relink(DataModel o, GENode s, GENode e) {
				Ternary old = (Ternary)o;
				int sg = guid(s), eg = guid(e);
				// With old depender 5 and dependum 7, an arc 5 to 7 is in and not out, so it takes
				// those roles. Both or neither falls back to link.
				boolean in = old.m_dependum == eg || old.m_depender == sg;
				boolean out = old.m_dependum == sg || old.m_dependee == eg;
				super.link(s, e);
				if (in && !out) {
					m_depender = sg;
					m_dependum = eg;
				}
				else if (out && !in) {
					m_dependum = sg;
					m_dependee = eg;
				}
				else
					link(s, e);
			}

			void copy(DataModel src) {
				super.copy(src);
				if (src instanceof Ternary)
					m_depth = ((Ternary)src).m_depth;
			}

			boolean canStart(GENode n) { return isActor(n) || isService(n); }
			/**
			 * Both ends are actors or services, and at least one is a service, so an arc between
			 * two actors is refused.
			 */
			boolean canEnd(GENode s, GENode e) { return (isActor(e) || isService(e)) && (isService(s) || isService(e)); }
			String getAdvice() { return getType() + ": draw an arc from the depender (an actor or a service) to the dependum (a service), then from the dependum to the dependee."; }

			/**
			 * The arc's label, and the depth after it when set and shown.
			 */
			String getLabel() {
				String l = getShortLabel();
				if (m_depth != -1 && GEApp.getConf().shortcuts.isDepthVisible())
					l += " " + m_depth;
				return l;
			}

			abstract String getShortLabel();

			void save(XmlNode d) {
				d.add("DEPENDER", m_depender);
				d.add("DEPENDUM", m_dependum);
				d.add("DEPENDEE", m_dependee);
				d.add("DEPTH", m_depth);
				d.add("ORPHAN", m_orphan);
			}

			void load(XmlNode d) {
				m_depender = d.item("DEPENDER").getInt(0);
				m_dependum = d.item("DEPENDUM").getInt(0);
				m_dependee = d.item("DEPENDEE").getInt(0);
				m_depth = d.item("DEPTH").getInt(-1);
				m_orphan = d.item("ORPHAN").getBoolean(false);
			}
		}
		static class Dependency extends Ternary {
			String getShortLabel() { return "D"; }
		}
		static class DelegationExecution extends Ternary {
			String getShortLabel() { return "DE"; }
		}
		static class DelegationPermission extends Ternary {
			String m_id = "";

			/** Never null; blank when not set. */
			String getId() { return m_id; }
			String getShortLabel() { return "DP"; }

			void copy(DataModel src) {
				super.copy(src);
				if (src instanceof DelegationPermission)
					m_id = ((DelegationPermission)src).m_id;
			}

			void save(XmlNode d) {
				super.save(d);
				d.add("PERMISSION-ID", m_id);
			}

			void load(XmlNode d) {
				super.load(d);
				m_id = d.item("PERMISSION-ID").getValue();
			}
		}
		static class TrustExecution extends Ternary {
			String getShortLabel() { return "TE"; }
		}
		static class TrustPermission extends Ternary {
			String getShortLabel() { return "TP"; }
		}
		static class TrustMonitor extends Ternary {
			String getShortLabel() { return "TM"; }
		}
		static class DistrustExecution extends Ternary {
			String getShortLabel() { return "!TE"; }
		}
		static class DistrustPermission extends Ternary {
			String getShortLabel() { return "!TP"; }
		}
		static class MonitoringExecution extends Ternary {
			String getShortLabel() { return "ME"; }
		}
		static class MonitoringPermission extends Ternary {
			String getShortLabel() { return "MP"; }
		}

		/**
		 * From a sub-goal (start) to the goal it decomposes (end).
		 */
		static class Composition extends DataModel {
			int getComposer() { return m_start; }
			boolean canStart(GENode n) { return isService(n); }
			boolean canEnd(GENode s, GENode e) { return isService(e); }
			String getAdvice() { return "Composition: draw an arc from a sub-goal to the service it decomposes."; }
		}

		/**
		 * From a service to the service it contributes to, with a value in [-1, 1] and an
		 * optional S or D (GEPen.strSD).
		 */
		static class Contribution extends DataModel {
			float m_value = 0.25f;
			int m_sd = 0;

			boolean canStart(GENode n) { return isService(n); }
			boolean canEnd(GENode s, GENode e) { return isService(e); }
			String getAdvice() { return "Contribution: draw an arc from a service to the service it contributes to."; }

			/**
			 * The sign label matching the value, else the number.
			 */
			String getMiddleLabel() {
				String v = String.valueOf(m_value);
				for (int i = 0; i < GERelationValueField.SIGN.length; i++)
					if (GERelationValueField.safeGetLabel(GERelationValueField.SIGN[i], 2) == m_value)
						v = GERelationValueField.SIGN[i];
				return v + GEPen.strSD[m_sd];
			}

			void copy(DataModel src) {
				super.copy(src);
				if (src instanceof Contribution) {
					m_value = ((Contribution)src).m_value;
					m_sd = ((Contribution)src).m_sd;
				}
			}

			void save(XmlNode d) {
				// The value is stored as text and read back with 0.25 as the default.
				d.add("VALUE", String.valueOf(m_value));
				d.add("SD", m_sd);
			}

			void load(XmlNode d) {
				m_value = d.item("VALUE").getFloat(0.25f);
				m_sd = d.item("SD").getInt(0);
			}
		}

		/**
		 * From an actor, or a service it owns, to a service.
		 */
		static abstract class ActorToService extends DataModel {
			/**
			 * A service may start the arc only if it has an owner.
			 */
			boolean canStart(GENode n) { return isActor(n) || (isService(n) && ((GEService.Node)n).getOwner() != null); }
			boolean canEnd(GENode s, GENode e) { return isService(e); }
			String getAdvice() { return getType() + ": draw an arc from an actor (or a service it owns) to a service."; }
		}
		static class Ownership extends ActorToService {
			int getOwner() { return m_start; }
			int getOwned() { return m_end; }
			String getMiddleLabel() { return "owns"; }
		}
		static class Provide extends ActorToService {
			int getProvider() { return m_start; }
			int getProvided() { return m_end; }
			String getMiddleLabel() { return "provides"; }
		}
		static class Pretend extends ActorToService {
			int getPretender() { return m_start; }
			int getPretended() { return m_end; }
			String getMiddleLabel() { return "pretends"; }
		}

		/**
		 * Between two actors: 0 is part of, 1 is a, 2 plays, 3 covers, 4 occupies.
		 */
		static class Association extends DataModel {
			static final String[] NAMES = { "is part of", "is a", "plays", "covers", "occupies" };
			int m_assoc = 0;

			int getAssoc() { return m_assoc; }
			int getActor1() { return m_start; }
			int getActor2() { return m_end; }
			boolean canStart(GENode n) { return isActor(n); }
			boolean canEnd(GENode s, GENode e) { return isActor(e); }
			String getAdvice() { return "Association: draw an arc from an actor to another actor."; }
			/**
			 * An index outside NAMES shows no label.
			 */
			String getMiddleLabel() { return m_assoc >= 0 && m_assoc < NAMES.length ? NAMES[m_assoc] : ""; }

			void copy(DataModel src) {
				super.copy(src);
				if (src instanceof Association)
					m_assoc = ((Association)src).m_assoc;
			}

			void save(XmlNode d) { d.add("ASSOC", m_assoc); }
			void load(XmlNode d) { m_assoc = d.item("ASSOC").getInt(0); }
		}
	}

	/**
	 * The relation's ends and kind-specific values, and its Datalog condition.
	 */
	static class PropertiesPanel extends GEObject.PropertyPanel {
		Connector m_ctn;
		GE.NodeComboBox cmbStart, cmbEnd;
		JComboBox cmbType = new JComboBox();
		GEOpComboBox cmbOp = new GEOpComboBox();
		GERelationValueField cmbValue = new GERelationValueField();
		JComboBox cmbSD = new JComboBox();
		JComboBox cmbAssoc = new JComboBox(DataModel.Association.NAMES);
		JTextField txtDepth = new JTextField();
		JTextField txtId = new JTextField();
		JTextArea txtCondition = new JTextArea();
		JCheckBox chkUseCondition = new JCheckBox("Use the condition");

		PropertiesPanel(Connector ctn) {
			m_ctn = ctn;
		}

		public GEObject.PropertyPanel getComponent() {
			init(this);
			return this;
		}

		public GEObject getObject() {
			return m_ctn;
		}

		protected void addPropertyTabs(JTabbedPane tab) {
			tab.addTab("", GEApp.loadIcon("prop-data.png"), getDefaultPanel(), "Data properties");
			tab.addTab("", GEApp.loadIcon("prop-dl.png"), getDlPanel(), "Datalog properties");
		}

		public Container getDefaultPanel() {
			DataModel rel = m_ctn.getRelation();
			JPanel c = new JPanel();
			c.setLayout(new SpringLayout());
			// Each row is placed under the one returned before it, so optional rows can be left
			// out without gaps.
			Component northc = addRowComponent(c, new JLabel(rel.getType() + " " + rel.getGuid()), null);
			if (m_ctn.startg != null && m_ctn.endg != null) {
				cmbStart = new GE.NodeComboBox(GENode.class, m_ctn.startg);
				cmbEnd = new GE.NodeComboBox(GENode.class, m_ctn.endg);
				// An end that may not move is shown but disabled.
				cmbStart.setEnabled(canMove(m_ctn.startg));
				cmbEnd.setEnabled(canMove(m_ctn.endg));
				northc = addRowComponent(c, "From:", cmbStart, northc);
				northc = addRowComponent(c, "To:", cmbEnd, northc);
				cmbStart.addActionListener(this);
				cmbEnd.addActionListener(this);
			}
			if (rel instanceof DataModel.Composition || rel instanceof DataModel.Contribution) {
				cmbType.addItem(new ComboBoxItem("Composition", 0));
				cmbType.addItem(new ComboBoxItem("Contribution", 1));
				cmbType.setSelectedIndex(rel instanceof DataModel.Contribution ? 1 : 0);
				northc = addRowComponent(c, "Type:", cmbType, northc);
				cmbType.addActionListener(this);
			}
			if (rel instanceof DataModel.Composition && m_ctn.endg instanceof GEService.Node) {
				cmbOp.setSelectedIndex(((GEService.Node)m_ctn.endg).getOp() == GEService.opOR ? 1 : 0);
				northc = addRowComponent(c, "Decomposition of the parent:", cmbOp, northc);
				cmbOp.addActionListener(this);
			}
			if (rel instanceof DataModel.Contribution) {
				DataModel.Contribution ctb = (DataModel.Contribution)rel;
				cmbValue.setValue(ctb.m_value);
				for (int i = 0; i < GEPen.strSD.length; i++)
					cmbSD.addItem(new ComboBoxItem(i == 0 ? "-" : GEPen.strSD[i], i));
				cmbSD.setSelectedIndex(ctb.m_sd);
				northc = addRowComponent(c, "Value:", cmbValue, northc);
				northc = addRowComponent(c, "S/D:", cmbSD, northc);
				cmbValue.addActionListener(this);
				cmbSD.addActionListener(this);
			}
			if (rel instanceof DataModel.Ternary) {
				txtDepth.setText(String.valueOf(((DataModel.Ternary)rel).m_depth));
				northc = addRowComponent(c, "Depth (-1 for full):", txtDepth, northc);
				txtDepth.addActionListener(this);
				txtDepth.addFocusListener(this);
			}
			if (rel instanceof DataModel.DelegationPermission) {
				txtId.setText(((DataModel.DelegationPermission)rel).m_id);
				northc = addRowComponent(c, "Permission id:", txtId, northc);
				txtId.addActionListener(this);
				txtId.addFocusListener(this);
			}
			if (rel instanceof DataModel.Association) {
				cmbAssoc.setSelectedIndex(((DataModel.Association)rel).m_assoc);
				northc = addRowComponent(c, "Association:", cmbAssoc, northc);
				cmbAssoc.addActionListener(this);
			}
			return c;
		}

		Container getDlPanel() {
			Property dl = m_ctn.getRelation().getDlProperties();
			JPanel c = new JPanel();
			c.setLayout(new SpringLayout());
			txtCondition.setRows(6);
			txtCondition.setText(dl.item("condition", true).getString(""));
			chkUseCondition.setSelected(dl.item("use-condition", true).getBool(false));
			JScrollPane scr = new JScrollPane();
			scr.getViewport().add(txtCondition);
			Component northc = addRowComponent(c, "Condition (rule body):", scr, null);
			addRowComponent(c, chkUseCondition, northc);
			txtCondition.addFocusListener(this);
			chkUseCondition.addActionListener(this);
			return c;
		}

		/**
		 * A copy follows its base, and a ternary arc keeps its dependum: the other arc shares it.
		 */
		boolean canMove(GENode end) {
			DataModel rel = m_ctn.getRelation();
			if (m_ctn.m_copy || m_ctn.isLocked())
				return false;
			// Example: with dependum guid 7, the end showing the node with guid 7 stays fixed.
			return !(rel instanceof DataModel.Ternary) || ((DataModel.Ternary)rel).m_dependum != DataModel.guid(end);
		}

		/**
		 * Moves an end to the chosen node when the kind allows it; the panel is rebuilt either way.
		 */
		void moveEnd(boolean start) {
			DataModel rel = m_ctn.getRelation();
			JComboBox cmb = start ? cmbStart : cmbEnd;
			GENode n = (GENode)m_ctn.getView().findNodeByUid(((ComboBoxItem)cmb.getSelectedItem()).toInt(), GENode.class);
			GENode other = start ? m_ctn.endg : m_ctn.startg;
			// A new start must suit both canStart and canEnd with the existing end. A new end is
			// checked only with canEnd.
			if (n != null && n != other && (start ? rel.canStart(n) && rel.canEnd(n, other) : rel.canEnd(other, n))) {
				if (start)
					m_ctn.setStartGoal(n);
				else
					m_ctn.setEndGoal(n);
				m_ctn.recalcLine();
			}
			// The panel is rebuilt even after a refusal, so the combo box shows the real end
			// again.
			GEApp.getFrame().setPropView(m_ctn.getPropertiesPanel());
		}

		void changed() {
			m_ctn.repaint();
			GEApp.getFrame().graphModified();
		}

		public void actionPerformed(ActionEvent e) {
			DataModel rel = m_ctn.getRelation();
			if (e.getSource() == cmbStart || e.getSource() == cmbEnd)
				moveEnd(e.getSource() == cmbStart);
			if (e.getSource() == cmbType) {
				m_ctn.setType(((ComboBoxItem)cmbType.getSelectedItem()).toInt());
				// Which rows exist depends on the kind, so the panel is rebuilt.
				GEApp.getFrame().setPropView(m_ctn.getPropertiesPanel());
			}
			if (e.getSource() == cmbOp) {
				((GEService.Node)m_ctn.endg).setOp(((ComboBoxItem)cmbOp.getSelectedItem()).toInt());
				m_ctn.endg.repaint();
			}
			if (e.getSource() == cmbValue)
				((DataModel.Contribution)rel).m_value = cmbValue.getValue();
			if (e.getSource() == cmbSD)
				((DataModel.Contribution)rel).m_sd = cmbSD.getSelectedIndex();
			if (e.getSource() == cmbAssoc)
				((DataModel.Association)rel).m_assoc = cmbAssoc.getSelectedIndex();
			if (e.getSource() == txtDepth || e.getSource() == txtId)
				store(e.getSource());
			if (e.getSource() == chkUseCondition)
				rel.getDlProperties().item("use-condition", true).setValue(String.valueOf(chkUseCondition.isSelected()));
			// Every event marks the graph modified, even one that changed nothing.
			changed();
		}

		public void focusLost(FocusEvent evt) {
			// The condition text is stored only here, when its field loses focus.
			store(evt.getSource());
			changed();
		}

		/**
		 * A depth that is not a number stays as it was.
		 */
		void store(Object src) {
			DataModel rel = m_ctn.getRelation();
			if (src == txtCondition)
				rel.getDlProperties().item("condition", true).setValue(txtCondition.getText());
			if (src == txtId)
				((DataModel.DelegationPermission)rel).m_id = txtId.getText().trim();
			if (src == txtDepth) {
				try {
					((DataModel.Ternary)rel).m_depth = Integer.parseInt(txtDepth.getText().trim());
				} catch (NumberFormatException ex) {
					txtDepth.setText(String.valueOf(((DataModel.Ternary)rel).m_depth));
				}
			}
		}
	}
}
