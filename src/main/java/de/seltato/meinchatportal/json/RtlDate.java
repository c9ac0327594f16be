/*
 * Holds a server timestamp object and turns its date text from yyyy-MM-dd HH:mm:ss into dd.MM.yyyy
 * for display, falling back to the raw text when it does not parse and to an empty string when it
 * is null.
 */
package de.seltato.meinchatportal.json;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RtlDate {

    private String timezone;

    private String timezone_type;

    private String date;

    public String getDateToDisplay() {
        String returnDate = null;
        try {
            Date convertedDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date);
            returnDate = new SimpleDateFormat("dd.MM.yyyy").format(convertedDate);
        } catch (ParseException | NullPointerException e) {
            returnDate = (date == null) ? "" : date;
        }
        return returnDate;
    }

    @Override
    public String toString() {
        return "RtlDate [timezone = " + timezone + ", timezone_type = " + timezone_type + ", date = " + date + "]";
    }
}
