/*
 * Hue-wheel colouring: fluchtfarbe maps a pixel's palette position to a hue in 0..1, and
 * potentialfarbe turns it into full-strength colour or, for near pixels, a darker, less saturated
 * one. Its constructor sets the palette spacing and, when korrektur is not 1, a power-law channel
 * correction used by allgemeinkodierung. HSB and Grau reuse its fields and rgb helpers.
 */
package milelix.farbe;

class HSBNeon extends Faerber {
	protected final boolean gespreizt;
	protected final float relativfarbperiode;

	protected final float verschiebung;

	HSBNeon(float farbperiode, float korrektur, float frequenzfaktor, float verschiebung, int versatz, boolean prinzip,
			boolean abstandkonturen, boolean multiplikatorkonturen, boolean zentrumhervorhebung, int zentrumfarbe) {
		super(frequenzfaktor, verschiebung, versatz, prinzip, abstandkonturen, multiplikatorkonturen, zentrumhervorhebung,
				zentrumfarbe);

		// A farbperiode below 1 spreads hues continuously; otherwise nu is rounded to whole steps
		// of 1/12.
		gespreizt = farbperiode < 1f;
		relativfarbperiode = farbperiode / FARBPERIODE;

		this.verschiebung = verschiebung;

		if (korrektur != 1f) {
			// Each channel v becomes v^korrektur, e.g. 0.25^2 = 0.0625.
			nacharbeit = (original) -> (float) Math.pow(original, korrektur);
		}
	}

	HSBNeon(float farbperiode, float korrektur, float frequenzfaktor, float verschiebung, int versatz, boolean prinzip,
			boolean abstandkonturen, boolean multiplikatorkonturen, boolean zentrumhervorhebung) {
		this(farbperiode, korrektur, frequenzfaktor, verschiebung, versatz, prinzip, abstandkonturen, multiplikatorkonturen,
				zentrumhervorhebung, ZENTRUMFARBE);
	}

	/**
	 * Hue-sector conversion; t equals helligkeit·(1 - saettigung·(1 - f)), the rising channel of
	 * the sector. Out-of-range sectors fall to default.
	 */
	protected int rgb(float fluchtfarbe, float helligkeit, float saettigung) {
		int r;

		float sektor = 6 * fluchtfarbe;
		double basis = Math.floor(sektor);

		float f = (float) (sektor - basis);

		float p = helligkeit * (1 - saettigung);
		float q = helligkeit * (1 - saettigung * f);
		float t = helligkeit + p - q;

		switch ((int) basis) {
		case 0:
		default:
			r = allgemeinkodierung(helligkeit, t, p);
			break;
		case 1:
			r = allgemeinkodierung(q, helligkeit, p);
			break;
		case 2:
			r = allgemeinkodierung(p, helligkeit, t);
			break;
		case 3:
			r = allgemeinkodierung(p, q, helligkeit);
			break;
		case 4:
			r = allgemeinkodierung(t, p, helligkeit);
			break;
		case 5:
			r = allgemeinkodierung(helligkeit, p, q);
			break;
		}

		return r;
	}

	/**
	 * Full saturation and brightness; only the ramping channel passes through the correction,
	 * since 0 and 1 are fixed.
	 */
	protected int rgb(float hue) {
		int r;

		float sektor = 6 * hue;
		double basis = Math.floor(sektor);

		float f = (float) (sektor - basis);

		switch ((int) basis) {
		case 0:
		default:
			r = spezialkodierung(1.00f, nacharbeit.wert(f), 0.00f);
			break;
		case 1:
			r = spezialkodierung(nacharbeit.wert(1 - f), 1.00f, 0.00f);
			break;
		case 2:
			r = spezialkodierung(0.00f, 1.00f, nacharbeit.wert(f));
			break;
		case 3:
			r = spezialkodierung(0.00f, nacharbeit.wert(1 - f), 1.00f);
			break;
		case 4:
			r = spezialkodierung(nacharbeit.wert(f), 0.00f, 1.00f);
			break;
		case 5:
			r = spezialkodierung(1.00f, 0.00f, nacharbeit.wert(1 - f));
			break;
		}

		return r;
	}

	@Override
	protected float fluchtfarbe(float nu) {
		float fluchtfarbe = nu;

		// E.g. nu 7.4 with verschiebung 0.1: unspread gives 7/12 + 0.1 ≈ 0.683; spread with
		// farbperiode 0.5 gives 7.4·0.5/12 + 0.1 ≈ 0.408.
		if (gespreizt) {
			fluchtfarbe = relativfarbperiode * fluchtfarbe;
		}
		else {
			fluchtfarbe = Math.round(fluchtfarbe) / FARBPERIODE;
		}

		fluchtfarbe += verschiebung;
		// Keeps the hue in 0..1 so rgb lands in sectors 0..5.
		fluchtfarbe -= Math.floor(fluchtfarbe);

		return fluchtfarbe;
	}

	@Override
	protected int potentialfarbe(float fluchtfarbe, float rhoq) {
		if (rhoq < RHOQ) {
			return rgb(fluchtfarbe, ABSTANDKONTRAST + (1 - ABSTANDKONTRAST) * r(rhoq), 0.625f);
		}
		else {
			return rgb(fluchtfarbe);
		}
	}
}
