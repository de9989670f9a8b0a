package milelix.berechnung;

/**
 * Ableitung der Iterierten nach dem Parameter c, samt verdoppelter Komponenten für den nächsten Schritt.
 *
 * @see Charakterisierung
 */

final class Dc {
    private final Z z;
    double x, y, x2, y2;

    Dc(Z z) {
        this.z = z;
    }

    double absq() {
        return x * x + y * y;
    }

    double alpha() {
        return z.absq / (x * x + y * y);
    }

    void iteriere() {
        // Uses x2/y2, the doubled previous derivative: dc' = 2·z·dc + 1, where z is the orbit
        // before its own step.
        x = z.x * x2 - z.y * y2 + 1;
        y = z.x * y2 + z.y * x2;
        x2 = 2 * x;
        y2 = 2 * y;
    }

    void starte1() {
        x = 1;
        y = 0;
        x2 = 2;
        y2 = 0;
    }

    void starte2() {
        // Derivative after the second step, 2c + 1, for starting one step later.
        x = 2 * z.a + 1;
        y = 2 * z.b;
        x2 = 2 * x;
        y2 = 2 * y;
    }
}
