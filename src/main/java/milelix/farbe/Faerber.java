/*
 * Converts per-pixel Charakteristik records (lq, nu, mulq) into packed RGB ints, one for each
 * index of a parallel int array. Each belege variant calls farbe for a set of indices: all of them
 * in parallel, the last column and last row of an m-wide grid, or a rectangular block. farbe
 * returns fixed block, set or centre colours, palette entries picked by hash, or contour shadings,
 * and passes every other pixel to the subclass's fluchtfarbe and then potentialfarbe. Subclass
 * constructors may replace nacharbeit, which allgemeinkodierung applies to each channel before
 * packing.
 */
package milelix.farbe;

import milelix.berechnung.Charakteristik;

import java.awt.Color;
import java.util.Arrays;

abstract class Faerber {
	/**
	 * Per-channel correction applied to a 0..1 channel value just before it is packed; defaults to
	 * identity.
	 */
	protected interface Nacharbeit {
		float wert(float original);
	}

	private static final int PRINZIPPALETTENUMFANG = 37;

	private static final int AUSSENBLOCKFARBE = Color.LIGHT_GRAY.getRGB();
	private static final int INNENBLOCKFARBE = Color.GRAY.getRGB();

	private static final int MANDELBROTMENGENFARBE = Color.BLACK.getRGB();

	/**
	 * Twelve palette hues, but hash only yields indices 0 to 7, so only the first eight are ever
	 * picked.
	 */
	private static final Color[] FARBEN = { Color.RED, Color.ORANGE, Color.YELLOW, Color.GREEN,
			new Color(0x00, 0xF0, 0x00), new Color(0x40, 0xFF, 0xA0), Color.CYAN, new Color(0x00, 0xA0, 0xE0),
			Color.BLUE, new Color(0x80, 0x00, 0xFF), Color.MAGENTA, new Color(0xFF, 0x00, 0xC0) };

	protected static final int ZENTRUMFARBE = Color.WHITE.getRGB();
	protected static final int ZENTRUMFARBESW = Color.CYAN.getRGB();

	protected static final float ABSTANDKONTRAST = 0.125f;
	protected static final float ABSTANDSSAETTIGUNG = 0.75f;
	protected static final float ABSTANDSSAETTIGUNGGRAUSTUFEN = 0.75f;
	protected static final float ABSTANDSDETAIL = 0.875f;

	protected static final float MULTIPLIKATORRINGSAETTIGUNG = 0.2f;

	protected static final float ABSTANDRINGHUE = 0.15625f;
	protected static final float ABSTANDRINGSAETTIGUNG = 0.625f;

	protected static final float FARBPERIODE = 12;

	/**
	 * Static and shared by every instance; each constructor call rewrites them with the same
	 * values from FARBEN.
	 */
	protected static final int[] LICHTKONTRASTFARBEN = new int[FARBEN.length];
	protected static final int[] HELLKONTRASTFARBEN = new int[FARBEN.length];
	protected static final int[] DUNKELKONTRASTFARBEN = new int[FARBEN.length];

	protected static final int SONDERHELLKONTRASTFARBE = Color.GREEN.brighter().getRGB();
	protected static final int SONDERDUNKELKONTRASTFARBE = Color.GREEN.darker().getRGB();

	/**
	 * 0.2 rounds to 51 per channel, giving 0x333333; unlike the getRGB colours it carries no alpha
	 * byte.
	 */
	protected static final int RANDFARBE = spezialkodierung(0.2f, 0.2f, 0.2f);

	/**
	 * potentialfarbe in every subclass darkens pixels whose rhoq is below this value and paints
	 * the rest at full strength.
	 */
	protected static final float RHOQ = 0.95f;

	private final float frequenzfaktor;
	private final float verschiebung;

	private final boolean prinzip;

	private final int versatz;

	private final boolean abstandkonturen;
	private final boolean multiplikatorkonturen;
	private final boolean zentrumhervorhebung;

	private final int zentrumfarbe;

	protected Nacharbeit nacharbeit;

