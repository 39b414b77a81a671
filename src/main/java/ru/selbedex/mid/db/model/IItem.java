/*
 * Shared list-entry shape; Category and EmergencyInfo return 0 icon, null subtext.
 */
package ru.selbedex.mid.db.model;

public interface IItem {
    int getId();

    String getName();

    int getIconId();

    String getSubText();
}
