/*
 * Classifies grid cells one at a time. bestimme(p, itmax) maps index p to its plane position and
 * can settle trivially recognised points as body or head directly. Other points are iterated until
 * one of the helpers taken from the Kontext decides. Each step advances the Innendetektor and z,
 * asks the Distanzschaetzer and Wukleusfinder, and calls z.merke at power-of-two steps. The step
 * with the smallest |z|² so far becomes the period handed to the Abstandschaetzer. All helpers are
 * shared fields of one instance, so one call must finish before the next begins.
 */
package milelix.berechnung;

/**
 * Diese Klasse bestimmt die Charakteristik je Punkt. Dafür wird erbittet:
 * <ul>
 *     <li>Das Feld der zu bestimmenden Charakteristiken</li>
 *     <li>Die Konfiguration dieses Zeichendurchgangs</li>
 *     <li>Die Zeilenbreite m</li>
 *     <li>Der Kontext mit den Rechenhilfen</li>
 * </ul>
 *
 * @see Z
 * @see Innendetektor
 * @see Distanzschaetzer
 * @see Abstandschaetzer
 */
final class Charakterisierung {

    private static final int FLUCHTRADIUSMINIMUM = 2;

    private static final int FLUCHTRADIUSQUADRATFAKTOR = 1 << 4;

    /**
     * Squared escape radius 4·16 = 64; NULLPUNKT = log2(ln 64) + 0.5 ≈ 2.556.
     */
    static final int FLUCHTRADIUSQUADRATMINIMUM = FLUCHTRADIUSMINIMUM * FLUCHTRADIUSMINIMUM;
    static final double FLUCHTRADIUSQUADRAT = FLUCHTRADIUSQUADRATMINIMUM * FLUCHTRADIUSQUADRATFAKTOR;
    static final double NULLPUNKT = Math.log(Math.log(FLUCHTRADIUSQUADRAT)) / Math.log(2.) + 0.5;

    private final Charakteristik[] charakteristiken;
    private final int m;

    private final Z z;
    private final Innendetektor innendetektor;
    private final Distanzschaetzer distanzschaetzer;
    private final Abstandschaetzer abstandschaetzer;
    private final Wukleusfinder wukleusfinder;

    private final int iterationslimit;
    private final boolean koerperkopferkennung;
    private final double a0, b0;
    private final double pxs;
    private final boolean multiplikatoren;

    Charakterisierung(Charakteristik[] charakteristiken, Konfiguration konfiguration, int m, Kontext kontext) {
        this.charakteristiken = charakteristiken;

        z = kontext.z;
        innendetektor = kontext.innendetektor;
        distanzschaetzer = kontext.distanzschaetzer;
        abstandschaetzer = kontext.abstandschaetzer;
        wukleusfinder = kontext.wukleusfinder;

        this.m = m;
        iterationslimit = konfiguration.iterationslimitoptimum;
        koerperkopferkennung = konfiguration.koerperkopferkennung;
        multiplikatoren = konfiguration.multiplikatoren;
        a0 = konfiguration.a0;
        b0 = konfiguration.b0;
        pxs = konfiguration.pxs;
    }

    private double a(int i) {
        return a0 + i * pxs;
    }

    private double b(int j) {
        return b0 + j * pxs;
    }

    /**
     * Running maximum, over cells, of the iteration count implied by nu.
     */
    private int itmax(float nu, int itmax) {
        return Integer.max(itzahl(nu), itmax);
    }

    /**
     * Positive nu is truncated (12.7 → 12); zero or negative nu counts twice its magnitude (-3 →
     * 6); NaN and infinities count 0.
     */
    private int itzahl(float nu) {
        int iterationsanzahl;
        if (Float.isFinite(nu)) {
            if (nu > 0) {
                iterationsanzahl = (int) nu;
            } else {
                iterationsanzahl = -2 * (int) nu;
            }
        } else {
            iterationsanzahl = 0;
        }
        return iterationsanzahl;
    }

    private void bestimme(Charakteristik charakteristik) {
        // With multiplikatoren only values of |z|² below 1 can become a new minimum; otherwise the
        // start value of z is the first reference.
        double domabsq = multiplikatoren ? 1 : z.absq;
        // igel counts steps, hase is the next power of two at which z is remembered again, and
        // domper records the step of the last new minimum.
        int igel = 1, domper = igel, hase = 2 * igel;
        innendetektor.starte();
        distanzschaetzer.initialisiere();
        wukleusfinder.initialisiere();
        do {
            z.merke();
            assert (hase == 2 * igel);
            do {
                innendetektor.iteriere();
                z.iteriere();
                igel++;
                if (distanzschaetzer.bestimmt(charakteristik, igel)) {
                    return;
                }
                // A new minimum takes precedence, so on that step the periodic and inside tests
                // are skipped.
                if (z.absq < domabsq) {
                    if (wukleusfinder.enthalten(charakteristik, igel)) {
                        return;
                    }
                    domabsq = z.absq;
                    domper = igel;
                } else if (z.periodisch() || innendetektor.innen()) {
                    // The period passed on is domper, the step of the smallest |z|² so far, not
                    // the step where the test succeeded.
                    charakteristik.setze(abstandschaetzer.kern(domper), innendetektor.mulq());
                    return;
                }
                distanzschaetzer.aktualisiere();
            } while (igel < hase);
            hase <<= 1;
        } while (igel < iterationslimit);
        // Setting both nu and lq to -infinity still satisfies bestimmt().
        charakteristik.setze(Charakteristik.NU_UNBESTIMMT, Charakteristik.LQ_UNBESTIMMT, innendetektor.mulq());
    }


    int bestimme(final int p, final int itmax) {
        final Charakteristik charakteristik = charakteristiken[p];
        assert charakteristik.offen();
        z.parametrisiere(a(p % m), b(p / m));
        z.starte1();
        // Trivial points skip iteration; their nu comes from a alone, -1 if a > -0.75 and
        // otherwise -2.
        if (koerperkopferkennung && z.trivial()) {
            charakteristik.setze(Charakteristik.koerperkopf(z.a), Charakteristik.LQ_UNBESTIMMT, Charakteristik.MULQ_UNBESTIMMT);
        } else {
            bestimme(charakteristik);
            // Results marked as head (-2) are reclassified from z.a.
            if (multiplikatoren) {
                charakteristik.koerperkopf(z);
            }
        }
        assert (!charakteristik.offen() && charakteristik.bestimmt());
        return itmax(charakteristik.nu, itmax);
    }

    int bestimme(int p) {
        return bestimme(p, 0);
    }

    void initialisiere(Konfiguration konfiguration) {
    }

}
