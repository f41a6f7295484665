/*
 * Modal dialog that lists the captions of document data models, optionally only those of one
 * class, and lets the user either keep a node's own data or point the node at an existing model by
 * caption. The constructor builds the grouped caption list. chooseGoal presets the selection and
 * checkbox from the node, blocks in showDialog until Ok or Cancel disposes the dialog, and turns
 * the outcome into a string.
 */
package fentemex;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

class GEServiceChooser extends JDialog implements ActionListener {
    JButton   btnOk = new JButton("Ok");
    JButton   btnCancel = new JButton("Cancel");
    JList     m_lstGoals = new JList();
    JCheckBox m_chkLink = new JCheckBox("Point to an existing goal:");
    protected boolean m_changes;
    
    /**
     * Groups models by caption through a DuplicateMap: for each key it appends get(key), then
     * get(key, 1), get(key, 2) and so on until null, so models sharing a caption end up side by
     * side.
     */
    private ArrayList SortArrayList(ArrayList list) {
        DuplicateMap map = new DuplicateMap();
        ArrayList ret_list = new ArrayList();
        for (int i = 0; i < list.size(); i++) {
            GEDataModel g = (GEDataModel)list.get(i);
            map.put(g.getCaption(), g);
        }
        Set keys = map.keySet();
        Iterator it = keys.iterator();
        while (it.hasNext()) {
            int n = 0;
            String key = (String)it.next();
            for (GEDataModel g = (GEDataModel)map.get(key); g != null; g = (GEDataModel)map.get(key, n)) {
                ret_list.add(g);
                n++;
            }
        }
        return ret_list;    
    }
        
    public GEServiceChooser(Frame parent, Class cls) {
        getPreferredSize();
        Rectangle r = parent.getBounds();
        setSize(new Dimension(300, 200));
        // Centers the 300x200 dialog on the parent: a parent at x 100 and 800 wide gives x = 100 +
        // 400 - 150 = 350.
        setLocation(r.x + (int)(r.getWidth() / 2) - getWidth() / 2, 
                    r.y + (int)(r.getHeight() / 2) - getHeight() / 2);
        setModal(true);
        setTitle("STTool :: Select node");
        getContentPane().setBackground(SystemColor.control);
        getContentPane().setLayout(new BorderLayout());
        JPanel pnlBottom = new JPanel();
        btnOk.setBounds(new Rectangle(194, 198, 115, 44));
        pnlBottom.add(btnOk);
        pnlBottom.add(btnCancel);
            
        // Goals
        ArrayList goals = null;
        // A null class lists every model; otherwise only instances of cls, as enum_ selects them.
        if (cls == null) {
            goals = SortArrayList(GEApp.getDocument().getDataList());
        } else {
            goals = SortArrayList(GEApp.getDocument().enum_(cls));
        }
        ArrayList captions = new ArrayList();
        for (int i = 0; i < goals.size(); i++) {
            GEDataModel g = (GEDataModel)goals.get(i);
            captions.add(g.getCaption());
        }

        // The list holds captions, not models, so the selected value that chooseGoal returns is a
        // caption string.
        m_lstGoals.setListData(captions.toArray());
        m_lstGoals.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JScrollPane scr = new JScrollPane();
        scr.getViewport().setView(m_lstGoals);
            
        getContentPane().add(m_chkLink, BorderLayout.NORTH);
        getContentPane().add(scr, BorderLayout.CENTER);
        getContentPane().add(pnlBottom, BorderLayout.SOUTH);

        btnOk.addActionListener(this);
        btnCancel.addActionListener(this);
        m_chkLink.addActionListener(this);
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    }
        
    public boolean dataChanged() {
        return m_changes;
    }
        
    /**
     * Sets the flag before dispose, and dispose is what ends the modal show call in showDialog.
     */
    void ok() {
        m_changes = true;
        dispose();
    }
        
    void cancel() {
        m_changes = false;
        dispose();
    }
        
    /**
     * Blocks until the dialog closes. Closing the window without Ok or Cancel leaves m_changes at
     * its previous value, which is false for a new dialog.
     */
    public boolean showDialog() {
        show();
        if (dataChanged()) {
            return true;
        } else {
            return false;
        }
    }
        
   /**
    * Returns "" on cancel, "[own]" when the checkbox is off, or else the selected caption, which
    * is null if nothing is selected. The checkbox starts checked when the node's data has more
    * than one reference, and the list is enabled only while the box is checked.
    */
   public String chooseGoal(GENode node) {
        // Seleziono riferimento al goal
        m_lstGoals.setSelectedValue(node.getCaption(), true);
            
        // Imposto checkbox
        m_chkLink.setSelected(node.getData().getRefCount() > 1);
        m_lstGoals.setEnabled(m_chkLink.isSelected());
            
        // Visualizzo dialog
        if (!showDialog()) {
            return "";
        } else {
            if (!m_chkLink.isSelected()) {
                return "[own]";
            } else {
                return (String)m_lstGoals.getSelectedValue();
            }
        }
    }
    
    /**
     * The checkbox controls whether the list can be used; the two buttons close the dialog.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == m_chkLink) {
            m_lstGoals.setEnabled(m_chkLink.isSelected());
        }
        if (e.getSource() == btnOk) { 
            ok(); 
        }
        if (e.getSource() == btnCancel) { 
            cancel(); 
        }
    }
}
