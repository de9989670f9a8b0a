package milelix.oberflaeche;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URI;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Das Fenster {@code Info} enthält Informationen zum Programm.
 */
public class Info extends JDialog {
	private static final long serialVersionUID = -3181805210540596535L;

	private static final int ABSTAND = 8;

	private static final Icon ICON = new ImageIcon(Info.class.getResource("Button.png"));

	private static final String HOMEPAGE = "https://projekt.example/";

	private static final String VERSION = Info.class.getPackage().getImplementationVersion();
	
	
	/**
	 * Erstellt ein {@code Info}-Fenster.
	 * 
	 * @param fenster
	 * Zum Fenster des aufrufenden Programms gehöriges Fenster
	 */
	public Info(Fenster fenster) {
		super(fenster, "Ebflmännle: Über");

		JPanel info = new JPanel();
		info.setLayout(new BoxLayout(info, BoxLayout.PAGE_AXIS));
		info.setBorder(BorderFactory.createEmptyBorder(ABSTAND, ABSTAND, ABSTAND, ABSTAND));

		JLabel zeile = new JLabel( "<html><i>Ebflmännle</i> liegt in der Version vom " + VERSION + " vor.<html>");
		zeile.setHorizontalAlignment(SwingConstants.CENTER);
		zeile.setAlignmentX(Component.CENTER_ALIGNMENT);
		info.add(zeile);

		info.add(Box.createVerticalStrut(4));
		zeile = new JLabel( "<html><i>Ebflmännle</i> unterliegt als freie Software der "
			       + "GNU General Public License Version 3.<html>");
		zeile.setHorizontalAlignment(SwingConstants.CENTER);
		zeile.setAlignmentX(Component.CENTER_ALIGNMENT);
		info.add(zeile);

		info.add(Box.createVerticalStrut(4));
		zeile = new JLabel( "<html>Eine kommerzielle Verwertung bedarf jedoch der Zustimmung des Autors.<html>");
		zeile.setHorizontalAlignment(SwingConstants.CENTER);
		zeile.setAlignmentX(Component.CENTER_ALIGNMENT);
		info.add(zeile);

		final JButton ok = new JButton(ICON);
		// Only hides the dialog and does not dispose it, so the same instance can be shown again.
		ok.addActionListener(e -> setVisible(false));
		ok.setAlignmentX(Component.CENTER_ALIGNMENT);
		info.add(Box.createVerticalStrut(ABSTAND));
		info.add(ok);

		info.add(Box.createVerticalStrut(ABSTAND));
		// With a version, the text from its last space onward is used, space included, so a
		// version "a b" yields " b"; without one, the word " heute" is shown.
		zeile = new JLabel( "<html><p>&copy; "
			       + (VERSION != null ? VERSION.substring(VERSION.lastIndexOf(' ')) : " heute")
			       + " Max Mustermann "
			       + "</p><html>");
		zeile.setHorizontalAlignment(SwingConstants.CENTER);
		zeile.setAlignmentX(Component.CENTER_ALIGNMENT);
		info.add(zeile);

		zeile = new JLabel(HOMEPAGE);
		zeile.setHorizontalAlignment(SwingConstants.CENTER);
		zeile.setAlignmentX(Component.CENTER_ALIGNMENT);
		zeile.setForeground(Color.BLUE);
		zeile.addMouseListener(new MouseListener() {
			@Override
			public void mousePressed(MouseEvent e) {}

			@Override
			public void mouseReleased(MouseEvent e) {}

			@Override
			public void mouseEntered(MouseEvent e) {
				// Changes the cursor of the whole dialog while the pointer is over the label, so
				// the label behaves like a link.
				Info.this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			}

			@Override
			public void mouseExited(MouseEvent e) {
				Info.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}

			@Override
			public void mouseClicked(MouseEvent e) {
				try {
					// Any failure is caught and only printed to standard output, including a
					// platform without desktop browsing support, and the dialog stays open.
					Desktop.getDesktop().browse(new URI(HOMEPAGE));
				} catch (Exception ex) {
					System.out.println(ex);
				}
			}
		});
		info.add(zeile);

		// Pressing Enter in the dialog triggers the button and closes the dialog.
		getRootPane().setDefaultButton(ok);

		setTitle("Ebflmännle (Über)");
		setContentPane(info);
		setModal(true);
		// pack must come before setLocationRelativeTo, because centring uses the packed size.
		pack();
		setLocationRelativeTo(fenster);
	}
}
