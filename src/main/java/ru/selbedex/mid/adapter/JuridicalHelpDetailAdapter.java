/*
 * Shows legal-help institutions as cards with name, location, address, hours, text, and lists of
 * phones and emails that are built on each bind. Phones arrive as a JSON array of department
 * groups and emails as a comma-separated string. Each entry becomes an inflated child view added
 * to the card's container. Each phone row has a call button that the user drags to the right;
 * reaching the edge asks for the call permission and places the call. Cards reuse convertView
 * through a holder, so the containers are emptied before new children go in.
 */
package ru.selbedex.mid.adapter;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.github.florent37.runtimepermission.RuntimePermission;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.selbedex.mid.R;
import ru.selbedex.mid.db.model.InstitutionLegal;
import ru.selbedex.mid.helper.ToastHelper;
import ru.selbedex.mid.utils.Utility;

public class JuridicalHelpDetailAdapter extends BaseAdapter {
    /**
     * Used for resources, permission requests and starting activities. The permission request
     * casts it to AppCompatActivity, so it must be one for calls to work.
     */
    private Context mContext;
    private LayoutInflater mInflater;
    private List<InstitutionLegal> mInstitutionLegalList;
    private static final String DEPARTMENT_DEFAULT_NAME = "default";
    private static final String DEPARTMENT_NAME = "name";
    private static final String ARRAY_OF_NUMBERS = "values";
    /**
     * Makes one drag gesture ask for permission and place the call only once. It is set to false
     * on touch down and is shared by every phone button of the adapter.
     */
    private Boolean mCallRequested;

    public JuridicalHelpDetailAdapter(Context context, List<InstitutionLegal> institutionLegalList) {
        this.mContext = context;
        this.mInstitutionLegalList = institutionLegalList;
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mInstitutionLegalList.size();
    }

