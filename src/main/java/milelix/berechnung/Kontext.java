package milelix.berechnung;

/**
 * Die Rechenhilfen eines Arbeitsfadens für einen Zeichendurchgang. Ein Kontext wird jeweils nur von
 * einem Faden zugleich verwendet.
 *
 * @see Charakterisierung
 * @see Linienrechner
 */
final class Kontext {

    final Z z;
    final Innendetektor innendetektor;
    final Distanzschaetzer distanzschaetzer;
    final Abstandschaetzer abstandschaetzer;
    final Wukleusfinder wukleusfinder;
    final Charakterisierung charakterisierung;
    final Linienrechner linienrechner;

    /**
     * Starts false in every new context; only finalisiere changes it.
     */
    boolean fuellzwang;

    Kontext(Charakteristik[] charakteristiken, Konfiguration konfiguration, int m, double delta, Algorithmus.Schritte schritte) {
        z = new Z(delta);
        // Probebahn, die den Parameter von z übernimmt
        Z t = new Z(delta, z);
        W w = new W(z, t, new Dz(t), konfiguration.epsilon);
        innendetektor = Innendetektor.erzeuge(z, konfiguration.innendetektion);
        distanzschaetzer = Distanzschaetzer.erzeuge(z, konfiguration.pxs, konfiguration.aussenblockschaetzung,
                konfiguration.zentrumdetektion, konfiguration.distanzschaetzung, konfiguration.schrittschaetzung,
                konfiguration.beschleunigt);
        // Created before wukleusfinder, which takes it as an argument.
        abstandschaetzer = Abstandschaetzer.erzeuge(w, konfiguration.pxs, konfiguration.epsilon, konfiguration.abstandschaetzung);
        wukleusfinder = Wukleusfinder.erzeuge(w, abstandschaetzer, konfiguration.multiplikatoren);
        // Receives this while linienrechner is still null, so its constructor can rely only on the
        // fields assigned above.
        charakterisierung = new Charakterisierung(charakteristiken, konfiguration, m, this);
        // Comes last because it needs charakterisierung.
        linienrechner = new Linienrechner(charakteristiken, charakterisierung, konfiguration, m, schritte);
    }

    /**
     * Ein abgebrochener Durchgang füllt Blöcke, statt sie zu zerteilen.
     */
    void finalisiere(boolean fuellzwang) {
        this.fuellzwang = fuellzwang;
    }
}
