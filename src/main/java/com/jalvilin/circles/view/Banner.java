/*
 * Banner view that inflates a layout looked up by name in the host app's resources. It routes
 * clicks on the image and its container to the SDK's banner-click call, and clicks on the close
 * button to the SDK's close call. setImage loads a local image file; on success it shows the image
 * and styles the close button from the SDK's style name, and on failure it asks the SDK to close
 * the banner.
 */
package com.jalvilin.circles.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jalvilin.circles.MobileConnect;

public class Banner extends LinearLayout {

    ImageView banner;
    Button close;
    String style;
    MobileConnect mobileConnect;
    Context context;

    public Banner(Context context, MobileConnect mobileConnect) {
        super(context);
        this.mobileConnect = mobileConnect;
        this.context = context;
        init();
    }


    public void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Layout and ids are resolved at runtime with getIdentifier in the host package, so the
        // host app must ship these resources; attachToRoot true adds the inflated views to this
        // LinearLayout.
        inflater.inflate(context.getResources().getIdentifier("banner", "layout", context.getPackageName()),  this, true);

        banner  = (ImageView) findViewById(context.getResources().getIdentifier("imageView1","id",context.getPackageName()));
        close   = (Button) findViewById(context.getResources().getIdentifier("button1","id",context.getPackageName()));
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(context.getResources().getIdentifier("relativeLayout1","id",context.getPackageName()));

        // Both the container and the image report a click, so a tap anywhere except the close
        // button counts.
        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mobileConnect.bannerClick();
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mobileConnect.closeBanner();
            }
        });

        banner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mobileConnect.bannerClick();
            }
        });
    }

    /**
     * Maps seven fixed style names to drawables; any other name leaves the button's background as
     * inflated, and style must not be null because equals is called on it.
     */
    public void setButton(String style) {
        if( style.equals("01_white") ) {
            close.setBackgroundResource(context.getResources().getIdentifier("white_am", "drawable", context.getPackageName()));
        } else if ( style.equals("02_lightBlue") ) {
            close.setBackgroundResource(context.getResources().getIdentifier("lightblue_am", "drawable", context.getPackageName()));
        } else if ( style.equals("03_blue") ) {
            close.setBackgroundResource(context.getResources().getIdentifier("blue_am", "drawable", context.getPackageName()));
        } else if ( style.equals("04_red") ) {
            close.setBackgroundResource(context.getResources().getIdentifier("red_am", "drawable", context.getPackageName()));
        } else if ( style.equals("05_yellow")) {
            close.setBackgroundResource(context.getResources().getIdentifier("yellow_am", "drawable", context.getPackageName()));
        } else if ( style.equals("06_green")) {
            close.setBackgroundResource(context.getResources().getIdentifier("green_am", "drawable", context.getPackageName()));
        } else if ( style.equals("07_black")) {
            close.setBackgroundResource(context.getResources().getIdentifier("black_am", "drawable", context.getPackageName()));
        }
    }

    public void setImage(String image){
        // decodeFile treats the SDK's banner URL as a local file path and returns null if the file
        // is missing or cannot be decoded.
        Bitmap bitmap = BitmapFactory.decodeFile(image);
        if(bitmap == null) {
            // No bitmap is set in this case; the close request goes back to the SDK.
            mobileConnect.closeBanner();
        } else {
            banner.setImageBitmap(bitmap);
            // The button style is applied only after a successful decode.
            setButton(mobileConnect.getBannerStyle());
        }
    }

}
