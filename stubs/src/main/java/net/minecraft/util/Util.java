// Stand-in for the game's Util: the date-time stamp used in file names.
package net.minecraft.util;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public final class Util {
    private static final DateTimeFormatter FILENAME_DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss");

    private Util() {
    }

    /** Now, as a stamp that is safe in a file name on every platform. */
    public static String getFilenameFormattedDateTime() {
        return LocalDateTime.now().format(FILENAME_DATE_TIME);
    }
}
