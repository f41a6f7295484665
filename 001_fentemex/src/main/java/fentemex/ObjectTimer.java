/*
 * Wraps a repeating Swing Timer whose ticks call target.evtTimeElapsed with this timer and the
 * stored data. Nothing fires until start is called.
 */
package fentemex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

class ObjectTimer implements ActionListener {
  Timer m_timer = null;
  GEObject m_target = null;
  Object m_data = null;
  
  /**
   * Fires every delay ms and repeats until stopped.
   */
  public ObjectTimer( int delay, GEObject target, Object data ) {
    m_timer = new Timer( delay, this );
    m_target = target;
    m_data = data;
  }
  
  public void actionPerformed( ActionEvent evt ) {
    m_target.evtTimeElapsed( this, m_data );
  }

  public void start() {
    m_timer.start();
  }
  
  public void stop() {
    m_timer.stop();
  }

}
