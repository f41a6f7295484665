package fentemex;

/**
 * Renderer of the color combo boxes of the property panels.
 */
class GECellRenderer extends ColorComboBox.ColorRenderer {
}
