package milelix.oberflaeche;

import milelix.berechnung.Ausschnitt;
import milelix.berechnung.Kalkulator;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.Action;
import javax.swing.SwingUtilities;

/**
 * Eine {@code Verfolgung} ist ein Monitor, der eine permanente
 * Spiegelung der Ausschnittskennung im Ausschnitt vornimmt.
 * Insbesondere übermittelt sie dem Kalkulator neu eingestellte
 * Ausschnitte.
 */
public class Verfolgung extends PropertyChangeSupport implements PropertyChangeListener {
	/**
	 * Eindeutige Versionsnummer dieser Klasse für die
	 * Implementierung des Interfaces {@code java.io.Serializable}.
	 */
	private static final long serialVersionUID = -2343637526422897305L;

	private final Ausschnitt ausschnitt;
	private final Kalkulator kalkulator;
	private final Component leinwand;

	/**
	 * Ob reagiert werden soll (die Leinwand wird als beobachtbar angesehen).
	 */
	private boolean beobachtbar;

	/**
	 * Die Zeigerposition auf der Leinwand als Bildschirmkoordinaten,
	 * also mit einer vom kartesischen Koordinatensystem abweichenden
	 * y-Koordinate: 0 ist oben und nimmt die Y-Koordinate nach unten
	 * zu. Das Feld wird aktualisiert bei Verschiebung mit gedrückter
	 * Maustaste zum Zwecke der Berechnung der relativen Verschiebung
	 * seit der vorangehenden Position.
	 */
	private Point position;

	/**
	 * Die letzte verarbeitete Zeigerkennung.
	 * Stimmt immer mit der letzten global
	 * gesetzten Kennung überein.
	 */
	private Leinwand.Zeiger zeiger;

	/**
	 * Die zu letzt gemeldete Parameter.
	 * Stimmt außer in Übergangssituationen
	 * immer mit der letzten global
	 * gesetzten Kennung überein.
	 */
	private Kalkulator.Parameter parameter;

