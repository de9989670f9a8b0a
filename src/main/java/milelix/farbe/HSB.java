/*
 * Hue variant that does not map the palette position straight to hue. It moves around a diamond of
 * radius spektrum centred on a point at distance 1 - spektrum and angle 2π·verschiebung, then
 * turns that point's direction into hue and its distance into saturation.
 */
package milelix.farbe;

class HSB extends HSBNeon {
	private final double s;
	private final double sm;

	private final double u;
	private final double v;

	/**
	 * Triangle wave in -s..s with period 1, a quarter period apart from dreieck1; together the two
	 * trace the diamond.
	 */
	private double dreieck0(float fluchtfarbe) {
		return sm * Math.abs(fluchtfarbe + 0.250 - Math.floor(fluchtfarbe + 0.750)) - s;
	}

	private double dreieck1(float fluchtfarbe) {
		return sm * Math.abs(fluchtfarbe - 0.500 - Math.floor(fluchtfarbe)) - s;
	}

	/**
	 * Maps a ratio to 0..0.5: large positive gives near 0, zero gives 0.25, large negative near
	 * 0.5.
	 */
	private double sigmoid(double m) {
		return 0.25 - 0.25 * m / (1.000 + Math.abs(m));
	}

	HSB(float farbperiode, float korrektur, float spektrum, float frequenzfaktor, float verschiebung, int versatz, boolean prinzip, boolean abstandkonturen,
			boolean multiplikatorkonturen, boolean zentrumhervorhebung) {
		super(farbperiode, korrektur, frequenzfaktor, verschiebung, versatz, prinzip, abstandkonturen, multiplikatorkonturen, zentrumhervorhebung,
				ZENTRUMFARBE);

		s = spektrum;
		sm = 4 * spektrum;

		double phi = 2 * Math.PI * verschiebung;
		u = (1 - spektrum) * Math.cos(phi);
		v = (1 - spektrum) * Math.sin(phi);
	}

	@Override
	protected float fluchtfarbe(float nu) {
		float fluchtfarbe = nu;

		if (gespreizt) {
			fluchtfarbe = relativfarbperiode * fluchtfarbe;
		}
		else {
			fluchtfarbe = Math.round(fluchtfarbe) / FARBPERIODE;
		}

		fluchtfarbe += verschiebung;

		return fluchtfarbe;
	}

	@Override
	protected int potentialfarbe(float fluchtfarbe, float rhoq) {
		double x = u + dreieck1(fluchtfarbe);
		double y = v + dreieck0(fluchtfarbe);
		// The L1 length, capped at 1, becomes saturation for far pixels.
		double r = Math.min(1.000, Math.abs(x) + Math.abs(y));

		double chi;

		// The sigmoid covers half a turn; adding 0.5 for negative y selects the other half.
		if (y < 0) {
			chi = sigmoid(x / y) + 0.5;
		}
		else {
			chi = sigmoid(x / y);
		}

		if (rhoq < RHOQ) {
			return rgb((float) chi, ABSTANDKONTRAST + (1 - ABSTANDKONTRAST) * r(rhoq), ABSTANDSSAETTIGUNG);
		}
		else {
			return rgb((float) chi, 1.000f, (float) r);
		}
	}
}
