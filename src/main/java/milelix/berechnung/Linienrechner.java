/*
 * Computes the pixels strictly between two endpoints of a column or a row in a shared
 * Charakteristik array, where a row step is one index and a column step is m indices. It returns
 * the running value that is passed through Charakterisierung.bestimme. Each direction has three
 * strategies: every pixel; one computed pixel per fixed-size section, with kopiere for the rest;
 * or step estimation, which skips pixels after a point whose lq is large and gives them that
 * point's nu. waehle picks the pair in use. kippe picks whether komplettiere fills a rectangle
 * column by column or row by row, and it must run before komplettiere.
 */
package milelix.berechnung;

final class Linienrechner {

    private final Spaltenabtastung spaltenabtastung;
    private final Zeilenabtastung zeilenabtastung;

    private final Spaltenabschnitt spaltenabschnitt;
    private final Zeilenabschnitt zeilenabschnitt;

    private final Spaltenschritt spaltenschritt;
    private final Zeilenschritt zeilenschritt;

    private final boolean schrittschaetzung;

    private Rechner spaltenrechner;
    /**
     * volatile makes a reassignment by waehle visible to threads that read this field later.
     */
    private volatile Rechner zeilenrechner;

    /**
     * Stays null until kippe runs, so komplettiere fails before that.
     */
    private Komplettierung komplettierung;

    /**
     * m is the index distance between vertically neighbouring pixels. The row calculators also
     * carry it, so that vertikalkomplettierung can move from row to row.
     */
    private interface Rechner extends Linie { int m(); }

    private abstract static class Linienbasis implements Rechner {

        protected final Charakterisierung charakterisierung;
        protected final Charakteristik[] charakteristiken;
        private final int m;

        protected boolean entfernt(Charakteristik charakteristik, float skalenquadrat) {
            return Math.abs(charakteristik.lq) > skalenquadrat;
        }

        public Linienbasis(Charakterisierung charakterisierung, Charakteristik[] charakteristiken, int m) {
            this.charakterisierung = charakterisierung;
            this.charakteristiken = charakteristiken;
            this.m = m;
        }

        @Override public int m() {return m;}

        /**
         * Infinite lq gives a step of 1. Otherwise the result is sqrt(|lq|)/skala truncated: lq 36
         * with skala 2 gives 3.
         */
        protected int schrittweite(Charakteristik charakteristik, float skala) {
            return Float.isInfinite(charakteristik.lq) ? 1 : (int) (Math.sqrt(Math.abs(charakteristik.lq)) / skala);
        }
    }

// Spaltenberechnung

    private static class Spaltenabtastung extends Linienbasis {

        Spaltenabtastung(Charakterisierung charakterisierung, Charakteristik[] charakteristiken, int m) {
            super(charakterisierung, charakteristiken, m);
        }

        @Override
        public int bestimme(int o, int u) {

            int iterationsmaximum = 0;
            final int m = m();

            // Starts at o + m and stops before u, so both endpoints are left to the caller. If u
            // is at most o + m, nothing is computed and 0 is returned.
            for (int p = o + m; p < u; p += m) { iterationsmaximum = charakterisierung.bestimme(p, iterationsmaximum); }

            return iterationsmaximum;
        }
    }

    private static class Spaltenabschnitt extends Spaltenabtastung {

        private final int sy;

        Spaltenabschnitt(Charakterisierung charakterisierung, Charakteristik[] charakteristiken, int m, int sy) {
            super(charakterisierung, charakteristiken, m);
            this.sy = sy;
        }

        @Override
        public int bestimme(int o, int u) {

            int p = o;

            final int m = m();
            int ps = spaltenabschnittgrenze(p, u);

            int q;

            // Positions after o and before min(o + sy, u) are paired with o through kopiere
            // without any computation. q ends on the first position of the next section.
            for (q = p + m; q < ps; q += m) { charakteristiken[p].kopiere(charakteristiken[q]); }

            int iterationsmaximum = 0;

            // Trace with o 0, m 10, sy 30, u 100: 10 and 20 are paired with 0, then 30, 60 and 90
            // are computed, and 40, 50, 70 and 80 are paired with the computed point before them.
            // The do-while computes q at least once.
            do {
                iterationsmaximum = charakterisierung.bestimme(q, iterationsmaximum);
                ps = spaltenabschnittgrenze(q, u);
                for (p = q + m; p < ps; p += m) { charakteristiken[q].kopiere(charakteristiken[p]); }
                q = p;
            } while (p < u);

            return iterationsmaximum;

        }

        private int spaltenschrittgrenze(int p, int unten, int schritt) { return Integer.min(p + schritt, unten); }

        private int spaltenabschnittgrenze(int p, int unten) { return spaltenschrittgrenze(p, unten, sy); }
    }

    private static class Spaltenschritt extends Spaltenabtastung {

