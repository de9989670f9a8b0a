package milelix.berechnung;

import java.awt.geom.Point2D;

/**
 * Nukleus, also Zentrum einer hyperbolischen Komponente, gesucht mit dem Newtonverfahren im Parameter c.
 *
 * @see Nukleusfinder
 */
final class N {

    /**
     * Compared with |da| + |db|, the size of one Newton step in c.
     */
    private static final double TOLERANZ = 1e-14;

    final Z t = new Z();
    final Dc dc = new Dc(t);

    float lq;

    private boolean lang;

    /**
     * Sets lang so that divergent() is true before the first step.
     */
    void beginne(double a, double b) { t.parametrisiere(a, b); lang = true; }

    void starte() { t.starte2(); dc.starte2(); }

// Newtonschritt c <- c - z / (dz/dc)

    void iteriere() {
        // If dc is zero, nq is zero and the step becomes infinite or NaN.
        double nq = dc.x * dc.x + dc.y * dc.y;
        // Computes z / dc as z * conj(dc) / |dc|^2. Example: z = 1, dc = 2i gives nq = 4, da = 0,
        // db = -0.5, so b grows by 0.5.
        double da = (t.x * dc.x + t.y * dc.y) / nq;
        double db = (t.y * dc.x - t.x * dc.y) / nq;
        t.parametrisiere(t.a - da, t.b - db);
        // lang stays true until a step is shorter than TOLERANZ; divergent() reports exactly this
        // flag.
        lang = Math.abs(da) + Math.abs(db) >= TOLERANZ;
    }

    boolean divergent() { return lang; }

    void uebertrage() { t.starte1(); dc.starte1(); }

    Point2D ort() { return new Point2D.Double(t.a, t.b); }
}
