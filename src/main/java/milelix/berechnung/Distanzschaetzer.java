/*
 * Decides whether a point is settled and, if so, writes its result into a Charakteristik. erzeuge
 * picks one of four variants from the flags distanzschaetzung and zentrumdetektion, and every
 * variant reads the shared z it was built with. initialisiere sets up any tracked state and
 * aktualisiere advances it from z's current x and y, so aktualisiere needs initialisiere to have
 * run first. bestimmt asks whether the point is done: Platzhalterschaetzer handles escape by
 * writing nu, an lq band and mulq, and subclasses replace lq, the band and mulq. The Zentrum and
 * Kombi variants also end early when a tracked magnitude outgrows |z|²(1+|z|²).
 */
package milelix.berechnung;

abstract class Distanzschaetzer {

	/**
	 * With schrittschaetzung the band factor falls off quadratically as the correction moves away
	 * from zero: chi = 0.5 - |korrektur| and the result is chi²·√2/16, so korrektur 0 gives
	 * 0.25·0.0884 ≈ 0.022 and korrektur ±0.5 gives 0. Without it the factor is 1 and lq passes
	 * through unchanged.
	 */
	private static final Lq lqf(boolean schrittschaetzung) {
		Lq lqfk = korrektur -> 1;
		Lq lqfs = korrektur -> {
			var chi = (float) (0.5 - Math.abs(korrektur));
			var c = (float) Math.sqrt(2) / 16;
			return chi * chi * c;
		};
		return schrittschaetzung ? lqfs : lqfk;
	}

	/**
	 * With schrittschaetzung, lq values above half the squared pixel size map to infinity and all
	 * others map to 1; pxs 0.01 gives a limit of 0.00005. Without it the result is always 1.
	 */
	private static final Mulq mulqf(boolean schrittschaetzung, double pxs) {
		var pxsq = (float) (pxs * pxs / 2);
		Mulq mulqfk = lq -> 1F;
		Mulq mulqfs = lq -> lq > pxsq ? Float.POSITIVE_INFINITY : 1F;
		return schrittschaetzung ? mulqfs : mulqfk;
	}

	/**
	 * Base-2 logarithm of the input shifted by Charakterisierung.NULLPUNKT; input 8 gives 3 minus
	 * NULLPUNKT.
	 */
	private static double korrektur(double logabsq) {
		return Math.log(logabsq) / Math.log(2) - Charakterisierung.NULLPUNKT;
	}

	private interface Nu {

		float wert(float korrektur, int index);
	}

	private interface Lq {

		float wert(float korrektur);
	}

	private interface Mulq {

		float wert(float lq);
	}

	private static class Platzhalterschaetzer extends Distanzschaetzer {

		protected final Z z;
		private final Nu nuFunktion;

		Platzhalterschaetzer(Z z, boolean aussenblockschaetzung) {
			this.z = z;
			// Outside blocks nu is the raw iteration index; otherwise the fractional correction is
			// subtracted, so index 12 with korrektur 0.3 gives 11.7.
			if (aussenblockschaetzung)
				nuFunktion = ((korrektur, index) -> index);
			else
				nuFunktion = ((korrektur, index) -> index - korrektur);
		}

		private float nu(float korrektur, int index) {
			return nuFunktion.wert(korrektur, index);
		}

		protected float lq() {
			return Float.POSITIVE_INFINITY;
		}

		protected float lqBand(float lq, float korrektur) {
			return Float.POSITIVE_INFINITY;
		}

		protected float mulq(float lq) {
			return 1;
		}

		/**
		 * Writes a result only when z reports escape. lq() must run before korrektur() because
		 * Bestschaetzer's lq() caches the logabsq that its korrektur() reads. The base versions
		 * yield an infinite lq and band and a mulq of 1, and the assert expects the written values
		 * to count as outside.
		 */
		protected boolean gefluechtet(Charakteristik charakteristik, int index) {
			var gefluechtet = z.gefluechtet();
			if (gefluechtet) {
				var lq = lq();
				var korrektur = korrektur();
				charakteristik.setze(nu(korrektur, index), lqBand(lq, korrektur), mulq(lq));
				assert charakteristik.aussen();
			}
			return gefluechtet;
		}

		protected float korrektur() {
			return (float) Distanzschaetzer.korrektur(z.logabsq());
		}

		@Override
		void initialisiere() {
			// nicht benötigt
		}

		@Override
		void aktualisiere() {
			// nicht benötigt
		}

		@Override
		boolean bestimmt(Charakteristik charakteristik, int index) {
			return gefluechtet(charakteristik, index);
		}
	}

	private static class Zentrumschaetzer extends Platzhalterschaetzer {
		/**
		 * The band factor is fixed at 1, so the band equals lq, which stays infinite here because
		 * lq() is not overridden.
		 */
		private final Lq lqf = lqf(false);
		private final Mulq mulqf;
		private final double r;
		private double u;
		private double u2;
		private double v;
		private double v2;

		Zentrumschaetzer(Z z, double pxs, boolean aussenblockschaetzung, boolean schrittschaetzung,
				boolean beschleunigt) {
			super(z, aussenblockschaetzung);
			mulqf = mulqf(schrittschaetzung, pxs);
			// r scales the tracked value so that the squared capture bound becomes pxs² when
			// beschleunigt and pxs²/2 otherwise, the same bounds as Kombischaetzer's rq.
			if (beschleunigt)
				r = pxs;
			else
				r = pxs / Math.sqrt(2);
		}

