package fentemex;

import java.util.ArrayList;

/**
 * Relations between nodes: the connector drawn on the canvas and the relation data it carries.
 */
abstract public class GERelation {

	public static class Connector extends GEArc.Connector {
		static int margin = 30;
		static GEToolModel TOOLMODEL_COMPOSITION = null;
		GENode startg, endg;
		Connector m_base_rel = null;
		Connector m_derived_rel = null;
		ArrayList startg_stack = new ArrayList();
		ArrayList endg_stack = new ArrayList();
		DataModel m_rel = null;

		public Connector() { }
		public Connector(Connector src) { }

		public GEDataModel getData() { return m_rel; }
		public void setData(GEDataModel data) { m_rel = (DataModel)data; }
		public DataModel getRelation() { return m_rel; }
		public void setType(int type) { }
		public ToolModel getModel() { return null; }
		public void setStartGoal(GENode n) { startg = n; }
		public void setEndGoal(GENode n) { endg = n; }
		public void setStartGoal(GENode n, boolean data) { startg = n; }
		public void setEndGoal(GENode n, boolean data) { endg = n; }
		public void recalcLine() { }
		public void beginInsert() { }
		public boolean canStartWith(GENode node) { return true; }
		public void adviseForValidNodes(GEFrame frame) { }
		public void evtNodeDragged(GENode node) { }
		public void evtNodeRemoved(GENode node) { }
		public Connector deriveConnector(GENode start, GENode end) { return null; }
		public GENode headStartg() { return null; }
		public GENode headEndg() { return null; }
		public GENode popStartg() { return null; }
		public GENode popEndg() { return null; }
		public void hook(Connector base) { }
		public boolean isIncoming(GENode node) { return endg == node; }
		public boolean isOutgoing(GENode node) { return startg == node; }
		public void removeSelf(boolean b) { }
		public void setActor(GEActor.Node actor) { }
	}

	public static class ToolClass extends GEDocument.ToolClass {
		public String getName() { return "RELATION"; }
		public GEDataModel createDataModel(XmlNode node) { return new DataModel(); }
		public GEObject createObject() { return new Connector(); }
	}

	/**
	 * Tool model of a relation kind.
	 */
	static class ToolModel implements GEToolModel {
		public GEObject createInstance() { return new Connector(); }
		public javax.swing.ImageIcon getIcon() { return new javax.swing.ImageIcon(); }
		public GEDataModel createData() { return new DataModel(); }
		public void retarget(Connector ctn, Class cls) { }
	}

	public static class DataModel extends GEDataModel {
		public GEDataModel getStartGoal() { return null; }
		public GEDataModel getEndGoal() { return null; }
		public String getType() { return ""; }

		static abstract class Ternary extends DataModel {
			int getDependumId() { return 0; }
			int getDependerId() { return 0; }
			int getDependeeId() { return 0; }
			int getDepth() { return -1; }
			boolean isOrphan() { return false; }
			void setOrphan() { }
		}
		static class Dependency extends Ternary { }
		static class DelegationExecution extends Ternary { }
		static class DelegationPermission extends Ternary {
			String getId() { return ""; }
		}
		static class TrustExecution extends Ternary { }
		static class TrustPermission extends Ternary { }
		static class TrustMonitor extends Ternary { }
		static class DistrustExecution extends Ternary { }
		static class DistrustPermission extends Ternary { }
		static class MonitoringExecution extends Ternary { }
		static class MonitoringPermission extends Ternary { }
		static class Composition extends DataModel {
			int getComposer() { return 0; }
		}
		static class Contribution extends DataModel { }
		static class Ownership extends DataModel {
			int getOwner() { return 0; }
			int getOwned() { return 0; }
		}
		static class Provide extends DataModel {
			int getProvider() { return 0; }
			int getProvided() { return 0; }
		}
		static class Pretend extends DataModel {
			int getPretender() { return 0; }
			int getPretended() { return 0; }
		}
		static class Association extends DataModel {
			int getAssoc() { return 0; }
			int getActor1() { return 0; }
			int getActor2() { return 0; }
		}
	}
}
