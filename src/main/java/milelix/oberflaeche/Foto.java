/*
 * Saves a given image as a PNG file chosen in a save dialog owned by the main window; cancelling
 * writes nothing.
 */
package milelix.oberflaeche;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Das {@code Foto} speichert das Bild der Leinwand als PNG-Datei.
 */
public class Foto extends JFileChooser {
	private static final long serialVersionUID = -1620475394532160518L;

	private static final String SUFFIX = ".png";

	private final Fenster fenster;

	public Foto(Fenster fenster) {
		this.fenster = fenster;

		setDialogTitle("Ebflmännle: Bildspeicherung im PNG-Format");
		setFileFilter(new FileNameExtensionFilter("Bilddatei im PNG-Format", "png"));
	}

	public void vollfuehre(BufferedImage bild) {
		if (showSaveDialog(fenster) != APPROVE_OPTION)
			return;
		File datei = getSelectedFile();
		// A name lacking ".png" in any case gets it appended, so "Spirale" becomes "Spirale.png"
		// while "Spirale.PNG" is kept; a write failure is only printed.
		if (!datei.getName().toLowerCase().endsWith(SUFFIX))
			datei = new File(datei.getAbsolutePath() + SUFFIX);
		try {
			ImageIO.write(bild, "png", datei);
		} catch (IOException ausnahme) {
			ausnahme.printStackTrace();
		}
	}
}
