/*
 * Computes an m by n grid of characteristic values by recursive subdivision over a fixed tree of
 * 19 levels, where level e holds 2^e blocks whose corners index the row-major array
 * charakteristiken and each inner block owns two children on the next level. verankere must run
 * first: it lays the whole grid onto the root block and splits blocks in alternating direction
 * down the levels. bearbeite then walks the levels in order. The root traces its frame; each
 * queued block either fills its interior when its border allows, or traces a dividing line and
 * nominates both halves into a shared queue that the next level swaps in and runs in parallel on
 * the fork-join pool. Worker contexts come from a shared pool and are pushed back after each use.
 */
package milelix.berechnung;

import milelix.oberflaeche.Leinwand;

import java.beans.PropertyChangeSupport;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.RecursiveAction;
import java.util.concurrent.RecursiveTask;
import java.util.concurrent.atomic.AtomicInteger;

public final class Algorithmus extends PropertyChangeSupport {

	/**
	 * Level whose blocks each pair two blocks of level e + 1, so it can only be built after that
	 * level exists.
	 */
	private class Zwischenebene extends Basisebene {
		
		/**
		 * Anchors the children of blocks von to bis, halving the range until fewer than INTERVAL
		 * blocks remain, which are then handled in a loop.
		 */
		private final class Verankerer extends RecursiveAction {
			private static final long serialVersionUID = 1770814152045884179L;
			private static final int INTERVAL = 16;
			protected final int von;
			protected final int bis;
		
			Verankerer(int von, int bis) {
				this.von = von;
				this.bis = bis;
			}
			
			@Override
			protected void compute() {
				if (INTERVAL > bis - von) {
					for (int i = von; i < bis; ++i)
						((Block) bloecke[i]).verankere();
				} else {
					int mitte = (von + bis) / 2;
					invokeAll(new Verankerer(von, mitte), new Verankerer(mitte, bis));
				}
			}
		}

		/**
		 * Inner block that either completes itself when small or traces the line it shares between
		 * its two children and queues them for the next level.
		 */
		class Block extends Basisebene.Block {
			
			protected final Basisebene.Block b1;
			protected final Basisebene.Block b2;
			
			Block(Basisebene.Block b1, Basisebene.Block b2) {
				super();
				this.b1 = b1;
				this.b2 = b2;
			}
			
			/**
			 * Both edges must exceed 8 steps; a block with dk 12 and dl 8 is completed as a whole
			 * instead.
			 */
			private boolean zerteilbar() {
				return dk > 8 && dl > 8;
			}
			
			protected void verankere() {
				if (!zerteilbar())
					return;
				// A vertical split halves the width: for dk 101, b1 gets 50 and b2 gets 51, both
				// sharing column mo; the horizontal branch halves the height the same way around
				// row lm.
				if (vertikal) {
					final int dk = this.dk / 2;
					final int mo = lo + dk;
					final int mu = lu + dk;
					b1.verankere(lo, mo, lu, mu, dk, dl);
					b2.verankere(mo, ro, mu, ru, this.dk - dk, dl);
				} else {
					final int dl = this.dl / 2;
					// Only dl is shadowed in this branch, so rm and both child calls use the field
					// dk.
					final int lm = lo + dl * m;
					final int rm = lm + dk;
					b1.verankere(lo, ro, lm, rm, dk, dl);
					b2.verankere(lm, rm, lu, ru, dk, this.dl - dl);
				}
			}
			
			protected int schneideHorizontal(Linienrechner linienrechner, int l, int r) {
				return linienrechner.zeile().bestimme(l, r);
			}
			
			protected int schneideVertikal(Linienrechner linienrechner, int o, int u) {
				return linienrechner.spalte().bestimme(o, u);
			}
			
