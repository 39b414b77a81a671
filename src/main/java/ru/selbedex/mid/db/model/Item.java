/*
 * Simple IItem entry built from a name, an optional subtext and an optional icon id; getId always
 * returns 0, and the icon defaults to 0 when not given.
 */
package ru.selbedex.mid.db.model;

public class Item implements IItem {

	protected String mName;
	protected String mSubText;
	protected Integer mIcon = 0;

	public Item(String name) {
		mName = name;
	}

	public Item(String name, String subText) {
		mName = name;
		mSubText = subText;
	}
	public Item(String name, String subText, Integer icon) {
		mName = name;
		mSubText = subText;
		mIcon = icon;
	}

	@Override
	public String getSubText() {
		return this.mSubText;
	}

	@Override
	public int getId() {
		return 0;
	}

	@Override
	public String getName() {
		return this.mName;
	}
	@Override
	public int getIconId() {
		return this.mIcon;
	}
}
