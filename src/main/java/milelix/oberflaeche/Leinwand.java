/*
 * Shows a fractal-style image that worker threads colour into an RGB buffer, and draws an optional
 * disc and an optional X-shaped cross over it. Property change events set the state: cell size,
 * preview and antialiasing scale, image size, calculation start and stop, pointer and centre
 * moves, overlay toggles and imports. Queued blocks go in through vormerke, and a fixed thread
 * pool drains them when a timer fires or when a Kalkulator change event arrives. Drag and zoom are
 * applied only as a paint transform until the next calculation starts; at that point they are
 * drawn into the image by swapping two buffers. Colouring and painting times are collected and
 * published again as property changes.
 */
package milelix.oberflaeche;

import static milelix.Main.KERNANZAHL;
import static java.awt.RenderingHints.KEY_ANTIALIASING;
import static java.awt.RenderingHints.KEY_INTERPOLATION;
import static java.awt.RenderingHints.VALUE_ANTIALIAS_OFF;
import static java.awt.RenderingHints.VALUE_ANTIALIAS_ON;
import static java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR;
import static java.awt.RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR;
import static java.awt.image.BufferedImage.TYPE_INT_RGB;
import static java.lang.Math.abs;
import static java.lang.Math.ceil;
import static java.lang.Math.sqrt;
import static java.lang.System.nanoTime;

