package fenrolio.system;

import javax.swing.JFrame;

/**
 * A small window for the state of a long file operation; nothing shows it.
 */
public class PinsetOperatorStatusDisplayWindow extends JFrame {
	public PinsetOperatorStatusDisplayWindow(PinsetOperatorKernel kernel) {
		setTitle(kernel.getLanguage() == PinsetOperatorKernel.LANGUAGE_JAPANESE ? "状態" : "Status");
		// Placed at the screen's top left, 300 by 80 pixels; the constructor does not make it
		// visible.
		setBounds(0, 0, 300, 80);
	}
}
