package milelix.berechnung;

/**
 * Erkennt innere Punkte an der Ableitung der Bahn nach ihrem Startwert: Fällt deren Betragsquadrat unter
 * eine kleine Schranke, wird die Bahn von einem Zyklus angezogen.
 *
 * @see Charakterisierung
 */
abstract class Innendetektor {

    private static final double SCHRANKE = 1e-20;

    /**
     * Used when inner detection is off: no point is ever inner and mulq stays undetermined.
     */
    private static final class Leer extends Innendetektor {
        @Override void starte() {}
        @Override void iteriere() {}
        @Override boolean innen() { return false; }
        @Override float mulq() { return Charakteristik.MULQ_UNBESTIMMT; }
    }

    private static final class Voll extends Innendetektor {

        private final Dz dz;

        Voll(Z z) { dz = new Dz(z); }

        @Override void starte() { dz.starte0(); }
        @Override void iteriere() { dz.iteriere(); }
        /**
         * Strict test against 1e-20, which means |dz| below 1e-10. A value of exactly SCHRANKE is
         * not inner.
         */
        @Override boolean innen() { return dz.absq < SCHRANKE; }
        /**
         * Narrowed to float, so squares below about 1.4e-45 read as 0.
         */
        @Override float mulq() { return (float) dz.absq; }
    }

    static Innendetektor erzeuge(Z z, boolean innendetektion) {
        return innendetektion ? new Voll(z) : new Leer();
    }

    abstract void starte();

    abstract void iteriere();

    abstract boolean innen();

    abstract float mulq();
}
