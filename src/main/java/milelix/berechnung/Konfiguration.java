/*
 * Turns an Option plus calculation parameters into one immutable set of settings. A turbo mode, on
 * when bildfrequenz is set and either the preference is ZEIT or beschleunigt is true, overrides
 * several Option choices: it forces most estimators on, interior detection off, preference ZEIT,
 * quality AUTOMATIK, and halves the iteration limit. The optimum limit and the scaled image size
 * both divide by vorschau, so vorschau must not be zero.
 */
package milelix.berechnung;

import java.awt.Dimension;
import java.awt.geom.Point2D;

public final class Konfiguration {

    // Optimierungen der Menge
    final boolean     aussenblockschaetzung;
    final boolean     innenblockschaetzung;
    final boolean     multiplikatoren;
    final boolean     zentrumdetektion;
    final boolean     zentrumberechnung;
    final boolean     innendetektion;
    final boolean     distanzschaetzung;

    // Optimierungen des Algorithmus
    final boolean     abstandschaetzung;
    final boolean     schrittschaetzung;
    final boolean     koerperkopferkennung;
    final boolean     prinzipien;

    // Optimierung der Berechnung
    final boolean     bildfrequenz;
    final Option.Bevorzugung bevorzugung;
    final Option.Qualitaet   qualitaet;

    // Genauigkeitsvorgaben
    final int         antialiasing;
    final int         vorschau;

    final boolean     fuellbar;
    final boolean     beschleunigt;

    // Parameter der Berechnung
    final double      a0;
    final double      b0;
    final double      epsilon;
    final float       pxs;
    final int         iterationslimit;
    final int         iterationslimitschranke;
    final int         iterationslimitoptimum;

    Konfiguration(Option option,
                  Dimension dimension,
                  int iterationslimit,
                  int iterationslimitschranke,
                  boolean fuellbar,
                  Point2D mitte,
                  double epsilon,
                  float pxs,
                  int antialiasing,
                  int vorschau,
                  boolean beschleunigt) {
        // turbo is always false when bildfrequenz is false, whatever the preference or
        // beschleunigt.
        boolean turbo = (option.bevorzugung == Option.Bevorzugung.ZEIT || beschleunigt) && option.bildfrequenz;
        aussenblockschaetzung = option.aussenblockschaetzung;
        innenblockschaetzung  = option.innenblockschaetzung || turbo;
        multiplikatoren       = option.multiplikatoren || turbo;
        zentrumdetektion      = option.zentrumdetektion || turbo;
        zentrumberechnung     = option.zentrumberechnung;
        // This is the only flag that turbo forces off rather than on.
        innendetektion        = option.innendetektion && !turbo;
        distanzschaetzung     = option.distanzschaetzung || turbo;
        abstandschaetzung     = option.abstandschaetzung || turbo;
        schrittschaetzung     = option.schrittschaetzung || turbo;
        koerperkopferkennung  = option.koerperkopferkennung || turbo;
        prinzipien            = option.prinzipien;
        bildfrequenz          = option.bildfrequenz;
        bevorzugung           = turbo ? Option.Bevorzugung.ZEIT : option.bevorzugung;
        // Under turbo the quality is AUTOMATIK, so optimal() is false and the optimum limit is the
        // halved limit divided by vorschau.
        qualitaet             = turbo ? Option.Qualitaet.AUTOMATIK : option.qualitaet;
        this.fuellbar         = fuellbar;
        this.beschleunigt     = beschleunigt;
        a0                 = mitte.getX();
        b0                 = mitte.getY();
        this.pxs           = pxs;
        this.epsilon       = epsilon;
        this.antialiasing  = antialiasing;
        this.vorschau      = vorschau;
        // im Turbomodus wird das Iterationslimit halbiert
        this.iterationslimit         = iterationslimit >> (turbo ? 1 : 0);
        this.iterationslimitschranke = iterationslimitschranke;
        // Must come after all other assignments, because iterationslimitoptimum() reads qualitaet,
        // iterationslimit, iterationslimitschranke and vorschau.
        iterationslimitoptimum = iterationslimitoptimum();
    }

    /**
     * Multiplies before dividing, so the integer division truncates only once: 800 with
     * antialiasing 2 and vorschau 4 gives 400.
     */
    private int index(int x) { return x * antialiasing / vorschau; }

    private int iterationslimitoptimum() {
        int limit = optimal() ? iterationslimitoptimum(iterationslimit, iterationslimitschranke) : iterationslimit;
        return limit / vorschau;
    }

    // kleinste Zweierpotenz, deren Quadrat das Produkt aus Limit und Schranke erreicht
    private static int iterationslimitoptimum(int iterationslimit, int iterationslimitschranke) {
        int i = 0;
        // Example: limit 1000 and schranke 16 give 16000. 4^6 = 4096 is too small and 4^7 = 16384
        // reaches it, so 2^7 = 128 is returned. The product is formed in long, and a product of 0
        // or less returns 1.
        while (1L << 2 * i < (long) iterationslimit * iterationslimitschranke) { i++; }
        return 1 << i;
    }

    Dimension dimension(Dimension dimension) {
        return new Dimension(index(dimension.width), index(dimension.height));
    }

    boolean optimal() { return qualitaet == Option.Qualitaet.OPTIMUM; }
}
