/*
 * Exposes a scrollable string list to scripts: a JList wrapped in a JScrollPane, where sizing,
 * visibility and getComponent go to the pane while the text and list accessors go to the list.
 * Key, mouse and wheel listeners pass each event, with this mount's id, to the inherited
 * event-call methods, but only while EVENT_ENABLED is set. A settled selection change runs every
 * script function found under onSelectAreaClick, passing the id and the selected strings. Those
 * calls are built on the first selection and then reused.
 */
package fenrolio.process.graphics.gui;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.List;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import fenrolio.process.kernel.FunctionCallKernel;
import fenrolio.process.unit.FunctionCallUnit;
import fenrolio.process.unit.IntegerUnit;
import fenrolio.process.unit.ProcessUnit;
import fenrolio.process.unit.StringArrayUnit;

public class SelectAreaMount extends GUIProcessMount implements ListSelectionListener, MouseListener, MouseMotionListener, MouseWheelListener, KeyListener {
	public SelectAreaMount() {
		super();
		super.type = 112;
		box = new JList<>();
		pane = new JScrollPane(box);
		pane.setVisible(true);
		// Placeholder size until setBounds gives the real bounds.
		pane.setBounds(0, 0, 10, 10);
		// The inherited component field points at the list, while getComponent returns the pane,
		// so code that places this mount through getComponent gets the pane.
		super.component = box;
		box.setVisible(true);
		box.addListSelectionListener(this);
		box.addMouseListener(this);
		box.addMouseMotionListener(this);
		// The wheel listener is registered on the pane; every other listener is on the list.
		pane.addMouseWheelListener(this);
		box.addKeyListener(this);
	}

	public JList<String> box;
	public JScrollPane pane;

	@Override
	public void setBounds(int x, int y, int width, int height) {
		pane.setBounds(x, y, width, height);
		box.repaint();
		pane.repaint();
	}

	@Override
	public Rectangle getBounds() {
		return pane.getBounds();
	}

	@Override
	public void setVisible(boolean v) {
		box.setVisible(v);
		pane.setVisible(v);
	}
	@Override
	public void repaint() {
		box.repaint();
		pane.repaint();
	}

	@Override
	public Component getComponent() {
		return pane;
	}

	// 選択
	@Override
	public void setText(String t) {
		// Selects the first entry equal to t and scrolls it into view; a string not in the list
		// leaves the selection unchanged, and null clears it.
		box.setSelectedValue(t, true);
	}

	@Override
	public String getText() {
		// Returns the value at the lowest selected index, or null when nothing is selected.
		return box.getSelectedValue();
	}

	@Override
	public void setList(String[] list) {
		box.setListData(list);
	}

	@Override
	public String[] getList() {
		// Copies the model's current entries into a new array, so later changes to the returned
		// array do not touch the list.
		String[] out = new String[box.getModel().getSize()];
		for(int i = 0; i < out.length; i++) {
			out[i] = box.getModel().getElementAt(i);
		}
		return out;
	}

	@Override
	public String[] getListSelected() {
		// All selected values in ascending index order; an empty array when nothing is selected.
		return box.getSelectedValuesList().toArray(new String[0]);
	}

	/**
	 * Same effect as setText.
	 */
	public void setListSelected(String text) {
		box.setSelectedValue(text, true);
	}

	@Override
	public void keyPressed(KeyEvent e) {
		// Each listener below returns at once while EVENT_ENABLED is false, so no script handler
		// runs for that event.
		if(!EVENT_ENABLED){return;}
		keyPressedEventCall(id, e);
	}
	@Override
	public void keyReleased(KeyEvent e) {
		if(!EVENT_ENABLED){return;}
		keyReleasedEventCall(id, e);
	}
	@Override
	public void keyTyped(KeyEvent e) {
		if(!EVENT_ENABLED){return;}
		keyTypedEventCall(id, e);
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		if(!EVENT_ENABLED){return;}
		mouseMovedEventCall(id, e);
	}
	@Override
	public void mouseEntered(MouseEvent e) {
		if(!EVENT_ENABLED){return;}
		mouseEnteredEventCall(id, e);
	}
	@Override
	public void mouseExited(MouseEvent e) {
		if(!EVENT_ENABLED){return;}
        mouseExitedEventCall(id, e);
	}
	@Override
	public void mousePressed(MouseEvent e) {
		if(!EVENT_ENABLED){return;}
		mousePressedEventCall(id, e);
	}
	@Override
	public void mouseReleased(MouseEvent e) {
		if(!EVENT_ENABLED){return;}
		mouseReleasedEventCall(id, e);
	}
	@Override
	public void mouseClicked(MouseEvent e) {
		if(!EVENT_ENABLED){return;}
		mouseClickedEventCall(id, e);
	}
	@Override
	public void mouseDragged(MouseEvent e) {
		if(!EVENT_ENABLED){return;}
		mouseDraggedEventCall(id, e);
	}
	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		if(!EVENT_ENABLED){return;}
		mouseWheelMovedEventCall(id, e);
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		if(!EVENT_ENABLED){return;}
		// only react once the selection has settled
		if(!e.getValueIsAdjusting()) {
			boxClickEventCall(id, e);
		}
	}

	//////////////////////////////////////////////////////////
	////////////// 選択領域のクリックイベント//////////////////
	//////////////////////////////////////////////////////////
	ProcessUnit[] boxArgUnit;
	/**
	 * Handlers found for onSelectAreaClick, or null if the engine returned none; boxUnit holds one
	 * call per handler, and all of them share the boxArgUnit array as their arguments.
	 */
	FunctionCallKernel[] boxKernel;
	FunctionCallUnit[] boxUnit;
	/**
	 * Set after the first lookup even when no handler was found, so the engine is searched only
	 * once per mount.
	 */
	boolean boxEventInited = false;
	void initBoxEvent() {
		if(!boxEventInited) {
			// Slot 0 carries the mount id, slot 1 the selected strings.
			boxArgUnit = new ProcessUnit[2];
			boxArgUnit[0] = new IntegerUnit(id, engine);
			boxArgUnit[1] = new StringArrayUnit(engine);
			boxKernel = engine.getAllFunctionCallKernel("onSelectAreaClick");
			if( boxKernel!=null) {
				boxUnit = new FunctionCallUnit[boxKernel.length];
				for( int i =0,li=boxKernel.length;i<li;i++) {
					boxUnit[i]=new FunctionCallUnit(boxArgUnit, boxKernel[i], engine);
					boxUnit[i].setProcessKernel(boxKernel[i]);
				}
			}
			boxEventInited = true;
		}
	}
	/**
	 * Synchronized because the argument units are shared by every handler call; each event refills
	 * them before running the handlers in array order.
	 */
	public synchronized void boxClickEventCall(int id,ListSelectionEvent e) {
		initBoxEvent();
		if(boxKernel != null) {
			// Callers in this class pass the mount's own id here.
			boxArgUnit[0].setIntegerValue(id);
			List<String> selected = box.getSelectedValuesList();
			int count = selected.size();
			// Sizes the string argument to the selection, e.g. two selected items give length 2,
			// filled at indices 0 and 1; an empty selection gives length 0.
			boxArgUnit[1].setLength(new int[]{count});
			for( int i = 0; i < count; i++) {
				boxArgUnit[1].index = i;
				boxArgUnit[1].setStringValue(selected.get(i));
			}
			for(int i = 0; i < boxKernel.length; i++) {
				boxUnit[i].process();
			}
		}
	}
}
