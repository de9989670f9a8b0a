/*
 * Builds the colour dialog from three stacked panels: one radio button per Modell.Modus, five
 * sliders and three mutually exclusive contour buttons, each wired to a watcher obtained from the
 * colour model. The controls are first set from a fresh Parameter; on an "Import" event they are
 * set from the imported parameters with the slider watchers silenced, and then the model is told
 * to synchronise. SELECTED_KEY events from the "Abstandschätzung" and "Multiplikatoren" actions
 * enable or disable the matching contour button.
 */
package milelix.oberflaeche;

import milelix.Main.Definition;
import milelix.berechnung.Option;
import milelix.farbe.Modell;
import milelix.farbe.Modell.Modus;
import milelix.farbe.Parameter;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.EnumMap;
import java.util.Map;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.event.ChangeListener;

/**
 * Die {@code Gestaltung} ist ein Fenster mit den Reglern und Schaltern
 * der Farbgebung, deren Änderungen das Farbmodell übernimmt.
 */
public class Gestaltung extends JDialog implements PropertyChangeListener {
	private static final long serialVersionUID = 4432795082651783213L;

	/** Stellungen der auf ihr Maximum bezogenen Regler. */
	private static final int STUFEN = 100;

	private final Modell farbmodellbeobachter;

	/**
	 * Lets stelle find the button of a parameter's mode.
	 */
	private final Map<Modus, JRadioButton> modi = new EnumMap<>(Modus.class);
	private final JSlider farbfrequenz = new JSlider(0, STUFEN);
	// Der Korrekturwächter bildet die Stellung 50 auf die Korrektur 1 ab.
	private final JSlider korrektur = new JSlider(0, 100);
	private final JSlider spektrum = new JSlider(0, STUFEN);
	private final JSlider verschiebung = new JSlider(0, STUFEN);
	/**
	 * Unlike the other sliders, this one is set to the factor itself, 1 to 10, without scaling.
	 */
	private final JSlider frequenzfaktor = new JSlider(1, 10);
	private final JRadioButton abstandkonturen = new JRadioButton("Abstandkonturen");
	private final JRadioButton multiplikatorkonturen = new JRadioButton("Multiplikatorkonturen");
	private final JRadioButton keinekonturen = new JRadioButton("Keine Konturen");

	public Gestaltung(Fenster fenster, Modell farbmodellbeobachter) {
		super(fenster, "Ebflmännle: Farbgestaltung");
		this.farbmodellbeobachter = farbmodellbeobachter;

		final JPanel modus = tafel("Farbmodus");
		final ButtonGroup modusgruppe = new ButtonGroup();
		for (Modus m : Modus.values()) {
			final JRadioButton knopf = new JRadioButton(m.toString());
			// The label shows toString, while the action command carries name(), the form that
			// Enum.valueOf accepts.
			knopf.setActionCommand(m.name());
			knopf.addActionListener(farbmodellbeobachter.moduswaechter());
			modusgruppe.add(knopf);
			modus.add(knopf);
			modi.put(m, knopf);
		}

		final JPanel regler = tafel("Farbregler");
		regler.add(regler(farbfrequenz, "Farbfrequenz", farbmodellbeobachter.farbfrequenzwaechter()));
		regler.add(regler(korrektur, "Korrektur", farbmodellbeobachter.korrekturwaechter()));
		regler.add(regler(spektrum, "Spektrum", farbmodellbeobachter.spektrumwaechter()));
		regler.add(regler(verschiebung, "Verschiebung", farbmodellbeobachter.verschiebungswaechter()));
		regler.add(regler(frequenzfaktor, "Frequenzfaktor", farbmodellbeobachter.frequenzfaktorwaechter()));

		final JPanel konturen = tafel("Konturen");
		final ButtonGroup konturengruppe = new ButtonGroup();
		for (JRadioButton knopf : new JRadioButton[] { abstandkonturen, multiplikatorkonturen, keinekonturen }) {
			konturengruppe.add(knopf);
			konturen.add(knopf);
		}
		// Only two buttons get listeners; choosing "Keine Konturen" works through the ButtonGroup
		// deselecting the previously selected button, which fires that button's item listener with
		// DESELECTED.
		abstandkonturen.addItemListener(farbmodellbeobachter.abstandkonturenwaechter());
		multiplikatorkonturen.addItemListener(farbmodellbeobachter.multiplikatorkonturenwaechter());
		// Bis zum ersten Ereignis der Aktionen gelten die Anfangsoptionen, aus denen Main sie erstellt.
		final Option option = new Option();
		// With Option's defaults abstandschaetzung is false and multiplikatoren true, so at start
		// the distance contours are disabled and the multiplier contours enabled.
		abstandkonturen.setEnabled(option.abstandschaetzung);
		multiplikatorkonturen.setEnabled(option.multiplikatoren);

		stelle(new Parameter());

		final JPanel gestaltung = tafel(null);
		gestaltung.add(modus);
		gestaltung.add(regler);
		gestaltung.add(konturen);
		setContentPane(gestaltung);
		pack();
	}

