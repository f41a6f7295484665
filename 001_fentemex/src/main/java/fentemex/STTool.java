/*
 * GEApp subclass holding one static selection data model, null until set.
 */
package fentemex;

class STTool extends GEApp {
  public static GEDataModel selection = null;
}
