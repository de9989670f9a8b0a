/*
 * Builds the Swing actions and listeners of the interface and turns user input into changes of the
 * shared Option settings and the Ausschnitt view, usually followed by a recomputation request
 * through Beantragung. Toggle actions derive from Bearbeitungsaktion: its selection-change
 * listener calls praepariere, which writes one option, and activating the action requests a
 * recomputation. Some factory methods keep their action in a field because other actions later
 * enable, disable or select that same instance, so those factories must run before the dependent
 * actions change selection. Ausschnittsbeobachter maps text commands to shifting, centring,
 * zooming and scaling the view, and reports each step to a Position.
 */
package milelix.oberflaeche;

import milelix.berechnung.Ausschnitt;
import milelix.berechnung.Option;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.geom.Point2D;

import javax.swing.Action;

/**
 * Ausschnitt, Beantragung and Option are shared by every action and observer created here, so an
 * option written by one action is seen by all of them.
 */
public class Delegation {  // Stellt die Aktionen und Beobachter der Oberfläche bereit und leitet Änderungen an 'beantragung' weiter
    private final Ausschnitt ausschnitt;
    private final Beantragung beantragung;
    private final Option option;
    /**
     * Each of these fields stays null until its factory method first runs, and later calls return
     * the stored instance. Several praepariere methods read them without a null check, so the
     * factory for a referenced action has to be called before any action that changes it.
     */
    private Abstandschaetzungsaktion abstandschaetzungsaktion;
    private Aussenblockschaetzungsaktion aussenblockschaetzungsaktion;
    private Distanzschaetzungsaktion distanzschaetzungsaktion;
    private Innenblockschaetzungsaktion innenblockschaetzungsaktion;
    private Innendetektionsaktion innendetektionsaktion;
    private Scheibenaktion scheibenaktion;
    private Schrittschaetzungsaktion schrittschaetzungsaktion;
    private Vorschauaktion vorschauaktion;
    private Qualitaetswahlaktion qualitaetswahlaktion;
    private Qualitaetsbeobachter qualitaetsbeobachter;

    /**
     * Serves as the base for the anonymous actions in pipettenaktion and zentrumaktion, which
     * supply the behaviour. Activating the base itself writes no option and requests no
     * recomputation.
     */
    static private class Parameteraktion extends Aktion {  // Erweitert 'Aktion' spezifisch für entsprechenden Parameter
        private static final long serialVersionUID = -8404698992978753738L;

        Parameteraktion(String name, int taste, String hilfe) {
            super(name, taste, hilfe);
        }

        @Override
        public void actionPerformed(ActionEvent ereignis) {
        }
    }

    /**
     * Activating this action writes no option and requests no recomputation.
     */
    static private class Andreaskreuzaktion extends Aktion {  // Erweitert 'Aktion' spezifisch für flüchtige Positionsanzeige
        private static final long serialVersionUID = -6276894456741140773L;

        Andreaskreuzaktion(String name, int taste) {
            super(name, taste, "Berechnet ein zum Mauszeiger nahegelegenes Zentrum. Kennzeichnung durch ein Andreaskreuz.");
        }

        @Override
        public void actionPerformed(ActionEvent ereignis) {
        }
    }

    /**
     * Starts with the selection held in option.abstandschaetzung at construction. On a change it
     * stores the choice and enables Scheibe while either estimate is on. For example, with Abstand
     * off and Distanz on, Scheibe stays enabled. The scheibenaktion field is read unchecked, so
     * scheibenaktion() must have run before the selection changes.
     */
    private class Abstandschaetzungsaktion extends Bearbeitungsaktion {
        private static final long serialVersionUID = -8366692353523901121L;

        Abstandschaetzungsaktion(String name, int taste) {
            super(name, taste, option.abstandschaetzung);
        }

        @Override protected void praepariere(boolean auswahl) { option.abstandschaetzung = auswahl; scheibenaktion.setEnabled(auswahl || option.distanzschaetzung);}
    }

