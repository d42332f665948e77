package com.brilezo.guitarinstrumental.audio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

// アプリ情報ダイアログを生成する
final class AboutDialogFactory {
    static AlertDialog createDialog(Context context) {
        String title = context.getString(R.string.about_dialog_title, context.getString(R.string.app_name));
        // The themed wrapper is used both to inflate the layout and to create the dialog builder,
        // so the view and the dialog share the AboutDialog style.
        ContextThemeWrapper themed = new ContextThemeWrapper(context, R.style.AboutDialog);
        View dialogView = View.inflate(themed, R.layout.about_dialog, null);

        TextView versionView = (TextView) dialogView.findViewById(R.id.app_version);
        if (versionView != null) {
            // This is an empty string when the package can't be found.
            String versionName = getVersionName(context);
            // Html.fromHtml lets the version string resource carry markup.
            versionView.setText(Html.fromHtml(context.getString(R.string.about_dialog_app_version, versionName)));
        }

        TextView developerView = (TextView) dialogView.findViewById(R.id.app_developer);
        if (developerView != null) {
            // The developer name is wrapped in bold tags, which Html.fromHtml renders, and the
            // view is made visible.
            developerView.setText(Html.fromHtml(context.getString(R.string.about_dialog_developed_by, "<b>Example Developer</b>")));
            developerView.setVisibility(View.VISIBLE);
        }

        TextView buildView = (TextView) dialogView.findViewById(R.id.build_version);
        if (buildView != null) {
            buildView.setText(context.getString(R.string.about_dialog_build_version, "4.6.2/336"));
        }

        TextView copyrightView = (TextView) dialogView.findViewById(R.id.copyright);
        if (copyrightView != null) {
            copyrightView.setText(context.getString(R.string.about_dialog_copyright, "2016"));
        }

        View separator = dialogView.findViewById(R.id.about_separator);
        if (separator != null) {
            separator.setVisibility(View.VISIBLE);
        }

        // These views are always hidden, as are the custom text and the analytics notice below.
        View andromo = dialogView.findViewById(R.id.about_andromo);
        if (andromo != null) {
            andromo.setVisibility(View.GONE);
        }

        View andromoLogo = dialogView.findViewById(R.id.andromo_logo);
        if (andromoLogo != null) {
            andromoLogo.setVisibility(View.GONE);
        }

        View andromoBanner = dialogView.findViewById(R.id.andromo_banner);
        if (andromoBanner != null) {
            andromoBanner.setVisibility(View.GONE);
        }

        TextView customText = (TextView) dialogView.findViewById(R.id.custom_text);
        if (customText != null) {
            customText.setVisibility(View.GONE);
        }

        Analytics.isEnabled();
        View notice = dialogView.findViewById(R.id.analytics_notice);
        if (notice != null) {
            notice.setVisibility(View.GONE);
        }

        // The OK button has a null listener, so pressing it only dismisses the dialog; the caller
        // must still call show().
        return new AlertDialog.Builder(themed)
                .setTitle(title)
                .setView(dialogView)
                .setPositiveButton(android.R.string.ok, null)
                .setIcon(R.drawable.ic_launcher_icon)
                .create();
    }

    /**
     * Returns the installed versionName, or an empty string when getPackageInfo throws
     * NameNotFoundException. A null versionName is returned as is.
     */
    private static String getVersionName(Context context) {
        String result = "";
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            result = info.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
            // ignore
        }
        return result;
    }
}
