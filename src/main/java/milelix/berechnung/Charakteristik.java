/*
 * Stores per-point results as three floats whose signs and special values encode the state: NaN is
 * open, negative infinity is undetermined, negative nu is inside, positive nu is outside and -0.0f
 * is central. The static predicates read these encodings from a single value. The instance methods
 * apply them to nu and check that nu and lq agree in sign. Charakterisierung and Abstandschaetzer
 * fill instances through the package-private setze overloads and Kern.
 */
package milelix.berechnung;

/**
 * Charakteristik eines Punktes: nu (Iterationszahl außen bzw. negative Periode innen), lq und mulq. Je nach Position
 * in der Menge oder an deren Rand werden unterschiedliche Werte zugewiesen.
 *
 * @see Z
 * @see Innendetektor
 * @see Distanzschaetzer
 * @see Abstandschaetzer
 */
@SuppressWarnings("unused")
public final class Charakteristik {

    /**
     * Carries nu and lq together; mulq is supplied separately when setze(Kern, float) stores them.
     */
    record Kern(float nu, float lq) {
    }

    /**
     * Shared sentinels; ZENTRUM is -0.0f and differs from GEFLUECHTET only in sign.
     */
    private static float
            OFFEN = Float.NaN,
            UNBESTIMMT = Float.NEGATIVE_INFINITY,
            GEFLUECHTET = 0,
            ZENTRUM = -GEFLUECHTET;

    public static final float LQ_OFFEN = OFFEN,
            LQ_UNBESTIMMT = UNBESTIMMT,
            LQ_GEFLUECHTET = GEFLUECHTET,
            LQ_ZENTRUM = ZENTRUM,
            LQ_AUSSEN = Float.POSITIVE_INFINITY;

    public static final float MULQ_OFFEN = OFFEN,
            MULQ_GEFLUECHTET = LQ_AUSSEN,
            MULQ_UNBESTIMMT = UNBESTIMMT,
            MULQ_ZENTRUM = ZENTRUM,
            MULQ_RANDNAH = 1;

    public static final float NU_OFFEN = OFFEN,
            NU_HAUPTKOERPER = -1,
            NU_KOPF = -2,
            NU_UNBESTIMMT = UNBESTIMMT,
            NU_ZENTRUM = ZENTRUM;

    public static boolean aussen(float wert) {
        return wert > 0;
    }

    public static boolean innen(float wert) {
        return wert < 0;
    }

    public static boolean offen(float wert) {
        return Float.isNaN(wert);
    }

    /**
     * Prüft, ob der Wert unbestimmt ist, etwa weil das Iterationslimit erreicht wurde.
     */
    public static boolean unbestimmt(float wert) {
        return wert == UNBESTIMMT;
    }

    public static boolean zentral(float wert) {
        // True for -0.0f and for negative values below about 2.9e-39 in magnitude, where 1/wert
        // overflows to negative infinity; +0.0f gives positive infinity and fails.
        return (1 / wert) == Float.NEGATIVE_INFINITY;
    }

    static float koerperkopf(double a) {
        // a = -1 gives NU_KOPF and a = -0.5 gives NU_HAUPTKOERPER; -0.75 itself counts as head.
        return (a > -.75) ? NU_HAUPTKOERPER : NU_KOPF;
    }

    public float nu, lq, mulq;

    Charakteristik(float nu, float lq, float mulq) {
        this.nu = nu;
        this.lq = lq;
        this.mulq = mulq;
    }

    Charakteristik() {
    }

    public boolean aussen() {
        return aussen(nu);
    }

    public boolean nichtinnen() {
        // -0.0f compares equal to 0, so a central nu counts as not inside.
        return nu >= 0;
    }

    public boolean offen() {
        return offen(nu);
    }

    public boolean bestimmt() {
        // NaN fails every comparison, so an open value is never determined; nu = -infinity with lq
        // = -infinity passes the first case.
        return (nu <= 0 && lq <= 0) || (nu > 0 && lq >= 0);
    }

    void kopiere(Charakteristik ziel) {
        // Only nu is copied; lq becomes undetermined and ziel keeps its mulq.
        assert (ziel.offen());
        ziel.nu = nu;
        ziel.lq = LQ_UNBESTIMMT;
    }

    void setze(float nu) {
        // Leaves mulq untouched.
        assert (offen());
        this.nu = nu;
        this.lq = LQ_UNBESTIMMT;
    }

    void leere() {
        setze(NU_OFFEN, LQ_OFFEN, MULQ_OFFEN);
    }

    void setze(float nu, float lq, float mulq) {
        this.nu = nu;
        this.lq = lq;
        this.mulq = mulq;
    }

    void setze(Kern kern, float mulq) {
        setze(kern.nu, kern.lq, mulq);
    }

    void koerperkopf(Z z) {
        // Only head results are re-evaluated from z.a; body results stay as they are.
        if (nu == NU_KOPF) {
            nu = koerperkopf(z.a);
        }
    }
}