			@Override
			protected int zerteile(Linienrechner linienrechner) {
				// Blocks too small to divide are computed point by point, and their children are
				// never nominated.
				if (!zerteilbar())
					return komplettiere(linienrechner);
				// Checked only with assertions enabled: at least two steps across and two rows
				// down, and all four corners already determined.
				assert 2 <= ro - lo && 2 * m <= lu - lo && 2 * m <= ru - ro
						&& !charakteristiken[lo].offen()
						&& !charakteristiken[ro].offen()
						&& !charakteristiken[lu].offen()
						&& !charakteristiken[ru].offen();

				// The dividing line is b1's right column for vertical splits and b1's bottom row
				// otherwise, exactly the edge b1 shares with b2.
				final int itmax;
				if (vertikal)
					itmax = schneideVertikal(linienrechner, b1.ro, b1.ru);
				else
					itmax = schneideHorizontal(linienrechner, b1.lu, b1.ru);
				// The children are queued only after the shared line has been computed on this
				// thread.
				b1.nominiere();
				b2.nominiere();
				return itmax;
			}
		}

		Zwischenebene(int e) {
			super(e);
		}
		
		/**
		 * Child i pairs blocks 2i and 2i + 1 of the next level, which therefore holds twice as
		 * many blocks.
		 */
		@Override
		protected Block block(int i) {
			final Basisebene.Block[] bloecke = ebenen[e + 1].bloecke;
			return new Block(bloecke[2 * i], bloecke[2 * i + 1]);
		}
		
		@Override
		protected void verankere(boolean vertikal) {
			// The direction is stored first because each Block.verankere reads vertikal; this
			// level's own blocks must already have been anchored by the level above.
			super.verankere(vertikal);
			new Verankerer(0, s).invoke();
		}
		
	}

	/**
	 * Root level with a single block covering the whole grid; it traces the frame itself and
	 * spreads full-length lines over the pool.
	 */
	private class Startebene extends Zwischenebene {
		
		/**
		 * Computes a column segment between flat indices oben and unten, splitting while it spans
		 * more than half the grid.
		 */
		private final class ParallelisiererVertikal extends RecursiveTask<Integer> {
			
			private static final long serialVersionUID = -8260785119505095168L;
			
			private final int oben;
			private final int unten;
			
			ParallelisiererVertikal(int oben, int unten) {
				this.oben = oben;
				this.unten = unten;
			}

			@Override
			public Integer compute() {
				if (mn < 2 * (unten - oben)) {
					// mitte is rounded to whole rows so it stays in the same column: with m and n
					// 100, oben 5 and unten 9905 give 9900 / 100 / 2 * 100 = 4900 and mitte 4905;
					// each half then spans 4900, and 9800 does not exceed 10000, so recursion
					// stops.
					final int mitte = oben + (unten - oben) / m / 2 * m;
					final ParallelisiererVertikal vpo = new ParallelisiererVertikal(oben, mitte);
					final ParallelisiererVertikal vpu = new ParallelisiererVertikal(mitte, unten);
					// One half is forked while the other runs on this thread before joining, so
					// the caller works instead of only waiting.
					vpo.fork();
					return Integer.max(vpu.compute(), vpo.join());
				} else {
					// Each leaf borrows a context and pushes it back once its line is done, so
					// other waiters in kontext() can proceed.
					final Kontext kontext = kontext();
					final int max = kontext.linienrechner.spalte().bestimme(oben, unten);
					kontextvorrat.push(kontext);
					return max;
				}
			}
			
		}
		
		/**
		 * Same scheme for a row segment, split while longer than half of m: with m 100, the range
		 * 0 to 99 splits at 49 and neither half splits again.
		 */
		private final class ParallelisiererHorizontal extends RecursiveTask<Integer> {

			private static final long serialVersionUID = -7374098759567173379L;
			
			private final int links;
			private final int rechts;
			
			ParallelisiererHorizontal(int links, int rechts) {
				this.links = links;
				this.rechts = rechts;
			}

			@Override
			public Integer compute() {
				if (m < 2 * (rechts - links)) {
					final int mitte = (rechts + links) / 2;
					final ParallelisiererHorizontal hpl = new ParallelisiererHorizontal(links, mitte);
					final ParallelisiererHorizontal hpr = new ParallelisiererHorizontal(mitte, rechts);
					hpl.fork();
					return Integer.max(hpr.compute(), hpl.join());
				} else {
					final Kontext kontext = kontext();
					final int max = kontext.linienrechner.zeile().bestimme(links, rechts);
					kontextvorrat.push(kontext);
					return max;
				}
			}
			
		}
		