    @Override
    public InstitutionLegal getItem(int position) {
        return mInstitutionLegalList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the institution's own id rather than its position.
        return getItem(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        InstitutionLegal institutionLegal = getItem(position);
        JuridicalHelpHolder holder;
        // On a card's first use its views are looked up once and stored in a holder as the tag.
        // Recycled cards read the holder back instead of searching again.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.view_juridical_help_institution_item, parent, false);
            holder = new JuridicalHelpHolder();
            holder.name = convertView.findViewById(R.id.jh_name);
            holder.location = convertView.findViewById(R.id.jh_location);
            holder.address = convertView.findViewById(R.id.jh_address);
            holder.working_hours = convertView.findViewById(R.id.jh_working_hours);
            holder.text = convertView.findViewById(R.id.jh_text);
            holder.title_phones = convertView.findViewById(R.id.jh_title_phones);
            holder.title_emails = convertView.findViewById(R.id.jh_title_emails);
            holder.phonesLL = convertView.findViewById(R.id.jh_phones_LL);
            holder.emailsLL = convertView.findViewById(R.id.jh_email_LL);
            convertView.setTag(holder);
        }
        else {
            holder = (JuridicalHelpHolder) convertView.getTag();
        }

        holder.name.setText(institutionLegal.getName());
        holder.location.setText(institutionLegal.getLocation());
        holder.address.setText(institutionLegal.getAddress());
        holder.working_hours.setText(institutionLegal.getWorkingHours());
        holder.text.setText(institutionLegal.getText());
        if (TextUtils.isEmpty(institutionLegal.getPhones())) {
            holder.phonesLL.setVisibility(View.GONE);
            holder.title_phones.setVisibility(View.GONE);
        } else {
            holder.phonesLL.setVisibility(View.VISIBLE);
            holder.title_phones.setVisibility(View.VISIBLE);
        }
        // A recycled card still holds the previous institution's phone rows, so they are removed
        // before the new ones are added.
        holder.phonesLL.removeAllViewsInLayout();
        // An empty phones string is not valid JSON. Parsing then throws, the exception is printed,
        // and the hidden section stays empty.
        try {
            JSONArray jsonOfPhones = new JSONArray(institutionLegal.getPhones());
            addPhonesToView(jsonOfPhones, holder);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (TextUtils.isEmpty(institutionLegal.getEmails())){
            holder.title_emails.setVisibility(View.GONE);
            holder.emailsLL.setVisibility(View.GONE);
        } else {
            holder.title_emails.setVisibility(View.VISIBLE);
            holder.emailsLL.setVisibility(View.VISIBLE);
            // Old email views are cleared only when the section is shown. When it is hidden, they
            // stay inside the gone container.
            holder.emailsLL.removeAllViewsInLayout();
            addEmailsToView(TextUtils.split(institutionLegal.getEmails(), ","), holder.emailsLL);
        }
        return convertView;
    }

    /**
     * Each array entry is one department, as {"name": ..., "values": [...]}. A name other than
     * "default" adds a heading, and each value adds a phone row. For example,
     * [{"name":"default","values":["1","2"]}] gives two phone rows and no heading. A JSONException
     * stops the loop, and rows already added stay in place.
     */
    private void addPhonesToView(JSONArray pJSONArray, JuridicalHelpHolder holder) {
        if (pJSONArray != null && pJSONArray.length() > 0) {
            try {
                for (int i = 0; i < pJSONArray.length(); i++) {
                    JSONObject objectInArray = (JSONObject) pJSONArray.get(i);
                    if (objectInArray.has(DEPARTMENT_NAME) && !objectInArray.getString(DEPARTMENT_NAME).equals(DEPARTMENT_DEFAULT_NAME)){
                        TextView textViewWithDepartment = (TextView)mInflater.inflate(R.layout.phone_tv, null);
                        textViewWithDepartment.setText(objectInArray.getString(DEPARTMENT_NAME));
                        holder.phonesLL.addView(textViewWithDepartment);
                    }
                    if (objectInArray.has(ARRAY_OF_NUMBERS) && objectInArray.getJSONArray(ARRAY_OF_NUMBERS).length() > 0) {
                        for (int j = 0; j < objectInArray.getJSONArray(ARRAY_OF_NUMBERS).length(); j++) {
                            // Each value is turned into text with toString, so numeric JSON values
                            // work as well as strings.
                            String phoneNumber = objectInArray.getJSONArray(ARRAY_OF_NUMBERS).get(j).toString();
                            addPhoneToView(holder.phonesLL, phoneNumber);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void addPhoneToView(LinearLayout pRootLayout, String pPhoneNumber) {
        final FrameLayout rootFrameLayout = (FrameLayout)mInflater.inflate(R.layout.phone_fl, null);
        TextView phoneTextView = rootFrameLayout.findViewById(R.id.phone);
        phoneTextView.setText(pPhoneNumber);
        rootFrameLayout.setPadding(5,5,5,5);
        pRootLayout.addView(rootFrameLayout);
        final ImageButton imageButtonCall = rootFrameLayout.findViewById(R.id.imageButton);
        // The call button works as a slider. Touch down locks out the list's scrolling, moves drag
        // the button by changing its left margin, and touch up puts it back. Every event is
        // consumed.
        imageButtonCall.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, final MotionEvent event) {
                double parentWidth;
                float density = mContext.getResources().getDisplayMetrics().density;
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN: {
                        // The fourth ancestor must be a LinearLayout. Asking it and its parents
                        // not to intercept stops a scrolling list from taking the drag away from
                        // the button.
                        LinearLayout linearLayout  = (LinearLayout)view.getParent().getParent().getParent().getParent();
                        linearLayout.requestDisallowInterceptTouchEvent(true);
                        mCallRequested = false;
                        break;
                    }

                    case MotionEvent.ACTION_MOVE:
                        View viewParent = ((View) view.getParent());
                        // The finger's screen X is compared with the parent's width. The edge
                        // therefore counts as reached once the finger is at or past that many
                        // pixels from the screen's left.
                        parentWidth = viewParent.getWidth();
                        // dragging the button to the right edge places the call
                        if (event.getRawX() >= parentWidth) {
                            // Move events keep arriving while the finger stays at the edge.
                            // Without this check, each one would start another permission request.
                            if (!mCallRequested) {
                                RuntimePermission
                                        .askPermission((AppCompatActivity) mContext)
                                        .request(Manifest.permission.CALL_PHONE)
                                        .onAccepted(result -> {
                                            Intent intent = new Intent(Intent.ACTION_CALL);
                                            intent.setData(Uri.parse("tel:" + pPhoneNumber));
                                            // The permission is checked again before ACTION_CALL,
                                            // which needs it. Any exception from starting the call
                                            // shows the no-SIM message.
                                            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                                                try {
                                                    mContext.startActivity(intent);
                                                } catch (Exception e) {
                                                    ToastHelper.showToast(mContext.getString(R.string.error_no_sim));
                                                }

                                            }
                                        })
                                        .onDenied(result -> ToastHelper.showToast(mContext.getString(R.string.permission_phone), Toast.LENGTH_LONG))
                                        .onForeverDenied(result -> {
                                            // A permanent denial can only be undone in system
                                            // settings, so the app's settings screen opens after
                                            // the message.
                                            ToastHelper.showToast(mContext.getString(R.string.permission_phone_settings), Toast.LENGTH_LONG);
                                            Utility.showAppSettings(mContext);
                                        })
                                        .ask();
                                mCallRequested = true;
                            }
                        } else if ((event.getRawX() - view.getWidth()) <= 0) {
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(view.getWidth(), view.getHeight());
                            params.setMargins((int) density, (int) density, (int) density, 0);
                            view.setLayoutParams(params);
                        } else {
                            // Otherwise the left margin is the finger's X minus the button width,
                            // so the button's right edge follows the finger. For example, a 100 px
                            // button at X 250 gets a 150 px margin.
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(view.getWidth(), view.getHeight());
                            params.setMargins((int)event.getRawX() - view.getWidth(), (int) density, (int) density, 0);
                            view.setLayoutParams(params);
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        // Lifting the finger puts the button back at rest. Any call was already
                        // requested during the move.
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(view.getWidth(), view.getHeight());
                        params.setMargins((int) density, (int) density, (int) density, 0);
                        view.setLayoutParams(params);
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Pieces are trimmed and blank ones skipped, so "one, ,two" adds two email views.
     */
    private void addEmailsToView(String[] pStringArray, LinearLayout pRootLayout){
        if (pStringArray != null && pStringArray.length != 0) {
            for (String item : pStringArray) {
                item = item.trim();
                if (!item.isEmpty() ) {
                    addEmailToView(pRootLayout, item);
                }
            }
        }
    }

    private void addEmailToView(LinearLayout pRootLayout, String pEmail) {
        final FrameLayout rootFL = (FrameLayout) mInflater.inflate(R.layout.view_email, null);
        final TextView tvEmail = rootFL.findViewById(R.id.email);
        tvEmail.setText(pEmail);
        tvEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap opens a chooser of apps that handle a mailto: address built from the shown
                // text.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", tvEmail.getText().toString(), null));
                mContext.startActivity(Intent.createChooser(emailIntent, "Отправить email..."));
            }
        });
        // Underlined to show that the text can be tapped.
        tvEmail.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        pRootLayout.addView(rootFL);
    }

    /**
     * Holds a card's looked-up views so recycled cards skip findViewById.
     */
    private static class JuridicalHelpHolder {
        TextView name;
        TextView location;
        TextView address;
        TextView working_hours;
        TextView text;
        TextView title_phones;
        TextView title_emails;
        LinearLayout phonesLL;
        LinearLayout emailsLL;
    }
}
