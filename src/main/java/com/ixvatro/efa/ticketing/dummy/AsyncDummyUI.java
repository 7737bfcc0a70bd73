/*
 * Builds the Android views for the asynchronous dummy ticketing backend: a ticket detail layout
 * with the name, a ruler and a fixed QR code image, a settings category with one nickname field, a
 * shopping cart disclaimer line, and a login dialog. The login dialog drives
 * AsyncDummyMobileTicketing.login and passes its results to the caller's AuthenticatorCallback on
 * the UI thread, with a progress dialog shown in between. The preference key and the category
 * extra both come from the backend's name, which ties these settings to that backend.
 */
package com.ixvatro.efa.ticketing.dummy;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.preference.EditTextPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvatro.common.R;
import com.ixvatro.common.ui.views.MDVPreferenceCategory;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.AuthenticatorCallback;
import com.ixvatro.efa.ticketing.MobileTicketingUI;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;

public class AsyncDummyUI extends MobileTicketingUI {

    /**
     * Backend whose name keys the preferences and whose login the welcome dialog starts.
     */
    AsyncDummyMobileTicketing mobileTicketing;

    public AsyncDummyUI(AsyncDummyMobileTicketing mobileTicketing) {
        this.mobileTicketing = mobileTicketing;
    }

    @Override
    public LinearLayout generateTicketDetailsView(Ticket ticket, Context context, TicketDetailsViewCallback  mCallback) {

        // Primary corporate color, used for both the title text and the ruler.
        int color1 = context.getResources().getColor(R.color.corporate_identity_primary_color);

        // The outer layout fills its parent in both directions.
        LinearLayout.LayoutParams generalParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        // initialize base layout
        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setLayoutParams(generalParams);

        // initialize textView
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        TextView tv = new TextView(context, null, android.R.attr.textAppearanceMedium);
        tv.setLayoutParams(layoutParams);
        // The name is upper-cased with the default locale; a ticket without a name would throw
        // here.
        tv.setText(ticket.getName().toUpperCase());
        tv.setTextColor(color1);
        ll.addView(tv);

        // initialize ruler
        LinearLayout.LayoutParams ruleParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, 2);

        // The margins are given in dp and converted, so the 5 dp gaps scale with screen density
        // while the 2 px bar height does not.
        ruleParams.bottomMargin = UIHelper.convertDpToPixelAsInt(5, context);
        ruleParams.topMargin = UIHelper.convertDpToPixelAsInt(5, context);

        ImageView iv = new ImageView(context);
        iv.setLayoutParams(ruleParams);
        iv.setBackgroundColor(color1);
        ll.addView(iv);

