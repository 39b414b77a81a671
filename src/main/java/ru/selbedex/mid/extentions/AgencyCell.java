/*
 * Shows one news agency as a list cell with its name, its text in a second label and an icon. Once
 * inflation finishes, the child views are looked up, and setAgency then binds an agency. It shows
 * a cached icon at once, or shows the spinner and starts the Downloader service with a Messenger.
 * On reply, the handler shows the icon of whichever agency is bound at that moment, so a cell
 * rebound before the reply shows the newer agency's icon.
 */
package ru.selbedex.mid.extentions;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.selbedex.mid.R;
import ru.selbedex.mid.db.model.news.Agency;
import ru.selbedex.mid.service.Downloader;

public class AgencyCell extends LinearLayout{

	private TextView label;
	private ImageView iconView;
	private Context ctx;
	private ProgressBar spinner;
	private Agency agency;
	private TextView dateLabel;
	
	/**
	 * Built with the no-argument constructor, so it runs on the looper of the thread that creates
	 * the cell. The message contents are ignored; only the current agency field is read.
	 */
	private Handler handler = new Handler() {
	    @Override
	    public void handleMessage(Message message) {
            spinner.setVisibility(View.GONE);
            Bitmap img = agency.getIcon();
            iconView.setBackgroundResource(0);
            iconView.setImageBitmap(img);
	    }
	};
	
	public AgencyCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		ctx = context;
		init();
	}
	
	public AgencyCell(Context context) {
		super(context);
		ctx = context;
		init();
	}

	private void init() {
		
	}
	
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// setAgency uses all four of these views, so it must be called only after the cell is
		// inflated from a layout holding these ids.
		iconView = findViewById(R.id.iconView);
		label = findViewById(R.id.textView1);
		spinner = findViewById(R.id.loadingSpinner);
		dateLabel = findViewById(R.id.textView);
	}
	
	public void setAgency(Agency agency){
		this.agency = agency;
		
		if (!TextUtils.isEmpty(this.agency.getImage())) {
			iconView.setVisibility(View.VISIBLE);
			Bitmap img = this.agency.getIcon();
			
			if(img == null){
				spinner.setVisibility(View.VISIBLE);
				iconView.setImageBitmap(null);
				
				// download the icon; the handler is notified when it is ready
				Intent msgIntent = new Intent(ctx, Downloader.class);
				msgIntent.setData(Uri.parse(this.agency.getImage()));
				msgIntent.putExtra("ru.selbedex.mid.Service.EXTRA_MESSENGER", new Messenger(handler));
				ctx.startService(msgIntent);
			}
			else {
				iconView.setBackgroundResource(0);
                spinner.setVisibility(View.GONE);
				iconView.setImageBitmap(img);
			}
		}
		else {
            spinner.setVisibility(View.GONE);
			iconView.setVisibility(View.GONE);
			// Without an icon, the label gets new RelativeLayout params that fill the width, with
			// 5-pixel margins on each side.
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.setMargins(5, 5, 5, 5);
			label.setLayoutParams(lp);
		}
		
		label.setText(this.agency.getName());
		dateLabel.setText(agency.getText());
	}
	
}
