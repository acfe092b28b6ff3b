/*
 * Shows the bundled HTML user guide in a WebView. It picks a help folder from the locale language,
 * and uses the English guide when that folder is not among the top-level assets.
 */
package com.dallatia.rxcam.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import com.dallatia.rxcam.R;
import com.dallatia.rxcam.customwidget.HeadLayout;
import com.dallatia.rxcam.util.AppUtil;

import java.io.IOException;

public class AboutActivity extends AppBaseActivity
{
    WebView         aboutDescView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or the window feature request fails.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.about);

        HeadLayout headLayout = (HeadLayout) findViewById(R.id.about_head);
        headLayout.setTitle(R.string.undo, R.string.menu_help_title, 0);
        // The header's undo area closes the screen.
        headLayout.undo_layout.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                AboutActivity.this.finish();
            }
        });
        aboutDescView = (WebView) findViewById(R.id.aboutdesc);
        String defaultPage = "file:///android_asset/help-en/userguide.html";
        // Compared as language-region tags; a tag not listed, such as fr-FR, keeps the English
        // page.
        String language = AppUtil.getLocaleLanguage();
        if (language.equals("de-DE"))
        {
            defaultPage = "file:///android_asset/help-de/userguide.html";
        }
        else if (language.equals("el-GR"))
        {
            defaultPage = "file:///android_asset/help-greek/userguide.html";
        }
        else if (language.equals("it-IT"))
        {
            defaultPage = "file:///android_asset/help-it/userguide.html";
        }
        else if (language.equals("zh-CN") || language.equals("zh-TW"))
        {
            defaultPage = "file:///android_asset/help-cn/userguide.html";
        }

        // fall back to the English guide if the localized help folder is missing from the assets
        boolean assetsExist = false;
        try
        {
            // Lists the top-level asset entries; an entry counts as found when the page URL
            // contains its name, so help-de matches the German URL, while userguide.html itself is
            // never checked.
            String[] assets = getAssets().list("");
            for (int i = 0; i < assets.length; i++)
            {
                if (defaultPage.contains(assets[i]))
                {
                    assetsExist = true;
                    break;
                }
            }
        }
        catch (IOException e)
        {
            // A failed listing is treated as missing, which sends the view to the English page.
            assetsExist = false;
        }

        if (!assetsExist)
        {
            defaultPage = "file:///android_asset/help-en/userguide.html";
        }

        aboutDescView.loadUrl(defaultPage);
    }

    /**
     * Only passes the change to the superclass.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }
}
