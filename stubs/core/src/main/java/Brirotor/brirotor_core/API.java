// Stand-in for the maker's core library (brirotor_core): a small working replacement written from its callers.
package Brirotor.brirotor_core;

import Brirotor.brirotor_core._advancedMethods.placeholderHandler.PlaceholderInterface;
import Brirotor.brirotor_core._coreMethods.dataBaseHandler.DataBaseInterface;
import Brirotor.brirotor_core._coreMethods.eventRegulator.EventRegulator;
import Brirotor.brirotor_core._coreMethods.nbtHandler.NbtInterface;
import Brirotor.brirotor_core._coreMethods.particleHandler.ParticleInterface;
import Brirotor.brirotor_core._parsersDebuggerEtc.debugger.Debugger;
import Brirotor.brirotor_core._uiMethods.chat.MessageInterface;
import Brirotor.brirotor_core._uiMethods.menu.GuiInterface;
import Brirotor.brirotor_core._uiMethods.settings.SettingsInterface;
import Brirotor.brirotor_core.commands.CommandRegistry;
import Brirotor.brirotor_core.compat.CompatInterface;
import Brirotor.brirotor_core.compat.dialog.DialogInterface;
import Brirotor.brirotor_core.lang.LangService;
import Brirotor.brirotor_core.loot.LootInterface;
import Brirotor.brirotor_core.region.AreaInterface;
import Brirotor.brirotor_core.schedule.TaskService;
import Brirotor.brirotor_core.storage.DataInterface;
import Brirotor.brirotor_core.web.WebInterface;
import Brirotor.brirotor_core.worlds.WorldGeneratorInterface;
import org.bukkit.plugin.Plugin;

/** The core's service hub, handed to plugins through {@link CoreApi#api()}. */
public interface API {
    AdminInterface admin();
    TaskService tasks();
    CompatInterface compat();
    LangService lang();
    DataInterface data();
    Debugger debug();
    NbtInterface nbt();
    ParticleInterface particle();
    EventRegulator priority();
    CommandRegistry command();
    PlaceholderInterface placeholders();
    AreaInterface area();
    LootInterface loot();
    DataBaseInterface database();
    SettingsInterface settings();
    GuiInterface gui();
    DialogInterface dialogs();
    MessageInterface message();
    WebInterface web();
    WorldGeneratorInterface worldGenerator();
    void registerTutorial(Plugin plugin);
}