    /**
     * No action is created here. Every action is made on demand by the factory methods below.
     */
    public Delegation(Beantragung beantragung, Ausschnitt ausschnitt, Option option) {
        this.beantragung = beantragung;
        this.ausschnitt = ausschnitt;
        this.option = option;
    }

    /**
     * Each call returns a new observer bound to the given Position. All observers share this
     * object's Ausschnitt and Beantragung.
     */
    public ActionListener ausschnittsbeobachter(Position position) {
        return new Ausschnittsbeobachter(position);
    }

    /**
     * Kept in a field because Multiplikatorenaktion enables and disables this exact instance. A
     * second instance would not receive those changes.
     */
    public Aktion abstandschaetzungsaktion() {
        if( abstandschaetzungsaktion == null ) abstandschaetzungsaktion = new Abstandschaetzungsaktion("Abstandschätzung", KeyEvent.VK_A);
        return abstandschaetzungsaktion;
    }

    public Aktion innenblockschaetzungsaktion() {
        if( innenblockschaetzungsaktion == null ) innenblockschaetzungsaktion = new Innenblockschaetzungsaktion("Innenblockschätzung", KeyEvent.VK_I);
        return innenblockschaetzungsaktion;
    }

    /**
     * Returns a new instance on each call. Its praepariere enables or disables
     * abstandschaetzungsaktion, so abstandschaetzungsaktion() must be called first.
     */
    public Aktion multiplikatorenaktion() {
        return new Multiplikatorenaktion("Multiplikatoren", KeyEvent.VK_M);
    }

    public Aktion prinzipienaktion() {
        return new Prinzipienaktion("Prinzipien", KeyEvent.VK_P);
    }

    /**
     * Kept in a field so that both the Abstand and Distanz actions switch the enabled state of the
     * same instance.
     */
    public Aktion scheibenaktion() {
        if( scheibenaktion == null ) scheibenaktion = new Scheibenaktion("Scheibe", KeyEvent.VK_O);
        return scheibenaktion;
    }

    public Aktion andreaskreuzaktion() {
        return new Andreaskreuzaktion("Andreaskreuz", KeyEvent.VK_X);
    }

    /**
     * Shows or hides the pipette to match the toggle's selection. The SELECTED_KEY value is
     * unboxed from Boolean, so the action has to carry a selection, as a toggle control does.
     */
    public Aktion pipettenaktion(Inspektor pipette) {
        return new Parameteraktion("Pipette", KeyEvent.VK_NUMBER_SIGN, "Zeigt Ort sowie Charakteristiken zum vom Mauszeiger anvisierten Parameter.") {
            private static final long serialVersionUID = -3416881481703848871L;
            @Override public void actionPerformed(ActionEvent ereignis) { pipette.setVisible((Boolean) getValue(Action.SELECTED_KEY));}
        };
    }

    /**
     * Works like pipettenaktion but shows or hides the given zentrum inspector.
     */
    public Aktion zentrumaktion(Inspektor zentrum) {
        return new Parameteraktion("Zentrum", KeyEvent.VK_T, "Berechnet ein zum Mauszeiger nahegelegenes Zentrum. Zeigt Ort samt Charakteristiken.") {
            private static final long serialVersionUID = -3416881481703848871L;
            @Override public void actionPerformed(ActionEvent ereignis) { zentrum.setVisible((Boolean) getValue(Action.SELECTED_KEY));}
        };
    }

    public Aktion zentrumdetektionsaktion() {
        return new Zentrumdetektionsaktion("Zentrumdetektion", KeyEvent.VK_Z);
    }

    /*package*/ Aktion antialiasingaktion() {
        return new Antialiasingaktion("Antialiasing", KeyEvent.VK_2);
    }

    /*package*/ Aktion aussenblockschaetzungsaktion() {
        if( aussenblockschaetzungsaktion == null ) aussenblockschaetzungsaktion = new Aussenblockschaetzungsaktion("Außenblockschätzung", KeyEvent.VK_E);
        return aussenblockschaetzungsaktion;
    }

