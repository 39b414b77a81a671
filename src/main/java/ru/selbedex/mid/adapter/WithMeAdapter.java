/*
 * Lists companions by last and first name in a ListView. Tapping a row opens WithMeActivity for a
 * result with request code 4. The intent carries the companion's fields, its position and the
 * whole list. The delete button asks for confirmation, then removes the companion from the shared
 * list, refreshes, and resizes the ListView to its new row count.
 */
package ru.selbedex.mid.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.selbedex.mid.R;
import ru.selbedex.mid.db.model.route.WithMe;
import ru.selbedex.mid.ui.registration.WithMeActivity;
import ru.selbedex.mid.ui.route.NewRoutesActivity;

public class WithMeAdapter extends BaseAdapter {
    private List<WithMe> withMe;

    Context context;
    LayoutInflater lInflater;

    public WithMeAdapter(Context context, List<WithMe> withMe) {
        this.withMe = withMe;
        this.context = context;
        lInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // A null list gives zero rows.
        return withMe == null ? 0 : withMe.size();
    }

    @Override
    public WithMe getItem(int position) {
        return withMe.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        final WithMe item = getItem(position);

        // A new row is inflated on every call and convertView is ignored, so listeners never leak
        // between companions.
        View view = lInflater.inflate(R.layout.with_me_item, parent, false);

        ((TextView) view.findViewById(R.id.text1)).setText(item.getLastName() + " " + item.getFirstName());
        View itemToClick = view.findViewById(R.id.item);
        itemToClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // context must be an Activity, because the click casts it to call
                // startActivityForResult.
                Intent intent = new Intent(WithMeAdapter.this.context, WithMeActivity.class);
                intent.putExtra("withMeLastname", item.getLastName());
                intent.putExtra("withMeFirstname", item.getFirstName());
                intent.putExtra("withMePatronymic", item.getPatronymic());
                intent.putExtra("withMePassportNumper", item.getPassportNumber());
                intent.putExtra("withMeBirthday", item.getBirthday());
                intent.putExtra("withMePosition", position);
                // The cast needs the list passed in to be an ArrayList, or a ClassCastException is
                // thrown at tap time.
                intent.putExtra("withMeArray", (ArrayList<WithMe>) withMe);
                ((Activity) context).startActivityForResult(intent, 4);
            }
        });

        View btnToDelete = view.findViewById(R.id.button_delete_with_me);

        btnToDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(WithMeAdapter.this.context)
                        .setTitle(WithMeAdapter.this.context.getString(R.string.companion_deletion))
                        .setMessage(WithMeAdapter.this.context.getString(R.string.companion_deletion_message))
                        .setPositiveButton(WithMeAdapter.this.context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // remove(Object) drops the first element equal to item. The height
                                // is then recomputed for one row fewer, which requires parent to
                                // be a ListView.
                                withMe.remove(item);
                                WithMeAdapter.this.notifyDataSetChanged();
                                NewRoutesActivity.setListViewHeightBasedOnChildren((ListView) parent, 0);
                            }
                        }).setNegativeButton(WithMeAdapter.this.context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).show();
            }
        });
        return view;
    }
}