	@Override
	public void propertyChange(PropertyChangeEvent ereignis) {
		final String name = ereignis.getPropertyName();
		if (Action.SELECTED_KEY.equals(name)) {
			// The command is read from the action that fired, so selection changes of any other
			// action are ignored.
			final Object kommando = ((Action) ereignis.getSource()).getValue(Action.ACTION_COMMAND_KEY);
			if ("Abstandschätzung".equals(kommando))
				abstandkonturen.setEnabled((Boolean) ereignis.getNewValue());
			else if ("Multiplikatoren".equals(kommando))
				multiplikatorkonturen.setEnabled((Boolean) ereignis.getNewValue());
		}
		else if ("Import".equals(name)) {
			// stelle fires no ActionEvent on the mode buttons and no ChangeEvent on the sliders,
			// hence the call to synchronisiere; the contour buttons' item listeners do fire on
			// setSelected.
			stelle(((Definition) ereignis.getNewValue()).parameter());
			farbmodellbeobachter.synchronisiere();
		}
	}

	/** Stellt die Schalter und Regler auf die Werte der Parameter (Umkehrung der Wächter). */
	private void stelle(Parameter parameter) {
		modi.get(parameter.modus).setSelected(true);
		// Inverse of a log scale over three decades: farbperiode 0.01 gives -(-2)/3*100 ≈ 66.7,
		// rounded to 67; periods outside 0.001 to 1 fall outside 0..100, which the slider's model
		// clamps.
		stelle(farbfrequenz, -Math.log10(parameter.farbperiode) / 3 * STUFEN);
		// korrektur e gives 50*(1-1) = 0, and 1/e gives 100.
		stelle(korrektur, 50 * (1 - Math.log(parameter.korrektur)));
		// Fractions map linearly, so spektrum 0.25 sets position 25.
		stelle(spektrum, parameter.spektrum * STUFEN);
		stelle(verschiebung, parameter.verschiebung * STUFEN);
		stelle(frequenzfaktor, parameter.frequenzfaktor);
		// Wie beim Färben gehen die Multiplikatorkonturen den Abstandkonturen vor.
		(parameter.multiplikatorkonturen ? multiplikatorkonturen
				: parameter.abstandkonturen ? abstandkonturen : keinekonturen).setSelected(true);
	}

	/**
	 * Stellt den Regler, ohne dass seine Wächter die gerundete Stellung in die
	 * Parameter zurückschreiben.
	 */
	private static void stelle(JSlider regler, double stellung) {
		// The slider's own change listeners are copied, removed and re-added in the same order
		// around setValue; otherwise they would write the rounded position back, so a period of
		// 10^-2 set as 67 would return as 10^-2.01.
		final ChangeListener[] waechter = regler.getChangeListeners();
		for (ChangeListener w : waechter)
			regler.removeChangeListener(w);
		regler.setValue((int) Math.round(stellung));
		for (ChangeListener w : waechter)
			regler.addChangeListener(w);
	}

	private static JSlider regler(JSlider regler, String titel, ChangeListener waechter) {
		regler.setBorder(BorderFactory.createTitledBorder(titel));
		regler.addChangeListener(waechter);
		return regler;
	}

	private static JPanel tafel(String titel) {
		final JPanel tafel = new JPanel();
		tafel.setLayout(new BoxLayout(tafel, BoxLayout.PAGE_AXIS));
		// Without a title the panel gets no border, as used for the outer panel.
		if (titel != null)
			tafel.setBorder(BorderFactory.createTitledBorder(titel));
		return tafel;
	}
}