    /*package*/ Aktion bildfrequenzaktion() {
        return new Bildfrequenzaktion("Bildfrequenzoptimierung", KeyEvent.VK_Q);
    }

    /*package*/ Aktion qualitaetsautomatikaktion() {
        return new Qualitaetsautomatikaktion("Automatik", KeyEvent.VK_SPACE);
    }

    /*package*/ Aktion qualitaetswahlaktion() {
        // Returns the same instance on every call, so each control built from it shares one
        // selection state.
        if( qualitaetswahlaktion == null ) qualitaetswahlaktion = new Qualitaetswahlaktion("Benutzer", KeyEvent.VK_HOME);
        return qualitaetswahlaktion;
    }

    /*package*/ ActionListener qualitaetsbeobachter() {
        // One observer is shared by all quality buttons. It tells them apart only by their action
        // command.
        if( qualitaetsbeobachter == null ) qualitaetsbeobachter = new Qualitaetsbeobachter();
        return qualitaetsbeobachter;
    }

    /*package*/ Aktion qualitaetsoptimumaktion() {
        return new Qualitaetsoptimumaktion("Optimum", KeyEvent.VK_END);
    }

    /*package*/ Aktion distanzschaetzungsaktion() {
        if( distanzschaetzungsaktion == null ) distanzschaetzungsaktion = new Distanzschaetzungsaktion("Distanzschätzung", KeyEvent.VK_D);
        return distanzschaetzungsaktion;
    }

    /*package*/ Aktion geschwindigkeitsaktion() {
        return new Geschwindigkeitsaktion("Geschwindigkeit", KeyEvent.VK_F2);
    }

    /*package*/ Aktion innendetektionsaktion() {
        // Kept in a field because Qualitaetsoptimumaktion locks and selects this instance while
        // Optimum is chosen.
        if( innendetektionsaktion == null ) innendetektionsaktion = new Innendetektionsaktion("Innendetektion", KeyEvent.VK_0);
        return innendetektionsaktion;
    }

    /*package*/ Aktion koerperkopferkennungsaktion() {
        return new Koerperkopferkennungsaktion("Körper-Kopf-Erkennung", KeyEvent.VK_K);
    }

    /*package*/ Aktion schrittschaetzungsaktion() {
        if( schrittschaetzungsaktion == null ) schrittschaetzungsaktion = new Schrittschaetzungsaktion("Schrittschätzung", KeyEvent.VK_S);
        return schrittschaetzungsaktion;
    }

    /*package*/ Aktion vorschauaktion() {
        // Kept in a field because Geschwindigkeitsaktion sets the selection of this instance.
        if( vorschauaktion == null ) vorschauaktion = new Vorschauaktion("Vorschau", KeyEvent.VK_V);
        return vorschauaktion;
    }

    /**
     * Each instance is bound to one Position, which it asks for the focus and tells about every
     * shift or zoom.
     */
    private class Ausschnittsbeobachter implements ActionListener {  // Setzt Kommandos in Verschiebung, Zentrierung und Zoom des Ausschnitts um
        /**
         * Gives 1/16 = 0.0625 of the view per single step. Double commands such as "<<" pass 2 and
         * shift by 0.125.
         */
        private static final double REL = 1./(1 << 4);  // relative Verschiebung

        private final Position position;

        Ausschnittsbeobachter(Position position) {
            this.position = position;
        }