		/**
		 * Both arguments are ignored; the root's children are always the first two blocks of level
		 * 1.
		 */
		class Block extends Zwischenebene.Block {

			Block(Basisebene.Block b1, Basisebene.Block b2) {
				super(ebenen[1].bloecke[0], ebenen[1].bloecke[1]);
			}
			
			@Override
			protected int schneideHorizontal(Linienrechner linienrechner, int l, int r) {
				// The linienrechner argument is unused here; the line goes to the pool-wide
				// splitter instead.
				return new ParallelisiererHorizontal(l, r).compute();
			}
			
			@Override
			protected int schneideVertikal(Linienrechner linienrechner, int o, int u) {
				return new ParallelisiererVertikal(o, u).compute();
			}

		}

		Startebene() {
			super(0);
		}

		/**
		 * Determines the nine support points (corners, edge middles, centre) in parallel, then the
		 * four border lines, and returns the highest iteration count seen. Top, left and right are
		 * forked while the bottom runs on this thread. With m 101, lo 0, dk 100 and dl 80: lm is
		 * 40 * 101 = 4040, rm 4140, mo 50 and mm 4090.
		 */
		private int umrahme() {
			final Basisebene.Block block = bloecke[0];
			final int lo = block.lo;
			final int mo = block.mo();
			final int ro = block.ro;
			final int lm = block.lm();
			final int mm = block.mm();
			final int rm = block.rm();
			final int lu = block.lu;
			final int mu = block.mu();
			final int ru = block.ru;
			List<Integer> stuetzpunkte = Arrays.asList(lo, mo, ro, lm, mm, rm, lu, mu, ru);
			// Each stream task borrows its own context and returns it before yielding its count.
			int itmax = stuetzpunkte.parallelStream().mapToInt(p -> {
				final Kontext kontext = kontext();
				final int itzahl = kontext.charakterisierung.bestimme(p);
				kontextvorrat.push(kontext);
				return itzahl;
			}).max().getAsInt();
			final ForkJoinTask<Integer> oben = new ParallelisiererHorizontal(lo, ro).fork();
			final ForkJoinTask<Integer> links = new ParallelisiererVertikal(lo, lu).fork();
			final ForkJoinTask<Integer> rechts = new ParallelisiererVertikal(ro, ru).fork();
			itmax = Integer.max(new ParallelisiererHorizontal(lu, ru).compute(), itmax);
			itmax = Integer.max(oben.join(), itmax);
			itmax = Integer.max(links.join(), itmax);
			itmax = Integer.max(rechts.join(), itmax);
			return itmax;
		}

		@Override
		protected Block block(int i) {
			final Basisebene.Block[] bloecke = ebenen[e + 1].bloecke;
			return new Block(bloecke[2 * i], bloecke[2 * i + 1]);
		}

		/**
		 * Lays the root over the whole grid: corners 0, m - 1, mn - m and mn - 1, with edge
		 * lengths m - 1 and n - 1 in point steps.
		 */
		void verankere() {
			bloecke[0].verankere(0, m - 1, mn - m, mn - 1, m - 1, n - 1);
		}
		
		@Override
		int bearbeite(Konfiguration konfiguration, int s) {
			final Basisebene.Block block = bloecke[0];
			int itmax = umrahme();
			// Emptying the queue first makes any children the root nominates start at slot 0 for
			// level 1.
			blockvorratsgroesse.set(0);
			// This override never sets abbrechbar, so the field keeps its default false and the
			// root's contexts are finalized as not abortable.
			Kontext kontext = kontext();
			itmax = Integer.max(itmax, block.bearbeite(kontext));
			kontextvorrat.push(kontext);
			return itmax;
		}
		
	}
	
	/**
	 * Step sizes from verankere: sx in columns, sy the same count of rows as a flat offset (rows
	 * times m), and s scaled by antialiasing over vorschau.
	 */
	record Schritte(int sx, int sy, int s) {
		
	}
	
	/**
	 * Level of childless blocks, used as the deepest level and as base of the others; it owns the
	 * block array and runs the blocks queued for its turn in parallel.
	 */
	private class Basisebene {

