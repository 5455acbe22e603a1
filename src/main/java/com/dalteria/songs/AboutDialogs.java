package com.dalteria.songs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

final class AboutDialogs
{

    AboutDialogs()
    {
    }

    /**
     * Returns a dialog that has not been shown; the caller must call show(). The same themed
     * context is used for inflation and for the builder, so the view and the dialog frame share
     * one style.
     */
    static AlertDialog createAboutDialog(Context context)
    {
        // The title resource is a format string whose single argument is the app name.
        String dialogTitle = context.getString(R.string.about_dialog_title, new Object[] {
            context.getString(R.string.app_name)
        });

        ContextThemeWrapper themedContext = new ContextThemeWrapper(context, R.style.AboutDialog);

        // No parent is given here; the builder attaches the view through setView below.
        View view = android.view.View.inflate(themedContext, R.layout.about_dialog, null);

        TextView textview = (TextView)view.findViewById(R.id.app_version);
        // The version text goes through Html.fromHtml, so markup in the resource format is
        // rendered as styling rather than shown as tags.
        if(textview != null)
            textview.setText(Html.fromHtml(context.getString(R.string.about_dialog_app_version, new Object[] {
                getAppVersion(context)
            })));

        textview = (TextView)view.findViewById(R.id.app_developer);
        if(textview != null)
        {
            textview.setText(Html.fromHtml(context.getString(R.string.about_dialog_developed_by, new Object[] {
                "<b>Example Studio</b>"
            })));

            // Visibility is forced on here regardless of how the layout declares it.
            textview.setVisibility(View.VISIBLE);
        }

        textview = (TextView)view.findViewById(R.id.build_version);
        if(textview != null)
            textview.setText(context.getString(R.string.about_dialog_build_version, new Object[] {
                "4.6.2/336"
            }));
        textview = (TextView)view.findViewById(R.id.copyright);
        if(textview != null)
            textview.setText(context.getString(R.string.about_dialog_copyright, new Object[] {
                "2016"
            }));
        // The separator is forced visible. The three branding views and the custom text below are
        // set to GONE, which, unlike INVISIBLE, also frees the space they took.
        View optionalView = view.findViewById(R.id.about_separator);
        if(optionalView != null)
            optionalView.setVisibility(View.VISIBLE);
        optionalView = view.findViewById(R.id.about_andromo);
        if(optionalView != null)
            optionalView.setVisibility(View.GONE);
        optionalView = view.findViewById(R.id.andromo_logo);
        if(optionalView != null)
            optionalView.setVisibility(View.GONE);
        optionalView = view.findViewById(R.id.andromo_banner);
        if(optionalView != null)
            optionalView.setVisibility(View.GONE);
        TextView customTextView = (TextView)view.findViewById(R.id.custom_text);
        if(customTextView != null)
            customTextView.setVisibility(View.GONE);
        AnalyticsHelper.isEnabled();
        // The analytics notice is hidden in every case, whatever the call above returns.
        optionalView = view.findViewById(R.id.analytics_notice);
        if(optionalView != null)
            optionalView.setVisibility(View.GONE);

        // The OK button has a null listener, so pressing it only dismisses the dialog.
        return (new android.app.AlertDialog.Builder(themedContext)).setTitle(dialogTitle).setView(view).setPositiveButton(android.R.string.ok, null).setIcon(R.drawable.ic_launcher_icon).create();
    }

    /**
     * Reads versionName from the installed package info of this app's own package. If the lookup
     * throws NameNotFoundException, the exception is swallowed and the value set before the try is
     * returned.
     */
    private static String getAppVersion(Context context)
    {
        String versionName = "";
        try
        {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).versionName;
        } catch(PackageManager.NameNotFoundException namenotfoundexception) { }
        return versionName;
    }
}