        private final float spalteneffektivskala;
        private final float skalenquadrat;

        Spaltenschritt(Charakterisierung charakterisierung, Charakteristik[] charakteristiken, int m, float zeilenskala) {
            super(charakterisierung, charakteristiken, m);
            // Dividing by m turns a pixel step width into index units: zeilenskala 2 and m 8 give
            // 0.25, so lq 36 yields 6 / 0.25 = 24 indices, which is three rows.
            spalteneffektivskala = zeilenskala / m;
            skalenquadrat = zeilenskala * zeilenskala;
        }

        @Override
        public int bestimme(int o, int u) {

            int p = o;

            final int m = m();

            // The Charakteristik at o must already be set, because its lq decides whether the
            // first pixels are skipped.
            Charakteristik charakteristik = charakteristiken[p];

            float nu = charakteristik.nu;

            int q;

            // For a far point, column positions before min(p + step, u) get setze(nu), and q lands
            // on the first position at or beyond that bound. A step below m skips nothing, and q
            // becomes p + m.
            if (entfernt(charakteristik, skalenquadrat)) {
                int ps = spaltenschrittgrenze(p, u, spaltenschrittweite(charakteristik));
                for (q = o + m; q < ps; q += m) { charakteristiken[q].setze(nu); }
            } else { q = o + m; }

            int iterationsmaximum = 0;

            // Each computed point decides anew whether to skip, so skipped pixels always take nu
            // from the latest computed point or from o.
            while (q < u) {

                iterationsmaximum = charakterisierung.bestimme(q, iterationsmaximum);

                charakteristik = charakteristiken[q];

                nu = charakteristik.nu;

                if (entfernt(charakteristik, skalenquadrat)) {
                    int ps = spaltenschrittgrenze(p = q, u, spaltenschrittweite(charakteristik));
                    for (q = p + m; q < ps; q += m) { charakteristiken[q].setze(nu); }
                } else { q += m; }
            }

            return iterationsmaximum;
        }

        private int spaltenschrittweite(Charakteristik charakteristik) { return schrittweite(charakteristik, spalteneffektivskala); }

        private int spaltenschrittgrenze(int p, int unten, int schritt) { return Integer.min(p + schritt, unten); }
    }

// Zeilenberechnung

    private static class Zeilenabtastung extends Linienbasis {

        Zeilenabtastung(Charakterisierung charakterisierung, Charakteristik[] charakteristiken, int m) {
            super(charakterisierung, charakteristiken, m);
        }

        @Override
        public int bestimme(int l, int r) {

            int iterationsmaximum = 0;

            for (int p = l + 1; p < r; p++) { iterationsmaximum = charakterisierung.bestimme(p, iterationsmaximum); }

            return iterationsmaximum;
        }
    }

    private static class Zeilenabschnitt extends Zeilenabtastung {

        private final int sx;

        Zeilenabschnitt(Charakterisierung charakterisierung, Charakteristik[] charakteristiken, int m, int sx) {
            super(charakterisierung, charakteristiken, m);
            this.sx = sx;
        }

        @Override
        public int bestimme(int l, int r) {

            int p = l;

            int ps = zeilenabschnittgrenze(p, r);

            int q;

            // Works like Spaltenabschnitt with a step of 1: pixels before l + sx are paired with
            // l, then every sx-th pixel is computed and paired with the pixels that follow it.
            for (q = l + 1; q < ps; q++) { charakteristiken[p].kopiere(charakteristiken[q]); }

            int iterationsmaximum = 0;

            do {
                iterationsmaximum = charakterisierung.bestimme(q, iterationsmaximum);
                ps = zeilenabschnittgrenze(q, r);
                for (p = q + 1; p < ps; p++) { charakteristiken[q].kopiere(charakteristiken[p]); }
                q = p;
            } while (p < r);

            return iterationsmaximum;
        }

        private int zeilenschrittgrenze(int p, int rechts, int schritt) { return Integer.min(p + schritt, rechts); }

        private int zeilenabschnittgrenze(int p, int rechts) { return zeilenschrittgrenze(p, rechts, sx); }
    }

    private static class Zeilenschritt extends Zeilenabtastung {

        private final float zeilenskala;
        private final float skalenquadrat;

        Zeilenschritt(Charakterisierung charakterisierung, Charakteristik[] charakteristiken, int m, float zeilenskala) {
            super(charakterisierung, charakteristiken, m);
            this.zeilenskala = zeilenskala;
            skalenquadrat = zeilenskala * zeilenskala;
        }