		/**
		 * Larger values shrink the left side of the abbrechbar test, so levels become abortable
		 * earlier.
		 */
		private static final int ABBRUCHSKALIERUNG = 2;

		/**
		 * Processes queue slots links to rechts, halving down to single blocks, each run with its
		 * own borrowed context, and returns the largest iteration count.
		 */
		private final class Parallelisierer extends RecursiveTask<Integer> {

			private static final long serialVersionUID = 507051490556457419L;
			
			private static final int INTERVAL = 2;

			private final int links;
			private final int rechts;

			Parallelisierer(int links, int rechts) {
				this.links = links;
				this.rechts = rechts;
			}

			@Override
			protected Integer compute() {
				final int itmax;
				if (INTERVAL <= rechts - links) {
					final int mitte = (links + rechts) / 2;
					assert links < mitte && mitte < rechts;
					final Parallelisierer pl = new Parallelisierer(links, mitte);
					final Parallelisierer pr = new Parallelisierer(mitte, rechts);
					pl.fork();
					itmax = Integer.max(pr.compute(), pl.join());
				} else {
					assert rechts - links == 1;
					final Kontext kontext = kontext();
					itmax = blockabarbeitung[links].bearbeite(kontext);
					kontextvorrat.push(kontext);
				}
				return itmax;
			}

		}

		/**
		 * Corners come in pairs: lo to ro steps by 1 along a row, and lo to lu by multiples of m
		 * down a column.
		 */
		private class Block extends Algorithmus.Block {

			private Block() {
			}

			private boolean aussen() { 
				return charakteristiken[lo].aussen()
						|| charakteristiken[ro].aussen()
						|| charakteristiken[lu].aussen()
						|| charakteristiken[ru].aussen();
			}

			/**
			 * Positive nu sums the four corner lq values; otherwise the smallest is taken.
			 */
			private float lq(float nu) {
				if (nu > 0)
					return charakteristiken[lo].lq
							+ charakteristiken[ro].lq
							+ charakteristiken[lu].lq
							+ charakteristiken[ru].lq;
				else
					return Math.min(Math.min(Math.min(charakteristiken[lo].lq,
							charakteristiken[ro].lq), charakteristiken[lu].lq),
							charakteristiken[ru].lq);
			}

			/**
			 * Soft minimum of the corner nu values in base 2: 2 + min - log2(sum of 2^(min - nu)).
			 * Corners 3, 3, 3 and 5 give a sum of 3.25 and about 3.30, while four equal corners
			 * give a sum of 4, so the result is near their common value. It is rounded when
			 * aussenblockschaetzung is set, and an open result becomes 0.
			 */
			private float aussennu() {
				final double min = innennu();
				final double potenzialmittel = 2 + min
						- Math.log(Math.pow(2, min - charakteristiken[lo].nu)
								+ Math.pow(2, min - charakteristiken[ro].nu)
								+ Math.pow(2, min - charakteristiken[lu].nu)
								+ Math.pow(2, min - charakteristiken[ru].nu))
								/ Math.log(2);
				final float nu;
				if (konfiguration.aussenblockschaetzung)
					nu = Math.round(potenzialmittel);
				else
					nu = (float) potenzialmittel;
				return Charakteristik.offen(nu) ? 0 : nu;
			}

			/**
			 * Walks the border clockwise: top from lo to ro, right edge down in steps of m, bottom
			 * back to lu and left edge up to lo; any nu differing from ru's keeps the block open.
			 */
			private float aussenfuellung() {
				float nu = charakteristiken[ru].nu;
				int p = lo;
				for (; p < ro; ++p)
					if (nu != charakteristiken[p].nu)
						return Charakteristik.NU_OFFEN;
				for (; p < ru; p += m)
					if (nu != charakteristiken[p].nu)
						return Charakteristik.NU_OFFEN;
				for (; p > lu; --p)
					if (nu != charakteristiken[p].nu)
						return Charakteristik.NU_OFFEN;
				for (; p > lo; p -= m)
					if (nu != charakteristiken[p].nu)
						return Charakteristik.NU_OFFEN;
				return aussennu();
			}

			private float innennu() {
				return Math.min(Math.min(Math.min(charakteristiken[lo].nu,
						charakteristiken[ro].nu), charakteristiken[lu].nu),
						charakteristiken[ru].nu);
			}

