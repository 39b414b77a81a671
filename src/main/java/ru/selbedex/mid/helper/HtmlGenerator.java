/*
 * Assembles HTML page strings by concatenation and builds a native video gallery. Each page
 * inlines CSS that stretches images to full width, and rawHtml, title and date are spliced in as
 * markup. For every Link, a page gets an img tag pointing at a local file inside the storage
 * directory for FilePathHelper.FILE_DIR. addVideoGallery instead adds views to a LinearLayout: one
 * thumbnail with a play overlay and a caption per link, each opening VideoActivity on tap.
 */
package ru.selbedex.mid.helper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import ru.selbedex.mid.MyApp;
import ru.selbedex.mid.R;
import ru.selbedex.mid.db.model.Link;
import ru.selbedex.mid.extentions.ImageView3x2Ratio;
import ru.selbedex.mid.ui.BaseActivity;
import ru.selbedex.mid.ui.VideoActivity;

public class HtmlGenerator {

    /**
     * Only static methods; the class is not instantiable.
     */
    private HtmlGenerator(){}
    public static String generate(Context context, String rawHtml, List<Link> links){
        String html = "<html>\n" +
                "<head>\n" +
                "<style type=\"text/css\">\n" +
                "img {display: block;margin: 10px 0px 10px 0px; width: 100% ;height: auto;}" +
                "h2 {font-size: 18px}" +
                "</style>\n" +
                "</head>\n" +
                "<body>\n";
        html += rawHtml;
        if(links != null) {
            for (Link link : links) {
                String fileName = link.getLink().replaceAll(".+/", "");
                html += "<img src='" + BaseActivity.getStoragePath(context, FilePathHelper.FILE_DIR) + fileName + "' " +
                        "title='" + link.getName() + "'/>";
            }
        }
        html+= "</body>\n" +
                "</html>";
        return html;
    }

    public static String generateForNews(Context context, String rawHtml, String title, String img, String date,  List<Link> links){
        String html = "<html><head>\n" +
                "<style type=\"text/css\">\n" +
                "img {display: block;margin: 10px 0px 10px 0px; width: 100% ;height: auto;}" +
                "</style>\n" +
                "</head>\n" +
                "<body background='#f9fdff'>"
                + "<h3>" + title + "</h3>"
                +"<p  style='font-size:12pt'>" + date +"</p>";
        // The header image is emitted only for a non-null, non-empty URL, between the date and the
        // body text.
        if (img != null && !img.isEmpty()) {
            html += "<div style='padding-bottom:10px;'><img src='" + img + "'/></div>";
        }
        html += "<div>" + rawHtml + "</div>";
        // Local link images follow the body, as in generate.
        if(links != null) {
            for (Link link : links) {
                String fileName = link.getLink().replaceAll(".+/", "");
                html += "<img src='" + BaseActivity.getStoragePath(context, FilePathHelper.FILE_DIR) + fileName + "' " +
                        "title='" + link.getName() + "'/>";
            }
        }
        html+= "</body>\n" +
                "</html>";
        return html;
    }

    /**
     * Notification variant: title, date and body only, with no header image and no link images.
     */
    public static String generateForNewsNotification(String rawHtml, String title,  String date){
        String html = "<html><head>\n" +
                "<style type=\"text/css\">\n" +
                "img {display: block;margin: 10px 0px 10px 0px; width: 100% ;height: auto;}" +
                "</style>\n" +
                "</head>\n" +
                "<body background='#f9fdff'>"
                + "<h3>" + title + "</h3>"
                +"<p  style='font-size:12pt'>" + date +"</p><div>" + rawHtml + "</div>";
        return html + "</body>" + "</html>";
    }

     /**
      * Null links adds nothing. Views are appended in link order: the framed thumbnail first, then
      * its caption below.
      */
     public static void addVideoGallery(final Context context, List<Link> links, LinearLayout gallery){
        if(links == null)
            return;

            for(final Link link : links) {
                TextView name = new TextView(context);

                name.setText(link.getName());
                name.setTextColor(Color.BLACK);

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                // getDimension returns float pixels, which are truncated to int for the margins.
                layoutParams.setMargins((int) context.getResources().getDimension(R.dimen.small_margin), 0,
                        (int) context.getResources().getDimension(R.dimen.small_margin), 20);
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL;

                name.setLayoutParams(layoutParams);

                RelativeLayout relativeLayout = new RelativeLayout(context);
                relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT));

                // The window background color fills any area the FIT_CENTER image leaves empty.
                ImageView3x2Ratio frameImage = new ImageView3x2Ratio(context);
                frameImage.setBackgroundColor(context.getResources().getColor(R.color.window_background));
                frameImage.setScaleType(ImageView.ScaleType.FIT_CENTER);

                ImageView icPlay = new ImageView(context);
                icPlay.setBackgroundResource(R.drawable.ic_play);
                // The play icon is sized from R.dimen.ic_size and centered in the RelativeLayout.
                RelativeLayout.LayoutParams playParams = new RelativeLayout.LayoutParams(
                        (int)MyApp.getAppContext().getResources().getDimension(R.dimen.ic_size),
                        (int)MyApp.getAppContext().getResources().getDimension(R.dimen.ic_size));
                playParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                icPlay.setLayoutParams(playParams);

                FileDownloader.loadImageAndSet(frameImage, link.getImage());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                params.setMargins((int) context.getResources().getDimension(R.dimen.small_margin), 10,
                        (int) context.getResources().getDimension(R.dimen.small_margin), 5);
                params.gravity = Gravity.CENTER_HORIZONTAL;

                frameImage.setLayoutParams(params);
                // The thumbnail is added before the icon, so the play icon draws on top of it.
                relativeLayout.addView(frameImage);
                relativeLayout.addView(icPlay);
                gallery.addView(relativeLayout);
                gallery.addView(name);
                frameImage.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Without a connection, only a toast is shown.
                                // FLAG_ACTIVITY_NEW_TASK is required when context is not an
                                // Activity, and the link string is passed under
                                // "EXTRAS_VIDEO_LINK".
                                if(NetworkHelper.isConnected(context)) {
                                    Intent intent = new Intent(context, VideoActivity.class);
                                    intent.putExtra("EXTRAS_VIDEO_LINK", link.getLink());
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(intent);
                                } else {
                                    ToastHelper.showToast(R.string.check_connection);
                                }
                            }}
                );
            }
     }

}