        @Override
        public int bestimme(int l, int r) {

            int p = l;

            Charakteristik charakteristik = charakteristiken[p];

            float nu = charakteristik.nu;

            int q;

            // Same scheme as the column version, stepping by 1: lq 36 with zeilenskala 2 gives a
            // width of 3, so p + 1 and p + 2 take nu and p + 3 is computed next.
            if (entfernt(charakteristik, skalenquadrat)) {
                int ps = zeilenschrittgrenze(p, r, zeilenschrittweite(charakteristik));
                for (q = l + 1; q < ps; q++) { charakteristiken[q].setze(nu); }
            } else { q = l + 1; }

            int iterationsmaximum = 0;

            while (q < r) {

                iterationsmaximum = charakterisierung.bestimme(q, iterationsmaximum);

                charakteristik = charakteristiken[q];

                nu = charakteristik.nu;

                if (entfernt(charakteristik, skalenquadrat)) {
                    int ps = zeilenschrittgrenze(p = q, r, zeilenschrittweite(charakteristik));
                    for (q = p + 1; q < ps; q++) { charakteristiken[q].setze(nu); }
                } else { q++; }
            }

            return iterationsmaximum;
        }

        private int zeilenschrittweite(Charakteristik charakteristik) { return schrittweite(charakteristik, zeilenskala); }

        protected int zeilenschrittgrenze(int p, int rechts, int schritt) { return Integer.min(p + schritt, rechts); }
    }

    Linienrechner(Charakteristik[] charakteristiken, Charakterisierung charakterisierung, Konfiguration konfiguration, int m, Algorithmus.Schritte schritte) {

        schrittschaetzung = konfiguration.schrittschaetzung;

        spaltenabtastung = new Spaltenabtastung(charakterisierung, charakteristiken, m);
        zeilenabtastung  = new Zeilenabtastung(charakterisierung, charakteristiken, m);

        spaltenabschnitt = new Spaltenabschnitt(charakterisierung, charakteristiken, m, schritte.sy());
        zeilenabschnitt  = new Zeilenabschnitt(charakterisierung, charakteristiken, m, schritte.sx());

        // Both step calculators treat a point as far only when |lq| exceeds the square of four
        // times pxs.
        float zeilenskala = konfiguration.pxs * 4;

        spaltenschritt = new Spaltenschritt(charakterisierung, charakteristiken, m, zeilenskala);
        zeilenschritt  = new Zeilenschritt(charakterisierung, charakteristiken, m, zeilenskala);

        // Konfiguration turns schrittschaetzung on whenever beschleunigt and bildfrequenz are both
        // set. So when schrittschaetzung is off, this call always selects full sampling.
        waehle(konfiguration.beschleunigt && konfiguration.bildfrequenz);

    }

    void kippe(boolean vertikal) {
        if (vertikal) { komplettierung = vertikalkomplettierung; } else { komplettierung = horizontalkomplettierung; }
    }

    int komplettiere(int lo, int ro, int lu) { return komplettierung.erstelle(lo, ro, lu); }

    void waehle(boolean abschnittsweise) {
        // Step estimation takes precedence, and the flag matters only when it is off.
        if (schrittschaetzung) {
            spaltenrechner = spaltenschritt;
            zeilenrechner  = zeilenschritt;
        } else {
            if (abschnittsweise) {
                spaltenrechner = spaltenabschnitt;
                zeilenrechner  = zeilenabschnitt;
            } else {
                spaltenrechner = spaltenabtastung;
                zeilenrechner  = zeilenabtastung;
            }
        }
    }

    Linie spalte() { return spaltenrechner; }

    Linie zeile() { return zeilenrechner; }

    public interface Linie { int bestimme(int von, int bis); }

    private interface Komplettierung { int erstelle(int lo, int ro, int lu); }

    /**
     * lo and ro bound the top row and lu lies below lo. The columns strictly between lo and ro are
     * filled from the top down to the matching bottom index: with m 10, lo 0, ro 4 and lu 30 these
     * are (1,31), (2,32) and (3,33). Returns the largest column result.
     */
    private final Komplettierung horizontalkomplettierung = (lo, ro, lu) -> {
        int iterationsmaximum = 0;
        int p1 = lo + 1;
        int p2 = lu + 1;
        while (p1 < ro) { iterationsmaximum = Math.max(spaltenrechner.bestimme(p1++, p2++), iterationsmaximum); }
        return iterationsmaximum;
    };

    /**
     * Fills the rows strictly between the top row and the row of lu. With m 10, lo 0, ro 4 and lu
     * 30, the rows (10,14) and (20,24) are computed; then p1 = 30 exceeds lu - m + 1 = 21 and the
     * loop ends.
     */
    private final Komplettierung vertikalkomplettierung = (lo, ro, lu) -> {
        int iterationsmaximum = 0;
        int m = zeilenrechner.m();
        int p1 = lo + m;
        int p2 = ro + m;
        while (p1 <= lu - m + 1) {
            iterationsmaximum = Math.max(zeilenrechner.bestimme(p1, p2), iterationsmaximum);
            p1 += m;
            p2 += m;
        }
        return iterationsmaximum;
    };
}
