/*
 * Keeps one shared Parameter object current from Swing events and turns it into the colourer that
 * does the actual pixel colouring. Every handler works in the same order: it writes a Parameter
 * field, calls synchronisiere to build a fresh Faerber for the current mode, then fires a state
 * change through Rundschreiben. The faerbe overloads only delegate to that Faerber, so they see
 * only settings that have already been synchronised. Most listeners are single per-model instances
 * handed out by accessors; the frequency-factor listener is the exception.
 */
package milelix.farbe;

import milelix.Rundschreiben;
import milelix.berechnung.Charakteristik;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Besides the inner listeners, the model itself reacts to menu action commands.
 */
public class Modell implements ActionListener {
    public static final int FREQUENZORDNUNGEN = 3;                 // Frequenzordnungen für multiples Potential
    /**
     * Fixed spectrum passed to HSB in ZWEIFARBIG mode in place of parameter.spektrum, so the
     * spectrum slider has no visible effect in that mode.
     */
    private final static float ZWEIFARBENSPEKTRUM = .25f;

    /**
     * toString returns the description, but Moduswaechter resolves commands with valueOf, so
     * action commands must carry the constant name such as "HSB", not the description.
     */
    public enum Modus {HSB("HSB Farbraum"), LCH("LCH Farbraum"), RETRO("Retro"),
        ZWEIFARBIG("Zweifarbig"), GRAU("Graustufen");
        private final String beschreibung;
        Modus(String beschreibung) {
            this.beschreibung = beschreibung;
        }
        @Override
        public String toString() {
            return beschreibung;
        }
    }

    /**
     * Created over the same Parameter instance that all the listeners write to.
     */
    private final Rundschreiben<Parameter> rundschreiben;
    private final Parameter parameter;

    private final Abstandkonturenwaechter abstandkonturenwaechter = new Abstandkonturenwaechter();
    private final Multiplikatorkonturenwaechter multiplikatorkonturenwaechter = new Multiplikatorkonturenwaechter();
    private final Moduswaechter moduswaechter = new Moduswaechter();
    private final Farbfrequenzwaechter farbfrequenzwaechter = new Farbfrequenzwaechter();
    private final Korrekturwaechter korrekturwaechter = new Korrekturwaechter();
    private final Spektrumwaechter spektrumwaechter = new Spektrumwaechter();
    private final Verschiebungswaechter verschiebungswaechter = new Verschiebungswaechter();
    private final Prinzipienwaechter prinzipienwaechter = new Prinzipienwaechter();
    private final Zentrumhervorhebungswaechter zentrumhervorhebungswaechter = new Zentrumhervorhebungswaechter();

    /**
     * Replaced on every synchronisiere. Every enum case assigns a new object, so it is set once
     * construction succeeds.
     */
    private Faerber faerber;

    public Modell(Parameter parameter) {
        this.parameter = parameter;
        rundschreiben = new Rundschreiben<>(parameter);
        // Needed here so that faerbe can be called before any event arrives, without meeting a
        // null colourer.
        synchronisiere();
    }

    public void actionPerformed(ActionEvent e) {
        // An unknown command changes nothing, but still rebuilds the colourer and notifies.
        switch (e.getActionCommand()) {
            case "Ab":
                // The offset has no bounds and can go below zero after repeated "Ab" commands.
                --parameter.versatz;
                break;
            case "Auf":
                ++parameter.versatz;
                break;
            case "Zentrumhervorhebung":
                // Toggles the flag without reading any widget, unlike
                // Zentrumhervorhebungswaechter, which copies isSelected.
                parameter.zentrumhervorhebung = !parameter.zentrumhervorhebung;
                break;
            // All three commands "Schnelligkeit", "Kompromiss" and "Qualität" select HSB.
            case "Schnelligkeit":
                parameter.modus = Modus.HSB;
                break;
            case "Kompromiss"    :
                parameter.modus = Modus.HSB;
                break;
            case "Qualität"      :
                parameter.modus = Modus.HSB;
                break;
            case "Retro"         :
                parameter.modus = Modus.RETRO;
                break;
        }
        synchronisiere();
        // Fired after synchronisiere, so listeners that colour in response already get the new
        // Faerber.
        rundschreiben().fireStateChanged();
    }

    public ItemListener abstandkonturenwaechter() {
        return abstandkonturenwaechter;
    }

    /**
     * Hands the arrays and squared pixel distance to the current Faerber's belege and returns its
     * long result unchanged.
     */
    public long faerbe(Charakteristik[] charakteristiken, int[] farben, float pixeldistanzquadrat) {
         return faerber.belege(charakteristiken, farben, pixeldistanzquadrat);
    }

