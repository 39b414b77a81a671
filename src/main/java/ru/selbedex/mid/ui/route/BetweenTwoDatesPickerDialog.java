/*
 * Shows a calendar dialog for picking a date range from now up to one year ahead, and reports the
 * chosen range to the hosting activity. onAttach stores the activity as the listener.
 * onCreateDialog builds the calendar, whose tap handler fills mDateStart and mDateEnd in turn. The
 * OK button calls updateDates, which puts the two days in order and hands them to the listener.
 */
package ru.selbedex.mid.ui.route;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;

import java.util.Calendar;
import java.util.Date;

import ru.selbedex.mid.R;

public class BetweenTwoDatesPickerDialog extends DialogFragment {

    /**
     * The hosting activity implements this. It receives the start no later than the end, or the
     * same day twice when only one day was picked.
     */
    public interface NoticeDialogListener {
        public void onDialogPositiveClick(CalendarDay dateStart, CalendarDay dateEnd);
    }

    private NoticeDialogListener mListener;
    /**
     * Both fields stay null until the user taps days; the first tap fills mDateStart.
     */
    private CalendarDay mDateStart;
    private CalendarDay mDateEnd;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        Calendar calendar = Calendar.getInstance();
        // The selectable range runs from the current moment up to this moment plus one calendar
        // year.
        calendar.add(Calendar.YEAR, 1);

        Date maxDate = calendar.getTime();

        final MaterialCalendarView dialogView = (MaterialCalendarView) inflater.inflate(R.layout.dialog_between_two_dates_picker, null);
        dialogView.state().edit().setMinimumDate(new Date()).setMaximumDate(maxDate).commit();
        dialogView.setCurrentDate(new Date());
        // shouldDecorate returns true, so every day gets the same selection drawable.
        dialogView.addDecorator(new DayViewDecorator() {
            @Override
            public boolean shouldDecorate(CalendarDay day) {
                return true;
            }

            @Override
            public void decorate(DayViewFacade facade) {
                facade.setSelectionDrawable(getActivity().getResources().getDrawable(R.drawable.day_selector));
            }
        });

        // The first tap sets the start. The second sets the end and highlights the range between
        // them. A third tap clears everything and starts a new range from the tapped day. The end
        // may fall before the start; updateDates reorders them.
        dialogView.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
                if( mDateStart == null) {
                    mDateStart = date;
                } else if( mDateEnd == null ) {
                    mDateEnd = date;
                    widget.selectRange(mDateStart, mDateEnd);
                } else {
                    widget.clearSelection();
                    mDateStart = date;
                    mDateEnd = null;
                    widget.setDateSelected(date, selected);
                }
            }
        });

        builder.setView(dialogView)

                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Send the positive button event back to the host activity
                        updateDates();
                    }
                })

                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel closes without calling updateDates, so the listener is not called
                        // and the host keeps its previous values.
                        BetweenTwoDatesPickerDialog.this.getDialog().cancel();
                    }
                });

        return builder.create();
    }

    /**
     * Compares the two days by epoch millis and swaps them through fresh CalendarDay copies when
     * the start is later. For example, taps on the 20th and then the 5th reach the listener as 5th
     * to 20th. If no day was tapped, there is no callback.
     */
    public void updateDates() {
        if( mDateStart != null && mDateEnd != null ) {
            if (mDateStart.getCalendar().getTimeInMillis() > mDateEnd.getCalendar().getTimeInMillis()) {
                CalendarDay date = CalendarDay.from(mDateEnd.getCalendar());
                mDateEnd = CalendarDay.from(mDateStart.getCalendar());
                mDateStart = CalendarDay.from(date.getCalendar());
            }
            mListener.onDialogPositiveClick(mDateStart, mDateEnd);
        }

        if( mDateStart == null && mDateEnd != null ) {
            mListener.onDialogPositiveClick(mDateEnd, mDateEnd);
        }

        if( mDateStart != null && mDateEnd == null ) {
            mListener.onDialogPositiveClick(mDateStart, mDateStart);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host activity must implement NoticeDialogListener. Otherwise the cast failure is
            // rethrown with a message naming the activity.
            mListener = (NoticeDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement NoticeDialogListener");
        }
    }
}
