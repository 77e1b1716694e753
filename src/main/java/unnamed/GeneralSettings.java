/*
 * A screen listing the general options as ListItem2 rows, each linked by a "$:" key, with some
 * rows also given attribute 256. buildItems records the current language code and rebuilds every
 * row. redraw compares that code with the live one, so a language change re-localizes the title
 * and rows. Static pairs handle three choices: font size, volume and clock. In each pair, one
 * method builds a ConnectionSetting list with the current value selected, and the other applies
 * the chosen index. The clock pair shares startTime, so applyClock is only meaningful after
 * clockChoice.
 */
package unnamed;

import Main.MORANGE;

public final class GeneralSettings extends ItemScreen
{
    /**
     * Set by clockChoice and read by applyClock to find which row in the list stands for the
     * current time.
     */
    public static long startTime;
    /**
     * The language code the rows were last built with; null until the first build.
     */
    private String language = null;
    
    private void buildItems()
    {   
        // Recorded before the rows are created, so redraw can detect any later change of
        // StringUtil.langCode.
        language = StringUtil.langCode;
        // The screen is unlocked, cleared and refilled, then locked again once the last row has
        // been added.
        setLocked(false);
        clear();
        ((ListItem2) addItem(
            new ListItem2( this, Localizer.getString("Version"), null, null, "$:VER", 1, null, null)
        ).setLink( null)).addAttributes(256);

        ((ListItem2) addItem(
        		new ListItem2( this, Localizer.getString("Auto login for me"), null, null, "$:AUTO_LOGIN", 1, null, null )
        		).setLink( "$:AUTO_LOGIN" )).addAttributes( 256 );

        ((ListItem2)addItem(
        		new ListItem2( this, Localizer.getString("Auto start"), null, null, "$:AUTO_RUN", 1, null, null )
        		).setLink( "$:AUTO_RUN") ).addAttributes(256);

        // Unlike the rows around it, this row and the next few plain ones get no extra attribute.
        addItem(
            new ListItem2( this, Localizer.getString("Connection type"), null, null, "$:CONNECTION", 1, null, null)
        ).setLink("$:CONNECTION");

        addItem(
            new ListItem2( this, Localizer.getString("Access Point"), null, null, "$:APN", 1, null, null)
        ).setLink("$:APN");

        addItem(
            new ListItem2( this, Localizer.getString("Language"), null, null, "$:LANG", 1, null, null )
        ).setLink( "$:LANG" );

        addItem(
            new ListItem2( this, Localizer.getString("Sound volume"), null, null, "$:VOLUME", 1, null, null))
        .setLink( "$:VOLUME" );

        addItem(
            new ListItem2( this, Localizer.getString("Clock"), null, null,  "$:CLOCK", 1, null, null))
        .setLink( "$:CLOCK" );

        addItem(
            new ListItem2( this, Localizer.getString("Font size"), null, null,  "$:FONT_SIZE", 1, null, null))
        .setLink( "$:FONT_SIZE" );

        addItem(
            new ListItem2( this, Localizer.getString("Image quality"), null, null, "$:IMAGE_QUALITY", 1, null, null))
        .setLink( "$:IMAGE_QUALITY" );

        ((ListItem2)addItem(
            new ListItem2( this, Localizer.getString("Alert - Audio"), null, null, "$:AUDIO_ALERT", 1, null, null)) 
            .setLink( "$:AUDIO_ALERT")) 
            .addAttributes(256);

        ((ListItem2)addItem(
            new ListItem2( this, Localizer.getString("Alert - Vibration"), null, null, "$:VIBRATION", 1, null, null)) 
            .setLink("$:VIBRATION"))
            .addAttributes(256);

        ((ListItem2)addItem(
            new ListItem2( this, Localizer.getString("Alert - Flash backlight"), null, null, "$:FLASH_BACKLIGHT", 1, null, null)) 
            .setLink("$:FLASH_BACKLIGHT"))
            .addAttributes(256);

        ((ListItem2)addItem(
            new ListItem2( this, Localizer.getString("Alert - Activate app."), null, null, "$:BRING_TO_FOREGROUND", 1, null, null)) 
            .setLink("$:BRING_TO_FOREGROUND"))
            .addAttributes(256);

        ((ListItem2)addItem(
            new ListItem2( this, Localizer.getString("Alert - Show popup"), null, null, "$:POPUP_ALERT", 1, null, null)) 
            .setLink("$:POPUP_ALERT"))
            .addAttributes(256);

        addItem(
            new ListItem2( this, Localizer.getString("Camera"), null, null, "$:CAMERA_RESOLUTION", 1, null, null))
        .setLink( "$:CAMERA_RESOLUTION" );
        setLocked(true);
    }

