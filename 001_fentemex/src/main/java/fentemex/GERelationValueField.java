/*
 * Editable combo box for a relation weight between -1 and 1, typed as a number or picked from the
 * four sign symbols. On focus loss the entry is parsed, clamped and shown back as a number, and
 * m_initValue is the fallback when the text cannot be read.
 */
package fentemex;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JComboBox;

class GERelationValueField extends JComboBox implements FocusListener {
    static String SIGN[] = {"+", "++", "-", "--"};
    float m_initValue;
        
    public GERelationValueField() {
        super.setEditable(true);
        super.addItem("+");
        super.addItem("++");
        super.addItem("-");
        super.addItem("--");
    }
        
    public void focusGained(FocusEvent evt) {
    }

    /**
     * Rewrites the entry as its numeric value, so picking "++" then leaving the field displays
     * 1.0.
     */
    public void focusLost(FocusEvent evt) {
        m_initValue = safeGetValue();
        super.setSelectedItem(String.valueOf(m_initValue));
    }
        
    public void setValue(float v) {
        setValue(v, SIGN);
    }
        
    public void setValue(float v, String sd[]) {
        m_initValue = v;
        super.setSelectedItem(String.valueOf(v));
    }
        
    protected float safeGetValue() {
        return safeGetValue((String)super.getSelectedItem(), m_initValue);
    }
        
    public static float safeGetLabel(String s, float def) {
        if (s.toUpperCase().equals("+")) { return 0.25f; } else
        if (s.toUpperCase().equals("++")) { return 1.0f; } else
        if (s.toUpperCase().equals("-")) { return -0.5f; } else
        if (s.toUpperCase().equals("--")) { return -1.0f; } else
            return def;
    }
        
    /**
     * A number takes priority over a symbol; anything else falls back to def. The result is then
     * clamped, so "3" gives 1.0 and "--" gives -1.0.
     */
    public static float safeGetValue(String s, float def) {
        float ret = def;
        try {
            ret = Float.parseFloat(s);
        } catch (Exception ex) {
            ret = safeGetLabel(s, def);
        }
        if (ret > 1.0) { ret = 1.0f; } 
        if (ret < -1.0f) { ret = -1.0f; }
        return ret;
    }
        
    public float getValue() {
        return safeGetValue();
    }
}
