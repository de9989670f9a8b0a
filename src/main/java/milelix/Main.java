/*
 * Starts a Swing program that first picks an operating mode from the free heap, then builds and
 * wires all its objects on the event dispatch thread. main gets the mode from betrieb, which
 * compares the free heap with speicherbedarf estimates derived from the screen size, warns when
 * only MINIMAL fits, and schedules starte. starte sizes the map and canvas for that mode, connects
 * the calculator, canvas, tracker and dialogs through named property-change and change listeners,
 * and lets menue build the actions for the menu bar. The Definition record groups the same option,
 * parameter and section objects the calculator and colour model use, so import and export act on
 * the live state.
 */
package milelix;

import static milelix.Main.Betrieb.EINGESCHRAENKT;
import static milelix.Main.Betrieb.MINIMAL;
import static milelix.Main.Betrieb.VOLLSTAENDIG;
import static java.awt.EventQueue.invokeLater;
import static java.awt.event.InputEvent.ALT_DOWN_MASK;
import static java.awt.event.InputEvent.CTRL_DOWN_MASK;
import static java.awt.event.KeyEvent.VK_E;
import static java.awt.event.KeyEvent.VK_ESCAPE;
import static java.awt.event.KeyEvent.VK_F;
import static java.awt.event.KeyEvent.VK_F1;
import static java.awt.event.KeyEvent.VK_F4;
import static java.awt.event.KeyEvent.VK_F9;
import static java.awt.event.KeyEvent.VK_I;
import static java.awt.event.KeyEvent.VK_S;
import static java.awt.event.KeyEvent.VK_X;
import static java.lang.System.exit;
import static javax.swing.JOptionPane.ERROR_MESSAGE;
import static javax.swing.JOptionPane.WARNING_MESSAGE;
import static javax.swing.JOptionPane.YES_NO_OPTION;
import static javax.swing.JOptionPane.YES_OPTION;
import static javax.swing.JOptionPane.showConfirmDialog;
import static javax.swing.JOptionPane.showMessageDialog;

import milelix.berechnung.Algorithmus;
import milelix.berechnung.Ausschnitt;
import milelix.berechnung.Kalkulator;
import milelix.berechnung.Karte;
import milelix.berechnung.Option;
import milelix.farbe.Modell;
import milelix.farbe.Parameter;
import milelix.oberflaeche.Aktion;
import milelix.oberflaeche.Aktionen;
import milelix.oberflaeche.Definitionseingabe;
import milelix.oberflaeche.Definitionsexport;
import milelix.oberflaeche.Definitionsimport;
import milelix.oberflaeche.Definitionsoperation;
import milelix.oberflaeche.Delegation;
import milelix.oberflaeche.Fenster;
import milelix.oberflaeche.Foto;
import milelix.oberflaeche.Gestaltung;
import milelix.oberflaeche.Info;
import milelix.oberflaeche.Inspektor;
import milelix.oberflaeche.Leinwand;
import milelix.oberflaeche.Menue;
import milelix.oberflaeche.Tafel;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.ParseException;

import javax.swing.Action;

/**
 * Die Hauptklasse des Java-Programms Milelix, das zum Darstellen des
 * Apfelmännchens mit Parametern der komplexen quadratischen Funktion und dessen
 * Umgebung dient.
 * <p>
 * Enthält dabei die Betriebsklasse, die kapselt, wie Milelix die
 * Ressourcen des Computers je nach deren Vorhandensein angemessen verwendet.
 */
public final class Main {
    /** Gibt die Anzahl der Kerne an, die das Computersystem zur Verfügung hat. */
    public static final int KERNANZAHL = Runtime.getRuntime().availableProcessors();

    /** Gibt die Minimaldimension der Oberfläche für das Hauptfenster an. */
    private static final Dimension MINIMUM = new Dimension(Ausschnitt.M_MIN, Ausschnitt.N_MIN);

    /** Gibt die Standarddimension der Oberfläche für das Hauptfenster an. */
    private static final Dimension STANDARD = Toolkit.getDefaultToolkit().getScreenSize();