	/**
	 * The int product may overflow, and the unsigned shift by 29 keeps its top three bits, so the
	 * result is always 0..7; e.g. periode 1, versatz 0 gives 663608943 >>> 29 = 1.
	 */
	private static int hash(int periode, int versatz) {
		return (663608943 * (periode * ((versatz) % PRINZIPPALETTENUMFANG + 1))) >>> 29;
	}

	/**
	 * Channels are expected in 0..1; a value above 1 rounds past 255 and its extra bits carry into
	 * the next channel.
	 */
	protected static final int spezialkodierung(float r, float g, float b) {
		return (Math.round(0xff * r) << 16) | (Math.round(0xff * g) << 8) | (Math.round(0xff * b) << 0);
	}

	protected final int allgemeinkodierung(float r, float g, float b) {
		return spezialkodierung(nacharbeit.wert(r), nacharbeit.wert(g), nacharbeit.wert(b));
	}

	/**
	 * Eighth root flattens the ratio toward 1, e.g. 0.5 gives about 0.917, so darkening only shows
	 * close to rhoq 0.
	 */
	protected static final float r(float rhoq) {
		return (float) Math.pow(rhoq, 0.125);
	}

	Faerber(float frequenzfaktor, float verschiebung, int versatz, boolean prinzip, boolean abstandkonturen,
			boolean multiplikatorkonturen, boolean zentrumhervorhebung, int zentrumfarbe) {
		for (int i = 0; i < FARBEN.length; i++) {
			LICHTKONTRASTFARBEN[i] = FARBEN[i].getRGB();
		}
		for (int i = 0; i < FARBEN.length; i++) {
			HELLKONTRASTFARBEN[i] = FARBEN[i].getRGB();
		}
		for (int i = 0; i < FARBEN.length; i++) {
			DUNKELKONTRASTFARBEN[i] = FARBEN[i].darker().darker().getRGB();
		}

		this.frequenzfaktor = frequenzfaktor;
		this.verschiebung = verschiebung;

		this.versatz = versatz;

		this.prinzip = prinzip;

		this.abstandkonturen = abstandkonturen;
		this.multiplikatorkonturen = multiplikatorkonturen;
		this.zentrumhervorhebung = zentrumhervorhebung;

		this.zentrumfarbe = zentrumfarbe;

		// Identity by default; HSBNeon (when korrektur is not 1) and LCH replace it after this
		// constructor returns.
		nacharbeit = (original) -> original;
	}

	/**
	 * 0.006283185307179587 is 2π/1000; the brightness follows |sin| of the square root of -lq per
	 * squared pixel distance, so bands repeat as that root grows.
	 */
	private int abstandfarbe(float pixeldistanzquadrat, float lq) {
		return Color.HSBtoRGB(ABSTANDRINGHUE, ABSTANDRINGSAETTIGUNG,
				(float) Math.abs(Math.sin(0.006283185307179587 * Math.sqrt(-lq / pixeldistanzquadrat) * frequenzfaktor)));
	}

	private int dunkelkontrastfarbe(int periode) {
		return DUNKELKONTRASTFARBEN[hash(periode, versatz)];
	}

