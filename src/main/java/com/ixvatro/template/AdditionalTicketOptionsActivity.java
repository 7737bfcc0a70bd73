/*
 * Shows the options of the ticket the ticketing manager is about to sell as a list and lets the
 * user edit them before the purchase goes on. Clicking a date or time row opens a picker dialog
 * that writes the ticket's valid-from moment. Clicking an origin, destination, zone, user or via
 * row starts a list-picking activity, and onActivityResult writes its answer into both the option
 * and the ticket. After each change updateOKButtonState re-verifies the options, enables the OK
 * button on success and fills an optional footer with fare and tariff text. OK ends with
 * RESULT_OK, while cancel first resets every option and ends with RESULT_CANCELED.
 */
package com.ixvatro.template;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.ixvatro.common.R;
import com.ixvatro.common.ui.views.EllipsizingTextView;
import com.ixvatro.common.util.ActionBarController;
import com.ixvatro.common.util.IGenericProgressListener;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.AdditionalTicketOptionCallback;
import com.ixvatro.efa.ticketing.TicketOption;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AdditionalTicketOptionsActivity extends TicketingBaseActivity implements AdditionalTicketOptionCallback {

    /**
     * Ids for the managed dialogs that showDialog requests and onCreateDialog builds.
     */
    private static final int DIALOG_ID_DATE = 1;
    private static final int DIALOG_ID_TIME = 2;

    public static final String INTENT_KEY_HAS_SHOPPING_CART = "key_shopping_cart";

    /**
     * Request code for the list-picking activity; onActivityResult handles only this code itself
     * and passes others to the base class.
     */
    private static final int ODV_INPUT_ACTIVITY_REQUEST_CODE = 1;

    /**
     * Stays null unless initFooterView ran, so every use below checks it first.
     */
    private View footerView;
    protected boolean selectOrigin;

    private ActionBarController actionBar;
    private TicketOptionsAdapter adapter;
    private Ticket ticket;
    /**
     * Backs the adapter, which reads this field on every call, so replacing it and notifying the
     * adapter is enough to show a new option list.
     */
    private List<TicketOption> ticketOptions = new ArrayList<TicketOption>();
    /**
     * Row whose list picker is open; onActivityResult writes the picked value into it.
     */
    private TicketOption activeTicketOption = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.additional_ticket_options);

        // Fetched once; the dialogs and the result handling all change this same ticket object.
        ticket = ticketingManager.getTicketAboutToPurchase();
        ticketOptions = ticket.getTicketOptions();

        View parent = findViewById(R.id.line_disruption_list_root);
        setActionBar(new ActionBarController(parent, R.id.action_bar_icon, R.id.action_bar_title_text,
                R.id.action_bar_action_container));
        actionBar.setText(actionBar.getText() + " - " + getString(R.string.ticket_purchase));

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(ticket.getName() + " - " + getString(R.string.options));

        Button okButton = (Button) findViewById(R.id.ok_button);

        // getBoolean yields false when the key is absent, which switches the button label to
        // purchase now.
        boolean hasShoppingCart = getIntent().getExtras().getBoolean(INTENT_KEY_HAS_SHOPPING_CART);
        if (!hasShoppingCart) {
            okButton.setText(R.string.purchase_now);
        }

        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        });

        Button cancelButton = (Button) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                setResult(Activity.RESULT_CANCELED);
                // Undoes the choices made on this screen before returning, so the caller sees the
                // options reset.
                for (TicketOption to : ticketOptions) {
                    to.reset();
                }
                finish();
            }
        });

        // The buttons are only hidden; updateOKButtonState still sets the OK button's enabled
        // state.
        if (!ticketingManager.showButtonbarOnAdditionalTicketOptionsActivity()) {
            okButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
        }

        adapter = new TicketOptionsAdapter();

        final ListView listView = (ListView) findViewById(R.id.container);

        // The footer is added before setAdapter, because older Android versions accept list
        // footers only before an adapter is set.
        if (ticketingManager.additionalTicketOptionsFooterViewEnabled(ticket)) {
            initFooterView();

        }
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The footer row's position equals the option count, so passing it to
                // ticketOptions.get would be out of range.
                if (footerView != null && view.equals(footerView)) {
                    // ignore click on listfooter row
                } else {
                    // Option types other than the ones tested here do nothing when clicked.
                    TicketOption ticketOption = ticketOptions.get(position);
                    if (ticketOption.type.equals("validDateFrom")) {
                        showDialog(DIALOG_ID_DATE);
                    } else if (ticketOption.type.equals("time")) {
                        showDialog(DIALOG_ID_TIME);
                    } else if (ticketOption.type.equals("origin")
                            || ticketOption.type.equals("destination")
                            || ticketOption.type.equals("zone")
                            || ticketOption.type.equals("user")
                            || ticketOption.type.equals("via")) {
                        // Remembered so that onActivityResult knows which row the returned value
                        // belongs to.
                        activeTicketOption = ticketOptions.get(position);
                        Intent i = new Intent(getApplicationContext(), AdditionalTicketOptionListDataActivity.class);
                        i.putExtra("com.ixvatro.common.ticketing.AdditionalTicketOptionListDataActivity.TicketOptionIndex",
                                position);
                        i.putExtra("com.ixvatro.common.ticketing.AdditionalTicketOptionListDataActivity.TicketTitle",
                                ticket.getName());
                        i.putExtra("com.ixvatro.common.ticketing.AdditionalTicketOptionListDataActivity.TicketOptionTitleResId",
                                ticketOption.titleResId);
                        // The key is added, with an empty value, only when complex search is on,
                        // so its presence carries the flag.
                        if (activeTicketOption.complexSearchEnabled) {
                            i.putExtra("com.ixvatro.common.ticketing.AdditionalTicketOptionListDataActivity.KeyComplexSearch",
                                    "");
                        }

                        startActivityForResult(i, ODV_INPUT_ACTIVITY_REQUEST_CODE);
                    }
                }
            }

        });
        // Runs a first verification so the OK button and footer match the options as they stand on
        // entry.
        updateOKButtonState();
    }

    protected void initFooterView() {

        footerView = View.inflate(getApplicationContext(), R.layout.additional_ticketoptions_footerview, null);

        final ListView listView = (ListView) findViewById(R.id.container);
        listView.addFooterView(footerView);

        final EllipsizingTextView verificationInfo = (EllipsizingTextView) footerView
                .findViewById(R.id.verificationInfo);
        // The footer text starts collapsed to three lines.
        verificationInfo.setMaxLines(3);

        // toggles between the collapsed (3 lines) and fully expanded text
        verificationInfo.setOnClickListener(new View.OnClickListener() {

            // Each click flips this flag, so the first click lifts the limit to Integer.MAX_VALUE
            // and the next one restores three lines.
            boolean isMax = false;

            public void onClick(View v) {
                isMax = !isMax;
                int i = isMax ? Integer.MAX_VALUE : 3;
                verificationInfo.setMaxLines(i);
            }
        });
    }

    /**
     * With the managed dialog API this runs once per id and the dialog is then reused, so each
     * Calendar below lives on across openings and the picker's initial values come from the moment
     * the dialog was first built.
     */
    @Override
    @Deprecated
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        if (id == DIALOG_ID_DATE) {
            final Calendar cal = Calendar.getInstance();

            DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                    // Starting from the current valid-from keeps its time of day; for example
                    // 14:30 on the 3rd with the 10th picked gives 14:30 on the 10th. With no
                    // valid-from, the calendar keeps its earlier value.
                    Date date = ticket.getValidFrom();
                    if (date != null) {
                        cal.setTimeInMillis(date.getTime());
                    }
                    cal.set(Calendar.YEAR, year);
                    cal.set(Calendar.MONTH, monthOfYear);
                    cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                    ticket.setValidFrom(cal.getTime());
                    // the date is the chosen value of the date option
                    ticket.findTicketOptionByType(TicketOption.TYPE_VALID_DATE_FROM).selectedData = cal.getTime();

                    // Rebinds every row so the date row shows the new value, then re-verifies the
                    // changed ticket.
                    adapter.notifyDataSetInvalidated();
                    updateOKButtonState();
                }
            }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            dialog = datePickerDialog;
            datePickerDialog.setTitle(ticket.getName());
        } else if (id == DIALOG_ID_TIME) {
            final Calendar cal = Calendar.getInstance();

            // setCallBack OnTimeSet
            TimePickerDialog timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    // Mirrors the date path: the date part of valid-from is kept and only hour and
                    // minute change, so the 10th at 14:30 with 08:05 picked becomes the 10th at
                    // 08:05.
                    Date date = ticket.getValidFrom();
                    if (date != null) {
                        cal.setTimeInMillis(date.getTime());
                    }
                    cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    cal.set(Calendar.MINUTE, minute);
                    ticket.setValidFrom(cal.getTime());
                    adapter.notifyDataSetInvalidated();
                    updateOKButtonState();
                }
            }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true);


            dialog = timePickerDialog;
            timePickerDialog.setTitle(ticket.getName());
        } else {
            // Any other id is left to the base class.
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ODV_INPUT_ACTIVITY_REQUEST_CODE) {

            // A cancelled pick skips everything, including the option update and re-verification.
            // Every other code, including RESULT_ERROR and unknown ones, refreshes the options.
            if (resultCode != Activity.RESULT_CANCELED) {
                if (resultCode == Activity.RESULT_OK) {
                    // The picker returns both the chosen text and its index in its list.
                    String result = data.getExtras().getString(
                            "com.ixvatro.common.ticketing.AdditionalTicketOptionListDataActivity.Result");
                    int resultIndex = data.getExtras().getInt(
                            "com.ixvatro.common.ticketing.AdditionalTicketOptionListDataActivity.ResultIndex");
                    if (activeTicketOption.type.equals("origin") || activeTicketOption.type.equals("destination")) {
                        Odv o = new Odv();
                        // With complex search the index selects a full Odv from the option's odvs
                        // list; otherwise a new Odv carries only the chosen name.
                        if (activeTicketOption.complexSearchEnabled) {
                            o = activeTicketOption.odvs.get(resultIndex);
                        } else {
                            o.setName(result);
                        }
                        activeTicketOption.selectedData = o;
                        if (activeTicketOption.type.equals("origin")) {
                            ticket.setOrigin(o);
                        } else {
                            ticket.setDestination(o);
                        }

                    } else if (activeTicketOption.type.equals("via")) {
                        // The returned title is matched against the route titles and the first
                        // match wins; with no match the selection and the ticket's via stay
                        // unchanged.
                        for (TicketOption.TicketOptionViaRoute route : activeTicketOption.routeTitles) {

                            if (route.title.equals(result)) {
                                activeTicketOption.selectedData = route.via;
                                ticket.setVia(route.via);
                                break;
                            }
                        }
                    } else {
                        // Zone and user values are stored as plain strings.
                        activeTicketOption.selectedData = result;
                        // the chosen zone and traveller are the ticket's tariff area and owner
                        if (activeTicketOption.type.equals("zone")) {
                            ticket.setTariffArea(result);
                        } else if (activeTicketOption.type.equals("user")) {
                            ticket.setOwnerType(result);
                        }
                    }
                } else if (resultCode == AdditionalTicketOptionListDataActivity.RESULT_ERROR) {
                    // The error text is shown only when present; the option refresh below still
                    // runs after an error.
                    String error = data.getExtras().getString(
                            "com.ixvatro.common.ticketing.AdditionalTicketOptionListDataActivity.ErrorMessage");
                    if (error != null) {
                        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                    }
                }

                // The manager may change the options after a selection, so the list is reloaded
                // from the ticket and then verified again.
                ticketingManager.updateTicketOptions(ticket);

                ticketOptions = ticket.getTicketOptions();
                adapter.notifyDataSetInvalidated();
                updateOKButtonState();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Asks the manager to verify the ticket; each callback posts its work with runOnUiThread
     * because it touches views.
     */
    protected void updateOKButtonState() {
        ticketingManager.verifyTicketOptions(ticket, new IGenericProgressListener() {
            public void onStarted() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (footerView != null) {
                            // While verification runs, the footer shows a progress indicator in
                            // place of the fare, plus an in-progress text.
                            footerView.findViewById(R.id.progress).setVisibility(View.VISIBLE);
                            footerView.findViewById(R.id.fare).setVisibility(View.GONE);

                            TextView tv = (TextView) footerView.findViewById(R.id.verificationInfo);
                            tv.setText(R.string.dynamic_fare_calculation_ongoing);
                        }
                    }
                });
            }

            // Progress values are ignored; only start and finish change the screen.
            public void onProgress(long value, long max) {
            }

            public void onFinished(final boolean successful, final String error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Button okButton = (Button) findViewById(R.id.ok_button);
                        // OK is enabled exactly when verification succeeded.
                        okButton.setEnabled(successful);
                        if (footerView != null) {
                            footerView.findViewById(R.id.progress).setVisibility(View.GONE);
                            TextView fare = (TextView) footerView.findViewById(R.id.fare);
                            fare.setVisibility(View.VISIBLE);
                            fare.setText(ticket.getFormattedFare());

                            TextView tv = (TextView) footerView.findViewById(R.id.verificationInfo);
                            String details = ticket.getDetails();
                            String tarifInfo = ticket.getTariffInfo();
                            // On success with both texts present the footer shows them on two
                            // lines, and the list scrolls to its last row.
                            if (details != null && tarifInfo != null && successful) {
                                tv.setText(details + "\n" + tarifInfo);

                                final ListView list = (ListView) findViewById(R.id.container);
                                // Posted so the selection is applied after the list has laid out
                                // the new footer content.
                                list.post(new Runnable() {
                                    public void run() {
                                        list.setSelection(list.getCount() - 1);
                                    }
                                });
                            }
                            // On failure the footer shows the error text, or a generic hint when
                            // the error is null or empty.
                            if (!successful) {
                                if (error != null && error.length() != 0) {
                                    tv.setText(error);
                                } else {
                                    tv.setText(R.string.dynamic_fare_calculation_hint);
                                }
                            }
                        }
                    }
                });
            }
        });
    }

    public void setActionBar(ActionBarController actionBar) {
        this.actionBar = actionBar;
    }

    /**
     * Ignores both arguments and opens the ticket details screen, starting it on the UI thread.
     */
    public void onAdditionalTicketOptionClicked(View view, Ticket ticket) {
        runOnUiThread(new Runnable() {
            public void run() {
                Intent i = new Intent(getApplicationContext(), TicketDetailsActivity.class);
                startActivity(i);
            }
        });
    }

    class TicketOptionsAdapter extends BaseAdapter {

        public int getCount() {
            return ticketOptions.size();
        }

        public Object getItem(int position) {
            return ticketOptions.get(position);
        }

        public long getItemId(int position) {
            // Row ids are simply positions.
            return position;
        }

        @SuppressLint("NewApi")
        public View getView(int position, View convertView, ViewGroup parent) {
            TicketOption ticketOption = ticketOptions.get(position);
            View v = convertView;
            // Recycles the row view handed in by the list and inflates a new one only when none is
            // given.
            if (v == null) {
                v = getLayoutInflater().inflate(R.layout.ticket_option_row, parent, false);
            }

            TextView title = (TextView) v.findViewById(R.id.title);
            // Every row is rebound from the current option, so reused views never keep stale text.
            title.setText(getString(ticketOption.titleResId));

            TextView data = (TextView) v.findViewById(R.id.data);
            data.setText(ticketOption.getVisualLine(getApplicationContext()));

            // setAlpha exists only from Honeycomb on; there, rows the manager disables are drawn
            // at half opacity.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                v.setAlpha(isEnabled(position) ? 1f : 0.5f);
            }
            // The option type is stored as the row's tag.
            v.setTag(ticketOption.type);
            return v;
        }

        /**
         * ListView sends no item clicks for disabled rows, so this keeps options the manager
         * rejects from opening a picker.
         */
        public boolean isEnabled(int position) {
            TicketOption to = ticketOptions.get(position);
            return ticketingManager.isTicketOptionEnabled(ticket, to);
        }
    }
}
