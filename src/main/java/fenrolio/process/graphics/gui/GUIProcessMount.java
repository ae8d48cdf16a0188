package fenrolio.process.graphics.gui;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import fenrolio.process.ProcessEngine;

/**
 * A GUI component mounted for a script. The host that creates a mount sets its id and engine
 * and only then turns EVENT_ENABLED on; the mount places getComponent() in its window.
 * <p>
 * The key and mouse event calls do nothing here: no script handler is looked up for those
 * events.
 */
public abstract class GUIProcessMount {
	/**
	 * The kind of the mount (112 is a select area)
	 */
	public int type;
	/**
	 * The component that receives the events
	 */
	public Component component;
	/**
	 * The mount ID, passed to the script's handlers as their first argument
	 */
	public int id;
	/**
	 * The engine whose script handlers the events call
	 */
	public ProcessEngine engine;
	/**
	 * Events reach the script only while this is true
	 */
	public boolean EVENT_ENABLED = false;

	/**
	 * The fields keep their defaults, with id 0, engine null, component null and EVENT_ENABLED
	 * false, until the host sets them.
	 */
	public GUIProcessMount() {
		super();
	}

	public abstract void setBounds(int x, int y, int width, int height);
	public abstract Rectangle getBounds();
	public abstract void setVisible(boolean v);
	public abstract void repaint();
	/**
	 * Returns the component to place in a window
	 */
	public abstract Component getComponent();
	public abstract void setText(String t);
	public abstract String getText();
	public abstract void setList(String[] list);
	public abstract String[] getList();
	public abstract String[] getListSelected();

	/**
	 * The id argument is separate from the id field. These default bodies ignore it, the event and
	 * EVENT_ENABLED, so a subclass overrides only the events it handles.
	 */
	public void keyPressedEventCall(int id, KeyEvent e) {}
	public void keyReleasedEventCall(int id, KeyEvent e) {}
	public void keyTypedEventCall(int id, KeyEvent e) {}
	public void mouseMovedEventCall(int id, MouseEvent e) {}
	public void mouseEnteredEventCall(int id, MouseEvent e) {}
	public void mouseExitedEventCall(int id, MouseEvent e) {}
	public void mousePressedEventCall(int id, MouseEvent e) {}
	public void mouseReleasedEventCall(int id, MouseEvent e) {}
	public void mouseClickedEventCall(int id, MouseEvent e) {}
	public void mouseDraggedEventCall(int id, MouseEvent e) {}
	public void mouseWheelMovedEventCall(int id, MouseWheelEvent e) {}
}
