/*
 * Perceptual colouring: a hue angle and lightness are taken as CIELUV-style coordinates with fixed
 * chroma, converted to XYZ and then through the XYZ-to-linear-sRGB matrix. fluchtfarbe squeezes
 * the palette position into a hue band of width spektrum starting at verschiebung. The constructor
 * installs a two-part power correction that every channel passes through before packing.
 */
package milelix.farbe;

class LCH extends Faerber {
	private static final float D65_REF_WHITE_X = 0.95047f;
	private static final float D65_REF_WHITE_Y = 1.000f;
	private static final float D65_REF_WHITE_Z = 1.08883f;

	private static final float U0 = 0.19783981f;
	private static final float V0 = 0.46833628f;

	private static float[][] M_INV = new float[][] { { 3.2404542f, -1.5371385f, -0.4985314f },
			{ -0.9692660f, 1.8760108f, 0.0415560f }, { 0.0556434f, -0.2040259f, 1.0572252f } };

	private final boolean gespreizt;
	private final float relativfarbperiode;
	private final float spektrum;
	private final float verschiebung;

	LCH(float farbperiode, float korrektur, float spektrum, float frequenzfaktor, float verschiebung, int versatz, boolean prinzip,
			boolean abstandkonturen, boolean multiplikatorkonturen, boolean zentrumhervorhebung) {
		super(frequenzfaktor, verschiebung, versatz, prinzip, abstandkonturen, multiplikatorkonturen, zentrumhervorhebung,
				ZENTRUMFARBE);

		gespreizt = farbperiode < 1f;
		relativfarbperiode = farbperiode / FARBPERIODE;

		this.spektrum = spektrum;

		this.verschiebung = verschiebung;

		double potenz1 = (korrektur + 0.5) / 2.4;
		double potenz2 = korrektur + 0.5;

		// Channels above 0.004 are raised to (korrektur+0.5)/2.4, smaller ones are scaled by 12
		// and raised to korrektur+0.5; the result is capped at 1. With korrektur 1 the powers are
		// 0.625 and 1.5.
		nacharbeit = (original) -> Math.min(1, (float) (original > 0.004f ? Math.pow(original, potenz1) : Math.pow(original * 12f, potenz2)));
	}

	private int rgb(float fluchtfarbe, float helligkeit) {
		final float CHROMA = 1.5f;
		// Only the fractional part sets the angle, so the added verschiebung wraps around the
		// circle.
		final float hueAngle = (float) (2 * Math.PI) * (fluchtfarbe - (float) Math.floor(fluchtfarbe));
		final float u = CHROMA * (float) Math.cos(hueAngle);
		final float v = CHROMA * (float) Math.sin(hueAngle);
		// Lightness is on a 0..1 scale; Y is ((L + 0.16)/1.16)³, e.g. L 1 gives Y 1.
		final float v0 = (helligkeit + 0.16f) / 1.16f;
		final float Y = v0 * v0 * v0;

		// 2.5719175 and 6.0883718 equal 13·U0 and 13·V0; a, b, c, d are the linear coefficients
		// that solve for X and Z.
		final float a = (52 * helligkeit / (u + 2.5719175f * helligkeit) - 1) / 3;
		final float b = -5 * Y;
		final float c = -1f / 3;
		final float d = Y * (39 * helligkeit / (v + 6.0883718f * helligkeit) - 5);

		final float X = (d - b) / (a - c);
		final float Z = a * X + b;

		final float r = M_INV[0][0] * X + M_INV[0][1] * Y + M_INV[0][2] * Z;
		final float g = M_INV[1][0] * X + M_INV[1][1] * Y + M_INV[1][2] * Z;
		final float b1 = M_INV[2][0] * X + M_INV[2][1] * Y + M_INV[2][2] * Z;

		return allgemeinkodierung(r, g, b1);
	}

	private int rgb(float fluchtfarbe) {
		return rgb(fluchtfarbe, 1);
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
		// Wrapped to 0..1 before scaling, so hues stay within verschiebung plus 0..spektrum, e.g.
		// nu 3, spektrum 0.5, verschiebung 0.2 gives 0.325.
		fluchtfarbe -= Math.floor(fluchtfarbe);
		fluchtfarbe = spektrum * fluchtfarbe;
		fluchtfarbe += verschiebung;

		return fluchtfarbe;
	}

	@Override
	protected int potentialfarbe(float fluchtfarbe, float rhoq) {
		// Near pixels get lightness from the flattened rhoq; the rest use lightness 1.
		if (rhoq < RHOQ) {
			return rgb(fluchtfarbe, ABSTANDKONTRAST + (1 - ABSTANDKONTRAST) * r(rhoq));
		}
		else {
			return rgb(fluchtfarbe);
		}
	}
}