import milelix.Main.Definition;
import milelix.berechnung.Algorithmus;
import milelix.berechnung.Ausschnitt;
import milelix.berechnung.Charakteristik;
import milelix.berechnung.Kalkulator;
import milelix.farbe.Modell;
import milelix.farbe.Parameter;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class Leinwand extends JPanel implements ChangeListener,
		PropertyChangeListener, Delegation.Position {

	private static final long serialVersionUID = -8601507407213791842L;
	/**
	 * Half-size of the cross in display pixels; versetzeAndreaskreuz turns 2*9-1 = 17 display
	 * pixels into image pixels.
	 */
	private static final int ANDREASKREUZRADIUS = 9;
	private static final float ALPHA = .5f;
	/**
	 * Grows a new overlay rectangle by width/8 and height/8 on each side, so an 80-wide rectangle
	 * becomes 100 wide.
	 */
	private static final int ANIMATIONSRESERVENDIVISOR = 8;
	/**
	 * Swing timers repeat by default, so during a calculation queued blocks are coloured and shown
	 * in pieces once per second.
	 */
	private static final int AUFLAUFDAUER = 1_000;
	/**
	 * Any paint stops this timer, so it only fires if no repaint happens within 125 ms of it
	 * starting.
	 */
	private static final int INTERAKTIVZEIT = 125;

	public record Zeiger(Point position, Point delta, int radstufe) {

		/**
		 * A nonzero radstufe on either side makes the records unequal, so a wheel step equals only
		 * the same instance; null components match only null.
		 */
		@Override
		public boolean equals(Object objekt) {
			if (this == objekt) {
				return true;
			}

			if (objekt == null || !(objekt instanceof Zeiger)) {
				return false;
			}

			final boolean positionNichtAngegeben = position == null;
			final boolean deltaNichtAngegeben = delta == null;
			final Zeiger zeiger = (Zeiger)objekt;
			if (positionNichtAngegeben != (zeiger.position == null)
					|| deltaNichtAngegeben != (zeiger.delta == null)
					|| radstufe != 0
					|| zeiger.radstufe != 0) {
				return false;
			}

			if ((positionNichtAngegeben || position.equals(zeiger.position))
					&& (deltaNichtAngegeben || delta.equals(zeiger.delta))) {
				return true;
			} else {
				return false;
			}
		}
	}

	private record Blatt(BufferedImage bild, Graphics2D grafik){

	}

	/**
	 * Each worker polls the shared queue until it is empty, so every block is coloured by exactly
	 * one worker.
	 */
	private class Parallelisierer implements Runnable {

		private final boolean aktualisierung;

		Parallelisierer(final boolean aktualisierung) {
			this.aktualisierung = aktualisierung;
		}

		@Override
		public void run() {
			while (!warteschlange.isEmpty()) {
				final Algorithmus.Block block = warteschlange.poll();
				// Another worker may take the last block between isEmpty and poll, so poll can
				// return null.
				if (block != null) {
					modell.faerbe(
							charakteristiken,
							farben(),
							pixeldistanzquadrat,
							block.ecke(),
							bildgroesse.width,
							block.dk(),
							block.dl());

					if (aktualisierung) {
						// ecke is a linear pixel index; with width 800, ecke 1650 gives x 50 and y
						// 2, and dk and dl are inclusive extents, hence the +1.
						ausmale(new Rectangle(block.ecke() % bildgroesse.width,
								block.ecke() / bildgroesse.width,
								block.dk() + 1,
								block.dl() + 1));
					}
				}
			}
		}
	}

	private static final Point NULLPUNKT = new Point(0, 0);
	/**
	 * Paint cost is measured as the CPU time of the painting thread in ns, not as wall time.
	 */
	private static final ThreadMXBean MESSUNG = ManagementFactory.getThreadMXBean();

	/**
	 * Indexed by the linear image index x + width * y, as in setzeScheibenradius.
	 */
	private final Charakteristik charakteristiken[];

	/**
	 * Returns bytes: two images at 4 bytes per pixel plus one byte per pixel, so 1,000,000 pixels
	 * need 9,000,000 bytes.
	 */
	public static long speicherdatenbedarf(final int maximum) {
		long shauptbild = 4L * maximum;
		long szweitbild = 4L * maximum;
		long sanzeige = 4L * maximum / 4;
		return shauptbild + szweitbild + sanzeige;
	}

	/**
	 * bearbeiteFaerbewarteschlange submits exactly KERNANZAHL workers, one per thread.
	 */
	private final ExecutorService faerber = Executors.newFixedThreadPool(KERNANZAHL);

	private final Modell modell;
	/**
	 * Only sets the drag and zoom flags for the cursor; the movement itself arrives as Zeiger
	 * events.
	 */
	private final MouseAdapter mausbeobachter = new MouseAdapter() {

		@Override
		public void mouseDragged(final MouseEvent ereignis) {
			if (!ziehend) {
				ziehend = true;
				aendereZeigerbild();
			}
		}

		@Override
		public void mouseReleased(final MouseEvent ereignis) {
			ziehend = false;
			aendereZeigerbild();
		}

		@Override
		public void mouseWheelMoved(final MouseWheelEvent ereignis) {
			if (!zoomend) {
				zoomend = true;
				aendereZeigerbild();
			}
		}
	};

	private final Timer auflauftimer = new Timer(AUFLAUFDAUER, ereignis ->
			faerbe(true));
	private final Timer interaktivtimer = new Timer(INTERAKTIVZEIT, ereignis -> {
		faerbe(false);
		repaint();
	});
	private final ConcurrentLinkedQueue<Algorithmus.Block> warteschlange = new ConcurrentLinkedQueue<>();

	/**
	 * vorschau/antialiasing gives display pixels per image pixel; antialiasing 2 and vorschau 1
	 * give 0.5, so the image is twice the display size.
	 */
	private int antialiasing = 1;
	private int vorschau = 1;
	/**
	 * The ppp value at the last buffer allocation, used to scale old content and overlay anchors
	 * to the new size.
	 */
	private float vorgaengerppp;
	private float nachfolgerppp = 1f;
	private float zelllaengenquadrat;
	private float pixeldistanzquadrat;
	private Object antialiasinghinweis = VALUE_ANTIALIAS_OFF;
	private Object interpolationshinweis = VALUE_INTERPOLATION_BILINEAR;

	//In ns
	private long vorgaengermaldauer = -1;
	/**
	 * The old values start at -1 so the first publish of a 0 differs and is delivered, since
	 * firePropertyChange skips equal non-null values.
	 */
	private long nachfolgermaldauer = 0;
	private long vorgaengerrestmaldauer = -1;
	private long nachfolgerrestmaldauer = 0;
	private long vorgaengerfaerbedauer = -1;
	private long nachfolgerfaerbedauer = 0;
	private long vorgaengerrestfaerbedauer = -1;
	private long nachfolgerrestfaerbedauer = 0;

	/**
	 * Gewuenscht follows the menu toggle, while Verfuegbar follows whether the pointer is over the
	 * panel; the anchor is in image pixels.
	 */
	private boolean istScheibenanzeigeGewuenscht;
	private boolean istScheibenanzeigeVerfuegbar;
	private final Point scheibenzeiger = new Point();
	private double scheibenradius;
	private Ellipse2D scheibe;

	private boolean istAndreaskreuzanzeigeGewuenscht;
	private final Point andreaskreuzzeiger = new Point();
	private Rectangle2D andreaskreuz;
	private boolean istAndreaskreuzVerfuegbar;

	/**
	 * Holds no image until the first Bildgröße event allocates the buffers.
	 */
	private Blatt arbeitsblatt = new Blatt(null, null);
	/**
	 * A second buffer of the same size; it is the target when a pending pan or zoom is drawn into
	 * the image, and is then swapped in.
	 */
	private Blatt schattenblatt;
	private Dimension bildgroesse = new Dimension(0, 0);
	/**
	 * Pending view transform in image pixels, applied only in paintComponent and reset when a
	 * calculation starts.
	 */
	private double vergroesserung = 1d;
	private final Point fixpunkt = new Point(0, 0);
	private Point verschiebung = new Point(0, 0);
	private boolean ziehend;
	private boolean zoomend;
	private boolean berechnend;
	private boolean schwebend;

	public Leinwand(final Dimension standardgroesse, final Dimension maximalgroesse,
			final Modell modell, final Charakteristik charakteristiken[]) {
		super();
		this.modell = modell;
		this.charakteristiken = charakteristiken;
		setLayout(new BorderLayout());
		setPreferredSize(standardgroesse);
		if (maximalgroesse != null) {
			setMaximumSize(maximalgroesse);
		}
		setBackground(Color.GRAY);
		setBorder(BorderFactory.createEmptyBorder());
		addMouseListener(mausbeobachter);
		addMouseMotionListener(mausbeobachter);
		addMouseWheelListener(mausbeobachter);
	}

	/**
	 * A point p is drawn at v*(p+shift)+(1-v)*f; with v 2, f (100,100) and no shift, 100 stays at
	 * 100 and 150 moves to 200.
	 */
	@Override
	public void paintComponent(final Graphics g) {
		super.paintComponent(g);
		final long start = MESSUNG.getCurrentThreadCpuTime();
		final Graphics2D g2 = (Graphics2D)g;
		g2.setRenderingHint(
				KEY_ANTIALIASING,
				antialiasinghinweis);
		g2.setRenderingHint(
				KEY_INTERPOLATION,
				interpolationshinweis);
		g2.scale(nachfolgerppp, nachfolgerppp);
		g2.translate((1d - vergroesserung) * fixpunkt.x,
				(1d - vergroesserung) * fixpunkt.y);
		g2.scale(vergroesserung, vergroesserung);
		g2.translate(verschiebung.x, verschiebung.y);
		g2.drawImage(arbeitsblatt.bild, 0, 0, null);
		// Overlays appear only while the pointer hovers and no calculation runs.
		if (!berechnend && schwebend) {
			if (istAndreaskreuzanzeigeGewuenscht) {
				if (istAndreaskreuzVerfuegbar) {
					zeichneAndreaskreuz(g2,
							(int)andreaskreuz.getX(),
							(int)andreaskreuz.getY(),
							(int)andreaskreuz.getWidth());
				}
			}
			if (istScheibenanzeigeGewuenscht) {
				if (istScheibenanzeigeVerfuegbar) {
					// Alpha and antialiasing are set after the cross is drawn, so they only affect
					// the disc.
					g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, ALPHA));
					g2.setRenderingHint(KEY_ANTIALIASING, VALUE_ANTIALIAS_ON);
					zeichneScheibe(g2,
							(int)scheibe.getX(),
							(int)scheibe.getY(),
							(int)scheibe.getWidth());
				}
			}
		}
		final long dauer = MESSUNG.getCurrentThreadCpuTime() - start;
		// During a calculation paint times add up; otherwise only the last paint is kept.
		if (berechnend) {
			nachfolgermaldauer += dauer;
		} else {
			nachfolgerrestmaldauer = dauer;
		}

		interaktivtimer.stop();
	}

	@Override
	public void propertyChange(final PropertyChangeEvent ereignis) {
		assert SwingUtilities.isEventDispatchThread();
		switch (ereignis.getPropertyName()) {
		// Both names share one handler, which tells them apart by property name; unknown names are
		// ignored.
		case "Antialiasing":
			//Fallthrough
		case "Vorschau":
			behandleAntialiasingVorschau(ereignis);
			break;
		case "Auflösung":
			behandleAufloesung(ereignis);
			break;
		case "Stopp":
			behandleStopp(ereignis);
			break;
		case "Berechnung":
			behandleBerechnung(ereignis);
			break;
		case "Zeiger":
			behandleZeiger(ereignis);
			break;
		case "Zentrum":
			behandleZentrum(ereignis);
			break;
		case "Bildgröße":
			behandleBildgroesse(ereignis);
			break;
		case Action.SELECTED_KEY:
			behandleSelectedKey(ereignis);
			break;
		case "Import":
			behandleImport(ereignis);
			break;
		default:
		}
	}

	@Override
	public void stateChanged(final ChangeEvent ereignis) {
		// Drains the queue with no piecewise repaint, colours the whole image, then recomputes the
		// disc; with antialiasing it switches to quality hints and repaints everything.
		if (ereignis.getSource().getClass()==Kalkulator.class) {
			zoomend = false;
			faerbe(false);
			modell.faerbe(charakteristiken, farben(), pixeldistanzquadrat,
					bildgroesse.width, bildgroesse.height);
			setzeScheibenradius();
			versetzeScheibe();
			if (antialiasing>1) {
				bevorzugeBildqualitaet(true);
				repaint();
			} else {
				// On 800x600 this repaints (799,0,1,600) and (0,599,799,1), only the last column
				// and row.
				ausmale(new Rectangle(bildgroesse.width - 1, 0, 1, bildgroesse.height));
				ausmale(new Rectangle(0, bildgroesse.height - 1, bildgroesse.width - 1, 1));
			}
		} else if (ereignis.getSource().getClass()==Parameter.class) {
			// A parameter change recolours the whole image only while idle, and the value that
			// modell.faerbe returns becomes the remaining colour time.
			if (!berechnend) {
				nachfolgerfaerbedauer = 0;
				nachfolgerrestfaerbedauer = modell.faerbe(charakteristiken, farben(), pixeldistanzquadrat);
				repaint();
			}
		} else {
			// Any other event source is rejected.
			throw new RuntimeException(ereignis.getSource().toString());
		}

		//firePropertyChange für sämtliche Eigenschaften außer dem Bild selber
		SwingUtilities.invokeLater(() -> {
			// Each old value is updated after firing, so the next event compares against the last
			// value published.
			firePropertyChange("Färbedauer", vorgaengerfaerbedauer, nachfolgerfaerbedauer);
			vorgaengerfaerbedauer = nachfolgerfaerbedauer;
			firePropertyChange("Restfärbedauer", vorgaengerrestfaerbedauer, nachfolgerrestfaerbedauer);
			vorgaengerrestfaerbedauer = nachfolgerrestfaerbedauer;
			firePropertyChange("Maldauer", vorgaengermaldauer, nachfolgermaldauer);
			vorgaengermaldauer = nachfolgermaldauer;
			firePropertyChange("Restmaldauer", vorgaengerrestmaldauer, nachfolgerrestmaldauer);
			vorgaengerrestmaldauer = nachfolgerrestmaldauer;
		});
	}

	/**
	 * Returns the live working buffer, which is replaced on resize and swapped at calculation
	 * start.
	 */
	public BufferedImage bild() {
		return arbeitsblatt.bild;
	}

	public void vormerke(final Algorithmus.Block block) {
		warteschlange.add(block);
	}

	/**
	 * Pointer position as a fraction of the panel size, for example (200,150) on 800x600 gives
	 * (0.25,0.25); null when the pointer is outside.
	 */
	@Override
	public Point2D.Double fokus() {
		final Point position = getMousePosition();
		if (position == null) {
			return null;
		} else {
			return new Point2D.Double(position.getX() / getWidth(),
					position.getY() / getHeight());
		}
	}

	@Override
	public void beachte(final Zeiger zeiger) {
		verfolge(zeiger);
	}

	/**
	 * The overlay anchors are scaled with the old vorgaengerppp before erzeugeBlaetter overwrites
	 * it, so this order is required.
	 */
	private void behandleBildgroesse(final PropertyChangeEvent ereignis) {
		schwebend = false;
		skaliereScheibe();
		versetzeScheibe();
		skaliereAndreaskreuz();
		versetzeAndreaskreuz();
		erzeugeBlaetter(ereignis);
		repaint();
	}

	private void behandleAntialiasingVorschau(final PropertyChangeEvent ereignis) {
		final int wert = (Integer)ereignis.getNewValue();

		if ("Antialiasing".equals(ereignis.getPropertyName())) {
			antialiasing = wert;
		} else {
			vorschau = wert;
		}

		// vorschau 1 and antialiasing 3 give about 0.333.
		nachfolgerppp = (float)vorschau/antialiasing;
	}

	private void behandleAufloesung(final PropertyChangeEvent ereignis) {
		final float zelllaenge = (Float)ereignis.getNewValue();

		// Cell length 0.5 gives 0.25 and a pixel distance square of 0.125.
		zelllaengenquadrat = zelllaenge * zelllaenge;
		pixeldistanzquadrat = zelllaengenquadrat / 2;
	}

	private void behandleStopp(final PropertyChangeEvent ereignis) {
		if ((Boolean)ereignis.getNewValue()) {
			bevorzugeBildqualitaet(false);
		}
	}

	private void behandleBerechnung(final PropertyChangeEvent ereignis) {
		berechnend = (Boolean)ereignis.getNewValue();
		aendereZeigerbild();
		verfolgeBerechnung();
	}

	private void behandleSelectedKey(final PropertyChangeEvent ereignis) {
		// Several toggle actions share this listener; the action command decides which overlay
		// changes.
		final Object kommando = ((Action)ereignis.getSource()).
				getValue(Action.ACTION_COMMAND_KEY);
		final boolean selektiert = (Boolean)ereignis.getNewValue();
		if ("Scheibe".equals(kommando)) {
			istScheibenanzeigeGewuenscht = selektiert;
			setzeScheibenradius();
			versetzeScheibe();
			repaint();
		} else if ("Andreaskreuz".equals(kommando)) {
			istAndreaskreuzanzeigeGewuenscht = selektiert;
			versetzeAndreaskreuz();
			repaint();
		}
	}

	private void behandleZeiger(final PropertyChangeEvent ereignis) {
		verfolge((Zeiger)ereignis.getNewValue());
	}

	private void behandleZentrum(final PropertyChangeEvent ereignis) {
		verschiebeZentrum(ereignis);
		versetzeAndreaskreuz();
	}

	/**
	 * Clears the image to the background grey and packs the window to the new preferred size; the
	 * top-level window must be a JFrame.
	 */
	private void behandleImport(final PropertyChangeEvent ereignis) {
		final Definition definition = (Definition)ereignis.getNewValue();
		setPreferredSize(definition.ausschnitt().leinwandgroesse());
		arbeitsblatt.grafik.clearRect(0, 0, arbeitsblatt.bild.getWidth(), arbeitsblatt.bild.getHeight());
		final JFrame fenster = (JFrame)SwingUtilities.getWindowAncestor(this);
		fenster.pack();
	}

	/**
	 * A null rectangle repaints the whole panel.
	 */
	private void ausmale(final Rectangle realrahmen) {
		if (realrahmen == null) {
			repaint();
		} else {
			repaint(darstellungsrahmen(realrahmen));
		}
	}

	/**
	 * Only while hovering; the new rectangle is grown in place, which changes the caller's object.
	 */
	private void ausmale(final Rectangle vorgaengerrealrahmen,
			final Rectangle nachfolgerrealrahmen) {
		if (schwebend) {
			ausmale(vorgaengerrealrahmen);
			nachfolgerrealrahmen.grow(
					nachfolgerrealrahmen.width / ANIMATIONSRESERVENDIVISOR,
					nachfolgerrealrahmen.height / ANIMATIONSRESERVENDIVISOR);
			ausmale(nachfolgerrealrahmen);
		}
	}

	private void aendereZeigerbild() {
		final Cursor cursor;

		// Priority: drag, then zoom, then calculation, then idle crosshair.
		if (ziehend) {
			cursor = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
		} else if (zoomend) {
			cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
		} else if (berechnend) {
			cursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
		} else {
			cursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
		}

		setCursor(cursor);
	}

	/**
	 * Runs on the event thread and blocks until every worker ends, returning wall time in ns;
	 * worker exceptions are only printed.
	 */
	private long bearbeiteFaerbewarteschlange(final boolean aktualisierung) {
		assert SwingUtilities.isEventDispatchThread();
		final long start = nanoTime();
		final List<Parallelisierer> parallelisiererliste =
				new ArrayList<>(KERNANZAHL);

		for (int i = 0; i < KERNANZAHL; i++) {
			parallelisiererliste.add(new Parallelisierer(aktualisierung));
		}

		final List<Future<?>> resultate = new ArrayList<>(parallelisiererliste.size());

		for (final Parallelisierer parallelisierer : parallelisiererliste) {
			resultate.add(faerber.submit(parallelisierer));
		}

		for (final Future<?> resultat : resultate) {
			try {
				resultat.get();
			} catch (InterruptedException|ExecutionException unerklaerlich) {
				unerklaerlich.printStackTrace();
			}
		}

		return nanoTime() - start;
	}

	private void bevorzugeBildqualitaet(final boolean qualitaet) {
		antialiasinghinweis = qualitaet? VALUE_ANTIALIAS_ON: VALUE_ANTIALIAS_OFF;
		interpolationshinweis = qualitaet? VALUE_INTERPOLATION_BILINEAR: VALUE_INTERPOLATION_NEAREST_NEIGHBOR;
	}

	/**
	 * Maps image pixels to display pixels with a 1-pixel margin and rounds size up; antialiasing
	 * 2, vorschau 1, rectangle (10,20,5,5) gives (4,9,5,5).
	 */
	private Rectangle darstellungsrahmen(final Rectangle realrahmen) {
		final int x = realrahmen.x * vorschau / antialiasing - 1;
		final int y = realrahmen.y * vorschau / antialiasing - 1;
		final int w = (realrahmen.width + antialiasing - 1) * vorschau / antialiasing + 2;
		final int h = (realrahmen.height + antialiasing - 1) * vorschau / antialiasing + 2;
		return new Rectangle(x, y, w, h);
	}

	/**
	 * Integer division truncates: vorschau 2, antialiasing 1 turn 101 display pixels into 50.
	 */
	private int realgroesse(final int darstellungsgroesse) {
		return darstellungsgroesse * antialiasing / vorschau;
	}

	/**
	 * Disposes the graphics of the sheet being replaced before returning the new pair.
	 */
	private Blatt erzeugeBlatt(final int breite, final int hoehe, Graphics2D grafik) {
		final BufferedImage bild = new BufferedImage(breite, hoehe, TYPE_INT_RGB);
		bild.setAccelerationPriority(1f);
		if (grafik != null) {
			grafik.dispose();
		}
		grafik = bild.createGraphics();
		grafik.setBackground(Color.GRAY);
		return new Blatt(bild, grafik);
	}

	/**
	 * The new working sheet gets the old image scaled by old/new ppp and centred; 400x300 to
	 * 500x300 at equal ppp gives tx 50, ty 0.
	 */
	private void erzeugeBlaetter(final PropertyChangeEvent ereignis) {
		final int vorgaengerbreite = bildgroesse.width;
		final int vorgaengerhoehe = bildgroesse.height;
		bildgroesse = (Dimension)ereignis.getNewValue();
		final int nachfolgerbreite = bildgroesse.width;
		final int nachfolgerhoehe = bildgroesse.height;
		schattenblatt = arbeitsblatt;
		arbeitsblatt = erzeugeBlatt(nachfolgerbreite, nachfolgerhoehe, arbeitsblatt.grafik);
		arbeitsblatt.grafik.clearRect(0, 0, nachfolgerbreite, nachfolgerhoehe);
		// The transform is restored after drawing, so later uses of this graphics are
		// untransformed.
		final AffineTransform transformation = arbeitsblatt.grafik.getTransform();
		final double skalierung = vorgaengerppp / nachfolgerppp;
		assert vorgaengerbreite != nachfolgerbreite || vorgaengerhoehe != nachfolgerhoehe;
		final double tx = (nachfolgerbreite - vorgaengerbreite * skalierung) / 2;
		final double ty = (nachfolgerhoehe - vorgaengerhoehe * skalierung) / 2;
		arbeitsblatt.grafik.translate(tx, ty);
		arbeitsblatt.grafik.scale(skalierung, skalierung);
		arbeitsblatt.grafik.drawImage(schattenblatt.bild, 0, 0, null);
		arbeitsblatt.grafik.setTransform(transformation);
		// The shadow is reallocated blank at the new size.
		schattenblatt = erzeugeBlatt(nachfolgerbreite, nachfolgerhoehe, schattenblatt.grafik);
		vorgaengerppp = nachfolgerppp;
	}

	private void faerbe(final boolean aktualisierung) {
		final long dauer = bearbeiteFaerbewarteschlange(aktualisierung);
		if (berechnend) {
			nachfolgerfaerbedauer += dauer;
		} else {
			nachfolgerrestfaerbedauer += dauer;
		}
	}

	/**
	 * Returns the backing int array of the working image, so colouring writes the pixels directly;
	 * this needs TYPE_INT_RGB, which erzeugeBlatt uses.
	 */
	private int[] farben() {
		final DataBuffer datenpuffer = arbeitsblatt.bild.getRaster().getDataBuffer();
		return ((DataBufferInt)datenpuffer).getData();
	}

	/**
	 * At start it resets timings, starts colouring in pieces and picks fast hints; at end it stops
	 * both timers.
	 */
	private void verfolgeBerechnung() {
		if (berechnend) {
			nachfolgerfaerbedauer = 0;
			nachfolgerrestfaerbedauer = 0;
			nachfolgermaldauer = 0;
			nachfolgerrestmaldauer = 0;
			auflauftimer.restart();
			bevorzugeBildqualitaet(false);
			if (!verschiebung.equals(NULLPUNKT) || vergroesserung != 1d) {
				final AffineTransform transformation = schattenblatt.grafik.getTransform();
				schattenblatt.grafik.setBackground(Color.GRAY);
				schattenblatt.grafik.clearRect(0, 0, schattenblatt.bild.getWidth(), schattenblatt.bild.getHeight());
				// Same mapping as in paintComponent, v*(p+shift)+(1-v)*f, so the swapped image
				// looks unchanged once the view is reset.
				schattenblatt.grafik.translate(
						fixpunkt.x * (1d - vergroesserung) + verschiebung.x * vergroesserung,
						fixpunkt.y * (1d - vergroesserung) + verschiebung.y * vergroesserung);
				schattenblatt.grafik.scale(vergroesserung, vergroesserung);
				schattenblatt.grafik.drawImage(arbeitsblatt.bild, 0, 0, null);
				schattenblatt.grafik.setTransform(transformation);
				final Blatt blatt = schattenblatt;
				schattenblatt = arbeitsblatt;
				arbeitsblatt = blatt;
				interaktivtimer.start();
			}
			verschiebung = new Point(0, 0);
			vergroesserung = 1d;
		} else {
			auflauftimer.stop();
			interaktivtimer.stop();
		}
	}

	/**
	 * Position marks hovering; delta moves the view and both anchors; a wheel step zooms about the
	 * pointer and needs a non-null position.
	 */
	private void verfolgeZeiger(final Zeiger zeiger) {
		istScheibenanzeigeVerfuegbar = zeiger.position != null;

		if (zeiger.position != null) {
			schwebend = true;
			final int x = realgroesse(zeiger.position.x);
			final int y = realgroesse(zeiger.position.y);
			scheibenzeiger.x = x;
			scheibenzeiger.y = y;
		}

		if (zeiger.delta != null && !zeiger.delta.equals(NULLPUNKT)) {
			schwebend = false;
			final int dx = realgroesse(zeiger.delta.x);
			final int dy = realgroesse(zeiger.delta.y);
			verschiebung.x += dx;
			verschiebung.y += dy;
			scheibenzeiger.x += dx;
			scheibenzeiger.y += dy;
			andreaskreuzzeiger.x += dx;
			andreaskreuzzeiger.y += dy;
		}

		if (zeiger.radstufe != 0) {
			schwebend = false;
			// Zoom factors multiply, so two steps compound.
			vergroesserung *= Ausschnitt.skalierung(zeiger.radstufe);
			final int x = realgroesse(zeiger.position.x);
			final int y = realgroesse(zeiger.position.y);
			fixpunkt.setLocation(x, y);
		}

		// The disc radius is read only when hovering and idle; otherwise the disc shrinks to zero.
		if (schwebend && !berechnend) {
			setzeScheibenradius();
		} else {
			scheibenradius = 0;
		}
	}

	/**
	 * Compound assignment on int fields truncates: x 301 times 0.5 becomes 150.
	 */
	private void skaliereScheibe() {
		final float skalierung = vorgaengerppp / nachfolgerppp;
		scheibenzeiger.x *= skalierung;
		scheibenzeiger.y *= skalierung;
		scheibenradius *= skalierung;
	}

	private void skaliereAndreaskreuz() {
		final float skalierung = vorgaengerppp / nachfolgerppp;
		andreaskreuzzeiger.x *= skalierung;
		andreaskreuzzeiger.y *= skalierung;
	}

	private void setzeScheibenradius() {
		if (!istScheibenanzeigeGewuenscht) {
			return;
		}

		// The anchor must lie inside the image or the index falls outside charakteristiken.
		final int p = scheibenzeiger.x + bildgroesse.width * scheibenzeiger.y;
		final float lq = charakteristiken[p].lq;
		// lq 10 with a cell square of 0.25 gives sqrt(40) ≈ 6.32, rounded up to 7.
		scheibenradius = ceil(sqrt(abs(lq / zelllaengenquadrat)));
	}

	private void verfolge(final Zeiger zeiger) {
		if (zeiger != null) {
			verfolgeZeiger(zeiger);
			versetzeScheibe();
		}
	}

	private void verschiebeZentrum(final PropertyChangeEvent ereignis) {
		final Zeiger zeiger = (Zeiger)ereignis.getNewValue();
		// A null Zeiger hides the cross.
		istAndreaskreuzVerfuegbar = zeiger != null;

		if (!istAndreaskreuzVerfuegbar) {
			return;
		}

		andreaskreuzzeiger.x = realgroesse(zeiger.position.x);
		andreaskreuzzeiger.y = realgroesse(zeiger.position.y);
	}

	private void versetzeScheibe() {
		if (!istScheibenanzeigeGewuenscht) {
			return;
		}

		// Anchor (100,50) with radius 7 gives a box at (94,44) of side 13, whose old and new
		// bounds are repainted.
		final int x = (int)(scheibenzeiger.x - scheibenradius) + 1;
		final int y = (int)(scheibenzeiger.y - scheibenradius) + 1;
		final int s = (int)ceil(2d * scheibenradius) - 1;
		final Rectangle vorgaengerrealrahmen =
				scheibe == null? null : scheibe.getBounds();
		scheibe = new Ellipse2D.Double(x, y, s, s);
		ausmale(vorgaengerrealrahmen, scheibe.getBounds());
	}

	private void versetzeAndreaskreuz() {
		if (!istAndreaskreuzanzeigeGewuenscht) {
			return;
		}

		// With antialiasing 2 and vorschau 1, 17 display pixels become 34 image pixels.
		final int s = realgroesse(2 * ANDREASKREUZRADIUS - 1);
		final int x = (int)(andreaskreuzzeiger.getX() - s / 2) + 1;
		final int y = (int)(andreaskreuzzeiger.getY() - s / 2) + 1;
		final Rectangle vorgaengerandreaskreuz =
				andreaskreuz == null? null : andreaskreuz.getBounds();
		if (vorgaengerandreaskreuz != null) {
			// The 3-pixel stroke and the one-pixel overhang in zeichneAndreaskreuz reach past the
			// box, so the old area is widened by 2.
			vorgaengerandreaskreuz.grow(2, 2);
		}
		andreaskreuz = new Rectangle2D.Double(x, y, s, s);
		ausmale(vorgaengerandreaskreuz, andreaskreuz.getBounds());
	}

	/**
	 * Three concentric grey fills of side s, s/2 and s/4 build up under alpha, then outlines
	 * shrunk by one pixel keep inside the box.
	 */
	private void zeichneScheibe(final Graphics2D g2, final int x, final int y, final int s) {
		g2.setColor(Color.GRAY);
		g2.fillOval(x + 3 * s / 8, y + 3 * s / 8, s / 4, s / 4);
		g2.fillOval(x + s / 4, y + s / 4, s / 2, s / 2);
		g2.fillOval(x, y, s, s);
		g2.setColor(Color.LIGHT_GRAY);
		g2.drawOval(x + 3 * s / 8, y + 3 * s / 8, s / 4 - 1, s / 4 - 1);
		g2.drawOval(x + s / 4, y + s / 4, s / 2 - 1, s / 2 - 1);
		g2.drawOval(x, y, s - 1, s - 1);
	}

	/**
	 * A thick dark round-capped X reaching one pixel past the box, with a thin white X drawn over
	 * it.
	 */
	private void zeichneAndreaskreuz(final Graphics2D g2, final int x, final int y, final int s) {
		g2.setColor(Color.DARK_GRAY);
		g2.setStroke(new BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2.drawLine(x - 1, y,         x - 1 + s + 2, y + s + 1);
		g2.drawLine(x - 1 + s + 2, y, x - 1,         y + s + 1);
		g2.setColor(Color.WHITE);
		g2.setStroke(new BasicStroke(1f));
		g2.drawLine(x,       y,       x + s, y + s);
		g2.drawLine(x + s,   y,       x,     y + s);
	}
}
