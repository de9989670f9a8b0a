package milelix.farbe;

// Veränderung des Farbtons proportional zur Umdrehungsfrequenz.
// Hell-Dunkel-Farbraum mit 12 farbmöglichkeitsreicheren Farben und einer vereinfachten Struktur der Potentialfarbe.

class Retro extends Faerber {
    private final float verschiebung;

    Retro(float frequenzfaktor, float verschiebung, int versatz, boolean prinzip, boolean abstandkonturen, boolean multiplikatorkonturen, boolean zentrumhervorhebung) {
        super(frequenzfaktor, verschiebung, versatz, prinzip, abstandkonturen, multiplikatorkonturen, zentrumhervorhebung, ZENTRUMFARBE);
        // Rounds to one of 13 steps 0..12 and adds 0.5, e.g. 0.5 gives 6.5, so the colour index
        // sits mid-band rather than on a boundary.
        this.verschiebung = Math.round(12 * verschiebung) + .5f;
    }

    @Override
    protected float fluchtfarbe(float tau) {
        return tau + verschiebung;
    }

    @Override
    protected int potentialfarbe(float fluchtfarbe, float rhoq) {
        // Values of rhoq below RHOQ are drawn in the edge colour instead of a contrast colour.
        if (rhoq < RHOQ) return RANDFARBE;
        // The modulo keeps the index in range for non-negative values; a negative fluchtfarbe
        // would give a negative index and throw.
        return HELLKONTRASTFARBEN[(int) fluchtfarbe % HELLKONTRASTFARBEN.length];
    }
}
