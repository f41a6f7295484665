package fentemex;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * YesNoAutoPanel provides a row of radio buttons that select one of three
 * possible values: yes, no, auto. Use setOption to determine
 * which button to highlight.
 */
class YesNoAutoPanel extends JPanel implements ActionListener {
    protected JRadioButton chkYes = new JRadioButton("yes");
    protected JRadioButton chkNo = new JRadioButton("no");
    protected JRadioButton chkAuto = new JRadioButton("auto", true);
    
    public static final int AUTO = 0;
    public static final int YES = 1;
    public static final int NO = 2;
    
    public YesNoAutoPanel() {
        init();
    }
    
    public YesNoAutoPanel(String yes, String no, String auto) {
        chkYes.setText(yes);
        chkNo.setText(no);
        chkAuto.setText(auto);
        init();
    }
    
    void init() {
        ButtonGroup grp = new ButtonGroup();
        grp.add(chkYes);
        // All three buttons share one group, so selecting one clears the others.
        grp.add(chkAuto);
        grp.add(chkNo);
        setLayout(new BorderLayout());
        add(chkYes, BorderLayout.WEST);
        add(chkNo, BorderLayout.CENTER);
        add(chkAuto, BorderLayout.EAST);
        chkYes.addActionListener(this);
        chkNo.addActionListener(this);
        chkAuto.addActionListener(this);
    }

    /** pass on all action events to our listeners **/
    public void actionPerformed(ActionEvent evt) {
        // Every click on any button notifies listeners, even when the selection did not change.
        fireChangePerformed();
    }    
    
    public void addChangeListener(YesNoAutoPanelListener listener) {
        // The same listener added twice is notified twice.
        m_listeners.addElement(listener);
    }
    
    protected void fireChangePerformed() {
        // Listeners are notified newest first, walking backwards from the last one added.
        for (int i = m_listeners.size() - 1; i >= 0; i--) { 
            ((YesNoAutoPanelListener)m_listeners.elementAt(i)).optionChanged(this);
        } 
    }
    
    /** Return the option selected by the user (YES, NO, or AUTO). */
    public int getOption() {
        if (chkYes.isSelected()) return YES;
        if (chkNo.isSelected()) return NO;
        return AUTO;
    }
    public void setOption(int op) {
        chkYes.setSelected(op == YES);
        chkNo.setSelected(op == NO);
        // Any value other than YES or NO selects auto, so unknown codes fall back to AUTO.
        chkAuto.setSelected(!(op == YES || op == NO));
    }
    
    /**
     * Transient, so a deserialized panel has a null list and adding a listener would throw.
     */
    protected transient Vector m_listeners = new Vector();
    
}