			/**
			 * Same clockwise walk, rejecting the fill at the first point that is not inside.
			 */
			private float innenfuellung() {
				int p = lo;
				for (; p < ro; ++p)
					if (charakteristiken[p].nichtinnen())
						return Charakteristik.NU_OFFEN;
				for (; p < ru; p += m)
					if (charakteristiken[p].nichtinnen())
						return Charakteristik.NU_OFFEN;
				for (; p > lu; --p)
					if (charakteristiken[p].nichtinnen())
						return Charakteristik.NU_OFFEN;
				for (; p > lo; p -= m)
					if (charakteristiken[p].nichtinnen())
						return Charakteristik.NU_OFFEN;
				return innennu();
			}

			/**
			 * A forced fill skips the border walk: all corners outside take the soft estimate,
			 * mixed corners stay open, and all-inside corners take the smallest nu.
			 */
			private float zwangsfuellung(boolean innenschnittmenge) {
				if (!innenschnittmenge)
					return aussennu();
				else if (aussen())
					return Charakteristik.NU_OFFEN;
				else
					return innennu();
			}

			/**
			 * Each side fills only when its estimation switch is on; otherwise the block must be
			 * divided.
			 */
			private float normalfuellung(boolean innenschnittmenge) {
				final boolean aussenblockschaetzung = konfiguration.aussenblockschaetzung;
				final boolean innenblockschaetzung = konfiguration.innenblockschaetzung;
				if (innenschnittmenge && !innenblockschaetzung
						|| !innenschnittmenge && !aussenblockschaetzung)
					return Charakteristik.NU_OFFEN;
				else if (innenschnittmenge)
					return innenfuellung();
				else
					return aussenfuellung();
			}

			/**
			 * NU_OFFEN means the block is divided or computed instead of filled.
			 */
			private float fuellung(boolean fuellzwang, boolean innenschnittmenge) {
				if (!konfiguration.fuellbar)
					return Charakteristik.NU_OFFEN;
				else if (fuellzwang)
					return zwangsfuellung(innenschnittmenge);
				else
					return normalfuellung(innenschnittmenge);
			}

			private void fuelle(Konfiguration konfiguration, boolean innenschnittmenge, float fuellung) {
				final float nu;
				final float lq;
				final float mulq;
				// With prinzipien set, only inside versus outside is recorded through lq, while nu
				// and mulq stay open.
				if (konfiguration.prinzipien) {
					nu = Charakteristik.NU_OFFEN;
					lq = innenschnittmenge ? Charakteristik.LQ_UNBESTIMMT : Charakteristik.LQ_GEFLUECHTET;
					mulq = Charakteristik.MULQ_OFFEN;
				} else {
					if (fuellung > 0 && konfiguration.aussenblockschaetzung)
						nu = Math.round(fuellung);
					else
						nu = fuellung;
					lq = lq(nu);
					// Points with nu <= 0 and lq 0 get MULQ_ZENTRUM.
					if (nu <= 0 && lq == 0)
						mulq = Charakteristik.MULQ_ZENTRUM;
					else
						mulq = Charakteristik.MULQ_UNBESTIMMT;
				}
				assert dk >= MINIMALKANTENLAENGE && dl >= MINIMALKANTENLAENGE;
				// Only interior points are written, starting one row below and one column right of
				// lo: rows 1 to dl - 1 and columns 1 to dk - 1, so dk and dl of 4 give a 3 by 3
				// patch and the traced border stays intact.
				int p = lo + m;
				int pl = p + 1;
				int pr = p + dk;
				for (int d = 1; d < dl; ++d) {
					for (int q = pl; q < pr; ++q)
						charakteristiken[q].setze(nu, lq, mulq);
					pl += m;
					pr += m;
				}
			}

			/**
			 * Lets the line calculator compute the remaining points from corners lo, ro and lu,
			 * then marks the block for drawing.
			 */
			protected int komplettiere(Linienrechner linienrechner) {
				final int itmax = linienrechner.komplettiere(lo, ro, lu);
				leinwand.vormerke(this);
				return itmax;
			}