        // init ticketimage ;-)
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, 400);

        // The QR image sits in a fixed 400-pixel-high slot and, with CENTER, is centered without
        // scaling.
        ImageView iv1 = new ImageView(context);
        iv1.setLayoutParams(imageParams);
        iv1.setScaleType(ImageView.ScaleType.CENTER);
        iv1.setImageResource(R.drawable.qrcode);
        ll.addView(iv1);

        // A small black text view at 10 sp is added with no text set.
        TextView tv1 = new TextView(context);
        tv1.setTextSize(10f);
        tv1.setTextColor(Color.BLACK);
        ll.addView(tv1);

        // With UI debugging on, the image and the outer layout get loud background colors that
        // show their bounds.
        if (UIHelper.UI_DEBUGGING_ENABLED) {

            iv1.setBackgroundColor(Color.BLUE);
            ll.setBackgroundColor(Color.YELLOW);
        }

        return ll;
    }

    @Override
    public PreferenceCategory generatePreferenceCatgory(Context context, PreferenceScreen screen) {

        // the manager finds the backend of a category by its extra
        MDVPreferenceCategory category = new MDVPreferenceCategory(context);
        category.setMdvExtra(mobileTicketing.getName());

        // Added to the screen before its children, so the category is already attached to the
        // preference hierarchy when the nickname field is added.
        screen.addPreference(category);
        category.setTitle("AsyncDummyTicketing");

        EditTextPreference pref1 = new EditTextPreference(context);
        // The key joins the backend name with _nickname; e.g. a backend named X stores its value
        // under X_nickname.
        pref1.setKey(mobileTicketing.getName() + "_nickname");
        pref1.setTitle("Nickname:");
        category.addPreference(pref1);

        return category;
    }

    @Override
    public LinearLayout generateShoppingCartDisclaimer(Context applicationContext) {

        // Returns a full-width layout that holds one fixed disclaimer sentence.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        LinearLayout ll = new LinearLayout(applicationContext);
        ll.setLayoutParams(params);

        TextView textView = new TextView(applicationContext);
        textView.setText("Mit Ihrer Bestellung erkennen Sie unsere Allgemeinen Gesch\ufffdftsbedingungen (AGB) an.");
        ll.addView(textView);

        return ll;
    }

    @Override
    public Dialog generateWelcomeView(final Context context, final AuthenticatorCallback callback) {

        // Created here but not shown; tapping Login dismisses it.
        final Dialog dialog = new Dialog(context);
        dialog.setTitle("Authentication required");

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        LinearLayout ll = new LinearLayout(context);
        ll.setLayoutParams(params);
        ll.setPadding(10, 10, 10, 10);
        ll.setBackgroundColor(Color.WHITE);
        ll.setOrientation(LinearLayout.VERTICAL);
        // This 5 px padding replaces the 10 px set a few lines above, so each side ends up with 5
        // px.
        ll.setPadding(5, 5, 5, 5);
        ll.setGravity(Gravity.CENTER);

        //TextView
        params = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        TextView tv = new TextView(context, null, android.R.attr.textAppearanceMedium);
        tv.setLayoutParams(params);
        tv.setText("Before you are able to purchase any tickets, you have to choose a funny name and login first.");
        tv.setTextColor(Color.DKGRAY);
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        ll.addView(tv);

        // Dialog elements
        params = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        // Free-text input with a name hint.
        final EditText phoneNumber = new EditText(context);
        phoneNumber.setLayoutParams(params);
        phoneNumber.setInputType(InputType.TYPE_CLASS_TEXT);
        phoneNumber.setHint("Your name");
        ll.addView(phoneNumber);

        params = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        Button activateButton = new Button(context);
        activateButton.setLayoutParams(params);
        ll.addView(activateButton);
        // Created once here and shown only after the login button is pressed.
        final ProgressDialog dlg = new ProgressDialog(context);
        dlg.setMessage("Logging in, please wait...");

        activateButton.setText("Login");
        activateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The welcome dialog closes before login starts, so after a failed login only the
                // toast and the caller's callback remain.
                dialog.dismiss();

                if (callback != null) {
                    // The caller is notified before the progress dialog appears and before login
                    // is requested.
                    callback.onAuthenticationProcessStarted();
                }

                dlg.show();

                // Both handlers post their work through runOnUiThread, so toasts and dialog
                // changes happen on the UI thread whichever thread the authenticator calls back
                // on; the cast requires context to be an Activity and throws ClassCastException
                // otherwise.
                mobileTicketing.login(new AuthenticatorCallback() {
                    @Override
                    public void onExceptionThrown(final MobileTicketingException e) {
                        ((Activity)context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // On failure the toast appears and the progress dialog closes
                                // before the exception is forwarded.
                                Toast.makeText(context, "Your chosen name isn't funny enough. Try again!", Toast.LENGTH_LONG).show();
                                dlg.dismiss();

                                if (callback != null) {
                                    callback.onExceptionThrown(e);
                                }
                            }
                        });
                    }

                    @Override
                    public void onUserLoggedIn() {
                        ((Activity)context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // On success the caller is notified first, then the toast and the
                                // progress dismissal follow.
                                if (callback != null) {
                                    callback.onUserLoggedIn();
                                }

                                Toast.makeText(context, "You are logged in, now. Have fun!", Toast.LENGTH_LONG).show();
                                dlg.dismiss();
                            }
                        });
                    }
                });
            }
        });

        // The dialog is returned unshown, and the caller decides when to display it.
        dialog.setContentView(ll);
        return dialog;
    }
}