        @Override public void actionPerformed(ActionEvent ereignis) {
            String aktionskommando = ereignis.getActionCommand();
            boolean veränderung = true;  // Nur ein wirkungsloses Skalieren erfordert keine Neuberechnung
            // An unrecognised command matches no case, so veränderung stays true and a
            // recomputation is still requested.
            switch( aktionskommando ) {
                case "<":
                    verschiebe(1, 0); break;
                case ">":
                    verschiebe(-1, 0); break;
                case "H":
                    verschiebe(0, 1); break;
                case "R":
                    verschiebe(0, -1); break;
                case "<<":
                    verschiebe(2, 0); break;
                case ">>":
                    verschiebe(-2, 0); break;
                case "HH":
                    verschiebe(0, 2); break;
                case "RR":
                    verschiebe(0, -2); break;
                case "O":
                    zentriere(); break;

                case "++":
                    fokussiere(2); break;
                case "--":
                    fokussiere(-2); break;
                case "+":
                    fokussiere(1); break;
                case "-":
                    fokussiere(-1); break;

                case "/":
                    veränderung = skaliere(1); break;
                case "//":
                    veränderung = skaliere(2); break;
                case "*":
                    veränderung = skaliere(-1); break;
                case "**":
                    veränderung = skaliere(-2); break;
            }
            // Every command except the scaling ones always leads to a request. The scaling
            // commands skip it only when the Ausschnitt reports that nothing changed.
            if( veränderung ) beantragung.beantrage();
        }

        private boolean skaliere(int stufe) {
            // Position is told only when the Ausschnitt reports a real change. The Zeiger then
            // carries the view centre as its fixed point, no shift, and the step as its third
            // value.
            boolean veränderung = ausschnitt.skaliere(stufe);
            if( veränderung ) position.beachte(new Leinwand.Zeiger(ausschnitt.darstellungsmittelpunkt(), null, stufe));
            return veränderung;
        }

        private void verschiebe(int relx, int rely) {
            // For "<" this is verschiebe(1, 0), a shift of (0.0625, 0). Position is told after the
            // shift and gets the display point of that same relative offset.
            ausschnitt.verschiebe(REL*relx, REL*rely);
            position.beachte(new Leinwand.Zeiger(null, ausschnitt.darstellungspunkt(REL*relx, REL*rely), 0));
        }

        private void zentriere() {
            Point2D.Double fokus = position.fokus();
            if( fokus == null ) return;  // Kein Fokus vorhanden
            // The offset moves the focus into the middle. For example, focus (0.75, 0.25) gives
            // relx -0.25 and rely 0.25.
            double relx = 0.5 - fokus.x;
            double rely = 0.5 - fokus.y;
            // Unlike verschiebe, Position is told before the shift, so the display point is
            // computed on the view that is not yet shifted.
            position.beachte(new Leinwand.Zeiger(null, ausschnitt.darstellungspunkt(relx, rely), 0));
            ausschnitt.verschiebe(relx, rely);
        }

        private void fokussiere(int staerke) {
            double relx, rely;
            Point2D.Double fokus = position.fokus();
            if( fokus == null ) fokus = new Point2D.Double(0.5, 0.5);  // Ohne Fokus wird die Mitte genommen
            relx = 0.5 - fokus.x;
            rely = 0.5 - fokus.y;
            // The fixed point and the shift are both computed before the Ausschnitt is zoomed or
            // moved, so they refer to the old view.
            Point fixpunkt = ausschnitt.darstellungspunkt(fokus.x, fokus.y);
            Point delta = ausschnitt.darstellungspunkt(relx, rely);
            int zoom = Ausschnitt.zoomschritt(staerke);
            position.beachte(new Leinwand.Zeiger(fixpunkt, delta, zoom));
            // First zooms about the focus, then shifts the focus to the middle. With the default
            // centre (0.5, 0.5), relx and rely are 0, so only the zoom takes effect.
            ausschnitt.fokussiere(fokus.x, fokus.y, zoom);
            ausschnitt.verschiebe(relx, rely);
        }
    }

    /**
     * The listener is added only after super returns, so a selection set inside Aktion's
     * constructor never reaches praepariere. The state starts in step anyway, because each
     * subclass passes its initial selection from the option it writes.
     */
    abstract private class Bearbeitungsaktion extends Aktion {  // Erweitert 'Aktion' spezifisch für Veränderungsvorgang
        private static final long serialVersionUID = -6983195702679313373L;

        Bearbeitungsaktion(String name, int taste, boolean auswahl, String hilfe) {
            super(name, taste, auswahl, hilfe);
            addPropertyChangeListener(e -> {
                if( Action.SELECTED_KEY.equals(e.getPropertyName()) )
                    praepariere((Boolean) e.getNewValue());
            });
        }

