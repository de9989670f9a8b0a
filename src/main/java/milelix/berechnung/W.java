/*
 * Applies Newton's method to a periodic point w = (u, v) of the quadratic map, where t takes its
 * parameter from its original. starte1 puts t and dz at the first iterate of w, the caller
 * advances them to the period, and iteriere subtracts (t - w)/(dz - 1) as complex numbers.
 */
package milelix.berechnung;

final class W {

    private final double epsilon;

    private double u;
    private double v;

    final Z z;
    final Z t;
    final Dz dz;

    private double dx1;
    private double m1q;

    private boolean konvergent;

    W(Z z, Z t, Dz dz, double epsilon) {
        this.z = z;
        this.t = t;
        this.dz = dz;
        this.epsilon = epsilon;
    }

    W(Z t, Dz dz, double epsilon) {
        this(new Z(0), t, dz, epsilon);
    }

    void initialisiere() {
        konvergent = false;
    }

    void beginne() {
        t.parametrisiere();
        u = z.x;
        v = z.y;
    }

// übertrage den Startpunkt vom Z-Pfad auf den T-Pfad

    void uebertrage() {
        t.parametrisiere();
        dz.starte1();
        t.starte1(u, v);
    }

// starte w1

    void starte1() {
        t.parametrisiere();
        dz.starte1(u, v);
        t.starte1(u, v);
    }

    void iteriere() {
        double duh = t.x - u;
        double dvh = t.y - v;
        dx1  = dz.x - 1;
        m1q  = dx1 * dx1 + dz.y * dz.y;
        double du = (dx1 * duh + dz.y * dvh) / m1q;
        double dv = (dx1 * dvh - dz.y * duh) / m1q;
        u -= du;
        v -= dv;
        // Converged once the L1 size of the last step is below epsilon; only initialisiere clears
        // this flag.
        konvergent = Math.abs(du) + Math.abs(dv) < epsilon;
    }

    boolean divergent() {
        return t.abstand(u, v) >= epsilon;
    }

    boolean konvergent() {
        return konvergent;
    }

    /**
     * m1q <= -2 dx1 expands to |dz|² <= 1.
     */
    boolean hyperbolisch() {
        return konvergent && m1q <= -2 * dx1;
    }

    float mulq() {
        return (float) dz.absq;
    }
}
