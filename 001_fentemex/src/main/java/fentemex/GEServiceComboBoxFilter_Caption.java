/*
 * Leaves out every model whose caption differs from the given text, and keeps all models when the
 * text is empty. Matching is exact and case-sensitive.
 */
package fentemex;

class GEServiceComboBoxFilter_Caption implements GEServiceComboBoxFilter {
    String captionStart = "";

    public GEServiceComboBoxFilter_Caption(String caption) {
        captionStart = caption;
    }
    
    public boolean filterGoal(GEDataModel g) {
        if ((captionStart.length() > 0) && 
            (captionStart.compareTo(g.getCaption()) != 0)) {
            return true;
        } else {
            return false;
        }
    }
}