	/**
	 * Erstellt eine {@code Verfolgung} und sorgt für Registrierung
	 * aller nötigen Überwacher.
	 * 
	 * @param ausschnitt
	 * Das {@link Ausschnitt} der Anwendung
	 * 
	 * @param kalkulator
	 * Der {@link Kalkulator} der Anwendung
	 * 
	 * @param leinwand
	 * Die {@link Leinwand} der Anwendung
	 */
	public Verfolgung(Ausschnitt ausschnitt, Kalkulator kalkulator, Component leinwand) {
		// The Ausschnitt is the event source of all "Zeiger" and "Parameter" changes fired here.
		super(ausschnitt);
		this.ausschnitt = ausschnitt;
		this.kalkulator = kalkulator;
		this.leinwand = leinwand;

		leinwand.addComponentListener( new ComponentListener() {
			@Override
			public void componentMoved(ComponentEvent e) {
			}

			@Override
			public void componentShown(ComponentEvent e) {
			}

			@Override
			public void componentHidden(ComponentEvent e) {
			}

			@Override
			public void componentResized(ComponentEvent e) {
				// Every resize resets the section to the new canvas size and requests a new
				// computation.
				ausschnitt.setze(e.getComponent().getSize());
				kalkulator.beantrage();
			}
		} );

		leinwand.addMouseListener( new MouseListener() {
			@Override
			public void mouseReleased(MouseEvent ereignis) {
				// After the pointer has left the canvas, a release still reports null so no stale
				// pointer stays shown.
				melde(beobachtbar ? ereignis.getPoint() : null);
			}

			@Override
			public void mousePressed(MouseEvent ereignis) {
				// Start point of a drag; mouseDragged measures movement from here and melde
				// advances it after each step.
				position = ereignis.getPoint();
			}

			@Override
			public void mouseExited(MouseEvent ereignis) {
				beobachtbar = false;
				melde((Point)null);
				// Cleared after melde reported null, so the next report fires change events even
				// for an equal value.
				zeiger = null;
				parameter = null;
			}

			@Override
			public void mouseEntered(MouseEvent ereignis) {
				beobachtbar = true;
				melde(ereignis.getPoint());
			}

			@Override
			public void mouseClicked(MouseEvent ereignis) {
				Dimension groesse = ausschnitt.leinwandgroesse();
				Point position = ereignis.getPoint();
				// Vector moving the clicked point to the canvas centre, e.g. a click at (100,50)
				// on 400×300 gives (100,100).
				Point delta = new Point(groesse.width / 2 - position.x, groesse.height / 2 - position.y);
				boolean vergroessert = ereignis.isControlDown();
				boolean verkleinert = ereignis.isAltDown();
				boolean verstaerkt = ereignis.isShiftDown();
				melde(position, delta, vergroessert, verkleinert, verstaerkt);
			}
		} );

		leinwand.addMouseMotionListener( new MouseMotionListener() {
			@Override
			public void mouseMoved(MouseEvent ereignis) {
				melde(ereignis.getPoint());
			}

			@Override
			public void mouseDragged(MouseEvent ereignis) {
				if (!beobachtbar)
					return;
				Point position = ereignis.getPoint();
				assert(Verfolgung.this.position != null);
				Point delta = new Point(position.x - Verfolgung.this.position.x,
						position.y - Verfolgung.this.position.y);
				// Asserted yet still guarded, so a zero movement never requests a computation when
				// assertions are off.
				assert(delta.x != 0 || delta.y != 0);
				if (delta.x != 0 || delta.y != 0)
					melde(position, delta, false, false, false);
			}
		} );

		leinwand.addMouseWheelListener( ereignis -> {
			Point position = ereignis.getPoint();
			boolean verstaerkt = ereignis.isShiftDown();
			int radstufe = ereignis.getWheelRotation();
			melde(position, null, false, false, verstaerkt, radstufe);
		} );

	}

	@Override
	public void propertyChange(PropertyChangeEvent ereignis) {
		// Both a toggle being selected and a computation finishing trigger a fresh report at the
		// current pointer.
		if ((Action.SELECTED_KEY.equals(ereignis.getPropertyName()) && ereignis.getNewValue().equals(Boolean.TRUE))
				|| ("Berechnung".equals(ereignis.getPropertyName()) && ereignis.getNewValue().equals(Boolean.FALSE))) {
			zeiger = null;
			parameter = null;
			// Deferred to the event thread; getMousePosition returns null when the pointer is
			// outside, which reports as absent.
			SwingUtilities.invokeLater( () -> melde(leinwand.getMousePosition()) );
		}
	}