			/**
			 * dk and dl are stored as short, so edge lengths must fit that range.
			 */
			protected void verankere(int lo, int ro, int lu, int ru, int dk, int dl) {
				this.lo = lo;
				this.ro = ro;
				this.lu = lu;
				this.ru = ru;
				this.dk = (short) dk;
				this.dl = (short) dl;
				assert ro - lo == ru - lu && lu - lo == ru - ro
						&& dk >= MINIMALKANTENLAENGE
						&& dl >= MINIMALINNENLAENGE;
			}

			/**
			 * The atomic increment gives concurrent workers distinct slots; the queue holds at
			 * most EBENENBLOCKMAXIMALANZAHL entries.
			 */
			protected void nominiere() {
				blockvorrat[blockvorratsgroesse.getAndIncrement()] = this;
			}

			protected int zerteile(Linienrechner linienrechner) {
				return komplettiere(linienrechner);
			}

			@Override
			int bearbeite(Kontext kontext) {
				// A block counts as touching the inside when at least one corner is not outside.
				final boolean innenschnittmenge = !charakteristiken[lo].aussen()
						|| !charakteristiken[ru].aussen()
						|| !charakteristiken[ro].aussen()
						|| !charakteristiken[lu].aussen();
				final float fuellung = fuellung(kontext.fuellzwang, innenschnittmenge);
				final int itmax;
				// An open fill divides or computes the block; a fill writes the interior directly
				// and counts no iterations.
				if (Charakteristik.offen(fuellung))
					itmax = zerteile(kontext.linienrechner);
				else {
					fuelle(konfiguration, innenschnittmenge, fuellung);
					leinwand.vormerke(this);
					itmax = 0;
				}
				return itmax;
			}

		}

		/**
		 * Creates this level's blocks through the overridable block(i), in parallel ranges of
		 * fewer than INTERVAL per task.
		 */
		private final class Erzeuger extends RecursiveAction {
			private static final long serialVersionUID = 1770814152045884179L;
			private static final int INTERVAL = 16;
			protected final int von;
			protected final int bis;
		
			Erzeuger(int von, int bis) {
				this.von = von;
				this.bis = bis;
			}

			@Override
			protected void compute() {
				if (INTERVAL > bis - von) {
					for (int i = von; i < bis; ++i)
						bloecke[i] = block(i);
				} else {
					final int mitte = (von + bis) / 2;
					invokeAll(new Erzeuger(von, mitte), new Erzeuger(mitte, bis));
				}
			}
		}
		
		protected final int e;
		/**
		 * Block count of this level, 2^e.
		 */
		protected int s;
		protected final Block[] bloecke;
		/**
		 * Split direction of this level's blocks, alternating from level to level.
		 */
		protected boolean vertikal;
		protected boolean abbrechbar;
		
		Basisebene(int e) {
			this.e = e;
			s = 1 << e;
			bloecke = new Block[s];
			// block(i) runs from here after e and s are set, so overrides may use those and the
			// outer ebenen but no fields of their own subclass.
			new Erzeuger(0, s).invoke();
		}
		
		protected Block block(int i) {
			return new Block();
		}

		protected void verankere(boolean vertikal) {
			this.vertikal = vertikal;
		}

		int bearbeite(Konfiguration konfiguration, int s) {
			final int innenquadratlaenge = Math.min(m, n);
			// A level is abortable once min(m, n) >> ((e + 1) / 2 + 2) is at most s: with m and n
			// 1024 and s 5, level 8 gives 16 and is not, level 12 gives 4 and is.
			abbrechbar = (innenquadratlaenge >> ((e + 1) / 2 + ABBRUCHSKALIERUNG))
					<= s;
			int itmax = 0;
			// Takes the previous level's nominations and swaps the arrays, so this level reads the
			// one just filled while its own blocks nominate into the other.
			final int anzahl = blockvorratsgroesse.getAndSet(0);
			if (anzahl > 0) {
				final Algorithmus.Block[] austauschsmerker = blockabarbeitung;
				blockabarbeitung = blockvorrat;
				blockvorrat = austauschsmerker;
				itmax = new Parallelisierer(0, anzahl).invoke();
			}
			return itmax;
		}