	private int farbe(Charakteristik[] charakteristiken, int p, float pixeldistanzquadrat) {
		float lq = charakteristiken[p].lq;
		float nu = charakteristiken[p].nu;
		float mulq = charakteristiken[p].mulq;

		// With assertions enabled this branch requires prinzip; the sign of lq picks light grey
		// (lq >= 0) or dark grey.
		if (Charakteristik.offen(nu)) {
			assert prinzip;
			if (lq >= 0) {
				return AUSSENBLOCKFARBE;
			}
			else {
				return INNENBLOCKFARBE;
			}
		}

		// Non-positive nu: a central mulq gets the centre colour or RANDFARBE; otherwise prinzip
		// mode picks a palette entry and the other mode picks a contour or plain black.
		if (nu <= 0) {
			if (Charakteristik.zentral(mulq)) {
				if (zentrumhervorhebung) {
					return zentrumfarbe;
				}
				else {
					return RANDFARBE;
				}
			}
			if (prinzip) {
				// Truncates -nu, e.g. nu -3.7 gives periode 3, which hash turns into a palette
				// index.
				int periode = (int) -nu;
				if (Charakteristik.unbestimmt(nu)) {
					return SONDERHELLKONTRASTFARBE;
				}
				// lq not below minus one squared pixel distance picks the bright palette; below
				// that, the dark one, unless lq is unbestimmt.
				if (lq >= -pixeldistanzquadrat) {
					return hellkontrastfarbe(periode);
				}
				else {
					if (Charakteristik.unbestimmt(lq)) {
						return AUSSENBLOCKFARBE;
					}
					else {
						return dunkelkontrastfarbe(periode);
					}
				}
			}
			else {
				// Multiplier contours win over distance contours when both flags are set.
				if (multiplikatorkonturen) {
					return multiplikatorfarbe(mulq);
				}
				if (abstandkonturen) {
					return abstandfarbe(pixeldistanzquadrat, lq);
				}
				else {
					return MANDELBROTMENGENFARBE;
				}
			}
		}

		// Escaping pixel: rhoq is lq measured in squared pixel distances; an infinite rhoq is
		// never below RHOQ, so potentialfarbe takes its undarkened branch.
		float rhoq;

		if (Charakteristik.unbestimmt(lq)) {
			if (prinzip) {
				return INNENBLOCKFARBE;
			}
			else {
				rhoq = Float.POSITIVE_INFINITY;
			}
		}
		else if (mulq == 1 || prinzip) {
			rhoq = lq / pixeldistanzquadrat;
		}
		else {
			rhoq = Float.POSITIVE_INFINITY;
		}

		return potentialfarbe(fluchtfarbe(nu), rhoq);
	}

	private int hellkontrastfarbe(int periode) {
		return HELLKONTRASTFARBEN[hash(periode, versatz)];
	}

	private int multiplikatorfarbe(float mulq) {
		// HSBtoRGB uses only the fractional part of the hue, so verschiebung + mulq wraps around
		// the colour circle.
		return Color.HSBtoRGB(verschiebung + mulq, MULTIPLIKATORRINGSAETTIGUNG,
				(float) Math.abs(Math.sin(Math.PI * Math.sqrt(mulq) * frequenzfaktor)));
	}

	protected abstract float fluchtfarbe(float nu);

	protected abstract int potentialfarbe(float fluchtfarbe, float rhoq);

	/**
	 * Each index is coloured on its own, so the parallel fill needs no ordering; returns the
	 * elapsed nanoseconds.
	 */
	final long belege(Charakteristik[] charakteristiken, int[] farben, float pixeldistanzquadrat) {
		long start = System.nanoTime();
		Arrays.parallelSetAll(farben, (p) -> farbe(charakteristiken, p, pixeldistanzquadrat));
		return System.nanoTime() - start;
	}

	/**
	 * Walks indices m-1, 2m-1, ... below m*n (the last column), then steps back from m*n-1 along
	 * the last row; e.g. m 3, n 2 colours 2, 5, 4, 3.
	 */
	final long belege(Charakteristik[] charakteristiken, int[] farben, float pixeldistanzquadrat, int m, int n) {
		long start = System.nanoTime();

		int p;

		p = m - 1;
		while (p < m * n) {
			farben[p] = farbe(charakteristiken, p, pixeldistanzquadrat);
			p += m;
		}
		p -= m;
		for (int i = 1; i < m; i++) {
			p--;
			farben[p] = farbe(charakteristiken, p, pixeldistanzquadrat);
		}

		return System.nanoTime() - start;
	}

	/**
	 * Colours a dk-wide, dl-tall block whose top-left index is lo, with rows m apart; unlike the
	 * others it is sequential and untimed.
	 */
	final void belege(Charakteristik[] charakteristiken, int[] farben, float pixeldistanzquadrat, int lo, int m, int dk, int dl) {
		for (int p = lo; p < lo + dl * m; p += m) {
			for (int q = p; q < p + dk; q++) {
				farben[q] = farbe(charakteristiken, q, pixeldistanzquadrat);
			}
		}
	}
}