        Bearbeitungsaktion(String name, int taste, boolean auswahl) {
            this(name, taste, auswahl, null);
        }

        /**
         * Activation only requests a recomputation. The option itself is written in praepariere
         * when the selection changes.
         */
        @Override public void actionPerformed(ActionEvent ereignis) {
            beantragung.beantrage();
        }

        /**
         * Subclasses write exactly one setting here. Some also change the enabled or selected
         * state of another stored action.
         */
        protected abstract void praepariere(boolean auswahl);  // Übernimmt den Auswahlzustand bei dessen Wechsel
    }

    private class Antialiasingaktion extends Bearbeitungsaktion {  // Erweitert 'Bearbeitungsaktion' spezifisch für Antialiasing
        private static final long serialVersionUID = 3636745918591798624L;

        /**
         * Starts unselected. Because praepariere does not run at construction, the Ausschnitt is
         * first told about antialiasing only on the first toggle.
         */
        private static final boolean ANFANGSZUSTAND = false;

        Antialiasingaktion(String name, int taste) {
            super(name, taste, ANFANGSZUSTAND);
        }

        @Override protected void praepariere(boolean auswahl) { ausschnitt.aktiviereAntialiasing(auswahl);}
    }

    private class Aussenblockschaetzungsaktion extends Bearbeitungsaktion {
        private static final long serialVersionUID = 7332274787429054094L;

        Aussenblockschaetzungsaktion(String name, int taste) {
            super(name, taste, option.aussenblockschaetzung);
        }

        @Override protected void praepariere(boolean auswahl) { option.aussenblockschaetzung = auswahl;}
    }

    private class Bildfrequenzaktion extends Bearbeitungsaktion {  // Erweitert 'Bearbeitungsaktion' spezifisch für Bildfrequenz
        private static final long serialVersionUID = 1842223539667089506L;

        Bildfrequenzaktion(String name, int taste) {
            super(name, taste, option.bildfrequenz);
        }

        @Override protected void praepariere(boolean auswahl) { option.bildfrequenz = auswahl;}
    }

    private class Qualitaetsautomatikaktion extends Bearbeitungsaktion {
        private static final long serialVersionUID = 6503685209983942624L;

        Qualitaetsautomatikaktion(String name, int taste) {
            super(name, taste, option.qualitaet == Option.Qualitaet.AUTOMATIK);
        }

        /**
         * Writes AUTOMATIK on every selection change, whatever the value of auswahl.
         */
        @Override protected void praepariere(boolean auswahl) { option.qualitaet = Option.Qualitaet.AUTOMATIK;}
    }

    private class Qualitaetswahlaktion extends Bearbeitungsaktion {
        private static final long serialVersionUID = 6594663825713938523L;

        Qualitaetswahlaktion(String name, int taste) {
            super(name, taste, option.qualitaet == Option.Qualitaet.BENUTZER);
        }

        /**
         * Writes BENUTZER on every selection change, whatever the value of auswahl.
         */
        @Override protected void praepariere(boolean auswahl) { option.qualitaet = Option.Qualitaet.BENUTZER;}
    }

    /**
     * Each known command requests a recomputation. An unknown command is ignored and requests
     * nothing.
     */
    class Qualitaetsbeobachter implements ActionListener {  // Reagiert unabhängig von einer Aktion auf die Qualitätsschaltflächen
        @Override public void actionPerformed(ActionEvent ereignis) {
            switch( ereignis.getActionCommand() ) {
                case "Erhöhung": ausschnitt.detailliere(); beantragung.beantrage(); break;  // Erhöht Detailniveau
                case "Reduktion": ausschnitt.skizziere(); beantragung.beantrage(); break;  // Senkt Detailniveau
                case "Standard": option.bevorzugung = Option.Bevorzugung.STANDARD; beantragung.beantrage(); break;
                // Changes no setting here and only requests a recomputation.
                case "Anpassung": beantragung.beantrage(); break;
            }
        }
    }

