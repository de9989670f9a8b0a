/*
 * Runs up to 24 rounds on the shared N, starting from (a, b), or from 0 for period 1. Each round
 * restarts N, advances Dc and Z periode - 2 more steps, and updates N, ending early once N stops
 * reporting divergent. It returns that same N instance, so each call overwrites the previous
 * result.
 */
package milelix.berechnung;

public final class Nukleusfinder {

    private static final int ITERMAX = 24;

    private final Z t;
    private final Dc dc;
    private final N n;
    private final Abstandschaetzer.Groessenschaetzer groessenschaetzer;

    static Nukleusfinder erzeuge(N n, Abstandschaetzer.Groessenschaetzer groessenschaetzer) {
        return new Nukleusfinder(n, groessenschaetzer);
    }

    private Nukleusfinder(N n, Abstandschaetzer.Groessenschaetzer groessenschaetzer) {
        t = n.t;  dc = n.dc;
        this.n = n;
        this.groessenschaetzer = groessenschaetzer;
    }

    public N finde(double a, double b, int periode) {

        // Der Nukleus der Periode 1 ist 0.
        if (periode == 1) n.beginne(0, 0); else n.beginne(a, b);

        int i = 0;

        do {

            n.starte();

            for (int j = 3;  j <= periode; j++) {
                dc.iteriere(); t.iteriere();
            }

            n.iteriere();

        } while (++i < ITERMAX && n.divergent());

        n.lq = groessenschaetzer.kern(periode).lq();

        return n;
    }
}
