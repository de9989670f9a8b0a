/*
 * Produces the Kern (negative period and negative squared distance) that Charakterisierung stores
 * when a point is judged periodic or inside. The factory erzeuge picks one of two classes.
 * Platzhalter only echoes the period together with the squared cell length. Abschaetzer restarts
 * through w.uebertrage(), steps t, dc and dz together, and builds first and second derivative sums
 * to form an interior distance estimate. Groessenschaetzer uses the same stepping on objects taken
 * from n and derives lq from the second z-derivative and dc after domper steps. All subclasses
 * share the negative bound schranke that the private constructor sets.
 */
package milelix.berechnung;

/**
 * Schätzt für periodische Punkte den Abstand zum Rand der Mandelbrotmenge. Das Ergebnis ist ein Kern aus negativer
 * Periode und negativem Abstandsquadrat.
 *
 * @see W
 * @see Charakterisierung
 */
abstract class Abstandschaetzer {
    /**
     * Negative squared cell length, -(pxs*pxs): pxs = 0.01 gives -0.0001f, and the N-based
     * constructor passes 0, which gives -0.0f.
     */
    protected final float schranke;

    /**
     * Liefert lediglich die Periode und eine aus der Zellenlänge gebildete Platzhalterschranke.
     */
    private static class Platzhalter extends Abstandschaetzer {
        /**
         * The z argument is not used; only pxs feeds the bound.
         */
        public Platzhalter(Z z, double pxs) {
            super(pxs);
        }

        @Override
        protected Charakteristik.Kern kern(int periode) {
            // The period is negated so that nu marks an inside point, and lq is the bound; periode
            // 3 with pxs 0.01 yields (-3, -0.0001).
            return new Charakteristik.Kern(-periode, schranke);
        }
    }


    private static class Abschaetzer extends Abstandschaetzer {
        protected final Z t;
        protected final Dc dc;
        protected final Dz dz;

        protected final W w;

        /**
         * dc is a fresh Dc over t, so its iteriere reads t.x and t.y, while dz is taken from w.
         */
        Abschaetzer(W w, double pxs) {
            super(pxs);
            this.w = w;
            this.t = w.t;
            this.dc = new Dc(t);
            this.dz = w.dz;
        }

        /**
         * Leaves w null and schranke at -0.0f; the only caller, Groessenschaetzer, overrides kern,
         * so the w-based kern is not run through this path.
         */
        Abschaetzer(N n) {
            super(0);
            w = null;
            this.t = n.t;
            this.dc = n.dc;
            this.dz = new Dz(t);
        }

        /**
         * dc must step before t: in the W-built instance Dc.iteriere reads the current t.x and
         * t.y, so advancing t first would feed it the next value. spur is passed in because the
         * caller already computed t.x + t.y for its products.
         */
        protected void iteriere(double spur) {
            dc.iteriere();
            dz.iteriere(spur);
            t.iteriere();
        }

