package milelix.oberflaeche;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JFrame;

/**
 * Das {@code Fenster} ist das Hauptfenster von Milelix. Sein Titel zeigt
 * zusätzlich den Zustand der Berechnung.
 */
public class Fenster extends JFrame implements PropertyChangeListener {
	private static final long serialVersionUID = 2519372630651406312L;

	private String titel;

	/**
	 * Suffix showing the computation state, appended to titel on every title change.
	 */
	private String zustand = "";

	public Fenster() {
		setTitle("Ebflmännle");
		// Main's window listener decides about closing after asking the user.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
	}

	/** Setzt den Grundtitel, dem der Zustand der Berechnung folgt. */
	@Override
	public void setTitle(String titel) {
		// Keeps the base title so that state changes can rebuild the full title.
		this.titel = titel;
		super.setTitle(titel + zustand);
	}

	@Override
	public void propertyChange(PropertyChangeEvent ereignis) {
		// "Stopp" takes precedence. Every other property must carry a non-null new value, and only
		// true shows a running computation.
		if ("Stopp".equals(ereignis.getPropertyName()))
			zustand = " (Stopp)";
		else
			zustand = ereignis.getNewValue().equals(true) ? " (Berechnung)" : "";
		// Bypasses the override so the base title is not replaced by the suffixed one.
		super.setTitle(titel + zustand);
	}
}