    public GeneralSettings()
    {
        super(Localizer.getString("General Settings"), null, false);
        buildItems();
    }

    // shown again or redrawn after a language change
    public final void redraw()
    {
        // rebuild the items when the value they were built with has changed
        if (!StringUtil.isSameText(StringUtil.langCode, language))
        {
            // The title is localized too, because the constructor set it only once in the old
            // language.
            setTitle(Localizer.getString("General Settings"));
            buildItems();
        }
        super.redraw();
    }

    /**
     * Labels for the font-size choice; an index into this array is stored in
     * Resources.fontSizeIndex.
     */
    public static final String[] fontSizeNames;

    static
    {
        fontSizeNames = (new String[]
        {
            "1 - .", "2 - o", "3 - O"
        });
    }

    public static ConnectionSetting fontSizeChoice()
    {
        // The current font index is preselected, so it must stay within the bounds of
        // fontSizeNames.
        return new ConnectionSetting(null, Localizer.getString("Font Size"), null, fontSizeNames, null, Resources.fontSizeIndex);

    }

    public static void applyFontSize(ConnectionSetting setting)
    {
        // The order matters: the index is stored and saved as text under "FONT_SIZE_IDX", the
        // fonts are reloaded, and only then is the layout refreshed, so it measures with the new
        // fonts.
        Resources.fontSizeIndex = setting.selectedIndex;
        Settings.put( "FONT_SIZE_IDX", String.valueOf(Resources.fontSizeIndex) );
        Resources.reloadFonts();
        Config.refreshLayout();
    }

    public static ConnectionSetting volumeChoice()
    {
        // There is one localized label per entry in MORANGE.volumeBars, and the current
        // volumeIndex is preselected.
        String labels[] = new String[MORANGE.volumeBars.length];
        for (int i = 0; i < labels.length; i++)
            labels[i] = Localizer.getString(MORANGE.volumeBars[i]);

        return new ConnectionSetting(null, Localizer.getString("Sound Volume"), null, labels, null, MORANGE.instance.volumeIndex);
    }

    public static void applyVolume(ConnectionSetting setting)
    {
        MORANGE.instance.volumeIndex = setting.selectedIndex;
        // The new volume is saved as text under "VOLUME", so it outlasts the session.
        Settings.put( "VOLUME", String.valueOf(MORANGE.instance.volumeIndex));
    }

    public static ConnectionSetting clockChoice()
    {
        // The current time is captured once; the list and applyClock both work from it.
        startTime = System.currentTimeMillis();
        // one entry per half hour of the day
        String times[] = new String[48];
        String now = TimeUtils.formatHourMinute(startTime);

        // The text from index 3 on is parsed as minutes and turned into milliseconds. For a value
        // such as 14:37 that gives 37 * 60 * 1000 = 2,220,000.
        int time = (Integer.parseInt(now.substring(3)) * 60) * 1000;
        // There are 48 rows, starting from that minute offset and stepping 30 minutes each, which
        // covers a whole day. Each row is formatted with the current time-zone offset subtracted.
        for (int j = 0; j < times.length; j++)
        {
            times[j] = TimeUtils.formatHourMinute(time - TimeUtils.getTimeZoneOffset());
            time += 30 * 60000;
        }

        // The row equal to the current time is preselected.
        int selected = StreamUtil.indexOf(times, now);
        return new ConnectionSetting(null, Localizer.getString("Set clock"), null, times, null, selected);
    }

    public static void applyClock(ConnectionSetting setting)
    {
        // The time-zone offset is the number of rows between the chosen row and the row for now,
        // times 30 minutes. Choosing 3 rows after now gives 3 * 30 * 60000 = 5,400,000 ms. The
        // clock is then refreshed.
        int nowIndex = StreamUtil.indexOf(setting.options, TimeUtils.formatHourMinute(startTime - TimeUtils.getTimeZoneOffset()));
        TimeUtils.setTimeZoneOffset((setting.selectedIndex - nowIndex) * 30 * 60000);
        MORANGE.instance.updateClock();
    }
}
