/*
 * Filter that keeps every model; GEServiceComboBox uses it as the default.
 */
package fentemex;

class GEServiceComboBoxFilter_None implements GEServiceComboBoxFilter {
    public boolean filterGoal(GEDataModel g) {
        return false;
    }
}
