package milelix;

import static org.junit.jupiter.api.Assertions.fail;

import milelix.berechnung.Ausschnitt;
import milelix.berechnung.Kalkulator;
import milelix.oberflaeche.Fenster;
import milelix.oberflaeche.Leinwand;
import milelix.oberflaeche.Verfolgung;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.geom.Rectangle2D;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

/**
 * Testhilfe: startet das Programm so, wie {@link Main} es zusammenfügt, und
 * erreicht dessen Teile über das Hauptfenster.
 */
public final class Programm {
	/** Ruhezeit nach einer Berechnung, länger als die Antragsverzögerung des Kalkulators. */
	private static final long RUHE_MS = 400;
	/**
	 * Upper bound for one wait. After two minutes without a quiet state the test fails.
	 */
	private static final long HOECHSTDAUER_MS = 120_000;

	public final Fenster fenster;
	public final Leinwand leinwand;
	public final Verfolgung verfolgung;
	public final Kalkulator kalkulator;
	public final Ausschnitt ausschnitt;

	/**
	 * These three fields are set by the listener and read inside edt. The timer starts at
	 * construction, so the first RUHE_MS never count as quiet.
	 */
	private boolean rechnend;
	private int laeufe;
	private long aenderung = System.currentTimeMillis();

	private Programm(Fenster fenster) throws ReflectiveOperationException {
		this.fenster = fenster;
		leinwand = (Leinwand) fenster.getContentPane();
		// Verfolgung meldet sich als Größenbeobachter der Leinwand an.
		Object groessenbeobachter = List.of(leinwand.getComponentListeners()).stream()
				.filter(l -> l.getClass().getEnclosingClass() == Verfolgung.class).findFirst().orElseThrow();
		// "this$0" is the reference an inner class holds to its enclosing instance. It exists only
		// if the listener is a non-static inner class of Verfolgung.
		verfolgung = (Verfolgung) feld(groessenbeobachter, "this$0");
		kalkulator = (Kalkulator) feld(verfolgung, "kalkulator");
		ausschnitt = (Ausschnitt) feld(verfolgung, "ausschnitt");
		// The listener receives true at the start and false at the end of a run. Each false counts
		// one finished run, and each event restarts the quiet period.
		kalkulator.addPropertyChangeListener("Berechnung", e -> {
			rechnend = (Boolean) e.getNewValue();
			if (!rechnend)
				laeufe++;
			aenderung = System.currentTimeMillis();
		});
	}

	/**
	 * Only fields declared in the runtime class itself are found. A field of a superclass raises
	 * NoSuchFieldException.
	 */
	private static Object feld(Object objekt, String name) throws ReflectiveOperationException {
		Field feld = objekt.getClass().getDeclaredField(name);
		feld.setAccessible(true);
		return feld.get(objekt);
	}

	/** Startet das Programm wie {@code Main.starte} und wartet das Ende der ersten Berechnung ab. */
	public static Programm starte(Main.Betrieb betrieb) throws Exception {
		Method starte = Main.class.getDeclaredMethod("starte", Main.Betrieb.class);
		starte.setAccessible(true);
		Programm programm = edt(() -> {
			// Frames that existed before are excluded, so a second start in the same JVM does not
			// pick up the window of an earlier one.
			List<Frame> vorher = List.of(Frame.getFrames());
			starte.invoke(null, betrieb);
			for (Frame frame : Frame.getFrames())
				if (frame instanceof Fenster fenster && !vorher.contains(frame))
					return new Programm(fenster);
			throw new IllegalStateException("kein Hauptfenster");
		});
		// Quiet alone is not enough here: at least one run must have finished.
		programm.warte(1);
		return programm;
	}

	public static Programm starte() throws Exception {
		return starte(Main.Betrieb.EINGESCHRAENKT);
	}

	/** Das Sichtfenster der zuletzt angestoßenen Berechnung. */
	public Rectangle2D sichtfenster() throws Exception {
		return edt(() -> (Rectangle2D) feld(kalkulator, "sichtfenster"));
	}

