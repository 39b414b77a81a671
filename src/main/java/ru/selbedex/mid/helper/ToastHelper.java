/*
 * Shows brief toast messages with the application context from MyApp, so callers need no Context
 * of their own. The overloads take either a string resource id or literal text, and use either
 * Toast.LENGTH_SHORT or a duration the caller passes.
 */
package ru.selbedex.mid.helper;

import android.content.Context;
import android.widget.Toast;

import ru.selbedex.mid.MyApp;

public class ToastHelper {

    public static void showToast(int resId) {
        Context context = MyApp.getAppContext();
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }
    public static void showToast(String msg) {
        Context context = MyApp.getAppContext();
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(String msg, int duration) {
        Context context = MyApp.getAppContext();
        Toast.makeText(context, msg, duration).show();
    }

    public static void showToast(int resId, int duration) {
        Context context = MyApp.getAppContext();
        Toast.makeText(context, resId, duration).show();
    }

}
