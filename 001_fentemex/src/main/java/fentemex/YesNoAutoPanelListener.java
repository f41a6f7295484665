/*
 * Callback that YesNoAutoPanel invokes, newest listener first, whenever any radio button fires.
 */
package fentemex;

interface YesNoAutoPanelListener {
    /**
     * Receives the panel itself; call getOption on it to read the new choice.
     */
    public void optionChanged(YesNoAutoPanel panel);
}
