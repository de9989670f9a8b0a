/*
 * Drives the shared program through mouse gestures, aborting a computation, painting under a real
 * pointer, and the Info and closing dialogs. A gesture compares Kalkulator's visible window before
 * and after its events, waiting for computations to settle on both sides. Painting moves the real
 * pointer with Robot, so those tests need a screen, and they paint the canvas into an off-screen
 * image to capture what paint draws over the computed picture. Dialogs are opened with
 * invokeLater, and their windows are polled from the test thread.
 */
package milelix.oberflaeche;

import static milelix.Programm.edt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import milelix.Programm;

import java.awt.Color;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.WindowEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// Die Mausgebärden verändern den Ausschnitt, daher läuft das Malen unter dem Zeiger vor ihnen.
@TestMethodOrder(MethodOrderer.MethodName.class)
class BedienungTest {
	/**
	 * Shared by all tests, whose name order is fixed because gestures change the view later tests
	 * use.
	 */
	private static Programm programm;

	@BeforeAll
	static void starte() throws Exception {
		programm = Programm.starte();
	}

	/** Sendet die Mausereignisse an die Leinwand und liefert das Sichtfenster vorher und danach. */
	private static Rectangle2D[] gebaerde(MouseEvent... ereignisse) throws Exception {
		// Waiting first keeps an earlier computation from changing the "before" window.
		programm.warte();
		Rectangle2D vorher = programm.sichtfenster();
		edt(() -> {
			for (MouseEvent ereignis : ereignisse)
				programm.leinwand.dispatchEvent(ereignis);
			return null;
		});
		programm.warte();
		return new Rectangle2D[] { vorher, programm.sichtfenster() };
	}

	private static MouseEvent maus(int art, int x, int y, int modifizierer) {
		// Time 0, click count 1, left button; the modifiers select the gesture.
		return new MouseEvent(programm.leinwand, art, 0, modifizierer, x, y, 1, false, MouseEvent.BUTTON1);
	}

	@Test
	void mausVerschiebtZentriertUndZoomt() throws Exception {
		programm.klicke("Anpassung");
		var f = gebaerde(maus(MouseEvent.MOUSE_ENTERED, 500, 400, 0), maus(MouseEvent.MOUSE_PRESSED, 500, 400, 0),
				maus(MouseEvent.MOUSE_DRAGGED, 520, 410, 0), maus(MouseEvent.MOUSE_RELEASED, 520, 410, 0));
		// pxs is the width of one pixel in the plane. Dragging by (+20, +10) pixels must shift the
		// window by (-20 pxs, -10 pxs), so the picture follows the pointer, within a hundredth of
		// a pixel.
		double pxs = f[0].getWidth() / programm.ausschnitt.rechengroesse().width;
		assertEquals(f[0].getX() - 20 * pxs, f[1].getX(), pxs / 100);
		assertEquals(f[0].getY() - 10 * pxs, f[1].getY(), pxs / 100);

		Point mitte = edt(() -> new Point(programm.leinwand.getWidth() / 2, programm.leinwand.getHeight() / 2));
		f = gebaerde(maus(MouseEvent.MOUSE_CLICKED, 700, 300, 0));
		// A click recentres on the clicked pixel, shifting by its distance from the canvas middle
		// times pxs. The tolerance is one pixel because the middle is an integer division.
		assertEquals(f[0].getX() + (700 - mitte.x) * pxs, f[1].getX(), pxs);
		assertEquals(f[0].getY() + (300 - mitte.y) * pxs, f[1].getY(), pxs);
		// Ein Klick in die Mitte verschiebt nichts.
		f = gebaerde(maus(MouseEvent.MOUSE_CLICKED, mitte.x, mitte.y, 0));
		assertEquals(f[0].getX(), f[1].getX(), pxs / 100);

		f = gebaerde(maus(MouseEvent.MOUSE_CLICKED, 700, 300, InputEvent.CTRL_DOWN_MASK));
		// A Ctrl-click halves the width, Alt+Shift-click quadruples it, and one wheel notch of
		// rotation 1 widens it by 2^(1/8), about 1.0905.
		assertEquals(0.5, f[1].getWidth() / f[0].getWidth(), 1e-6);
		f = gebaerde(maus(MouseEvent.MOUSE_CLICKED, 700, 300, InputEvent.ALT_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK));
		assertEquals(4, f[1].getWidth() / f[0].getWidth(), 1e-6);
		f = gebaerde(new MouseWheelEvent(programm.leinwand, MouseEvent.MOUSE_WHEEL, 0, 0, 700, 300, 0, false,
				MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, 1));
		assertEquals(Math.pow(2, 1 / 8.), f[1].getWidth() / f[0].getWidth(), 1e-6);
	}

