/*
 * Decides which data models a GEServiceComboBox list leaves out.
 */
package fentemex;

interface GEServiceComboBoxFilter {
    public abstract boolean filterGoal(GEDataModel g);
}
