/*
 * Maps integer object ids to GEObject instances, using boxed Integer keys.
 */
package fentemex;

import java.util.HashMap;

class GEObjectMap {
	HashMap m_map = new HashMap();
	void put(int id, GEObject obj) {
		m_map.put(new Integer(id), obj);
	}
	GEObject get(int id) {
		return (GEObject)m_map.get(new Integer(id));
	}
}
