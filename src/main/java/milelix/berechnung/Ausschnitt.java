/*
 * Holds the mapping between display pixels, a computation grid of m × n cells and the complex
 * plane, together with an adaptive iteration limit, and packs them into a Konfiguration for each
 * pass. Moves, resizes and zooms update both the grid origin (a0, b0) and the centre (am, bm). pxs
 * is the cell length, equal to normzellenlaenge() times 2^(-magnitude/8). Antialiasing (factor 2)
 * enlarges the grid relative to the display and vorschau (factor 2) shrinks it. Conversions
 * between display and grid units go through realgroesse and darstellungsgroesse, which apply
 * antialiasing/vorschau.
 */
package milelix.berechnung;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.geom.Point2D;

/**
 * Der Darstellungs- bzw. Blickausschnitt kann verschoben, der Zoom verändert und die Detaillierungsvorgabe erhöht oder
 * reduziert werden.
 *
 * @see Konfiguration
 */
public final class Ausschnitt {

    /**
     * Default grid size; with BASISPXS the default view spans about 3.46 × 2.5 in the plane.
     */
    public static final int M_NORM = 1153;
    public static final int N_NORM = 833;
    public static final int M_MIN = 577;
    public static final int N_MIN = 417;

    /**
     * BASISPXS takes the larger of G/M_NORM ≈ 0.002385 and H/N_NORM ≈ 0.003001, so the height sets
     * the default cell length and the full 2.5-high range fits.
     */
    static final float G = 2.75f;
    static final float H = 2.5f;


    /**
     * Eight magnitude steps halve or double the cell length.
     */
    public static final int MAGNITUDENSCHRITTWEITE = 8;
    public static final float BASISPXS = (float) Math.max((G / M_NORM), (H / N_NORM));

    private static final double EPSDIV = 1 << 4;

    /**
     * The default centre is (-0.75, 0); A0 ≈ -0.75 - 1.730 = -2.480 and B0 = -1.25 are the
     * matching top-left cell positions.
     */
    private static final double AM = -.75, A0 = AM - BASISPXS * M_NORM / 2.;
    private static final double BM = 0, B0 = BM - BASISPXS * N_NORM / 2.;

    /**
     * Magnitude is clamped to [-32, 340]. The value -32 gives skalierung 16. For the upper bound,
     * log2(2^-52/0.003001) ≈ -43.62 gives (43.62 - 1)·8 ≈ 340, where the cell length is about
     * 2·ulp(1.0).
     */
    private static final int MAGNITUDENMINIMUM = -4 * MAGNITUDENSCHRITTWEITE;
    private static final int MAGNITUDENMAXIMUM = (int) ((-Math.log(Math.ulp(1.) / BASISPXS) / Math.log(2.) - 1) * MAGNITUDENSCHRITTWEITE);

    private static final int ANTIALIASING = 1;
    private static final int VORSCHAU = 1;

    private static final int DETAILLIERUNGSGRAD = 4;
    /**
     * The adaptive limit stays between 64 and 2^27, which is half of the 2^28 bound passed to
     * Konfiguration, and starts at 2^17 = 131072.
     */
    private static final int ITERATIONSLIMITSCHRANKE = 1 << 28;
    private static final int ITERATIONSLIMITMINIMUM = 1 << 6;
    private static final int ITERATIONSLIMITVORGABE = 1 << 17;

    /**
     * Computes 2^(-magnitude/8): magnitude 8 gives 0.5 and -8 gives 2.
     */
    public static float skalierung(int magnitude) {
        return (float) Math.pow(2, -magnitude / (float) MAGNITUDENSCHRITTWEITE);
    }

    /**
     * Strength 1 yields -8; skaliere subtracts it from magnitude, raising magnitude by 8 and
     * halving pxs.
     */
    public static int zoomschritt(int staerke) {
        return -staerke * MAGNITUDENSCHRITTWEITE;
    }

    private int antialiasing, vorschau;
    private double am, a0, bm, b0;
    private float pxs;
    private int magnitude, m, n;
    private int iterationslimit;

    public Ausschnitt() {
        antialiasing = ANTIALIASING;
        vorschau = VORSCHAU;
        am = AM;
        a0 = A0;
        bm = BM;
        b0 = B0;
        pxs = normzellenlaenge();
        magnitude = 0;
        m = M_NORM;
        n = N_NORM;
        iterationslimit = ITERATIONSLIMITVORGABE;
    }


