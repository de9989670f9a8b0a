package milelix.farbe;

public final class Parameter {
    /**
     * Equals 10^-0.3 ≈ 0.501, the value the Farbfrequenz slider mapping yields at relative
     * position 0.1.
     */
    private final static float ANFANGSFARBPERIODE  = (float) Math.pow(10, -0.3); // Kehrwert der logarithmischen Frequenz bei Zentrumsdistanz 1
    private final static float ANFANGSKORREKTUR = 1f;
    /**
     * 1 selects the hue-sensitive spectrum (HSBNeon in HSB mode); smaller values widen the black
     * and white part.
     */
    private final static float ANFANGSPEKTRUM   = 1f;                       // 1: farbtonempfänliches Spektrum; weniger: ausgedehnteres schwarz-weißes
    private final static float ANFANGVERSCHIEBUNG = .5f;                    // Startfarbneigungsverschiebung in [0,1]
    private final static float ANFANGFREQUENZFAKTOR = 5;                    // An diesem Faktor kann man einstellen wie aufdringlich die Potentialfarbe dargestellt werden soll,
                                                                            // je nachdem, ob man mehr die Potentiale oder die Fraktalkonturen verschwinden lassen will.

    public float farbperiode = ANFANGSFARBPERIODE;
    public float korrektur = ANFANGSKORREKTUR;
    public float spektrum = ANFANGSPEKTRUM;           // 1: farbtonempfänliches Spektrum; weniger: ausgedehnteres schwarz-weißes
    public float verschiebung = ANFANGVERSCHIEBUNG;   // Startfarbneigungsverschiebung in [0,1]
    /**
     * Changed in steps of one by the Ab and Auf commands, with no bound in either direction.
     */
    public int versatz;                               // Versatz des Potentialstartwertes, in Siebenbandfarben
    public float frequenzfaktor = ANFANGFREQUENZFAKTOR; // An diesem Faktor kann man einstellen wie aufdringlich die Potentialfarbe dargestellt werden soll,
                                                        // je nachdem, ob man mehr die Potentiale oder die Fraktalkonturen verschwinden lassen will.
    public Modell.Modus modus = Modell.Modus.HSB;            // Benutzungsweise
    public boolean prinzipdarstellung = false;               // Darstellung der farbneigungsüberdeckten Farbregler ein-/ausschalten

    /**
     * These three flags default to false and are set from radio buttons and a check box item.
     */
    public boolean abstandkonturen;
    public boolean multiplikatorkonturen;
    public boolean zentrumhervorhebung;
}
