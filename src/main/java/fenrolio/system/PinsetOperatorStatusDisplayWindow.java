package fenrolio.system;

import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * A small window for the state of a long file operation; it starts hidden.
 */
public class PinsetOperatorStatusDisplayWindow extends JFrame {
	public PinsetOperatorKernel kernel;

	public JLabel statusLabel = new JLabel("");

	public PinsetOperatorStatusDisplayWindow(PinsetOperatorKernel kernel) {
		this.kernel = kernel;
		setTitle(kernel.getLanguage() == PinsetOperatorKernel.LANGUAGE_JAPANESE ? "状態" : "Status");
		setBounds(0, 0, 300, 80);
		getContentPane().add(statusLabel);
		setVisible(false);
	}
}