    public Dimension rechengroesse() {
        return new Dimension(m, n);
    }

    public Dimension leinwandgroesse() {
        return new Dimension(darstellungsgroesse(m), darstellungsgroesse(n));
    }

    /**
     * Verdoppelt das Iterationslimit bis höchstens zur halben Iterationslimitschranke.
     */
    public void detailliere() {
        // Doubles without passing 2^27, so 2^27 stays 2^27.
        iterationslimit = Integer.min(iterationslimit << 1, ITERATIONSLIMITSCHRANKE >> 1);
    }

    public Point2D.Double ort(int p) {
        // p indexes cells row by row with width m; cell 2·m + 5 lies at (a0 + 5·pxs, b0 + 2·pxs).
        return new Point2D.Double(a0 + (p % m) * pxs, b0 + (p / m) * pxs);
    }

    public int p(Point punkt) {
        // Converts display coordinates to grid cells first; with antialiasing 2, display point
        // (10, 3) maps to index 20 + 6·m.
        return realgroesse(punkt.x) + m * (realgroesse(punkt.y));
    }

    public Point darstellungspunkt(Point2D ort) {
        // Inverse of ort, truncating toward zero to display pixels.
        return new Point(darstellungsgroesse((ort.getX() - a0) / pxs), darstellungsgroesse((ort.getY() - b0) / pxs));
    }

    public Point darstellungsmittelpunkt() {
        return new Point(darstellungsgroesse(m / 2), darstellungsgroesse(n / 2));
    }

    public Point darstellungspunkt(double relx, double rely) {
        return new Point(darstellungsgroesse(relx * m), darstellungsgroesse(rely * n));
    }

    public void setze(Dimension dimension) {
        int h = realgroesse(dimension.width);
        // With vorschau 2, odd sizes are rounded up to even (601 → 602); with vorschau 1, h % 1 is
        // 0. a0 and b0 are then rebuilt from the unchanged centre, so resizing keeps the view
        // centred.
        m = h + h % vorschau;
        int j = realgroesse(dimension.height);
        n = j + j % vorschau;
        a0 = am - pxs * m / 2.;
        b0 = bm - pxs * n / 2.;
    }


    public boolean skaliere(int radstufe) {
        // Zooms about the grid centre.
        return skaliere(m / 2, n / 2, radstufe);
    }

    public boolean skaliere(Point fixpunkt, int radstufe) {
        int i = realgroesse(fixpunkt.x);
        int j = realgroesse(fixpunkt.y);
        return skaliere(i, j, radstufe);
    }

    public boolean fokussiere(Point fixpunkt, int zoomschritt) {
        return skaliere(fixpunkt, zoomschritt);
    }

    public boolean fokussiere(double relx, double rely, int zoomschritt) {
        // relx and rely are fractions of the grid size; truncation picks the cell.
        int i = (int) (relx * m);
        int j = (int) (rely * n);
        return skaliere(i, j, zoomschritt);
    }

    /**
     * Halbiert das Iterationslimit bis höchstens zum Iterationslimitminimum.
     */
    public void skizziere() {
        iterationslimit = Integer.max(iterationslimit >> 1, ITERATIONSLIMITMINIMUM);
    }

    public void verschiebe(double relx, double rely) {
        // Shifts origin and centre together by a fraction of the grid extent; a positive relx
        // moves toward smaller a.
        double da = relx * m * pxs;
        a0 -= da;
        am -= da;
        double db = rely * n * pxs;
        b0 -= db;
        bm -= db;
    }

    public void verschiebe(Point delta) {
        // The display offset is converted to grid cells before scaling by pxs; origin and centre
        // move together.
        double i = realgroesse(delta.getX());
        a0 -= i * pxs;
        am -= i * pxs;
        double j = realgroesse(delta.getY());
        b0 -= j * pxs;
        bm -= j * pxs;
    }

    public void aktiviereAntialiasing(boolean aktiviert) {
        // Enabling antialiasing doubles the grid and halves pxs, keeping the plane extent and the
        // origin; a call with the current setting changes nothing.
        boolean altaktiviert = antialiasing == 2;
        if (aktiviert != altaktiviert) {
            if (aktiviert) {
                antialiasing = 2;
                m *= 2;
                n *= 2;
                pxs /= 2;
            } else {
                antialiasing = 1;
                m /= 2;
                n /= 2;
                pxs *= 2;
            }
        }
    }

