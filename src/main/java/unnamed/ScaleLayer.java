/*
 * Builds and handles a settings form for traffic and overlay maps. show() creates a checkbox for
 * the traffic service, an exclusive choice of two providers and a multiple choice of transit maps,
 * each preset from Settings, and pushes the form. On OK, commandAction() copies the choices back
 * into Settings, clears and reloads the map tiles and shows a message; Cancel only goes back.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;

public class ScaleLayer extends BaseScreen implements TrackingEndpoints
{
    private ChoiceGroup typeChoice;
    private ChoiceGroup providerChoice;
    private ChoiceGroup mapChoice;

    public ScaleLayer()
    {
    }

    public Image getIcon()
    {
        return BaseForm.getMarkerImage(20);
    }

    public BaseForm[] getPlaces()
    {
        // Has no places of its own, so the shared empty array is returned.
        return emptyItems;
    }

    public String getTitle()
    {
        return Localization.getMessage(219);
    }

    public void show()
    {
        // Fresh choice groups are built on every call, so the form always starts from the current
        // Settings.
        typeChoice = new ChoiceGroup(
            Localization.getMessage(219) + ':',
            Choice.MULTIPLE,
            new String[] {Localization.getMessage(59)},
            null);
        providerChoice = new ChoiceGroup(
            Localization.getMessage(220),
            Choice.EXCLUSIVE,
            new String[] {"Google Maps", "Traffic.com"},
            null);
        // The single checkbox mirrors Settings.trafficService.
        typeChoice.setSelectedIndex(0, Settings.trafficService);
        // Settings.trafficProvider is the provider index here, so it must be 0 or 1 for the two
        // choices.
        providerChoice.setSelectedIndex(Settings.trafficProvider, true);
        screenForm = StringUtil.buildForm(screenForm, Localization.
            getMessage(219), new Item[] {typeChoice, providerChoice},
            new Command[] {CommandRegistry.okCommand, CommandRegistry.cancelCommand}, this);
        // The transit maps drawn over the map where they cover it (Settings.tileFlags.enabled).
        mapChoice = new ChoiceGroup(Localization.getMessage(268), Choice.MULTIPLE, TileUrlBuilder.mapNames, null);
        // Settings.tileFlags.enabled needs at least one entry per map name, or setSelectedFlags
        // throws.
        mapChoice.setSelectedFlags(Settings.tileFlags.enabled);
        screenForm.append(mapChoice);
        midlet.pushCurrent(screenForm);
    }

    public void commandAction(Command c, Displayable d)
    {
        if (c == CommandRegistry.okCommand) {
            Settings.trafficService = typeChoice.isSelected(0);
            Settings.trafficProvider = providerChoice.getSelectedIndex();
            // Writes the map selections straight into Settings.tileFlags.enabled.
            mapChoice.getSelectedFlags(Settings.tileFlags.enabled);
            // Tiles are cleared before the reload so none drawn under the old settings remain.
            midlet.mapView.clearTiles();
            midlet.mapView.reloadTiles();
            midlet.showMessage(
                Localization.getMessage(141),
                Localization.getMessage(142), true);
            midlet.runStep(1);
        } else if (c == CommandRegistry.cancelCommand) {
            midlet.goBack();
        }
    }
}