	@Test
	void abbruchBeendetDieLaufendeBerechnung() throws Exception {
		List<Object> stopps = new CopyOnWriteArrayList<>();
		// Records the new value of every "Stopp" event.
		programm.kalkulator.addPropertyChangeListener("Stopp", e -> stopps.add(e.getNewValue()));
		// Der Abbruch greift nach der Antragsverzögerung; eine schneller fertige Berechnung braucht keinen.
		for (int versuch = 0; versuch < 10 && stopps.isEmpty(); versuch++) {
			programm.warte();
			edt(() -> {
				programm.punkt("Anpassung").doClick(0);
				// Both clicks run in one event-thread task, so the computation requested by the
				// first click has not finished when Abbruch is checked and clicked.
				assertTrue(programm.punkt("Abbruch").isEnabled());
				programm.punkt("Abbruch").doClick(0);
				return null;
			});
			programm.warte();
		}
		// The loop ends after the first abort that takes effect, so exactly one event with the
		// value true is expected.
		assertEquals(List.of(true), stopps);
		// Once computing has ended, Abbruch must be disabled again.
		assertFalse(edt(() -> programm.punkt("Abbruch").isEnabled()));
	}

	/** Führt den Mauszeiger zum Ort und malt danach die Leinwand. */
	private static BufferedImage male(Point2D ort) throws Exception {
		Point punkt = programm.ausschnitt.darstellungspunkt(ort);
		Point bildschirm = edt(() -> programm.leinwand.getLocationOnScreen());
		// Screen position is the canvas origin plus the point's pixel. The pause lets the real
		// pointer events arrive before the computation is awaited.
		new Robot().mouseMove(bildschirm.x + punkt.x, bildschirm.y + punkt.y);
		Thread.sleep(1000);
		programm.warte();
		return edt(() -> {
			BufferedImage bild = new BufferedImage(programm.leinwand.getWidth(), programm.leinwand.getHeight(), BufferedImage.TYPE_INT_RGB);
			// Painting into an image of the canvas size also captures what paint draws over the
			// computed picture.
			programm.leinwand.paint(bild.createGraphics());
			return bild;
		});
	}

	@Test
	void andreaskreuzMarkiertDasZentrumUndScheibeDenAbstand() throws Exception {
		programm.klicke("Zentrum");
		programm.klicke("Andreaskreuz");
		// The pointer at -0.6 + 0.2i has its centre at 0, so with Andreaskreuz the pixel of 0 must
		// be white. With both options off it is black again.
		BufferedImage bild = male(new Point2D.Double(-0.6, 0.2));
		Point zentrum = programm.ausschnitt.darstellungspunkt(new Point2D.Double(0, 0));
		assertEquals(Color.WHITE.getRGB(), bild.getRGB(zentrum.x, zentrum.y));
		programm.klicke("Andreaskreuz");
		programm.klicke("Zentrum");
		assertEquals(Color.BLACK.getRGB(), male(new Point2D.Double(-0.6, 0.2)).getRGB(zentrum.x, zentrum.y));

		programm.klicke("Distanzschätzung");
		Point2D aussen = new Point2D.Double(0.3, 0);
		Point punkt = programm.ausschnitt.darstellungspunkt(aussen);
		// Three pixels left of 0.3 must change colour when Scheibe is switched on with distance
		// estimation.
		int ohne = male(aussen).getRGB(punkt.x - 3, punkt.y);
		programm.klicke("Scheibe");
		assertNotEquals(ohne, male(aussen).getRGB(punkt.x - 3, punkt.y));
		programm.klicke("Scheibe");
		programm.klicke("Distanzschätzung");
		new Robot().mouseMove(1900, 1070);
	}

	@Test
	void infoOeffnetUndSchliesstSich() throws Exception {
		// The click is queued instead of run through edt, so the test thread can keep polling
		// while its handler runs.
		SwingUtilities.invokeLater(() -> programm.punkt("Info").doClick(0));
		Info info = programm.fenster(Info.class);
		while (!edt(info::isVisible))
			Thread.sleep(50);
		edt(() -> {
			// The first button in the Info window must hide it.
			Programm.komponente(info.getContentPane(), JButton.class).doClick(0);
			return null;
		});
		assertFalse(edt(info::isVisible));
	}

	@Test
	void schliessenFragtUndBleibtBeiNein() throws Exception {
		// The closing event is queued, and the question dialog is found by polling visible
		// JDialogs whose first content component is a JOptionPane.
		SwingUtilities.invokeLater(() -> programm.fenster.dispatchEvent(new WindowEvent(programm.fenster, WindowEvent.WINDOW_CLOSING)));
		JOptionPane frage = null;
		while (frage == null) {
			Thread.sleep(50);
			frage = edt(() -> {
				for (Window fenster : Window.getWindows())
					if (fenster instanceof JDialog dialog && dialog.isVisible() && dialog.getContentPane().getComponent(0) instanceof JOptionPane pane)
						return pane;
				return null;
			});
		}
		assertEquals("Programm beenden?", frage.getMessage());
		JOptionPane nein = frage;
		edt(() -> {
			// Setting the pane's value answers the question, as a click on the No button would.
			nein.setValue(JOptionPane.NO_OPTION);
			return null;
		});
		Thread.sleep(300);
		// After a short pause the main window must still be visible.
		assertTrue(edt(programm.fenster::isVisible));
	}
}