    public void aktiviereVorschau(boolean aktiviert) {
        boolean altaktiviert = vorschau == 2;
        // Vorschau works opposite to antialiasing: half the cells at twice the cell length.
        if (aktiviert != altaktiviert) {
            if (aktiviert) {
                vorschau = 2;
                m /= 2;
                n /= 2;
                pxs *= 2;
            } else {
                vorschau = 1;
                m *= 2;
                n *= 2;
                pxs /= 2;
            }
        }
    }

    public int antialiasing() {
        return antialiasing;
    }

    public int vorschau() {
        return vorschau;
    }

    private float normzellenlaenge() {
        // Cell length at magnitude 0 for the current modes, e.g. BASISPXS·2 with vorschau on.
        return BASISPXS * vorschau / antialiasing;
    }

    private int darstellungsgroesse(double realgroesse) {
        // Applies the grid-to-display factor vorschau/antialiasing and truncates: 5 grid cells
        // with antialiasing 2 map to 2 pixels.
        return (int) (realgroesse * vorschau / antialiasing);
    }

    private int realgroesse(int darstellungsgroesse) {
        return darstellungsgroesse * antialiasing / vorschau;
    }

    private double realgroesse(double darstellungsgroesse) {
        return darstellungsgroesse * antialiasing / vorschau;
    }

    private double epsilon() {
        // Square root of pxs over 16, scaled by vorschau/antialiasing; pxs = 0.0001 with both
        // factors at 1 gives 0.01/16 = 0.000625.
        return Math.sqrt(pxs) / EPSDIV * vorschau / antialiasing;
    }

    private boolean fuellbar() {
        // True while the grid spans less than 11 × 10 in the plane; the default 3.46 × 2.5 passes,
        // while 16 times zoomed out (about 55 × 40) fails.
        if (m * pxs < 11f && n * pxs < 10f)
            return true;
        return false;
    }

    private boolean skaliere(int i, int j, int stufe) {
        // A step that would leave [-32, 340] is rejected whole and returns false without changing
        // any state.
        int neumagnitude = Integer.max(Integer.min(magnitude - stufe, MAGNITUDENMAXIMUM), MAGNITUDENMINIMUM);
        boolean skaliert = (magnitude - stufe) == neumagnitude;
        if (!skaliert) {
            return false;
        }
        magnitude = neumagnitude;
        float laenge = pxs;
        pxs = normzellenlaenge() * skalierung(magnitude);
        // Shifting a0 by (old - new)·i keeps cell i at the same point, since a0 + i·old = a0' +
        // i·new; am and bm are then recomputed as the centre.
        a0 += (laenge - pxs) * i;
        am = a0 + pxs / 2 * m;
        b0 += (laenge - pxs) * j;
        bm = b0 + pxs / 2 * n;
        return true;
    }

    /// Passt das Iterationslimit an das zuletzt erreichte Iterationsmaximum an.
    void adaptiere(Option.Qualitaet qualitaet, int istiterationsmaximum) {
        if (qualitaet == Option.Qualitaet.AUTOMATIK || qualitaet == Option.Qualitaet.OPTIMUM) {
            // Raises the limit while more than three quarters of it was used. For example, limit
            // 131072 with maximum 120000 (98304 < 120000) doubles once to 262144.
            while (iterationslimit < (ITERATIONSLIMITSCHRANKE >> 1) && iterationslimit - iterationslimit / DETAILLIERUNGSGRAD < istiterationsmaximum) {
                detailliere();
            }
            // Lowers the limit while a quarter of it still covers the maximum: maximum 1000 takes
            // 131072 down to 2048, where 512 < 1000. Each halving leaves three eighths of the old
            // limit, which is at least the maximum, so the raise test stays false.
            while (iterationslimit > ITERATIONSLIMITMINIMUM && iterationslimit / 2 - iterationslimit / DETAILLIERUNGSGRAD >= istiterationsmaximum) {
                skizziere();
            }
        }
    }

    Konfiguration konfiguration(Option option, boolean beschleunigt) {
        // Snapshot of the grid size, limits, origin, epsilon and cell length for one pass.
        return new Konfiguration(option, new Dimension(m, n), iterationslimit, ITERATIONSLIMITSCHRANKE, fuellbar(), new Point2D.Double(a0, b0), epsilon(), pxs, antialiasing, vorschau, beschleunigt);
    }
}
