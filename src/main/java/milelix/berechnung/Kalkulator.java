/*
 * Runs image computations on background workers and reports their settings, progress and results
 * as property-change events. beantrage builds a request from ausschnitt: if a Schnappschuss is
 * running, Stopper is armed to abort it, otherwise a new one starts at once. A finished
 * Schnappschuss either lets ausschnitt adapt, when it was the current request with no pending
 * rerun or final pass, or starts the next request. That next request steps through the
 * beschleunigt, wiedervorlage and abschluss flags, so an accelerated pass ends in one with
 * beschleunigt false. Separately, each non-null Parameter event starts an Ermittlung that looks up
 * a nucleus and reports it as Parameter and Zentrum events.
 */
package milelix.berechnung;

import milelix.Rundschreiben;
import milelix.Verfolgung;
import milelix.oberflaeche.Delegation;
import milelix.oberflaeche.Leinwand;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.Action;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;

public final class Kalkulator extends PropertyChangeSupport
		implements ActionListener, PropertyChangeListener, Delegation.Beantragung {

	private static final long serialVersionUID = -5583626198199185012L;

	/**
	 * One-shot Swing timer whose firing aborts the running computation through actionPerformed.
	 * beauftragt blocks rearming after it fires until stop() clears it, and rechnend records which
	 * vormerke armed it.
	 */
	private final class Stopper extends Timer {

		private static final long serialVersionUID = 1300426351018226247L;
		private static final int ANTRAGSVERZOEGERUNG_MS = 250;
		private static final int MS_IN_NS = 1000000;
		private static final long ANTRAGSVERZOEGERUNG_NS = ANTRAGSVERZOEGERUNG_MS * MS_IN_NS;
		private boolean rechnend;
		private boolean beauftragt;

		Stopper(ActionListener listener) {
			super(0, listener);
			setRepeats(false);
		}

		@Override
		public void stop() {
			super.stop();
			beauftragt = false;
		}

		private void beauftrage(long dauer) {
			if (!beauftragt && !isRunning()) {
				// The delay is whatever remains of 250 ms after dauer nanoseconds already spent:
				// dauer 100 ms gives 150 ms, and anything past 250 ms clamps to 0 so the timer
				// fires at once.
				setInitialDelay(Integer.max(0, (int) ((ANTRAGSVERZOEGERUNG_NS - dauer) / MS_IN_NS)));
				restart();
			}
		}

		void bestaetige() {
			// Armed through vormerke() (rechnend true), the follow-up request runs with
			// beschleunigt false; armed by vormerke(dauer) from a new request, it runs
			// accelerated.
			beschleunigt = !rechnend;
			beauftragt = true;
		}

		void vormerke() {
			rechnend = true;
			beauftrage(0);
		}

		void vormerke(long dauer) {
			rechnend = false;
			beauftrage(dauer);
		}
	}

	private final class Schnappschuss extends SwingWorker<Long, Void> {

		private final Antrag antrag;
		private final Rectangle2D sichtfenster;
		private final long startzeit;
		private int iterationsmaximum = 0;

		Schnappschuss(Antrag antrag) {
			this.antrag = antrag;
			// The visible region in parameter units, from origin a0,b0 with the pixel size scaled
			// by pxs. It is captured at construction so meldeSchnappschuss can report it before
			// the worker finishes.
			sichtfenster = new Rectangle2D.Double(antrag.konfiguration.a0, antrag.konfiguration.b0,
					antrag.rechengroesse.width * antrag.konfiguration.pxs,
					antrag.rechengroesse.height * antrag.konfiguration.pxs);
			startzeit = System.nanoTime();
		}

		@Override
		public Long doInBackground() {
			var m = antrag.rechengroesse.width;
			var n = antrag.rechengroesse.height;
			karte.leere(m, n);
			// The algorithm is anchored again only for the first request or a changed pixel size;
			// otherwise its earlier setup is reused.
			if (altantrag == null || m != altantrag.rechengroesse.width
					|| n != altantrag.rechengroesse.height)
				algorithmus.verankere(m, n, antrag.konfiguration.antialiasing, antrag.konfiguration.vorschau);
			iterationsmaximum = algorithmus.bearbeite(antrag.konfiguration);
			return dauer();
		}

		@Override
		public void done() {
			stopper.stop();
			schnappschuss = null;
			long rechendauer = 0;
			// If the worker failed or was cancelled, rechendauer stays 0 and therefore counts as
			// short below.
			try {
				rechendauer = this.get();
			} catch (CancellationException | InterruptedException | ExecutionException exception) {
				exception.printStackTrace();
			}
			// Reports before altantrag, iterationsmaximum and rechendauer are replaced, so the
			// events carry the previous values as old.
			meldeFertigstellung(antrag.konfiguration, iterationsmaximum, rechendauer);
			var kurz = rechendauer < Stopper.ANTRAGSVERZOEGERUNG_NS;
			altantrag = antrag;
			Kalkulator.this.iterationsmaximum = iterationsmaximum;
			Kalkulator.this.rechendauer = rechendauer;
			// Only a completed current request with no pending rerun or final pass ends the cycle.
			// Any other outcome leads to another request built from ausschnitt's present state.
			if (antrag == zielantrag && !wiedervorlage && !abschluss)
				ausschnitt.adaptiere(option.qualitaet, iterationsmaximum);
			else {
				// A final pass has just run, so the flags are cleared and the next request is not
				// accelerated.
				if (abschluss) {
					beschleunigt = false;
					abschluss = false;
				} else {
					// A run under 250 ms turns acceleration on. After a rerun, abschluss follows
					// beschleunigt; otherwise an accelerated run schedules a rerun and arms the
					// stopper with its full 250 ms delay.
					beschleunigt |= kurz;
					if (wiedervorlage) {
						abschluss = beschleunigt;
						wiedervorlage = false;
					} else if (!abschluss) {
						wiedervorlage = beschleunigt;
						if (wiedervorlage)
							stopper.vormerke();
					}
				}
				var rechengroesse = ausschnitt.rechengroesse();
				var konfiguration = ausschnitt.konfiguration(option, beschleunigt);
				zielantrag = new Antrag(rechengroesse, konfiguration);
				beantrage(zielantrag);
			}
		}

		long dauer() {
			return System.nanoTime() - startzeit;
		}
	}

	/**
	 * Background nucleus lookup for one Parameter. Creating a successor marks the predecessor
	 * verarbeitet, so a late result from an outdated lookup is dropped in done(). The successor
	 * also copies the last reported zentrum and zeiger, so the next events name the right old
	 * values.
	 */
	private final class Ermittlung extends SwingWorker<Parameter, Void> {

		private final Parameter parameter;
		private Parameter zentrum;
		private Leinwand.Zeiger zeiger;
		private volatile boolean verarbeitet;

		Ermittlung(Parameter parameter, Ermittlung vorgaenger) {
			this.parameter = parameter;
			if (vorgaenger != null) {
				vorgaenger.verarbeitet = true;
				zeiger = vorgaenger.zeiger;
				zentrum = vorgaenger.zentrum;
			}
		}

		@Override
		protected Parameter doInBackground() throws Exception {
			return zentrum(parameter);
		}

		@Override
		protected void done() {
			try {
				var zentrum = this.get();
				// Skips results that were superseded or already reported through melde.
				if (verarbeitet)
					return;
				propagiere(zentrum);
			} catch (InterruptedException | ExecutionException ausnahme) {
				ausnahme.printStackTrace();
			}
		}

		void propagiere(Parameter zentrum) {
			melde(zentrum);
			Leinwand.Zeiger zeiger = null;
			// Converts the nucleus location into display coordinates; a null zentrum clears the
			// pointer.
			if (zentrum != null) {
				var nachfolgerort = ausschnitt.darstellungspunkt(zentrum.ort());
				zeiger = new Leinwand.Zeiger(nachfolgerort, null, 0);
			}
			melde(zeiger);
			this.zentrum = zentrum;
			this.zeiger = zeiger;
		}

		void melde(Parameter zentrum) {
			verarbeitet = true;
			// PropertyChangeSupport fires even when both values are null, so that case is filtered
			// here.
			if (this.zentrum != null || zentrum != null)
				Kalkulator.this.firePropertyChange("Parameter", this.zentrum, zentrum);
		}

		private void melde(Leinwand.Zeiger zeiger) {
			if (this.zeiger != null || zeiger != null)
				Kalkulator.this.firePropertyChange("Zentrum", this.zeiger, zeiger);
		}

		private Parameter zentrum(Parameter parameter) {
			var n = algorithmus.nukleus(parameter);
			if (n == null)
				return null;
			// The result keeps the requested point's nu and takes lq and location from the
			// nucleus.
			var charakteristik = new Charakteristik(this.parameter.charakteristik().nu, n.lq, 0);
			return new Parameter(charakteristik, n.ort());
		}
	}

	public record Parameter(Charakteristik charakteristik, Point2D ort) {
	}

	private record Antrag(Dimension rechengroesse, Konfiguration konfiguration) {
	}

	private final Rundschreiben<Kalkulator> rundschreiben = new Rundschreiben<>(this);
	private final Verfolgung<Kalkulator> verfolgung = new Verfolgung<>(this);
	private final Stopper stopper = new Stopper(this);
	private final Option option;
	private final Karte karte;
	private final Charakteristik[] charakteristiken;
	private final Algorithmus algorithmus;
	private final Ausschnitt ausschnitt;
	private Schnappschuss schnappschuss;
	private Ermittlung ermittlung;
	private Rectangle2D sichtfenster;
	private Antrag altantrag;
	private Antrag zielantrag;
	private boolean beschleunigt;
	private boolean wiedervorlage;
	private long rechendauer;
	private int iterationsmaximum = -1;
	private boolean abschluss;

	public Kalkulator(Option option, Karte karte, Ausschnitt ausschnitt, Leinwand leinwand) {
		// option becomes the source of every event fired here.
		super(option);
		this.option = option;
		this.karte = karte;
		charakteristiken = karte.charakteristiken;
		this.ausschnitt = ausschnitt;
		algorithmus = new Algorithmus(charakteristiken, leinwand);
	}

	@Override
	public void actionPerformed(ActionEvent ereignis) {
		assert schnappschuss != null;
		((Stopper) ereignis.getSource()).bestaetige();
		algorithmus.abbreche();
		this.firePropertyChange("Stopp", false, true);
	}

	@Override
	public void propertyChange(PropertyChangeEvent ereignis) {
		assert SwingUtilities.isEventDispatchThread();
		// A non-null Parameter starts a new lookup that supersedes the previous one; null clears
		// the reported nucleus through the current lookup.
		if ("Parameter".equals(ereignis.getPropertyName())) {
			var parameter = (Parameter) ereignis.getNewValue();
			if (parameter != null) {
				ermittlung = new Ermittlung(parameter, ermittlung);
				ermittlung.execute();
			} else if (ermittlung != null)
				ermittlung.propagiere(null);
		} else if ("Import".equals(ereignis.getPropertyName()))
			beantrage();
	}

	public void registriere(Action aktivierung, PropertyChangeSupport aenderungsverursacher) {
		verfolgung.registriere(aktivierung, aenderungsverursacher);
	}

	public Algorithmus algorithmus() {
		return algorithmus;
	}

	@Override
	public void beantrage() {
		var rechengroesse = ausschnitt.rechengroesse();
		var konfiguration = ausschnitt.konfiguration(option, beschleunigt);
		zielantrag = new Antrag(rechengroesse, konfiguration);
		// The flags are reset for a fresh request. While a computation runs, the stopper waits out
		// the rest of 250 ms from its start before aborting, and done() then issues a new request.
		wiedervorlage = false;
		abschluss = false;
		if (schnappschuss != null)
			stopper.vormerke(schnappschuss.dauer());
		else
			beantrage(zielantrag);
	}

	public void abbreche() {
		stopper.vormerke();
	}

	public Rundschreiben<Kalkulator> rundschreiben() {
		return rundschreiben;
	}

	public Parameter parameter(Leinwand.Zeiger zeiger) {
		// Maps a pointer to the stored result at its pixel; returns null when there is no pointer
		// or position.
		if (zeiger == null || zeiger.position() == null)
			return null;
		var p = ausschnitt.p(zeiger.position());
		return new Parameter(charakteristiken[p], ausschnitt.ort(p));
	}

	private void beantrage(Antrag antrag) {
		schnappschuss = new Schnappschuss(antrag);
		schnappschuss.execute();
		meldeSchnappschuss();
	}

	private void meldeSchnappschuss() {
		// Each setting is reported with the previous request's value as old, and with defaults or
		// null when there is none. PropertyChangeSupport drops events whose old and new values are
		// equal and non-null, so only changes reach listeners.
		firePropertyChange("Antialiasing", altantrag == null ? null
				: Integer.valueOf(altantrag.konfiguration.antialiasing),
				Integer.valueOf(schnappschuss.antrag.konfiguration.antialiasing));
		firePropertyChange("Vorschau", altantrag == null ? null
				: Integer.valueOf(altantrag.konfiguration.vorschau),
				Integer.valueOf(schnappschuss.antrag.konfiguration.vorschau));
		firePropertyChange("Bildgröße", altantrag == null ? null
				: altantrag.rechengroesse, schnappschuss.antrag.rechengroesse);
		firePropertyChange("Sichtfenster", sichtfenster, schnappschuss.sichtfenster);
		// Kept so that the next report has the right old Sichtfenster.
		sichtfenster = schnappschuss.sichtfenster;
		firePropertyChange("Auflösung", altantrag == null ? null
				: Float.valueOf(altantrag.konfiguration.pxs), Float.valueOf(schnappschuss.antrag.konfiguration.pxs));
		firePropertyChange("Bevorzugung", altantrag == null ? Option.BEVORZUGUNGSSTANDARD
				: altantrag.konfiguration.bevorzugung, schnappschuss.antrag.konfiguration.bevorzugung);
		firePropertyChange("Qualitaet", altantrag == null ? Option.QUALITAETSSTANDARD
				: altantrag.konfiguration.qualitaet, schnappschuss.antrag.konfiguration.qualitaet);
		firePropertyChange("Iterationslimit", altantrag == null ? 0
				: altantrag.konfiguration.iterationslimitoptimum, schnappschuss.antrag.konfiguration.iterationslimitoptimum);
		firePropertyChange("Berechnung", false, true);
	}

	private void meldeFertigstellung(Konfiguration konfiguration, int iterationsmaximum, long dauer) {
		firePropertyChange("Iterationsmaximum", this.iterationsmaximum, iterationsmaximum);
		firePropertyChange("Berechnung", true, false);
		firePropertyChange("Rechendauer", this.rechendauer, dauer);
		firePropertyChange("Konfiguration", altantrag == null ? null : altantrag.konfiguration, konfiguration);
		// Notifies rundschreiben's listeners after the individual property events.
		rundschreiben.fireStateChanged();
	}
}