	/**
	 * Meldet die übergebenen Zeigeranwendung global
	 * als {@link Leinwand.Zeiger} und meldet die aus ihr
	 * hervorgehenden {@link Kalkulator.Parameter}.
	 * Ist der Zeiger außerhalb der Leinwand bzw. des
	 * Programmfensters, wird das mit den Werten 
	 * {@code null} für den Zeiger und die Parameter
	 * gemeldet.<br>
	 * Die Aufforderung zur Annahme der getätigten
	 * Ausschnittsänderung erfolgt nur,
	 * falls das Flag {@code verändert} {@code true} ist.
	 * 
	 * @param position
	 * Die Koordinaten als Pixelposition auf der Leinwand, mit der linken oberen
	 * Ecke als (0, 0)
	 * 
	 * @param delta
	 * Der Verschiebungsvektor
	 * oder {@code null}, falls keine Verschiebung vorliegt
	 * 
	 * @param vergroessert
	 * Ob mit Betätigung der Steuerungstaste vergrößert werden soll
	 * 
	 * @param verkleinert
	 * Ob mit Betätigung der Alternativtaste verkleinert werden soll
	 * 
	 * @param verstaerkt
	 * Ob mit Betätigung der Umschalttaste die Graduierung überspielt werden
	 * soll, also die als {@link Ausschnitt#zoomschritt(int)} bestimmte
	 * Vergrößerung durch das Doppelte
	 * 
	 * @param radstufe
	 * Die Drehstufe des Mausrads oder 0, falls
	 * keine Skalierung erfolgen soll
	 */
	private void melde(Point position, Point delta, boolean vergroessert, boolean verkleinert,
			boolean verstaerkt, int radstufe) {
		boolean veraendert = false;
		int fokusstaerke = 1;
		if (verstaerkt)
			fokusstaerke = 2;
		int zoomschritt = 0;
		if (vergroessert) {
			zoomschritt = Ausschnitt.zoomschritt(fokusstaerke);
			veraendert = ausschnitt.fokussiere(position, zoomschritt);
		}
		else if (verkleinert) {
			zoomschritt = Ausschnitt.zoomschritt(-fokusstaerke);
			veraendert = ausschnitt.fokussiere(position, zoomschritt);
		}
		else if (radstufe != 0) {
			zoomschritt = radstufe;
			if (verstaerkt)
				zoomschritt *= 2;
			veraendert = ausschnitt.skaliere(position, zoomschritt);
		}
		// A zoom the section refused counts as none, so the pointer shows no zoom step.
		if (!veraendert)
			zoomschritt = 0;
		// A shift always counts as a change, and the stored drag start moves so the next drag
		// delta is incremental.
		if (delta != null) {
			ausschnitt.verschiebe(delta);
			this.position = position;
			veraendert = true;
		}
		Leinwand.Zeiger zeiger = new Leinwand.Zeiger(position, delta, zoomschritt);
		Kalkulator.Parameter parameter = kalkulator.parameter(zeiger);
		// Pointer is reported before parameters and both fields update after firing, so listeners
		// see old and new values; equal values fire nothing.
		firePropertyChange("Zeiger", this.zeiger, zeiger);
		this.zeiger = zeiger;
		firePropertyChange("Parameter", this.parameter, parameter);
		this.parameter = parameter;
		// A computation is requested only once, after listeners have been told the new pointer.
		if (veraendert)
			kalkulator.beantrage();
	}

	/**
	 * Meldet die übergebenen Zeigeranwendung global
	 * als {@link Leinwand.Zeiger} und meldet die aus ihr
	 * hervorgehenden {@link Kalkulator.Parameter}.
	 * <br>Die Aufforderung zur Annahme der getätigten
	 * Ausschnittsänderung erfolgt nur,
	 * falls das Flag {@code verändert} {@code true} ist.
	 * 
	 * @see #melde(Point, Point, boolean, boolean, boolean, int)
	 */
	private void melde(Point position, Point delta, boolean vergroessert, boolean verkleinert,
			boolean verstaerkt) {
		melde(position, delta, vergroessert, verkleinert, verstaerkt, 0);
	}

	/**
	 * Meldet die übergebene Zeigeranwendung global
	 * als {@link Leinwand.Zeiger} und meldet die aus ihr
	 * hervorgehenden {@link Kalkulator.Parameter}.
	 * Ist der Zeiger außerhalb der Leinwand bzw. des
	 * Programmfensters, wird das mit den Werten 
	 * {@code null} für den Zeiger und die Parameter
	 * gemeldet.<br>
	 * <br>Die Aufforderung zur Annahme der getätigten
	 * Ausschnittsänderung erfolgt nur,
	 * falls das Flag {@code verändert} {@code true} ist.
	 * <br>Die Zeigerkennung ist ohne Darstellung von
	 * Verschieben, Vergrößerung und Verkleinerung.
	 * 
	 * @see #melde(Point, Point, boolean, boolean, boolean)
	 */
	private void melde(Point position) {
		melde(position, null, false, false, false);
	}
}
