// Stand-in for the maker's date library (not served by any registry): only the members this plug-in calls.
package com.evvalia.plugins.platform.commons.resources;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateAPI {

    private final Date date;

    public DateAPI(Date date) {
        this.date = date;
    }

    /** The date written with a SimpleDateFormat pattern, as in "dd/MM/yyyy HH:mm". */
    public String getFormatted(String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }
}