        @Override
        protected Charakteristik.Kern kern(int periode) {
            // Start values for the case where the first test passes at once and p stays 1: dcdz =
            // 0 and dzdz = 2 + 0i.
            double dcdzx = 0;
            double dcdzy = 0;
            double dzdzx = 2;
            double dzdzy = 0;
            w.uebertrage();
            dc.starte1();
            int p = 1;
            // The first divisibility test uses periode % 2 while p is still 1.
            boolean vielfach = ((periode % 2) == 0);
            // diskriminante >= 0 means |dz|² <= 1.
            double diskriminante = 1 - dz.absq;
            if (!vielfach || diskriminante < 0 || w.divergent()) {
                p++;
                double spur = t.x + t.y;
                // First step written out for dcdz = 0 and dzdz = 2: dcdz becomes 2·dz·dc and dzdz
                // becomes 2·(2t + dz²). All of these use dz, dc and t before iteriere advances
                // them.
                dcdzx = 2 * (dz.x * dc.x - dz.y * dc.y);
                dcdzy = 2 * (dz.x * dc.y + dz.y * dc.x);
                dzdzx = 2 * (2 * t.x + dz.xq - dz.yq);
                dzdzy = 2 * (2 * t.y + 2 * dz.x * dz.y);
                iteriere(spur);
                diskriminante = 1 - dz.absq;
                if (periode > 2) {
                    p++;
                    while (true) {
                        // Stops at the first divisor p of periode where |dz|² <= 1 and w is not
                        // divergent; with periode 6, if the p = 1 test fails and the test at p = 3
                        // passes, kern returns nu = -3.
                        if ((vielfach = ((periode % p) == 0)) && !(diskriminante < 0) && !w.divergent()) {
                            break;
                        }
                        spur = t.x + t.y;
                        // The kdcdz terms form t·dcdz with three real multiplications: kdcdz1 -
                        // kdcdz2 = tx·dcdzx - ty·dcdzy and kdcdz1 + kdcdz3 = ty·dcdzx + tx·dcdzy.
                        // The new dcdz is then 2(t·dcdz + dz·dc).
                        var kdcdz1 = dcdzx * spur;
                        var kdcdz2 = t.y * (dcdzx + dcdzy);
                        var kdcdz3 = t.x * (dcdzy - dcdzx);
                        dcdzx = 2 * (kdcdz1 - kdcdz2 + dz.x * dc.x - dz.y * dc.y);
                        dcdzy = 2 * (kdcdz1 + kdcdz3 + dz.x * dc.y + dz.y * dc.x);
                        // The same three-multiplication product gives t·dzdz; the new dzdz is
                        // 2(t·dzdz + dz²), again using dz before it advances.
                        var kdzdz1 = dzdzx * spur;
                        var kdzdz2 = t.y * (dzdzx + dzdzy);
                        var kdzdz3 = t.x * (dzdzy - dzdzx);
                        dzdzx = 2 * (kdzdz1 - kdzdz2 + dz.xq - dz.yq);
                        dzdzy = 2 * (kdzdz1 + kdzdz3 + 2 * dz.x * dz.y);
                        iteriere(spur);
                        diskriminante = 1 - dz.absq;
                        // Reaching periode ends the search even if the tests failed; the step just
                        // taken has already refreshed diskriminante, and the branch below decides.
                        if (p == periode) {
                            break;
                        }
                        ++p;
                    }
                }
            }
            double lq;
            // hh = dcdz + dzdz·dc/(1 - dz), where the complex division multiplies by the conjugate
            // (dzx1, dz.y) and divides by absqdiv. lq is then -(1 - |dz|²)² / |hh|².
            if (vielfach && diskriminante >= 0) {
                assert t.innenkandidat();

                var hx = dzdzx * dc.x - dzdzy * dc.y;
                var hy = dzdzy * dc.x + dzdzx * dc.y;
                var dzx1 = 1 - dz.x;
                var absqdiv = dzx1 * dzx1 + dz.yq;
                var hhx = dcdzx + (hx * dzx1 - hy * dz.y) / absqdiv;
                var hhy = dcdzy + (hx * dz.y + hy * dzx1) / absqdiv;
                lq = -(diskriminante * diskriminante) / (hhx * hhx + hhy * hhy);
            } else {
                // Negating LQ_GEFLUECHTET (0) yields -0.0f, which Charakteristik.zentral
                // recognises because 1/-0.0f is negative infinity.
                lq = -Charakteristik.LQ_GEFLUECHTET;
            }
            // Returns p rather than periode, so an early stop reports the smaller divisor.
            return new Charakteristik.Kern(-p, (float) lq);
        }
    }

    public static class Groessenschaetzer extends Abschaetzer {
        private final N n;

        Groessenschaetzer(N n) {
            super(n);
            this.n = n;
        }

        @Override
        protected Charakteristik.Kern kern(int domper) {
            double dzdzx = 2;
            double dzdzy = 0;
            n.uebertrage();
            dz.beginne();
            for (int p = 1; p < domper; p++) {
                double spur = t.x + t.y;
                var kdzdz1 = dzdzx * spur;
                var kdzdz2 = t.y * (dzdzx + dzdzy);
                var kdzdz3 = t.x * (dzdzy - dzdzx);
                dzdzx = 2 * (kdzdz1 - kdzdz2 + dz.xq - dz.yq);
                dzdzy = 2 * (kdzdz1 + kdzdz3 + 2 * dz.x * dz.y);
                iteriere(spur);
            }
            assert t.innenkandidat();
            // lq = -1/|dzdz|²/|dc|²; with domper 1 the loop is skipped, dzdz stays 2 and lq is
            // -1/(4·|dc|²).
            return new Charakteristik.Kern(-domper, (float) -(1 / (dzdzx * dzdzx + dzdzy * dzdzy) / (dc.x * dc.x + dc.y * dc.y)));
        }
    }

    /**
     * epsilon is accepted but not used; abstandschaetzung chooses between the full estimate and
     * the period-only Platzhalter.
     */
    static Abstandschaetzer erzeuge(W w, double pxs, @SuppressWarnings("unused") double epsilon, boolean abstandschaetzung) {
        Abstandschaetzer abstandschaetzer;
        if (abstandschaetzung) {
            abstandschaetzer = new Abschaetzer(w, pxs);
        } else {
            abstandschaetzer = new Abstandschaetzer.Platzhalter(w.z, pxs);
        }
        return abstandschaetzer;
    }

    private Abstandschaetzer(double pxs) {
        schranke = -(float) (pxs * pxs);
    }

    /**
     * Nähert die Charakteristik eines periodischen Punktes.
     *
     * @param periode die anzunehmende Periodenlänge.
     */
    protected abstract Charakteristik.Kern kern(int periode);
}
