/*
 * Contract for objects that draw themselves for printing using a GEPrintInfo.
 */
package fentemex;

import java.awt.Graphics2D;

interface GEPrintable {
    public abstract void print(Graphics2D g, GEPrintInfo pi);
}
