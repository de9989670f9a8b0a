/*
 * Chooses, by the multiplikatoren flag, between a finder that does nothing and one that refines
 * the periodic point of W. Voll starts from z's current point. For up to 24 rounds, until W
 * converges, it restarts t and dz at the first iterate, advances them domper - 1 more steps and
 * takes one Newton step in W. enthalten runs the search, and when W converged with |dz|² <= 1 it
 * writes the distance kernel for domper and |dz|² into the Charakteristik.
 */
package milelix.berechnung;

abstract class Wukleusfinder {

    protected final W w;
    private final Abstandschaetzer abstandschaetzer;

    private final static class Leer extends Wukleusfinder {
        Leer(W w, Abstandschaetzer abstandschaetzer) { super(w, abstandschaetzer); }
        @Override protected void initialisiere() {}
        @Override protected void finde(int domper) {}
    }

    private final static class Voll extends Wukleusfinder {

        private static final int ITERMAX = 24;

        private final Z t;
        private final Dz dz;

        Voll(W w, Abstandschaetzer abstandschaetzer) {
            super(w, abstandschaetzer);
            t  = w.t;
            dz = w.dz;
        }

        @Override protected void initialisiere() {
            w.initialisiere();
        }

        @Override protected void finde(int domper) {

            assert w.z.innenkandidat();

            w.beginne();

            int i = 0;

            do {

                w.starte1();

                // j running from 2 to domper adds domper - 1 steps, so t ends at iterate domper of
                // w.
                for (int j = 2;  j <= domper; j++) { dz.iteriere(); t.iteriere(); }

                w.iteriere();

            } while (++i < ITERMAX && !w.konvergent());

        }
    }

    static Wukleusfinder erzeuge(W w, Abstandschaetzer abstandschaetzer, boolean multiplikatoren) {
        return multiplikatoren ? new Voll(w, abstandschaetzer) : new Leer(w, abstandschaetzer);
    }

    Wukleusfinder(W w, Abstandschaetzer abstandschaetzer) {
        this.w = w;
        this.abstandschaetzer = abstandschaetzer;
    }

    abstract void initialisiere();

    abstract void finde(int domper);

    boolean enthalten(Charakteristik charakteristik, int domper) {
        finde(domper);
        final boolean enthalten = w.hyperbolisch();
        if (enthalten) { charakteristik.setze(abstandschaetzer.kern(domper), w.mulq()); }
        return enthalten;
    }
}
