/*
 * Shows one news item as a list cell with its name, its date formatted by Formatter.formateDate
 * and a picture when it has an image address. An AQuery bound to the cell is created once
 * inflation finishes. setNews uses it to load the image into iconView, with the loading bar as its
 * progress view, or hides the image when there is no address.
 */
package ru.selbedex.mid.extentions;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidquery.AQuery;

import ru.selbedex.mid.R;
import ru.selbedex.mid.db.model.news.News;
import ru.selbedex.mid.helper.Formatter;

public class NewsCellLayout extends LinearLayout {

    private TextView label;
    private ProgressBar mLoadingBar;
    private ImageView iconView;
    private Context ctx;
    private News news;
    private TextView dateLabel;
    private AQuery mAq;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            System.out.println("download finished");
            mLoadingBar.setVisibility(View.GONE);
            Bitmap img = news.getIcon(ctx);
            iconView.setBackgroundResource(0);
            iconView.setImageBitmap(img);
        }
    };

    public NewsCellLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        ctx = context;
        init();
    }

    public NewsCellLayout(Context context) {
        super(context);
        ctx = context;
        init();
    }

    private void init() {

    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // AQuery is rooted at this cell so that id(iconView) targets its child; it must exist
        // before setNews runs.
        mAq = new AQuery(this);
        iconView = findViewById(R.id.iconView);
        mLoadingBar = findViewById(R.id.loadingSpinner);
        label = findViewById(R.id.textView1);
        dateLabel = findViewById(R.id.textView);
    }

    public void setNews(News news) {
        this.news = news;

        if (!TextUtils.isEmpty(news.getImageUrl())) {
            iconView.setVisibility(View.VISIBLE);

            AQuery aq = mAq.progress(mLoadingBar).id(iconView);
            // The two flags turn AQuery's memory cache off and its file cache on for this image.
            aq.image(news.getImageUrl(), false, true);
        } else {
            if (mLoadingBar != null) {
                mLoadingBar.setVisibility(View.GONE);
            }
            iconView.setVisibility(View.GONE);
        }

        label.setText(news.getName());
        dateLabel.setText(Formatter.formateDate(news.getDate()));

    }

}