    public long faerbe(Charakteristik[] charakteristiken, int[] farben, float pixeldistanzquadrat, int m, int n) {
         return faerber.belege(charakteristiken, farben, pixeldistanzquadrat, m, n);
    }

    /**
     * Passes the range arguments lo, m, dk, dl straight through; nothing is returned.
     */
    public void faerbe(Charakteristik[] charakteristiken, int[] farben, float pixeldistanzquadrat, int lo, int m, int dk, int dl) {
        faerber.belege(charakteristiken, farben, pixeldistanzquadrat, lo, m, dk, dl);
    }

    public ActionListener moduswaechter() {
        return moduswaechter;
    }

    public ChangeListener korrekturwaechter() {
        return korrekturwaechter;
    }

    public ChangeListener spektrumwaechter() {
        return spektrumwaechter;
    }

    public ChangeListener farbfrequenzwaechter() {
        return farbfrequenzwaechter;
    }

    public ChangeListener verschiebungswaechter() {
        return verschiebungswaechter;
    }

    /**
     * Creates a new listener on every call. All instances write the same parameter.frequenzfaktor
     * field.
     */
    public ChangeListener frequenzfaktorwaechter() {
        return new Frequenzfaktorwaechter();
    }

    public ItemListener multiplikatorkonturenwaechter() {
        return multiplikatorkonturenwaechter;
    }

    public ActionListener prinzipienwaechter() {
        return prinzipienwaechter;
    }

    public ItemListener zentrumhervorhebungswaechter() {
        return zentrumhervorhebungswaechter;
    }

    public Rundschreiben<Parameter> rundschreiben() {
        return rundschreiben;
    }

    /**
     * In HSB mode the spectrum decides the class. A value below 1, for example 0.99, gives HSB
     * with that spectrum. Exactly 1 (the start value, or the slider at its maximum) gives HSBNeon,
     * which takes no spectrum. Retro ignores farbperiode, korrektur and spektrum.
     */
    public void synchronisiere() {
        switch (parameter.modus) {
            case HSB        : faerber = parameter.spektrum < 1f
                                        ? new HSB(parameter.farbperiode, parameter.korrektur, parameter.spektrum, parameter.frequenzfaktor, parameter.verschiebung, parameter.versatz, parameter.prinzipdarstellung, parameter.abstandkonturen, parameter.multiplikatorkonturen, parameter.zentrumhervorhebung)
                                        : new HSBNeon(parameter.farbperiode, parameter.korrektur, parameter.frequenzfaktor, parameter.verschiebung, parameter.versatz, parameter.prinzipdarstellung, parameter.abstandkonturen, parameter.multiplikatorkonturen, parameter.zentrumhervorhebung);
                break;
            case LCH        : faerber = new LCH(parameter.farbperiode, parameter.korrektur, parameter.spektrum, parameter.frequenzfaktor, parameter.verschiebung, parameter.versatz, parameter.prinzipdarstellung, parameter.abstandkonturen, parameter.multiplikatorkonturen, parameter.zentrumhervorhebung);
                break;
            case RETRO      : faerber = new Retro(parameter.frequenzfaktor, parameter.verschiebung, parameter.versatz, parameter.prinzipdarstellung, parameter.abstandkonturen, parameter.multiplikatorkonturen, parameter.zentrumhervorhebung);
                break;
            case ZWEIFARBIG : faerber = new HSB(parameter.farbperiode, parameter.korrektur, ZWEIFARBENSPEKTRUM, parameter.frequenzfaktor, parameter.verschiebung, parameter.versatz, parameter.prinzipdarstellung, parameter.abstandkonturen, parameter.multiplikatorkonturen, parameter.zentrumhervorhebung);
                break;
            case GRAU       : faerber = new Grau(parameter.farbperiode, parameter.korrektur, parameter.frequenzfaktor, parameter.verschiebung, parameter.versatz, parameter.prinzipdarstellung, parameter.abstandkonturen, parameter.multiplikatorkonturen, parameter.zentrumhervorhebung);
                break;
        }
    }

    /**
     * Template for action listeners: a subclass only copies event data into the Parameter object,
     * and the base class then rebuilds and notifies.
     */
    private abstract class Aktionswaechter implements ActionListener {
        // Extraktion Domänenobjekt -> Zustand
        protected abstract void extrahiere(ActionEvent e);

        @Override
        public void actionPerformed(ActionEvent e) {
            extrahiere(e);
            synchronisiere();
            rundschreiben.fireStateChanged();
        }
    }

    /**
     * Same template for item and change events. The generic T lets one bearbeite serve both
     * listener kinds.
     */
    private abstract class Waechter<T> {
        // Extraktion Domänenobjekt -> Zustand
        protected abstract void extrahiere(T ereignisziel);

