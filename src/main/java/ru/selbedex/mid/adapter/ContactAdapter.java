/*
 * Shows emergency contacts in a RecyclerView with the name, the phone and yes/no markers for email
 * and SMS. A tap on a row goes to the ItemClick callback. The delete button asks for confirmation;
 * on "Да" the holder shows a progress dialog and calls Service.deleteEmContact with itself as the
 * handler. A reply with error_code 0 removes the contact from local storage and from this
 * adapter's list. Any other code shows error_name, and a connection failure shows the errorConnect
 * string. The progress dialog lives on the adapter, so all holders share one reference.
 */
package ru.selbedex.mid.adapter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.selbedex.mid.R;
import ru.selbedex.mid.db.model.Contact;
import ru.selbedex.mid.service.Service;
import ru.selbedex.mid.service.ServiceHandler;

public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ContactViewHolder> {
    List<Contact> items;
    Context context;
    LayoutInflater lInflater;
    Integer pos;

    private ItemClick<Contact> mItemClick;

    /**
     * Holds the dialog from the latest delete request; any holder's reply dismisses whatever
     * dialog is stored here.
     */
    private ProgressDialog progressDialog;

    public ContactAdapter(Context context, List<Contact> objects, ItemClick<Contact> itemClick) {
        // Keeps the caller's list itself, so removals after a delete also change the caller's
        // list.
        items = objects;
        this.context = context;
        lInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mItemClick = itemClick;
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
    public ContactViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ContactViewHolder(lInflater.inflate(R.layout.contact_adapter, parent, false), mItemClick);
    }

    @Override
    public void onBindViewHolder(@NonNull ContactViewHolder holder, int position) {
        holder.init(getItem(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class ContactViewHolder extends RecyclerView.ViewHolder implements ServiceHandler {
        TextView name;
        TextView phone;
        TextView email;
        TextView sms;

        View delete;
        View itemClick;

        private ItemClick<Contact> mItemClick;

        /**
         * The contact bound most recently; the click and delete listeners read this field when
         * they fire, not when they were set.
         */
        Contact mItem;

        // deletes the contact on the server once the user confirms
        DialogInterface.OnClickListener myClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        progressDialog = ProgressDialog.show(context, "Удаление экстренного контакта", "Идёт обращение к серверу");
                        // Passes this holder as the handler, so the server's reply comes back to
                        // success or failed below.
                        Service.getInstance(context).deleteEmContact(mItem.getApiId(), ContactViewHolder.this);
                        break;
                    default:
                        break;
                }
            }
        };

        public ContactViewHolder(@NonNull View itemView, ItemClick<Contact> itemClick) {
            super(itemView);

            mItemClick = itemClick;

            name = itemView.findViewById(R.id.text_name);
            phone = itemView.findViewById(R.id.text_phone);
            email = itemView.findViewById(R.id.text_email);
            sms = itemView.findViewById(R.id.text_sms);
            delete = itemView.findViewById(R.id.button_delete_contact);
            this.itemClick = itemView.findViewById(R.id.item_click);
        }

        /**
         * Runs on every bind and replaces both click listeners each time.
         */
        public void init(final Contact item) {
            mItem = item;
            itemClick.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mItemClick.onItemClick(mItem);
                }
            });
            name.setText(item.getName());
            phone.setText(item.getPhone());
            if (TextUtils.isEmpty(item.getEmail()))
                email.setText(R.string.no);
            else
                email.setText(R.string.yes);
            // The SMS marker comes from the phone number, since there is no separate SMS field:
            // any non-empty phone shows "yes".
            if (TextUtils.isEmpty(item.getPhone()))
                sms.setText(R.string.no);
            else
                sms.setText(R.string.yes);

            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Удаление");
                    builder.setMessage("Вы уверены, что хотите удалить экстренный контакт?");
                    builder.setIcon(android.R.drawable.ic_dialog_info);

                    builder.setNegativeButton("Нет", myClickListener);
                    builder.setPositiveButton("Да", myClickListener);
                    builder.show();
                }
            });
        }

        @Override
        public void success(Object object) throws JSONException {
            if (progressDialog != null)
                progressDialog.dismiss();

            // Expects the reply as a JSON string; a missing error_code or error_name makes getInt
            // or getString throw JSONException, which is passed on to the caller.
            JSONObject reply = new JSONObject((String) object);
            int status = reply.getInt("error_code");
            if (status != 0)
                initAlertDialog(reply.getString("error_name"));
            else {
                // The contact is deleted from local storage first, then removed from the list, and
                // then every row is redrawn.
                Contact.delete(mItem);
                items.remove(mItem);
                notifyDataSetChanged();
            }
        }

        /**
         * reqType is ignored; both overloads behave the same.
         */
        @Override
        public void success(Object object, Integer reqType) throws JSONException {
            success(object);
        }

        @Override
        public void failed(String err) {
            if (progressDialog != null)
                progressDialog.dismiss();

            initAlertDialog(context.getResources().getString(R.string.errorConnect));
        }

        @Override
        public void failed(String err, Integer reqType) {
            failed(err);
        }

        /**
         * The OK button does nothing beyond the close that AlertDialog does by default.
         */
        protected void initAlertDialog(String error) {
            AlertDialog alertDialog = new AlertDialog.Builder(context)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).create();

            alertDialog.setTitle(context.getResources().getString(R.string.errorTitle));
            alertDialog.setMessage(error);
            alertDialog.show();
        }
    }
}
