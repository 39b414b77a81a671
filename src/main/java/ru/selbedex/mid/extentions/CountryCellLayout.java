/*
 * Shows one saved country as a list cell with its name, a flag, a "new" indicator and a delete
 * control. setCountry binds a country and its list position. It shows a cached flag scaled to 50
 * pixels wide, or shows a progress overlay and asks the Downloader service for the flag, and the
 * handler completes the display on reply. Tapping the delete area asks for confirmation, then
 * deletes the country by id. If an adapter was given through setAdapter, it also removes the item
 * at the bound position and refreshes the list.
 */
package ru.selbedex.mid.extentions;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.selbedex.mid.R;
import ru.selbedex.mid.adapter.CountryAdapter;
import ru.selbedex.mid.db.model.country.Country;
import ru.selbedex.mid.db.model.country.CountryInfo;
import ru.selbedex.mid.service.Downloader;

public class CountryCellLayout extends LinearLayout{

	private TextView label;
	private ImageView iconView;
	private ImageView newIcon;
	private Context ctx;
	private RelativeLayout rlDelete;
	private View relativeLayoutWithProgressSpinner;
    private FrameLayout flag_fl;
	private Country country;
	private CountryAdapter adapter;
	private int position;
	
	/**
	 * The reply's contents are not used; the flag is re-read from the currently bound country. The
	 * overlay is hidden and the flag frame shown whether or not a bitmap comes back.
	 */
	private Handler handler = new Handler() {
	    @Override
	    public void handleMessage(Message message) {
            System.out.println("download finished");
	        relativeLayoutWithProgressSpinner.setVisibility(View.GONE);
	        Bitmap img = country.getIcon(ctx);

	        if(img != null) {
	            iconView.setBackgroundResource(0);
	            iconView.setImageBitmap(img);
                final ViewGroup.LayoutParams iconLayoutParams = iconView.getLayoutParams();
                iconLayoutParams.width = 50;
                // Keeps the bitmap's aspect ratio at a fixed width of 50, so a 100x60 flag gets a
                // height of 60 * 50 / 100 = 30. Integer division drops any fraction.
                iconLayoutParams.height = img.getHeight() * 50 / img.getWidth();
                iconView.setLayoutParams(iconLayoutParams);
            }
            flag_fl.setVisibility(View.VISIBLE);
	    }
	};
	
	public CountryCellLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		ctx = context;
		init();
	}
	
	public CountryCellLayout(Context context) {
		super(context);
		ctx = context;
		init();
	}

	private void init() {
		
	}
	
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		iconView = findViewById(R.id.iconView);
        flag_fl = findViewById(R.id.flag_fl);
		
		label = findViewById(R.id.text1);
		relativeLayoutWithProgressSpinner = findViewById(R.id.relativeLayoutWithProgressSpinner);
		newIcon = findViewById(R.id.smsIndicator);
		rlDelete = findViewById(R.id.rlDelete);
	}
	
	/**
	 * position is kept because the delete dialog later looks the item up through the adapter at
	 * that index instead of using item.
	 */
	public void setCountry(final Country item, final int position){
		this.country = item;
		this.position = position;
		
		if (!TextUtils.isEmpty(country.getIconURL())) {
			Bitmap img = country.getIcon(ctx);
			if(img == null){
                relativeLayoutWithProgressSpinner.setVisibility(View.VISIBLE);
				iconView.setImageBitmap(null);
				
				// download the flag; the handler is notified when it is ready
				Intent msgIntent = new Intent(ctx, Downloader.class);
				msgIntent.setData(Uri.parse(country.getIconURL()));
				msgIntent.putExtra("ru.selbedex.mid.Service.EXTRA_MESSENGER", new Messenger(handler));
				ctx.startService(msgIntent);
                System.out.println("download started " + country.getIconURL());
			}
			else {
				iconView.setBackgroundResource(0);
				iconView.setImageBitmap(img);
                final ViewGroup.LayoutParams iconLayoutParams = iconView.getLayoutParams();
                iconLayoutParams.width = 50;
                iconLayoutParams.height = img.getHeight() * 50 / img.getWidth();
                iconView.setLayoutParams(iconLayoutParams);
                flag_fl.setVisibility(View.VISIBLE);
                relativeLayoutWithProgressSpinner.setVisibility(View.GONE);
			}
		}
		else{
            relativeLayoutWithProgressSpinner.setVisibility(View.GONE);
            flag_fl.setVisibility(View.GONE);
		}
		
		label.setText(country.getName());
		if(country.isNew())
			newIcon.setVisibility(View.VISIBLE);
		else
			newIcon.setVisibility(View.GONE);

		// Each bind sets a new listener that replaces the previous one, so a recycled cell acts on
		// its latest country.
		rlDelete.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(ctx)
				.setTitle(ctx.getString(R.string.deletion))
				.setMessage(ctx.getString(R.string.delete_country_info))
				.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.setPositiveButton("Да", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						// The deletion by id runs even when no adapter is set; in that case this
						// click changes only the stored data.
						CountryInfo.delete(country.getId());
						if(adapter !=null){
							// Removes the item at the bound position from both the full and the
							// filtered lists. getItem may return a different country than the
							// bound one if the adapter's contents shifted since binding.
							Country shownCountry= adapter.getItem(position);
							adapter.items.remove(shownCountry);	
							adapter.filteredItems.remove(shownCountry);
							adapter.notifyDataSetChanged();
						
						}
					}
				})
				.show();
			}
		});
		
	}
	
	public void setAdapter(CountryAdapter adapter){
		this.adapter = adapter;
	}
	
}
