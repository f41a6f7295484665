/*
 * An empty subclass of GEObject that adds no members or behaviour.
 */
package fentemex;

public class GEConnector extends  GEObject
{
}
