/*
 * Combo box of data-model captions taken from the current document, grouped by caption and thinned
 * by a GEServiceComboBoxFilter; items and selection are caption strings.
 */
package fentemex;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JComboBox;

class GEServiceComboBox extends JComboBox {
    /**
     * The captions this box was last given by setList.
     */
    protected ArrayList labels = new ArrayList();
    public static final GEServiceComboBoxFilter_None filterNo = new GEServiceComboBoxFilter_None();

    public GEServiceComboBox() {
    }
    
    public GEServiceComboBox(GEServiceComboBoxFilter filter) {
        setList(createList(filter));
    }
    
    /**
     * Keeps the given list itself as labels and replaces all items with its entries.
     */
    public void setList(ArrayList list) {
        labels = list;
        super.removeAllItems();
        for (int i = 0; i < labels.size(); i++) {
            addItem(labels.get(i));
        }
    }
    
    public ArrayList getList() {
        return labels;
    }
    
    /**
     * A filter returning true drops that model, and a null filter keeps all of them. The document
     * is read at call time, so the result is a snapshot.
     */
    public static ArrayList createList(GEServiceComboBoxFilter filter) {
        if (filter == null) {
            filter = new GEServiceComboBoxFilter_None();
        }
        ArrayList captions = new ArrayList();
        ArrayList goals = SortArrayList(GEApp.getDocument().getDataList());
        for (int i = 0; i < goals.size(); i++) {
            GEDataModel g = (GEDataModel)goals.get(i);
            if (!filter.filterGoal(g)) {
                captions.add(g.getCaption());
            }
        }
        return captions;
    }

    private static DuplicateMap getSortedMap(ArrayList list) {
        DuplicateMap map = new DuplicateMap();
        for (int i = 0; i < list.size(); i++) {
            GEDataModel g = (GEDataModel)list.get(i);
            map.put(g.getCaption(), g);
        }
        return map;
    }

    /**
     * Selects by caption. A caption that is not among the items leaves the selection unchanged,
     * because the box is not editable.
     */
    public void selectGoal(GEService.DataModel s) {
        super.setSelectedItem(s.getCaption());
    }

    /**
     * Same grouping as in GEServiceChooser: for each key, get(key), then get(key, 1), get(key, 2)
     * and so on until null.
     */
    private static ArrayList SortArrayList(ArrayList list) {
        DuplicateMap map = getSortedMap(list);
        ArrayList ret_list = new ArrayList();
        Set keys = map.keySet();
        Iterator it = keys.iterator();
        while (it.hasNext()) {
            int n = 0;
            String key = (String)it.next();
            for (GEDataModel g = (GEDataModel)map.get(key); g != null; g = (GEDataModel)map.get(key, n)) {
                ret_list.add(g);
                n++;
            }
        }
        return ret_list;
    }
}
