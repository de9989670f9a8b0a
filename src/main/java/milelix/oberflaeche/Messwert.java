package milelix.oberflaeche;

import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JLabel;

/**
 * Ein {@code Messwert} zeigt einen Wert in Festbreitenschrift an. Seine Breite
 * ist die des Musters, mit dem er erstellt wird und das er bis zum ersten Wert zeigt.
 */
class Messwert extends JLabel {
	/**
	 * Eindeutige Versionsnummer dieser Klasse für die
	 * Implementierung des Interfaces {@code java.io.Serializable}.
	 */
	private static final long serialVersionUID = -4139540861652094311L;

	private final Dimension muster;

	Messwert(String muster) {
		super(muster);
		setFont(new Font(Font.MONOSPACED, getFont().getStyle(), getFont().getSize()));
		// Measured after the font change, so the fixed width is that of the pattern in monospaced
		// type. Later texts never change it.
		this.muster = super.getPreferredSize();
	}

	/**
	 * Höhere Werte, etwa HTML mit Tiefstellung, bestimmen die Höhe; ein leerer Wert
	 * behält die des Musters.
	 */
	@Override
	public Dimension getPreferredSize() {
		// Only the height may grow beyond the pattern. A text wider than the pattern is not given
		// more room.
		return new Dimension(muster.width, Math.max(muster.height, super.getPreferredSize().height));
	}

	/**
	 * Minimum and maximum equal the preferred size, so a layout can neither shrink nor stretch the
	 * value.
	 */
	@Override
	public Dimension getMinimumSize() {
		return getPreferredSize();
	}

	@Override
	public Dimension getMaximumSize() {
		return getPreferredSize();
	}
}
