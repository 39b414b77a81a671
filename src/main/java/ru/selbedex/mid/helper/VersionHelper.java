/*
 * Compares dotted version strings by left-padding each segment to a fixed width and comparing the
 * joined results as plain strings.
 */
package ru.selbedex.mid.helper;

import java.util.regex.Pattern;

public class VersionHelper {

    /**
     * True when old_version is equal to or newer than new_version, meaning compare returned 0 or
     * 1.
     */
    public static boolean isActualVersion(String old_version, String new_version){
        return compare(old_version, new_version)>=0;
    }

    private static int compare(String v1, String v2) {
        String s1 = normalisedVersion(v1);
        String s2 = normalisedVersion(v2);
        // Space padding makes numeric segments of up to 4 characters compare by value: "1.10"
        // becomes "   1  10" and "1.9" becomes "   1   9", and a space sorts below a digit, so
        // 1.10 ranks above 1.9.
        int cmp = s1.compareTo(s2);
        // Reduces the compareTo result to -1, 0 or 1.
        return Integer.compare(cmp, 0);
    }

    private static String normalisedVersion(String version) {
        return normalisedVersion(version, ".", 4);
    }

    private static String normalisedVersion(String version, String sep, int maxWidth) {
        // Pattern.LITERAL makes "." match only a dot, not any character as a regex would.
        String[] split = Pattern.compile(sep, Pattern.LITERAL).split(version);
        StringBuilder sb = new StringBuilder();
        for (String s : split) {
            sb.append(String.format("%" + maxWidth + 's', s));
        }
        return sb.toString();
    }



}
