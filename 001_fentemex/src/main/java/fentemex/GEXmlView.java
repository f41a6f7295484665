package fentemex;

/**
 * Anchor of the view icons among the class-path resources.
 */
class GEXmlView {
}