	/** Wartet, bis keine Berechnung mehr läuft oder ansteht. */
	public void warte() throws Exception {
		warte(0);
	}

	private void warte(int mindestlaeufe) throws Exception {
		long beginn = System.currentTimeMillis();
		// The condition is evaluated on the event thread. Example: if a run ends at t, the wait
		// returns at t + 400 ms at the earliest.
		while (edt(() -> rechnend || laeufe < mindestlaeufe || System.currentTimeMillis() - aenderung < RUHE_MS)) {
			if (System.currentTimeMillis() - beginn > HOECHSTDAUER_MS)
				fail("Berechnung endet nicht");
			Thread.sleep(50);
		}
	}

	/** Anzahl der beendeten Berechnungen. */
	public int laeufe() throws Exception {
		return edt(() -> laeufe);
	}

	/** Der Menüpunkt mit dem Aktionskommando. */
	public JMenuItem punkt(String kommando) {
		JMenuItem punkt = punkt(fenster.getJMenuBar(), kommando);
		if (punkt == null)
			fail("kein Menüpunkt " + kommando);
		return punkt;
	}

	private static JMenuItem punkt(MenuElement element, String kommando) {
		for (MenuElement kind : element.getSubElements()) {
			// A JMenu is itself a JMenuItem and is skipped so that a submenu never matches. The
			// search is depth-first and returns the first match.
			if (kind instanceof JMenuItem punkt && !(kind instanceof JMenu) && kommando.equals(punkt.getActionCommand()))
				return punkt;
			JMenuItem gefunden = punkt(kind, kommando);
			if (gefunden != null)
				return gefunden;
		}
		return null;
	}

	/** Klickt den Menüpunkt mit dem Aktionskommando im Ereignisfaden. */
	public void klicke(String kommando) throws Exception {
		edt(() -> {
			punkt(kommando).doClick(0);
			return null;
		});
	}

	/** Das zum Hauptfenster gehörige Fenster der Klasse, etwa ein Dialog. */
	public <T extends Window> T fenster(Class<T> typ) {
		for (Window fenster : this.fenster.getOwnedWindows())
			if (typ.isInstance(fenster))
				return typ.cast(fenster);
		// fail throws, so the return only satisfies the result type.
		return fail("kein Fenster " + typ.getSimpleName());
	}

	/** Die erste Komponente der Klasse in einem Behälter. */
	public static <T extends Component> T komponente(Container behaelter, Class<T> typ) {
		List<T> liste = komponenten(behaelter, typ);
		return liste.isEmpty() ? fail("keine " + typ.getSimpleName()) : liste.get(0);
	}

	/** Alle Komponenten der Klasse in einem Behälter, in der Reihenfolge des Aufbaus. */
	public static <T extends Component> List<T> komponenten(Container behaelter, Class<T> typ) {
		List<T> liste = new java.util.ArrayList<>();
		for (Component kind : behaelter.getComponents()) {
			if (typ.isInstance(kind))
				liste.add(typ.cast(kind));
			if (kind instanceof Container unterbehaelter)
				liste.addAll(komponenten(unterbehaelter, typ));
		}
		return liste;
	}

	/** Führt die Aufgabe im Ereignisfaden aus und gibt ihr Ergebnis zurück. */
	public static <T> T edt(Callable<T> aufgabe) throws Exception {
		AtomicReference<T> ergebnis = new AtomicReference<>();
		AtomicReference<Exception> ausnahme = new AtomicReference<>();
		// invokeAndWait throws an Error when called on the event thread itself, so edt must not be
		// nested. An assertion failure inside the task is not caught here and arrives wrapped in
		// InvocationTargetException.
		SwingUtilities.invokeAndWait(() -> {
			try {
				ergebnis.set(aufgabe.call());
			} catch (Exception e) {
				ausnahme.set(e);
			}
		});
		// Exceptions from the task are rethrown on the calling thread.
		if (ausnahme.get() != null)
			throw ausnahme.get();
		return ergebnis.get();
	}
}
