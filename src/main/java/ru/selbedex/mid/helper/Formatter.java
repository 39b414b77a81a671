/*
 * Formats Unix time given in seconds as a date string in the Russian locale.
 */
package ru.selbedex.mid.helper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Formatter {

    private static final String[] monthes = new String[] {
        "Января",
        "Февраля",
        "Марта",
        "Апреля",
        "Мая",
        "Июня",
        "Июля",
        "Августа",
        "Сентября",
        "Октября",
        "Ноября",
        "Декабря"
    };

    public static String formateDate(int seconds){
        SimpleDateFormat simpleDateFormat =  new SimpleDateFormat("dd MMM yyyy HH:mm", new Locale("ru"));
        // Casting to long before the multiply keeps seconds*1000 from overflowing int; the pattern
        // gives day, abbreviated month, year and 24-hour time.
        return simpleDateFormat.format(new Date((long) seconds * 1000));
    }

}