    /** Gibt den Speicherarbeitsbedarf an. */
    private static final long SPEICHERARBEITSBEDARF = 20_000_000L;

    /** Die Datenstruktur zur Definition. */
    public record Definition(Option option, Parameter parameter,
            Ausschnitt ausschnitt) {
    }

    /** Bezeichnet die möglichen Betriebsarten. */
    public enum Betrieb {
        /** Bezeichnet den Betrieb mit geringem Speichervorrat. */
        MINIMAL,
        /** Bezeichnet den Betrieb mit mittlerem Speichervorrat. */
        EINGESCHRAENKT,
        /** Bezeichnet den Betrieb mit hohem Speichervorrat. */
        VOLLSTAENDIG;
    }

    /**
     * Start der Milelix genannten Java-Anwendung.
     * 
     * @param args Befehlszeilenargumente, werden nicht ausgewertet.
     */
    public static void main(String[] args) {
        // The mode is measured on the main thread before any window exists, so the estimate
        // reflects the heap before the UI allocates anything.
        final var betrieb = betrieb();

        // Only MINIMAL produces a warning; the dialog has no parent because no frame exists yet,
        // and it blocks until dismissed, so starte is scheduled only afterwards.
        if (betrieb == MINIMAL)
            showMessageDialog(null, "Arbeitsspeicher ist sehr knapp, daher ist nur ein stark eingeschränkter Betrieb möglich.", "Ebflmännle: Warnung", WARNING_MESSAGE);

        // All Swing objects are created on the event dispatch thread; any exception from starte is
        // caught and printed here rather than propagated, so setup failures appear only on
        // standard error.
        invokeLater(() -> {
            try {
                starte(betrieb);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Gibt eine Schätzung des Speicherbedarfs für die Anzahl von Bildpunkten
     * an. Enthält Karten-, Algorithmus- und Leinwanddaten.
     * 
     * @param punktanzahl die Anzahl von Bildpunkten.
     * @return eine Schätzung des Speicherbedarfs.
     */
    public static long speicherbedarf(int punktanzahl) {
        // The estimate is the sum of map and canvas data, both scaled by the point count, and
        // algorithm data that does not depend on it.
        return Karte.speicherdatenbedarf(punktanzahl) + Algorithmus.speicherdatenbedarf() + Leinwand.speicherdatenbedarf(punktanzahl);
    }

    /** Ermittelt die Betriebsart anhand des verfügbaren Arbeitsspeichers. */
    private static Betrieb betrieb() {
        final var runtime = Runtime.getRuntime();
        // Usable heap is the room not yet reserved (maxMemory minus totalMemory) plus the free
        // part of what is reserved; e.g. max 1000 MB, total 300 MB, free 100 MB gives 800 MB.
        final var speichervorrat = runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory();

        // Twice the width times twice the height is four times the screen's points, matching the
        // map size dimension chooses for VOLLSTAENDIG; a 1920×1080 screen gives 3840×2160 =
        // 8,294,400 points.
        final var standard2 = 2 * STANDARD.width * 2 * STANDARD.height;

        // The checks go from largest to smallest: VOLLSTAENDIG needs the fourfold estimate plus
        // two working reserves, EINGESCHRAENKT the single-screen estimate plus one reserve, and
        // anything less falls to MINIMAL.
        if (speicherbedarf(standard2) + 2 * SPEICHERARBEITSBEDARF <= speichervorrat)
            return VOLLSTAENDIG;
        else if (speicherbedarf(STANDARD.width * STANDARD.height) + SPEICHERARBEITSBEDARF <= speichervorrat)
            return EINGESCHRAENKT;
        else
            return MINIMAL;
    }

    /** Ermittelt die Dimension der Karte zur Betriebsart. */
    private static Dimension dimension(Betrieb betrieb) {
        // The map size per mode has to agree with the estimate betrieb tested for it; MINIMAL
        // reaches the default branch and gets the M_MIN×N_MIN size.
        return switch (betrieb) {
        case EINGESCHRAENKT -> STANDARD;
        case VOLLSTAENDIG -> new Dimension(2 * STANDARD.width, 2 * STANDARD.height);
        default -> MINIMUM;
        };
    }

    /** Erzeugt und richtet das Menü ein. */
    private static Menue menue(Betrieb betrieb, Fenster fenster,
            Kalkulator kalkulator, Definition definition,
            Modell farbmodellbeobachter, Leinwand leinwand,
            Definitionseingabe eingabe, Definitionsexport ausfuhr,
            Definitionsimport einfuhr, Foto foto, Gestaltung gestaltung,
            Tafel tafel, Inspektor pipette, Inspektor zentrum, Info info,
            Aktion ende, milelix.oberflaeche.Verfolgung verfolgung) {
        // Most view-related actions come from one Delegation built on the calculator, section and
        // options; each is then registered with the objects that must react to its property
        // changes.
        final var delegation = new Delegation(kalkulator, definition.ausschnitt(), definition.option());
        final var ausschnittsbeobachter = delegation.ausschnittsbeobachter(leinwand);
        final var prinzipienaktion = delegation.prinzipienaktion();
        prinzipienaktion.addPropertyChangeListener(gestaltung);
        final var multiplikatorenaktion = delegation.multiplikatorenaktion();
        multiplikatorenaktion.addPropertyChangeListener(gestaltung);
        final var abstandschaetzungsaktion = delegation.abstandschaetzungsaktion();
        abstandschaetzungsaktion.addPropertyChangeListener(gestaltung);
        final var scheibenaktion = delegation.scheibenaktion();
        scheibenaktion.addPropertyChangeListener(leinwand);
        final var pipettenaktion = delegation.pipettenaktion(pipette);
        pipettenaktion.addPropertyChangeListener(verfolgung);
        final var zentrumaktion = delegation.zentrumaktion(zentrum);
        zentrumaktion.addPropertyChangeListener(verfolgung);
        final var zentrumdetektionsaktion = delegation.zentrumdetektionsaktion();
        zentrumdetektionsaktion.addPropertyChangeListener(gestaltung);
        // This action is the only one here that notifies both the canvas and the tracker.
        final var andreaskreuzaktion = delegation.andreaskreuzaktion();
        andreaskreuzaktion.addPropertyChangeListener(leinwand);
        andreaskreuzaktion.addPropertyChangeListener(verfolgung);
        final var innenblockschaetzungsaktion = delegation.innenblockschaetzungsaktion();
        innenblockschaetzungsaktion.addPropertyChangeListener(gestaltung);

        // Escape triggers the abort, which only calls abbreche on the calculator; the action
        // starts disabled and is switched by the listener on "Berechnung".
        final var abbruchaktion = new Aktion("Abbruch", VK_ESCAPE, "Abbruch") {
            /** Versionskennzeichen für die Serialisierung. */
            private static final long serialVersionUID = 5859662157178295051L;

            @Override
            public void actionPerformed(ActionEvent e) {
                kalkulator.abbreche();
            }
        };
        abbruchaktion.setEnabled(false);

        // The pipette inspector is paired with the tracker, the centre inspector with the
        // calculator, and the calculator itself gets the centre and cross actions together with
        // the tracker.
        pipette.registriere(pipettenaktion, verfolgung);
        zentrum.registriere(zentrumaktion, kalkulator);
        kalkulator.registriere(zentrumaktion, verfolgung);
        kalkulator.registriere(andreaskreuzaktion, verfolgung);
        // Abort is enabled only when the new "Berechnung" value equals Boolean true; any other
        // value, such as false, disables it again.
        kalkulator.addPropertyChangeListener("Berechnung", e -> abbruchaktion.setEnabled(e.getNewValue().equals(true)));

        final var eingabeaktion = new Aktion("Definitionseingabe...",
                VK_E, CTRL_DOWN_MASK,
                "Eingabe") {
            /** Versionskennzeichen für die Serialisierung. */
            private static final long serialVersionUID = 8040450750161740072L;

            @Override
            public void actionPerformed(ActionEvent e) {
                eingabe.setVisible(true);
            }
        };
        // The input action starts disabled, unlike export and import, which are usable at once.
        eingabeaktion.setEnabled(false);

        final var ausfuhraktion = new Aktion("Definitionsexport...",
                VK_X, CTRL_DOWN_MASK,
                "Export") {
            /** Versionskennzeichen für die Serialisierung. */
            private static final long serialVersionUID = 8250283015527489629L;

            @Override
            public void actionPerformed(ActionEvent e) {
                ausfuhr.vollfuehre();
            }
        };

        final var einfuhraktion = new Aktion("Definitionsimport...",
                VK_I, CTRL_DOWN_MASK,
                "Import") {
            /** Versionskennzeichen für die Serialisierung. */
            private static final long serialVersionUID = 795935819972788641L;

            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    // An event is fired only when vollfuehre reports success; the old value null
                    // differs from the definition, so listeners are always notified even though
                    // the same definition object is passed each time.
                    if (einfuhr.vollfuehre())
                        firePropertyChange("Import", null, definition);
                } catch (ParseException | NoSuchFieldException | IllegalAccessException ausnahme) {
                    // A failed parse or field access is printed and shown to the user; a refused
                    // file leaves the definition unchanged.
                    ausnahme.printStackTrace();
                    // On a parse or field-access failure the message is shown with the main window
                    // as parent, and the listeners registered below receive no "Import" event.
                    showMessageDialog(fenster, "Die Datei enthält keine gültige Definition: " + ausnahme.getMessage(),
                            "Ebflmännle: Definitionsimport", ERROR_MESSAGE);
                }
            }
        };
        // Canvas, colour dialog and calculator all hear a successful import, so each can pick up
        // the changed definition.
        einfuhraktion.addPropertyChangeListener(leinwand);
        einfuhraktion.addPropertyChangeListener(gestaltung);
        einfuhraktion.addPropertyChangeListener(kalkulator);

        final var fotoaktion = new Aktion("Bildspeicherung...",
                VK_S, CTRL_DOWN_MASK,
                "Foto") {
            /** Versionskennzeichen für die Serialisierung. */
            private static final long serialVersionUID = -5954835747070585099L;

            @Override
            public void actionPerformed(ActionEvent e) {
                // The saved picture is whatever the canvas holds at the moment the action runs.
                foto.vollfuehre(leinwand.bild());
            }
        };

        final var farbgestaltungsaktion = new Aktion("Farbgestaltung", VK_F) {
            /** Versionskennzeichen für die Serialisierung. */
            private static final long serialVersionUID = 6539940166997263015L;

            @Override
            public void actionPerformed(ActionEvent e) {
                // For this toggle the dialog's visibility follows the selection state stored under
                // SELECTED_KEY, so checking the item shows the dialog and unchecking hides it.
                gestaltung.setVisible((Boolean) getValue(Action.SELECTED_KEY));
            }
        };

        final var tafelaktion = new Aktion("Tafel", VK_F9) {
            /** Versionskennzeichen für die Serialisierung. */
            private static final long serialVersionUID = -6823139897706373780L;

            @Override
            public void actionPerformed(ActionEvent e) {
                tafel.setVisible((Boolean) getValue(Action.SELECTED_KEY));
            }
        };

        final var infoaktion = new Aktion("<html>Über <i>Ebflmännle</i></html>", VK_F1, CTRL_DOWN_MASK, "Info") {
            /** Versionskennzeichen für die Serialisierung. */
            private static final long serialVersionUID = 4677453714157071674L;

            @Override
            public void actionPerformed(ActionEvent e) {
                info.setVisible(true);
            }
        };

        // Closing a dialog by its window frame bypasses the toggle action, so these listeners
        // clear SELECTED_KEY to keep the menu check mark consistent with the hidden dialog.
        gestaltung.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                farbgestaltungsaktion.putValue(Action.SELECTED_KEY, false);
            }
        });
        tafel.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                tafelaktion.putValue(Action.SELECTED_KEY, false);
            }
        });
        pipette.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                pipettenaktion.putValue(Action.SELECTED_KEY, false);
            }
        });

        // Every action built above, plus the end action from starte, goes to Menue in one Aktionen
        // array together with the delegation and the section observer.
        return new Menue(betrieb, kalkulator, farbmodellbeobachter,
                gestaltung, delegation, ausschnittsbeobachter,
                new Aktionen(new Aktion[] { eingabeaktion, ausfuhraktion, einfuhraktion,
                        fotoaktion, farbgestaltungsaktion, prinzipienaktion,
                        tafelaktion, pipettenaktion, zentrumaktion,
                        andreaskreuzaktion, multiplikatorenaktion,
                        zentrumdetektionsaktion, abstandschaetzungsaktion,
                        scheibenaktion, infoaktion, innenblockschaetzungsaktion,
                        abbruchaktion, ende }));
    }

    /** Richtet die Milelix genannte Java-Anwendung ein und passt an. */
    private static void starte(Betrieb betrieb) {
        // The map is allocated at the mode's size before the canvas, because the canvas is handed
        // the map's charakteristiken.
        final var karte = new Karte(dimension(betrieb));
        final var ausschnitt = new Ausschnitt();
        final var option = new Option();
        final var parameter = new Parameter();
        final var farbmodellbeobachter = new Modell(parameter);

        // Outside MINIMAL the canvas gets the normal size and no maximum (null); in MINIMAL both
        // are fresh copies of MINIMUM, so changing either one cannot alter the shared constant.
        final var standardgroesse = betrieb != MINIMAL ? new Dimension(Ausschnitt.M_NORM, Ausschnitt.N_NORM) : new Dimension(MINIMUM);
        final Dimension maximalgroesse = betrieb != MINIMAL ? null
                : new Dimension(MINIMUM);

        final var leinwand = new Leinwand(standardgroesse, maximalgroesse,
                farbmodellbeobachter, karte.charakteristiken);

        // The construction order follows the dependencies: the calculator needs the canvas, and
        // the tracker needs both the calculator and the canvas.
        final var kalkulator = new Kalkulator(option, karte, ausschnitt,
                leinwand);

        final var verfolgung = new milelix.oberflaeche.Verfolgung(ausschnitt, kalkulator, leinwand);

        final var ende = new Aktion("Beenden", VK_F4, ALT_DOWN_MASK, "Ende") {
            /** Versionskennzeichen für die Serialisierung. */
            private static final long serialVersionUID = 8878387920327474027L;

            @Override
            public void actionPerformed(ActionEvent e) {
                // The process exits with status 0 only if the user confirms with Yes; any other
                // answer, including closing the dialog, keeps it running.
                final var wahl = showConfirmDialog(null, "Programm beenden?", "Ebflmännle", YES_NO_OPTION);

                if (wahl == YES_OPTION)
                    exit(0);
            }
        };

        final var fenster = new Fenster();
        fenster.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Closing the main window sends a synthesized event with no command through the
                // end action, so it asks the same confirmation question as the menu entry.
                ende.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
            }
        });

        final var eingabe = new Definitionseingabe(fenster);
        // The record wraps the very objects the calculator and colour model hold, so export writes
        // the current state and import changes it in place for all of them.
        final var definition = new Definition(option, parameter, ausschnitt);
        final var definitionsoperation = new Definitionsoperation(definition);
        final var ausfuhr = new Definitionsexport(fenster, definitionsoperation);
        final var einfuhr = new Definitionsimport(fenster, definitionsoperation);

        final var foto = new Foto(fenster);

        final var gestaltung = new Gestaltung(fenster, farbmodellbeobachter);

        final var tafel = new Tafel(fenster);

        final var zentrum = new Inspektor(fenster, "Ebflmännle: Inspektor (Zentrum)");

        final var pipette = new Inspektor(fenster, "Ebflmännle: Inspektor (Parameter)");

        final var info = new Info(fenster);

        // From here the canvas hears colour-model and calculator broadcasts and many named
        // calculator properties, while the panel gets the timing values the canvas reports and the
        // calculator's settings.
        farbmodellbeobachter.rundschreiben().addChangeListener(leinwand);

        verfolgung.addPropertyChangeListener("Zeiger", leinwand);
        leinwand.addPropertyChangeListener("Färbedauer", tafel);
        leinwand.addPropertyChangeListener("Restfärbedauer", tafel);
        leinwand.addPropertyChangeListener("Maldauer", tafel);
        leinwand.addPropertyChangeListener("Restmaldauer", tafel);

        kalkulator.rundschreiben().addChangeListener(leinwand);
        kalkulator.algorithmus().addPropertyChangeListener("Bildgröße", tafel);
        kalkulator.addPropertyChangeListener("Antialiasing", leinwand);
        kalkulator.addPropertyChangeListener("Vorschau", leinwand);
        kalkulator.addPropertyChangeListener("Auflösung", leinwand);
        kalkulator.addPropertyChangeListener("Bildgröße", leinwand);
        kalkulator.addPropertyChangeListener("Zeiger", leinwand);
        kalkulator.addPropertyChangeListener("Stopp", leinwand);
        kalkulator.addPropertyChangeListener("Berechnung", leinwand);
        kalkulator.addPropertyChangeListener("Zentrum", leinwand);
        kalkulator.addPropertyChangeListener("Auflösung", tafel);
        kalkulator.addPropertyChangeListener("Berechnung", tafel);
        kalkulator.addPropertyChangeListener("Iterationslimit", tafel);
        kalkulator.addPropertyChangeListener("Iterationsmaximum", tafel);
        kalkulator.addPropertyChangeListener("Antialiasing", tafel);
        kalkulator.addPropertyChangeListener("Bevorzugung", tafel);
        kalkulator.addPropertyChangeListener("Qualitaet", tafel);
        kalkulator.addPropertyChangeListener("Sichtfenster", tafel);
        kalkulator.addPropertyChangeListener("Bildgröße", tafel);
        kalkulator.addPropertyChangeListener("Rechendauer", tafel);
        // The input dialog follows only the iteration limit, resolution and view window, which
        // keeps it in step with changes the calculator makes.
        kalkulator.addPropertyChangeListener("Iterationslimit", eingabe);
        kalkulator.addPropertyChangeListener("Auflösung", eingabe);
        kalkulator.addPropertyChangeListener("Sichtfenster", eingabe);
        kalkulator.addPropertyChangeListener("Stopp", fenster);
        kalkulator.addPropertyChangeListener("Berechnung", fenster);
        kalkulator.addPropertyChangeListener("Berechnung", verfolgung);
        kalkulator.addPropertyChangeListener("Berechnung", gestaltung);

        // The layout is cleared and the canvas then becomes the content pane, so pack sizes the
        // window from the canvas's preferred size and the menu bar.
        fenster.setLayout(null);
        fenster.setJMenuBar(menue(betrieb, fenster, kalkulator, definition,
                farbmodellbeobachter, leinwand, eingabe, ausfuhr, einfuhr, foto,
                gestaltung, tafel, pipette, zentrum, info, ende, verfolgung));
        fenster.setContentPane(leinwand);
        fenster.pack();
        // In MINIMAL the window's maximum is set to its packed size, which is derived from the
        // fixed MINIMUM canvas size.
        if (betrieb == MINIMAL)
            fenster.setMaximumSize(fenster.getPreferredSize());
        fenster.setLocationByPlatform(true);
        fenster.setVisible(true);

        // The dialogs are placed only after the frame is visible, so they are positioned relative
        // to its final location on screen.
        eingabe.setLocationRelativeTo(fenster);
        gestaltung.setLocationRelativeTo(fenster);
        tafel.setLocationRelativeTo(fenster);
        pipette.setLocationRelativeTo(fenster);
        zentrum.setLocationRelativeTo(fenster);
        info.setLocationRelativeTo(fenster);
    }
}