		private boolean zentral(Charakteristik charakteristik) {
			// The point counts as captured once |z|²(1+|z|²) drops below |u+iv|², and it then
			// receives the fixed central nu, lq and mulq.
			var gefangen = (z.absq * (1 + z.absq)) < (u * u + v * v);
			if (gefangen)
				charakteristik.setze(Charakteristik.NU_ZENTRUM, Charakteristik.LQ_ZENTRUM, Charakteristik.MULQ_ZENTRUM);
			return gefangen;
		}

		@Override
		protected float lqBand(float lq, float korrektur) {
			return lq * lqf.wert(korrektur);
		}

		@Override
		protected float mulq(float lq) {
			return mulqf.wert(lq);
		}

		@Override
		void initialisiere() {
			// Seeds the tracked value as (2z+1)·r. u2 and v2 cache the doubled parts that
			// aktualisiere reads.
			u = (2 * z.x + 1) * r;
			v = 2 * z.y * r;
			u2 = 2 * u;
			v2 = 2 * v;
		}

		@Override
		void aktualisiere() {
			// Computes w ← 2·z·w + r as a complex product with w = u+iv. v still needs the old u2
			// and v2, so the caches may be refreshed only after both lines.
			u = z.x * u2 - z.y * v2 + r;
			v = z.x * v2 + z.y * u2;
			u2 = 2 * u;
			v2 = 2 * v;
		}

		@Override
		boolean bestimmt(Charakteristik charakteristik, int index) {
			return gefluechtet(charakteristik, index) || zentral(charakteristik);
		}
	}

	private static class Bestschaetzer extends Platzhalterschaetzer {
		private final Lq lqf;
		private final Mulq mulqf;
		protected final Dc dc;
		private double logabsq;

		Bestschaetzer(Z z, double pxs, boolean aussenblockschaetzung, boolean schrittschaetzung) {
			super(z, aussenblockschaetzung);
			lqf = lqf(schrittschaetzung);
			mulqf = mulqf(schrittschaetzung, pxs);
			dc = new Dc(z);
		}

		@Override
		protected float lq() {
			// Caches logabsq for korrektur(); lq is dc.alpha() times logabsq squared.
			logabsq = z.logabsq();
			return (float) (dc.alpha() * logabsq * logabsq);
		}

		@Override
		protected float lqBand(float lq, float korrektur) {
			return lq * lqf.wert(korrektur);
		}

		@Override
		protected float mulq(float lq) {
			return mulqf.wert(lq);
		}

		@Override
		protected float korrektur() {
			return (float) Distanzschaetzer.korrektur(logabsq);
		}

		@Override
		void initialisiere() {
			dc.starte2();
		}

		@Override
		void aktualisiere() {
			dc.iteriere();
		}
	}

	private static class Kombischaetzer extends Bestschaetzer {
		private final double rq;

		Kombischaetzer(Z z, double pxs, boolean aussenblockschaetzung, boolean schrittschaetzung,
				boolean beschleunigt) {
			super(z, pxs, aussenblockschaetzung, schrittschaetzung);
			if (beschleunigt)
				rq = pxs * pxs;
			else
				rq = pxs * pxs / 2;
		}

		private boolean zentral(Charakteristik charakteristik) {
			// Same capture rule as Zentrumschaetzer, but the bound is rq times dc's squared
			// magnitude.
			var gefangen = (z.absq * (1 + z.absq)) < rq * dc.absq();
			if (gefangen)
				charakteristik.setze(Charakteristik.NU_ZENTRUM, Charakteristik.LQ_ZENTRUM, Charakteristik.MULQ_ZENTRUM);
			return gefangen;
		}

		@Override
		boolean bestimmt(Charakteristik charakteristik, int index) {
			return gefluechtet(charakteristik, index) || zentral(charakteristik);
		}
	}

	static Distanzschaetzer erzeuge(Z z, double pxs, boolean aussenblockschaetzung, boolean zentrumdetektion,
			boolean distanzschaetzung, boolean schrittschaetzung, boolean beschleunigt) {
		Distanzschaetzer distanzschaetzer;
		// distanzschaetzung selects the dc-based variants and zentrumdetektion adds the capture
		// test. With neither flag, only escape is checked and schrittschaetzung and beschleunigt
		// are ignored.
		if (distanzschaetzung) {
			if (zentrumdetektion)
				distanzschaetzer = new Kombischaetzer(z, pxs, aussenblockschaetzung, schrittschaetzung, beschleunigt);
			else
				distanzschaetzer = new Bestschaetzer(z, pxs, aussenblockschaetzung, schrittschaetzung);
		} else {
			if (zentrumdetektion)
				distanzschaetzer = new Zentrumschaetzer(z, pxs, aussenblockschaetzung, schrittschaetzung, beschleunigt);
			else
				distanzschaetzer = new Platzhalterschaetzer(z, aussenblockschaetzung);
		}
		return distanzschaetzer;
	}

	abstract void initialisiere();

	abstract void aktualisiere();

	abstract boolean bestimmt(Charakteristik charakteristik, int index);
}