		/**
		 * Yields until a pooled context is free; callers wait until some borrower pushes one back.
		 */
		Kontext kontext() {
			Kontext kontext;
			while ((kontext = kontextvorrat.poll()) == null)
				Thread.yield();
			// Abort is allowed only when the global flag and this level's abbrechbar are both set.
			kontext.finalisiere(abgebrochen && abbrechbar);
			return kontext;
		}
	}
	
	
	/**
	 * Corner indices into the flat array with edge lengths dk across and dl down.
	 */
	public abstract class Block {

		protected short dk;
		protected short dl;
		protected int lo;
		protected int ro;
		protected int lu;
		protected int ru;

		/**
		 * Midpoint helpers used by umrahme; dl / 2 rounds down before multiplying by m, so lm
		 * stays in lo's column.
		 */
		static int lm(int lo, int dl, int m) {
			return lo + dl / 2 * m;
		}
		
		static int rm(int lo, int dk, int dl, int m) {
			return lm(lo, dl, m) + dk;
		}
		
		static int mo(int lo, int dk) {
			return lo + dk / 2;
		}
		
		static int mu(int lu, int dk) {
			return lu + dk / 2;
		}
		
		static int mm(int lm, int dk) {
			return lm + dk / 2;
		}
		
		public short dk() {
			return dk;
		}
		
		public short dl() {
			return dl;
		}

		public int ecke() {
			return lo;
		}
		
		int lm() {
			return lm(lo, dl, m);
		}
		
		int rm() {
			return rm(lo, dk, dl, m);
		}
		
		int mo() {
			return mo(lo, dk);
		}
		
		int mu() {
			return mu(lu, dk);
		}

		int mm() {
			return mm(lm(), dk);
		}
		
		abstract int bearbeite(Kontext kontext);
		
	}

	private static final long serialVersionUID = 4591855844064083831L;
	
	/**
	 * Divides epsilon into the delta each context receives.
	 */
	private static final double DIV = 4;
	/**
	 * Levels 0 to 18; the deepest holds 2^18 = 262144 blocks.
	 */
	private static final int EBENENANZAHL = 19;
	private static final int EBENENBLOCKMAXIMALANZAHL = 1 << (EBENENANZAHL - 1);
	/**
	 * Byte estimates used only by speicherdatenbedarf: per array and per reference slot.
	 */
	private static final int OOP_FELD = 16;
	private static final int OOP_INSTANZ = 4;
	
	/*
	 * Geschätzter Speicherbedarf der Blockdatenstrukturen in Bytes.
	 */
	public static long speicherdatenbedarf() {
		// Two queue arrays, the level arrays whose sizes 1 + 2 + ... + 2^18 come to about twice
		// the deepest, and 262144 leaf blocks of 40 bytes plus 262143 inner ones of 56: 2097184 +
		// 2097456 + 25165768 = 29360408 bytes.
		final long sblockschlangen = 2 * (OOP_FELD + EBENENBLOCKMAXIMALANZAHL
				* OOP_INSTANZ);
		final long sblockebenen = EBENENANZAHL * OOP_FELD + 2
				* EBENENBLOCKMAXIMALANZAHL * OOP_INSTANZ;
		final int szwischenblock = 56;
		final int sbasisblock = 40;
		final long sbloecke = EBENENBLOCKMAXIMALANZAHL * (long) sbasisblock
				+ (EBENENBLOCKMAXIMALANZAHL - 1) * (long) szwischenblock;
		return sblockschlangen + sblockebenen + sbloecke;
	}

	static final int ITERATIONSLIMITMAXIMUM = 128 << 20;
	static final int MINIMALINNENLAENGE = 3;
	static final int MINIMALKANTENLAENGE = 4;
	
	/**
	 * Count of filled slots in blockvorrat, shared by all workers.
	 */
	private final AtomicInteger blockvorratsgroesse = new AtomicInteger();
	/**
	 * Context pool, filled in bearbeite and borrowed through kontext().
	 */
	private final ConcurrentLinkedDeque<Kontext> kontextvorrat = new ConcurrentLinkedDeque<>();
	private final Basisebene[] ebenen = new Basisebene[EBENENANZAHL];
	
