/*
 * Grey-scale variant of HSBNeon: it computes the same hue-sector RGB triple, collapses it to one
 * weighted brightness and packs that into all three channels. It inherits the palette-position
 * mapping of fluchtfarbe and uses cyan as its centre colour.
 */
package milelix.farbe;

class Grau extends HSBNeon {
	/**
	 * Weights 0.3, 0.6, 0.1 plus a 0.1 offset; full-colour triples give 0.4 for pure red, 1.0 for
	 * yellow, 0.2 for pure blue.
	 */
	private static float helligkeit(float r, float g, float b) {
		return 0.3f * r + 0.6f * g + 0.1f * b + 0.1f;
	}

	Grau(float farbperiode, float korrektur, float frequenzfaktor, float verschiebung, int versatz, boolean prinzip,
			boolean abstandkonturen, boolean multiplikatorkonturen, boolean zentrumhervorhebung) {
		super(farbperiode, korrektur, frequenzfaktor, verschiebung, versatz, prinzip, abstandkonturen,
				multiplikatorkonturen, zentrumhervorhebung, ZENTRUMFARBESW);
	}

	private int kodierung(float rgb) {
		// The correction runs once on the grey value, then the same byte fills red, green and
		// blue.
		int wert = Math.round(0xff * nacharbeit.wert(rgb));
		return (wert << 16) | (wert << 8) | (wert << 0);
	}

	private int grau(float fluchtfarbe, float helligkeit, float saettigung) {
		float h;

		// Same sector split as HSBNeon.rgb; a basis outside 0..5, e.g. fluchtfarbe exactly 1,
		// falls to default and is treated as sector 0.
		float sektor = 6 * fluchtfarbe;
		double basis = Math.floor(sektor);

		float f = (float) (sektor - basis);

		float p = helligkeit * (1 - saettigung);
		float q = helligkeit * (1 - saettigung * f);
		float t = helligkeit + p - q;

		switch ((int) basis) {
		case 0:
		default:
			h = helligkeit(helligkeit, t, p);
			break;
		case 1:
			h = helligkeit(q, helligkeit, p);
			break;
		case 2:
			h = helligkeit(p, helligkeit, t);
			break;
		case 3:
			h = helligkeit(p, q, helligkeit);
			break;
		case 4:
			h = helligkeit(t, p, helligkeit);
			break;
		case 5:
			h = helligkeit(helligkeit, p, q);
			break;
		}

		return kodierung(h);
	}

	private int grau(float fluchtfarbe) {
		float h;

		float sektor = 6 * fluchtfarbe;
		double basis = Math.floor(sektor);

		float f = (float) (sektor - basis);

		switch ((int) basis) {
		case 0:
		default:
			// Sector 0 ramps green up over full red, e.g. fluchtfarbe 0 gives 0.4, byte 102, so
			// 0x666666 before correction.
			h = helligkeit(1.00f, f, 0.00f);
			break;
		case 1:
			h = helligkeit(1 - f, 1.00f, 0.00f);
			break;
		case 2:
			h = helligkeit(0.00f, 1.00f, f);
			break;
		case 3:
			h = helligkeit(0.00f, 1 - f, 1.00f);
			break;
		case 4:
			h = helligkeit(f, 0.00f, 1.00f);
			break;
		case 5:
			h = helligkeit(1.00f, 0.00f, 1 - f);
			break;
		}

		return kodierung(h);
	}

	@Override
	protected int potentialfarbe(float fluchtfarbe, float rhoq) {
		// Near pixels get hue-derived grey scaled by the flattened rhoq with fixed saturation; the
		// rest get the full-colour grey.
		if (rhoq < RHOQ) {
			return grau(fluchtfarbe, ABSTANDKONTRAST + (1 - ABSTANDKONTRAST) * r(rhoq), ABSTANDSSAETTIGUNGGRAUSTUFEN);
		}
		else {
			return grau(fluchtfarbe);
		}
	}
}
