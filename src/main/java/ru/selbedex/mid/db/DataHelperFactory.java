/*
 * Holds the app's two database helpers as static singletons: onCreate must run first to open both,
 * the getters throw until it has, and onDestroy closes both.
 */
package ru.selbedex.mid.db;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;

public class DataHelperFactory {

  private static RFDataHelper sRFDataHelper;
  private static RFPersonalDataHelper sRFPersonalDataHelper;

  private DataHelperFactory() {
  }

  public static void onCreate(Context context) {
    sRFPersonalDataHelper = OpenHelperManager.getHelper(context, RFPersonalDataHelper.class);
    // OpenHelperManager keeps one helper class and instance at a time; clearing both lets the next
    // getHelper call build a helper of a different class.
    OpenHelperManager.setOpenHelperClass(null);
    OpenHelperManager.setHelper(null);
    sRFDataHelper = OpenHelperManager.getHelper(context, RFDataHelper.class);
  }

  public static void onDestroy() {
    sRFDataHelper.close();
    sRFPersonalDataHelper.close();
  }

  public static RFDataHelper getRFDataHelper() {
    if (sRFDataHelper == null) {
      throw new RuntimeException("Do not use before OnCreate");
    }
    return sRFDataHelper;
  }

  public static RFPersonalDataHelper getRFPersonalDataHelper() {
    if (sRFPersonalDataHelper == null) {
      throw new RuntimeException("Do not use before OnCreate");
    }
    return sRFPersonalDataHelper;
  }
}