    private class Zentrumdetektionsaktion extends Bearbeitungsaktion {  // Erweitert 'Bearbeitungsaktion' spezifisch für Zentren
        private static final long serialVersionUID = 5501045476341341583L;

        Zentrumdetektionsaktion(String name, int taste) {
            super(name, taste, option.zentrumdetektion);
        }

        @Override protected void praepariere(boolean auswahl) { option.zentrumdetektion = auswahl;}
    }

    private class Multiplikatorenaktion extends Bearbeitungsaktion {  // Erweitert 'Bearbeitungsaktion' spezifisch für Multiplikatoren
        private static final long serialVersionUID = 6094563871756560584L;

        Multiplikatorenaktion(String name, int taste) {
            super(name, taste, option.multiplikatoren);
        }

        @Override protected void praepariere(boolean auswahl) {
            option.multiplikatoren = auswahl;
            // Abstandschätzung can be used only while multipliers are on. The
            // abstandschaetzungsaktion field is read unchecked, so abstandschaetzungsaktion() must
            // have run first.
            abstandschaetzungsaktion.setEnabled(auswahl);
        }
    }

    private class Prinzipienaktion extends Bearbeitungsaktion {
        private static final long serialVersionUID = -5145762843933073569L;

        Prinzipienaktion(String name, int taste) {
            super(name, taste, option.prinzipien);
        }

        @Override protected void praepariere(boolean auswahl) { option.prinzipien = auswahl;}
    }

    private class Geschwindigkeitsaktion extends Bearbeitungsaktion {  // Erweitert 'Bearbeitungsaktion' spezifisch für Geschwindigkeitsmodus
        private static final long serialVersionUID = 7433432121124899400L;

        Geschwindigkeitsaktion(String name, int taste) {
            super(name, taste, option.bevorzugung == Option.Bevorzugung.ZEIT);
        }

        @Override protected void praepariere(boolean auswahl) {
            // Writes ZEIT on every change, including a deselection. The vorschauaktion field is
            // read unchecked, so vorschauaktion() must have run first.
            option.bevorzugung = Option.Bevorzugung.ZEIT;
            vorschauaktion.setSelected(auswahl);  // Vorschau folgt dem Geschwindigkeitsmodus
        }
    }

    static private class Scheibenaktion extends Aktion {  // Erweitert 'Aktion' spezifisch für die Aktion 'Scheibe'
        private static final long serialVersionUID = 4198203775883482121L;

        Scheibenaktion(String name, int taste) {
            super(name, taste, """
                <html>
                <p>Überlagert eine transparente Scheibe zur Darstellung der Distanz- oder Abstandschätzungen.</p>
                <p>Dazu muss eine dieser Schätzungen aktiv sein.</p>
                </html>""");
            // Starts enabled. The Abstand and Distanz actions switch it later, when their
            // selection changes.
            setEnabled(true);}

        @Override public void actionPerformed(ActionEvent ereignis) {
        }
    }

    private class Distanzschaetzungsaktion extends Bearbeitungsaktion {  // Erweitert 'Bearbeitungsaktion' spezifisch für die Distanzschätzung
        private static final long serialVersionUID = 978333563173210533L;

        Distanzschaetzungsaktion(String name, int taste) {
            super(name, taste, option.distanzschaetzung);
        }

        @Override protected void praepariere(boolean auswahl) {
            option.distanzschaetzung = auswahl;
            // The option is stored before the enabled state is computed, so the check sees the new
            // Distanz value together with the current Abstand value.
            scheibenaktion.setEnabled(auswahl || option.abstandschaetzung);  // Scheibe nur bei aktiver Distanz- oder Abstandschätzung
        }
    }

    private class Schrittschaetzungsaktion extends Bearbeitungsaktion {
        private static final long serialVersionUID = 8860346759964044640L;

