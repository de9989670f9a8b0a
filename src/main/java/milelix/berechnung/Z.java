/*
 * Iterates the quadratic map z² + c with c = (a, b), caching x², y² and |z|² after each step and
 * counting steps in periode. A Z built with an original takes its c from that original through
 * parametrisiere(). merke stores the current point and resets the count, so periodisch can compare
 * later points with it.
 */
package milelix.berechnung;

final class Z {

    private final Z original;

    private final double delta;

    private double u, v;

    int periode;

    double a, b;

    double x, y, yq, xq, absq;

    Z(double delta, Z original) {
        this.original = original;
        this.delta = delta;
    }

    Z(double delta) { this(delta, null); }

    Z() { this(0); }

    private void starte0(double x, double y) {
        this.x = x;         this.y = y;
        xq = x * x;         yq = y * y;
        absq = xq + yq;
    }

   // Parametrisierung / Startpunkt

    void parametrisiere(double a, double b) { this.a = a; this.b = b; }

    void parametrisiere() { parametrisiere(original.a, original.b); }

    void starte0() { x = 0; y = 0; xq = 0; yq = 0; absq = 0; periode = 0; }

    void starte1(double x, double y) { starte0(x * x - y * y + a, 2 * x * y + b); }

    void starte1() { starte0(a, b); periode = 1; }

    void starte2() { starte0(a * a - b * b + a, 2 * a * b + b); periode = 2; }

    // Iteration

    void merke() { periode = 0; u = x; v = y; }

    void iteriere() { starte0(xq - yq + a, 2 * x * y + b); periode++; }

    // Abstand x,y zu u,v

    double abstand(double x, double y) { return Math.abs(this.x - x) + Math.abs(this.y - y); }

    boolean trivial() {

        double u = a - 0.25;

        double q = u * u + yq;

// Test auf Periode-2-Knospe bzw. Hauptkardioide

        return absq + 2 * a <= -0.93751 || q * (q + u) <= yq / 4;
    }

    boolean periodisch() { return periode * abstand(u, v) < delta; }

    boolean innenkandidat() { return absq <= Charakterisierung.FLUCHTRADIUSQUADRATMINIMUM; }

    boolean gefluechtet() { return absq >= Charakterisierung.FLUCHTRADIUSQUADRAT; }

    double laenge() { return Math.abs(x) + Math.abs(y); }

    double logabsq() { return Math.log(absq); }
}
