/*
 * A date-picking form. show fills its single DateField, remembers the screen it replaced and takes
 * the display. OK returns to that screen and gives the chosen time in milliseconds to the
 * callback, Back returns without calling it, and Today resets the field to now.
 */
package unnamed;

import Main.MORANGE;

import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class DatePickerForm extends Form implements CommandListener {
    private DateField dateField;
    private Command todayCommand = new MenuCommand("Today", Command.SCREEN, 2);
    /**
     * These commands are shared by every instance, and commandAction tells them apart by identity.
     */
    public static final Command okCommand = new MenuCommand("OK", Command.OK, 1);
    public static final Command backCommand = new MenuCommand("Back", Command.BACK, 1000);
    private DateCallback callback;
    public Object previousDisplay;

    public DatePickerForm(String title, int dateFieldType) {
        super(title);
        this.addCommand(this.todayCommand);
        this.addCommand(okCommand);
        this.addCommand(backCommand);
        this.setCommandListener(this);
        this.dateField = new DateField(null, dateFieldType);
    }

    public final void show(long timestamp, DateCallback callback) {
        // The field is appended only on first use, so later calls to show reuse it.
        if (this.size() == 0) {
            this.append(this.dateField);
        }
        this.callback = callback;
        // A timestamp of 0 means no date, so the field starts at the current time.
        if (timestamp == 0L) {
            this.dateField.setDate(new Date());
        } else {
            this.dateField.setDate(new Date(timestamp));
        }

        this.showSelf();
    }

    public final void commandAction(Command command, Displayable screen) {
        if (command == okCommand) {
            ItemScreen itemScreen;
            // The item screen behind the form is unlocked while the previous display returns and
            // the callback runs, then locked again afterwards.
            if ((itemScreen = StreamUtil.findScreen(this.previousDisplay)) != null) {
                itemScreen.setLocked(false);
            }

            this.restoreDisplay();
            this.callback.onDateSelected(this.dateField.getDate().getTime());
            this.callback = null;
            if (itemScreen != null) {
                itemScreen.setLocked(true);
            }

            return;
        }

        if (command == backCommand) {
            this.restoreDisplay();
        } else if (command == this.todayCommand) {
            this.dateField.setDate(new Date());
        }
    }

    private void showSelf() {
        Displayable currentScreen;
        // When the form is already showing, the saved screen is kept, so a second show cannot make
        // the form return to itself.
        if ((currentScreen = MORANGE.instance.display.getCurrent()) != this) {
            this.previousDisplay = currentScreen;
            // The main screen is never a return target; the fallback screen stands in for it.
            if (this.previousDisplay == Config.instance.mainScreen) {
                this.previousDisplay = Config.instance.fallbackScreen;
            }

            MORANGE.instance.display.setCurrent(this);
        }
    }

    private void restoreDisplay() {
        // A Config target is shown again through Config.instance with 0, and then the main screen
        // goes on display. A target that is not a screen, or null, falls back to the canvas
        // screen.
        if (this.previousDisplay instanceof Config) {
            Config.instance.show((Config) this.previousDisplay, 0);
            MORANGE.instance.display.setCurrent(Config.instance.mainScreen);
            if (MORANGE.platformBridge != null) {
            }
        } else {
            Display display;
            Object screen;
            if (this.previousDisplay instanceof Displayable) {
                display = MORANGE.instance.display;
                screen = this.previousDisplay;
            } else {
                display = MORANGE.instance.display;
                screen = Config.instance.canvasScreen;
            }

            display.setCurrent((Displayable) screen);
        }

        this.previousDisplay = null;
    }
}
