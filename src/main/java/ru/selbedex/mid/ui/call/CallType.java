/*
 * Lists two kinds of call: an emergency call and a call back.
 */
package ru.selbedex.mid.ui.call;

public enum CallType {
    CallEmergency, CallBack
}
