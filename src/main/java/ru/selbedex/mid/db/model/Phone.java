package ru.selbedex.mid.db.model;

import com.google.gson.annotations.SerializedName;

/**
 * One of the user's phone numbers as GET user/phones lists it. The flags come as 0 or 1.
 */
public class Phone {
    private String phone;

    @SerializedName("main")
    private int isMain;

    @SerializedName("verified")
    private int isVerified;

    public String getPhone() {
        return phone;
    }

    public boolean getIsMain() {
        return isMain != 0;
    }

    public void setIsMain(int isMain) {
        this.isMain = isMain;
    }

    public boolean getIsVerified() {
        return isVerified != 0;
    }
}