	private final Charakteristik[] charakteristiken;
	private final Leinwand leinwand;
	private int m;
	private int n;
	private int mn;
	private Schritte schritte;
	private Konfiguration konfiguration;

	/**
	 * Double buffer: one array is processed while the other collects nominations, swapped once per
	 * level.
	 */
	private Block[] blockabarbeitung = new Block[EBENENBLOCKMAXIMALANZAHL];
	private Block[] blockvorrat = new Block[EBENENBLOCKMAXIMALANZAHL];
	/**
	 * volatile so workers see abbreche without locking.
	 */
	private volatile boolean abgebrochen;

	private boolean interaktiv;

	
	Algorithmus(Charakteristik[] charakteristiken, Leinwand leinwand) {
		super(new Object());
		this.charakteristiken = charakteristiken;
		this.leinwand = leinwand;
		// Levels are built from the deepest upward because each Zwischenebene reads ebenen[e +
		// 1].bloecke while creating its blocks; the root comes last and links to level 1.
		int e = ebenen.length - 1;
		ebenen[e] = new Basisebene(e);
		while (e > 1) {
			--e;
			ebenen[e] = new Zwischenebene(e);
		}
		ebenen[0] = new Startebene();
	}

	void abbreche() {
		for (Kontext kontext : kontextvorrat)
			kontext.linienrechner.waehle(interaktiv);
		abgebrochen = true;
	}
	
	void verankere(int m, int n, int antialiasing, int vorschau) {
		this.m = m;
		this.n = n;
		mn = m * n;
		// Anchoring runs from the root downward since each level splits blocks its parent
		// anchored; the longer side is split first and directions alternate.
		boolean vertikal = m > n;
		((Startebene) ebenen[0]).verankere();
		for (Basisebene ebene : ebenen) {
			ebene.verankere(vertikal);
			vertikal = !vertikal;
		}
		// Replays the alternating halving to reach the smallest block edges, then takes half plus
		// one: for m and n 1025 the loop ends at dm 16 and dn 8, giving sx 9, sy 5 rows and s = 5
		// * antialiasing / vorschau.
		int dm = m - 1;
		int dn = n - 1;
		boolean aktuellevertikal = dm > dn;
		while (dm > 8 && dn > 8) {
			if (aktuellevertikal)
				dm /= 2;
			else
				dn /= 2;
			aktuellevertikal = !aktuellevertikal;
		}
		dm = dm / 2 + 1;
		dn = dn / 2 + 1;
		final int s = Math.min(dm, dn) * antialiasing / vorschau;
		schritte = new Schritte(dm, m * dn, s);
	}

	@SuppressWarnings("boxing")
	int bearbeite(Konfiguration konfiguration) {
		this.konfiguration = konfiguration;
		kontextvorrat.clear();
		// Replaces the pool with 4 * parallelism + 1 fresh contexts for this configuration.
		for (int i = 0; i <= 4 * ForkJoinPool.getCommonPoolParallelism(); ++i) {
			final double delta = konfiguration.epsilon / DIV;
			kontextvorrat.push(new Kontext(charakteristiken, konfiguration, m,
					delta, schritte));
		}
		abgebrochen = false;
		interaktiv = konfiguration.bildfrequenz;
		int itmax = 0;
		// Levels run strictly in order, each consuming the previous level's nominations; line
		// calculators are first turned to the level's split direction.
		for (Basisebene ebene : ebenen) {
			for (Kontext kontext : kontextvorrat)
				kontext.linienrechner.kippe(ebene.vertikal);
			itmax = Integer.max(ebene.bearbeite(konfiguration, schritte.s), itmax);
		}
		return itmax;
	}

	public N nukleus(Kalkulator.Parameter parameter) {
		final float nu = parameter.charakteristik().nu;
		// Only inside points with a determined period have a nucleus; -nu is passed as an int.
		if (!Charakteristik.innen(nu) || Charakteristik.unbestimmt(nu))
			return null;
		// The same N is both returned through the finder and measured by the size estimator.
		final N n = new N();
		return Nukleusfinder.erzeuge(n, new Abstandschaetzer.Groessenschaetzer(n))
				.finde(parameter.ort().getX(), parameter.ort().getY(), -(int) nu);
	}
	
}