        Schrittschaetzungsaktion(String name, int taste) {
            super(name, taste, option.schrittschaetzung);
            // Enabled explicitly at construction.
            setEnabled(true);
        }

        @Override protected void praepariere(boolean auswahl) { option.schrittschaetzung = auswahl;}
    }

    private class Innenblockschaetzungsaktion extends Bearbeitungsaktion {
        private static final long serialVersionUID = -1729177162813723452L;

        Innenblockschaetzungsaktion(String name, int taste) {
            super(name, taste, option.innenblockschaetzung);
        }

        @Override protected void praepariere(boolean auswahl) { option.innenblockschaetzung = auswahl;}
    }

    private class Innendetektionsaktion extends Bearbeitungsaktion {
        private static final long serialVersionUID = -6117340362425364110L;

        Innendetektionsaktion(String name, int taste) {
            // The help text is passed as the fourth argument, through the longer constructor of
            // Bearbeitungsaktion.
            super(name, taste, option.innendetektion, "Gesperrt, falls Qualitaet auf Optimum eingestellt");
        }

        @Override protected void praepariere(boolean auswahl) { option.innendetektion = auswahl;}
    }

    private class Koerperkopferkennungsaktion extends Bearbeitungsaktion {
        private static final long serialVersionUID = -2554165174875866049L;

        Koerperkopferkennungsaktion(String name, int taste) {
            super(name, taste, option.koerperkopferkennung);
        }

        @Override protected void praepariere(boolean auswahl) { option.koerperkopferkennung = auswahl;}
    }

    private class Qualitaetsoptimumaktion extends Bearbeitungsaktion {  // Erweitert 'Bearbeitungsaktion' spezifisch für die Berechnung im Detail (Optimum)
        private static final long serialVersionUID = -1598754339708493020L;

        /**
         * Holds the Innendetektion value from just before Optimum was last selected. It is read
         * back when Optimum is deselected.
         */
        private boolean innendetektion;  // Vorheriger Zustand der Innendetektion

        Qualitaetsoptimumaktion(String name, int taste) {
            super(name, taste, option.qualitaet == Option.Qualitaet.OPTIMUM);
        }

        @Override protected void praepariere(boolean auswahl) {
            // Example: Innendetektion is off and Optimum is selected. The saved value is false,
            // the option becomes true, and the control is locked and ticked. On deselection the
            // control is unlocked and its selection set back to false. The value must be saved
            // before it is forced to true, or the previous state would be lost.
            if( auswahl ) {
                innendetektion = option.innendetektion;
                option.innendetektion = true;
                innendetektionsaktion.setEnabled(false);  // Gesperrt:
                innendetektionsaktion.setSelected(true);
            } else {
                innendetektionsaktion.setEnabled(true);  // Reaktiviert:
                innendetektionsaktion.setSelected(innendetektion); }
            // Runs in both branches, so OPTIMUM is written on deselection too.
            option.qualitaet = Option.Qualitaet.OPTIMUM;
        }
    }

    private class Vorschauaktion extends Bearbeitungsaktion {
        private static final long serialVersionUID = -676031783857352614L;

        /**
         * Starts unselected. Geschwindigkeitsaktion may later select it through the stored field.
         */
        private static final boolean ANFANGSZUSTAND = false;

        Vorschauaktion(String name, int taste) {
            super(name, taste, ANFANGSZUSTAND);
        }

        @Override protected void praepariere(boolean auswahl) { ausschnitt.aktiviereVorschau(auswahl);}
    }

    /**
     * fokus returns relative coordinates in which (0.5, 0.5) is the middle of the view, or null
     * when there is no focus. beachte receives one Zeiger for each shift, zoom or effective
     * scaling, carrying display points from Ausschnitt.
     */
    public interface Position {
        Point2D.Double fokus();

        void beachte(Leinwand.Zeiger zeiger);
    }

    /**
     * Ausschnittsbeobachter, Qualitaetsbeobachter and every Bearbeitungsaktion call this once for
     * each change that needs a recomputation.
     */
    public interface Beantragung {
        void beantrage();
    }
}
