/*
 * Lists a user's phone numbers, or one placeholder row with a register button when there are none.
 * setData picks the mode by setting showNoPhoneNumberRegistered. getItemCount and onBindViewHolder
 * both read that flag, so they always agree on what a row holds. Taps on the edit and register
 * buttons go out through AdapterOnClickListener. remove and setAsMain change the stored list in
 * place and notify only the affected rows.
 */
package ru.selbedex.mid.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.selbedex.mid.R;
import ru.selbedex.mid.db.model.Phone;
import ru.selbedex.mid.utils.Utility;

public class PhoneNumberAdapter extends RecyclerView.Adapter<PhoneNumberAdapter.PhoneNumberViewHolder> {

    private List<Phone> phones = new ArrayList<>();

    /**
     * While true, the adapter reports exactly one row and ignores the contents of phones.
     */
    private boolean showNoPhoneNumberRegistered = false;

    private PhoneNumberAdapter.AdapterOnClickListener mAdapterOnClickListener;

    public PhoneNumberAdapter(PhoneNumberAdapter.AdapterOnClickListener adapterOnClickListener) {
        mAdapterOnClickListener = adapterOnClickListener;
    }

    @Override
    public PhoneNumberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_phone_number, parent, false);
        return new PhoneNumberViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PhoneNumberViewHolder holder, int position) {
        if (!showNoPhoneNumberRegistered) {
            holder.setPhone(phones.get(position), position);
        }
        else {
            holder.showNoPhoneNumberRegistered();
        }
    }

    @Override
    public int getItemCount() {
        // For example, setData with an empty list gives 1 placeholder row, and setData with three
        // phones gives 3 rows.
        return showNoPhoneNumberRegistered ? 1 : phones.size();
    }

    public void setData(List<Phone> phones) {
        // Only setData switches the mode. The given list is stored by reference, so remove and
        // setAsMain later change the caller's list too.
        if (phones.size() == 0) showNoPhoneNumberRegistered = true;
        else showNoPhoneNumberRegistered = false;
        this.phones = phones;
        notifyDataSetChanged();
    }

    /**
     * There is no notify here, so the placeholder appears only when the view next rebinds or
     * refreshes.
     */
    public void setNoPhoneNumberRegistered() {
        this.showNoPhoneNumberRegistered = true;
    }

    /**
     * An index of -1, an empty or null list, or an index past the end each return quietly.
     * Removing the last phone does not switch to placeholder mode, so the list becomes empty until
     * setData is called again.
     */
    public void remove(int position) {
        if (position == -1)
            return;

        if (phones == null || phones.isEmpty()) {
            return;
        }

        if (position >= phones.size()) {
            return;
        }

        phones.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Every phone flagged main is cleared and each row is refreshed before pos is marked. This
     * leaves exactly one main phone. pos must be in range, or get() throws after the earlier rows
     * have already changed.
     */
    public void setAsMain(int pos) {
        Phone phone;
        for (int i = 0; i < phones.size(); i++) {
            phone = phones.get(i);
            if (phone.getIsMain()) {
                phone.setIsMain(0);
            }
            notifyItemChanged(i);
        }
        phone = phones.get(pos);
        phone.setIsMain(1);
        notifyItemChanged(pos);
    }

    class PhoneNumberViewHolder extends RecyclerView.ViewHolder {
        private TextView mTvPhoneNumber;
        private TextView mTvPhoneNumberDescription;
        private Button mButtonEditPhone;

        private Context mContext;

        PhoneNumberViewHolder(View view) {
            super(view);
            mContext = view.getContext();
            mTvPhoneNumber = view.findViewById(R.id.tvPhoneNumber);
            mTvPhoneNumberDescription = view.findViewById(R.id.tvPhoneNumberDescription);
            mButtonEditPhone = view.findViewById(R.id.buttonEditPhone);
        }

        /**
         * position is captured in the click closure at bind time, so it is the position the row
         * had when last bound.
         */
        void setPhone(final Phone phone, final int position) {
            mTvPhoneNumber.setText(Utility.getFormattedPhoneNumber(phone.getPhone()));

            // A main phone shows the main label and hides the edit button, so it cannot be edited
            // from this row.
            if (phone.getIsMain()) {
                mTvPhoneNumberDescription.setText(R.string.main_phone_num);
                mTvPhoneNumberDescription.setVisibility(View.VISIBLE);
                mButtonEditPhone.setVisibility(View.GONE);
            } else  {
                mTvPhoneNumberDescription.setVisibility(View.GONE);
                // a recycled holder may have hidden the button for a main phone
                mButtonEditPhone.setVisibility(View.VISIBLE);
                mButtonEditPhone.setText(R.string.edit);
                mButtonEditPhone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mAdapterOnClickListener.showEditDialog(position, phone);
                    }
                });
            }

            // This runs after the main-phone branch, so for an unverified number the not-verified
            // text replaces the main label. The description is also made visible even when the
            // branch above hid it.
            if (phone.getIsVerified()) {
                mTvPhoneNumber.setTextColor(ContextCompat.getColor(mContext, R.color.colorTextPrimary));
                mTvPhoneNumberDescription.setTextColor(ContextCompat.getColor(mContext, R.color.colorTextPrimary));
            } else {
                mTvPhoneNumber.setTextColor(ContextCompat.getColor(mContext, R.color.colorTextSecondary));
                mTvPhoneNumberDescription.setTextColor(ContextCompat.getColor(mContext, R.color.colorTextSecondary));
                mTvPhoneNumberDescription.setVisibility(View.VISIBLE);
                mTvPhoneNumberDescription.setText(R.string.phone_is_not_verified);
            }
        }

        /**
         * The placeholder row shows the not-registered text in red. It reuses the edit button as a
         * register button, whose tap calls startUserRegistrationActivity.
         */
        void showNoPhoneNumberRegistered() {
            mTvPhoneNumber.setText(Html.fromHtml("&#10006; Не зарегистрирован"));
            mTvPhoneNumber.setTextColor(mContext.getResources().getColor(R.color.red));
            mTvPhoneNumberDescription.setVisibility(View.GONE);
            mButtonEditPhone.setVisibility(View.VISIBLE);
            mButtonEditPhone.setText(R.string.register);
            mButtonEditPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mAdapterOnClickListener.startUserRegistrationActivity();
                }
            });
        }
    }

    /**
     * Implemented by the host, which receives edit requests with the phone's bound position, and
     * registration requests from the placeholder row.
     */
    public interface AdapterOnClickListener {
        void showEditDialog(int position, Phone phone);

        void startUserRegistrationActivity();
    }
}
