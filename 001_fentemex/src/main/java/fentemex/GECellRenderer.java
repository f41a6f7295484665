package fentemex;

/**
 * Renderer of the colour combo boxes of the property panels.
 */
class GECellRenderer extends ColorComboBox.ColorRenderer {
}
