/*
 * Dialog showing text read-only in a scroll pane.
 */
package fentemex;

import java.awt.BorderLayout;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

class OutputDialog extends JDialog {
  JTextArea m_text = new JTextArea();
  
  public OutputDialog( JFrame frm ) {
    super( frm );
    this.getContentPane().setLayout( new BorderLayout() );
    this.getContentPane().add( new JScrollPane( m_text ), BorderLayout.CENTER );
  }
  
  /**
   * Non-modal, so setVisible returns at once. pack sizes the window to the text, and each call
   * replaces the previous text.
   */
  public void show( String str ) {
    m_text.setText( str );
    m_text.setEditable( false );
    this.setModal( false );
    this.pack();
    setVisible( true );
  }
}