        void bearbeite(T ereignisziel) {
            extrahiere(ereignisziel);
            synchronisiere();
            rundschreiben.fireStateChanged();
        }
     }

    private abstract class Elementwaechter extends Waechter<ItemEvent> implements ItemListener {
        @Override
        public void itemStateChanged(ItemEvent e) {
            bearbeite(e);
        }
    }

    private abstract class Aenderungswaechter extends Waechter<ChangeEvent> implements ChangeListener {
        @Override
        public void stateChanged(ChangeEvent e) {
            bearbeite(e);
        }
    }

    private class Zentrumhervorhebungswaechter extends Elementwaechter {
        @Override
        protected void extrahiere(ItemEvent e) {
            // The event source must be a JCheckBoxMenuItem, otherwise the cast throws before
            // anything is synchronised.
            JCheckBoxMenuItem zentrumhervorhebung = (JCheckBoxMenuItem) e.getSource();
            parameter.zentrumhervorhebung = zentrumhervorhebung.isSelected();
        }
    }

    private class Abstandkonturenwaechter extends Elementwaechter {
        @Override
        protected void extrahiere(ItemEvent e) {
            // Copies isSelected rather than the event type, so both the select and the deselect
            // event of the radio button set the flag correctly.
            JRadioButton box = (JRadioButton) e.getSource();
            parameter.abstandkonturen = box.isSelected();
        }
    }

    private class Multiplikatorkonturenwaechter extends Elementwaechter {
        @Override
        protected void extrahiere(ItemEvent e) {
            JRadioButton box = (JRadioButton) e.getSource();
            parameter.multiplikatorkonturen = box.isSelected();
        }
    }

    private class Moduswaechter extends Aktionswaechter {
        @Override
        protected void extrahiere(ActionEvent e) {
            // valueOf throws IllegalArgumentException for a command that matches no constant. That
            // happens before synchronisiere, so nothing is rebuilt or fired.
            parameter.modus = Modus.valueOf(e.getActionCommand());
        }
    }

    private class Farbfrequenzwaechter extends Aenderungswaechter {
        private float farbperiode(float relativstellung) {
            // Maps the slider fraction r to 10^(-3r): r=0 gives 1, r=0.5 gives about 0.0316, r=1
            // gives 0.001. The start value 10^-0.3 corresponds to r=0.1.
            return (float) Math.pow(10, -3 * relativstellung);
        }
        @Override
        protected void extrahiere(ChangeEvent e) {
            JSlider regler = (JSlider) e.getSource();
            int stellung = regler.getValue();
            // The float cast makes the division fractional; integer division would give only 0 or
            // 1.
            parameter.farbperiode = farbperiode((float) stellung / regler.getMaximum());
        }
    }

    private class Korrekturwaechter extends Aenderungswaechter {
        @Override
        protected void extrahiere(ChangeEvent e) {
            JSlider regler = (JSlider) e.getSource();
            // Computes e^(1 - v/50): v=0 gives about 2.718, v=50 gives exactly 1 (the start
            // correction), v=100 gives about 0.368.
            parameter.korrektur = (float) Math.exp(1 - (float) regler.getValue() / 50);
        }
    }

    private class Spektrumwaechter extends Aenderungswaechter {
        @Override
        protected void extrahiere(ChangeEvent e) {
            JSlider regler = (JSlider) e.getSource();
            // Gives a fraction of the maximum. At the maximum it is exactly 1, which switches HSB
            // mode to HSBNeon in synchronisiere.
            parameter.spektrum = (float) regler.getValue() / regler.getMaximum();
        }
    }

    private class Verschiebungswaechter extends Aenderungswaechter {
        @Override
        protected void extrahiere(ChangeEvent e) {
            JSlider regler = (JSlider) e.getSource();
            // Fraction of the maximum, matching the [0,1] range described for verschiebung in
            // Parameter.
            parameter.verschiebung = (float) regler.getValue() / regler.getMaximum();
        }
    }

    private class Frequenzfaktorwaechter extends Aenderungswaechter {
        @Override
        protected void extrahiere(ChangeEvent e) {
            JSlider regler = (JSlider) e.getSource();
            // Uses the raw slider value with no scaling, so the slider's range is the factor's
            // range.
            parameter.frequenzfaktor = regler.getValue();
        }
    }

    /**
     * Not derived from Aktionswaechter, so it repeats the write, rebuild and notify steps itself;
     * they must keep that order.
     */
    private class Prinzipienwaechter implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            JCheckBoxMenuItem prinzipdarstellungsschalter = (JCheckBoxMenuItem) e.getSource();
            parameter.prinzipdarstellung = prinzipdarstellungsschalter.isSelected();
            synchronisiere();
            rundschreiben.fireStateChanged();
        }
    }
}
