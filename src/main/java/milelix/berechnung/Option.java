package milelix.berechnung;

/**
 * Die vom Benutzer gewählten Optionen der Berechnung. Die Aktionen der Oberfläche setzen sie, die
 * Konfiguration eines Zeichendurchgangs liest sie.
 *
 * @see Konfiguration
 */
public final class Option {

    /** Bevorzugung von Präzision bzw. Geschwindigkeit. */
    public enum Bevorzugung { STANDARD, ZEIT }

    /** Methode der Qualität, also der Anpassung des Iterationslimits. */
    public enum Qualitaet { AUTOMATIK, BENUTZER, OPTIMUM }

    /**
     * Starting values of bevorzugung and qualitaet for every new Option.
     */
    public static final Bevorzugung BEVORZUGUNGSSTANDARD = Bevorzugung.STANDARD;
    public static final Qualitaet QUALITAETSSTANDARD = Qualitaet.AUTOMATIK;

    // Optimierungen der Menge
    public boolean aussenblockschaetzung;
    public boolean innenblockschaetzung;
    /**
     * Gestaltung enables its contour switches from a fresh Option. Changing this default or
     * abstandschaetzung therefore changes which switch starts enabled.
     */
    public boolean multiplikatoren = true;
    public boolean zentrumdetektion;
    public boolean zentrumberechnung;
    public boolean innendetektion;
    public boolean distanzschaetzung;

    // Optimierungen des Algorithmus
    public boolean abstandschaetzung;
    public boolean schrittschaetzung;
    public boolean koerperkopferkennung;
    public boolean prinzipien;

    // Optimierung der Berechnung
    public boolean bildfrequenz;
    public Bevorzugung bevorzugung = BEVORZUGUNGSSTANDARD;
    public Qualitaet qualitaet = QUALITAETSSTANDARD;
}
