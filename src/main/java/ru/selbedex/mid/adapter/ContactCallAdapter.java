/*
 * Shows contacts in a RecyclerView, each with a checkbox whose state is written straight into the
 * contact's selected flag. The list itself therefore carries the selection for whoever reads it
 * afterwards. A tap anywhere on the row is passed on to the checkbox.
 */
package ru.selbedex.mid.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.selbedex.mid.R;
import ru.selbedex.mid.db.model.Contact;

public class ContactCallAdapter extends RecyclerView.Adapter<ContactCallAdapter.ContactCallViewHolder> {
    List<Contact> items;
    Context context;
    LayoutInflater lInflater;

    /**
     * Keeps the caller's list, not a copy, so selection changes made here show up in that list.
     */
    public ContactCallAdapter(Context context, List<Contact> objects) {
        items = objects;
        this.context = context;
        lInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public Contact getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @NonNull
    @Override
    public ContactCallViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ContactCallViewHolder(lInflater.inflate(R.layout.contact_call_adapter, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ContactCallViewHolder holder, int position) {
        holder.init(getItem(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class ContactCallViewHolder extends RecyclerView.ViewHolder {
        CheckBox mCheckBox;
        TextView mTextView;

        public ContactCallViewHolder(@NonNull View itemView) {
            super(itemView);

            mTextView = itemView.findViewById(R.id.text1);
            mCheckBox = itemView.findViewById(R.id.checkBox);
        }

        /**
         * Runs on every bind: the text and checkbox are reset for this contact, and new listeners
         * capture it.
         */
        public void init(final Contact item) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // performClick toggles the box and fires its change listener, just as a direct
                    // tap would.
                    mCheckBox.performClick();
                }
            });
            mTextView.setText(item.getName());
            // The previous listener holds the contact this row showed before; it must not hear this bind.
            mCheckBox.setOnCheckedChangeListener(null);
            mCheckBox.setChecked(item.isSelected());
            mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // A box that is not visible cannot become checked: the check is undone and the
                    // contact's flag is left as it was.
                    if (buttonView.getVisibility() == View.VISIBLE) {
                        item.setSelected(buttonView.isChecked());
                    } else {
                        buttonView.setChecked(false);
                    }
                }
            });
        }
    }
}
