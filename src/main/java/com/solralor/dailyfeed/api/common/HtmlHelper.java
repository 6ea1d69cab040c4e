package com.solralor.dailyfeed.api.common;

import android.text.Html;
import android.text.Spanned;

public class HtmlHelper {

    /**
     * Created on the first getInstance call; every later call returns this same object.
     */
    private static HtmlHelper instance;

    private HtmlHelper() {

    }

    public static HtmlHelper getInstance() {
        if (instance == null) {
            instance = new HtmlHelper();
        }
        return instance;
    }

    /**
     * This is just wrapping Html.fromHtml({html}).<br>
     *
     * @param html html source to convert
     * @return Spanned built from the html source
     */
    public Spanned fromHtml(String html) {
        return Html.fromHtml(html);
    }
}
