/*
 * Contract for a store of GEDataModel items and their relations.
 */
package fentemex;

import java.util.ArrayList;

interface GEDataSource
{
	void clear ();
	void add (GEDataModel item);
	void remove (GEDataModel item);
	ArrayList getDataList();
	ArrayList getRelations();
	int calcGoals();
}
