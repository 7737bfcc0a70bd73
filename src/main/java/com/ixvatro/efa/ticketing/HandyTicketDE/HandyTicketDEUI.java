/*
 * Builds the Android views and dialogs for the HandyTicketDE ticketing provider: a ticket detail
 * panel, a settings category with a login or logout entry, a welcome activation dialog, and a
 * shopping-cart disclaimer that later shows the account balance. Phone number and PIN typed into
 * the dialogs are written to the shared settings object before handyTicketDE.activateMobile or
 * deactivateMobile is called. The callbacks of those calls swap the login and logout preferences
 * in place inside the same category. Activation callbacks are moved to the UI thread through
 * runOnUiThread, so the context passed in must be an Activity.
 */
package com.ixvatro.efa.ticketing.HandyTicketDE;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvatro.common.R;
import com.ixvatro.common.http.HttpListenerHelper;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.ui.views.MDVPreferenceCategory;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.AuthenticatorCallback;
import com.ixvatro.efa.ticketing.HandyTicketDE.requests.AccountBalanceRequest;
import com.ixvatro.efa.ticketing.MobileTicketingUI;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;
import com.ixvatro.efa.ui.views.ticket.TicketingUIHelper;

public class HandyTicketDEUI extends MobileTicketingUI {
	/**
	 * Shared with the requests: the dialogs read the stored MSISDN and PIN from it to prefill
	 * fields and write new values back before activation.
	 */
	HandyTicketDESettings settings = null;
	HandyTicketDE handyTicketDE = null;
	
	public HandyTicketDEUI(HandyTicketDESettings settings, HandyTicketDE handyTicketDE) {
		this.settings = settings;
		this.handyTicketDE = handyTicketDE;
	}
	
	@Override
	public LinearLayout generateTicketDetailsView(final Ticket ticket, final Context context, final TicketDetailsViewCallback callback) {
		context.getResources().getColor(R.color.corporate_identity_primary_color);
		
		// Layout params for root element - setLayoutParams advises the parent layout
		// to lay it out in full width
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT); //MATCH_PARENT
		
	
		LinearLayout retVal = new LinearLayout(context);
		retVal.setOrientation(LinearLayout.VERTICAL);
		retVal.setLayoutParams(params); 

		int padding = (int) context.getResources().getDimension(R.dimen.container_margin);
		
		TicketingUIHelper.addTitleView(retVal, ticket.getName(), false);
		
		View v = TicketingUIHelper.createPurchasedTicketView(context, null, ticket);
		View separator = v.findViewById(R.id.separator);
		separator.setVisibility(View.GONE);
		
		retVal.addView(v);
		
		View title = v.findViewById(R.id.title);
		title.setVisibility(View.GONE);
				
		// This could be a bar code (payload base64 encoded)
		if(ticket.getTicketExtension() != null && ticket.getTicketExtension() instanceof HandyTicketDETicketExtension) {
			HandyTicketDETicketExtension tex = (HandyTicketDETicketExtension) ticket.getTicketExtension();
			if(tex.getBarcode() != null) {
				// The barcode string is base64 of an encoded image; if the bytes are not a
				// decodable image, BitmapFactory returns null and the ImageView stays empty.
				byte[] data =  Base64.decode(tex.getBarcode(), Base64.DEFAULT);
				Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
				ImageView iv = new ImageView(context);
				// The image gets three times the container margin on every side, so a margin of 16
				// px gives 48 px of padding.
				iv.setPadding(padding * 3, padding * 3, padding * 3, padding * 3);
				iv.setImageBitmap(b);
				
				retVal.addView(iv);
				
				if(UIHelper.UI_DEBUGGING_ENABLED) {
					iv.setBackgroundColor(Color.YELLOW);
				}
			}
			
			// or it could be a security feature code
			if(tex.getSecurityFeature() != null) {
				params = UIHelper.generateLLParamsMatchParentWrapContent();
				params.weight = 1;
				TextView tv = new TextView(context);
				tv.setLayoutParams(params);
				tv.setText(tex.getSecurityFeature());
				retVal.addView(tv);
				if(UIHelper.UI_DEBUGGING_ENABLED) {
					tv.setBackgroundColor(Color.GREEN);
				}
			}
		}
		
		
		// Finally add a tariff

		
		TextView tv = new TextView(context);
		tv.setTextColor(Color.WHITE);
		tv.setGravity(Gravity.CENTER_HORIZONTAL);
		// The ARGB colour has an alpha of 0xBE, a partly transparent dark grey behind the white
		// text.
		tv.setBackgroundColor(Color.parseColor("#BE222222"));
		retVal.addView(tv);
		
		// A ticket counts as valid only when validTo is set and lies strictly after the current
		// time; a null validTo is shown as expired.
		if(ticket.getValidTo() != null && ticket.getValidTo().getTime() > System.currentTimeMillis()) {
			// Ticket is still valid
			tv.setText(ticket.getTariffInfo());
		} else {
			// Ticket has expired
			tv.setTypeface(null, Typeface.BOLD);
			tv.setText("Das Ticket ist nicht mehr gueltig!".toUpperCase());
				
			// Both buttons share these params with weight 1, so they split the horizontal row
			// equally.
			params = UIHelper.generateLLParamsMatchParentWrapContent();
			params.weight = 1;
			
			LinearLayout ll = new LinearLayout(context);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			
			Button delete = new Button(context);
			delete.setLayoutParams(params);
			delete.setText(R.string.delete);
			delete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					callback.onTicketDetailsActionDeleteTicket(v, ticket);
				}
			});
			ll.addView(delete);
			
			Button repurchase = new Button(context);
			repurchase.setText(R.string.repurchase_ticket);
			repurchase.setLayoutParams(params);
			repurchase.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					callback.onTicketDetailsActionRepurchaseTicket(v, ticket);
				}
			});
			ll.addView(repurchase);
			
			retVal.addView(ll);
		}
							
		return retVal;
	}

	@Override
	public PreferenceCategory generatePreferenceCatgory(final Context context, PreferenceScreen prefs) {
		// Preference Category
        final MDVPreferenceCategory category = new MDVPreferenceCategory(context);
        category.setMdvExtra(handyTicketDE.getName());
        prefs.addPreference(category);
        category.setTitle(R.string.handy_ticket_de);
        
        
        // Depending ... either generate login or logout button
        Preference button = null;
        if(handyTicketDE.userIsAuthenticated()) {
        	button = generateLogoutButton(category, context);
        } else {
        	button = generateLoginButton(category, context);
        }
        
        category.addPreference(button);
        
        return category;
	}
	
	/**
	 * Tapping the entry opens an AlertDialog asking for phone number and PIN; the positive button
	 * stores them, saves the settings and starts startLoginProcess.
	 */
	private Preference generateLoginButton(final PreferenceCategory category, final Context context) {
		Preference loginButton = new Preference(context);
        // startLoginProcess finds this button by this exact key to remove it after a successful
        // activation, so the two must stay equal.
        loginButton.setKey("HandyTicketDELoginButton");
        loginButton.setTitle(R.string.login);
        loginButton.setSummary(R.string.handy_ticket_prefs_register_summary);
        
        loginButton.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Build the login screen
				LinearLayout layout = new LinearLayout(context);
				layout.setBackgroundColor(Color.WHITE);
				layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.setPadding(10, 10, 10, 10);
				
				// add a TextView
				TextView tv = new TextView(context);
				tv.setText(R.string.handy_ticket_prefs_phone_title);
				layout.addView(tv);
				
				// Create and add a number field
				final EditText numberEdit = new EditText(context);
				numberEdit.setInputType(InputType.TYPE_CLASS_PHONE);
				numberEdit.setHint(R.string.handy_ticket_prefs_phone_summary);
				if(settings.getMsisdn() != null && settings.getMsisdn().length() > 0)
					numberEdit.setText(settings.getMsisdn());
				layout.addView(numberEdit);
				
				// add a TextView
				tv = new TextView(context);
				tv.setText(R.string.handy_ticket_prefs_pin_title);
				layout.addView(tv);
				
				// Create and add a pin edit field
				final EditText pinEdit = new EditText(context);
				pinEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				pinEdit.setHint(R.string.handy_ticket_prefs_pin_summary);
				// Only the placeholder goes into the field, never the stored PIN itself.
				if(settings.getPin() != null && settings.getPin().length() > 0)
					pinEdit.setText("*****");
				layout.addView(pinEdit);
				
				Builder builder = new Builder(context);
				builder.setTitle(R.string.handy_ticket_de);
				
				builder.setView(layout);
								
				
				// Create the "login button"
				builder.setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String phoneNumberString = numberEdit.getText().toString();
						String pinString = pinEdit.getText().toString();
						
						// Set values
						settings.setMsisdn(phoneNumberString);
						// The placeholder stands for the stored PIN, which is then kept.
						if(!pinString.equals("*****"))
							settings.setPin(pinString);
						
						// Save (just in case)
						settings.save();
						
						// Start login process
						startLoginProcess(category, context);
						
					}
				});
				
				// Create the "cancel" button
				builder.setNegativeButton(android.R.string.cancel, null);
				builder.show();
				// Returning true marks the click as handled.
				return true;
			}  
        });
        
        return loginButton;
	}
	
	/**
	 * Tapping deactivates the phone; only on onUserDeactivated is this button removed from the
	 * category and replaced by a fresh login button.
	 */
	private Preference generateLogoutButton(final PreferenceCategory category, final Context context) {
		final Preference button = new Preference(context);
        button.setKey("HandyTicketDELogoutButton");
        button.setTitle(R.string.handy_ticket_prefs_logout);
        button.setSummary(R.string.handy_ticket_prefs_logout_summary);
        
        button.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// try to deactivate user and if successful ...
				handyTicketDE.deactivateMobile(new AuthenticatorCallback() {
					@Override
					public void onUserDeactivated() {
						category.removePreference(button);
						Preference loginButton = generateLoginButton(category, context);
						category.addPreference(loginButton);
					}
				});
				return true;
			}
		});
		
		return button;
	}

	@Override
	public Dialog generateWelcomeView(final Context context, final AuthenticatorCallback callback) {
		
		final Dialog dialog = new Dialog(context);
		dialog.setTitle(R.string.handy_ticket_de);
		
		
		LinearLayout ll = new LinearLayout(context);
		ll.setBackgroundColor(Color.WHITE);
		ll.setOrientation(LinearLayout.VERTICAL);
		int margin = (int) context.getResources().getDimension(R.dimen.container_margin);
		ll.setPadding(margin, margin, margin, margin);
		
		// add a TextView
		TextView tv = new TextView(context);
		tv.setText(R.string.handy_ticket_register_hint);
		ll.addView(tv);
		
		// add a TextView
		tv = new TextView(context);
		tv.setText(R.string.handy_ticket_prefs_phone_title);
		ll.addView(tv);
		
		// Create and add a number field
		final EditText phoneNumber = new EditText(context);
		phoneNumber.setInputType(InputType.TYPE_CLASS_PHONE);
		phoneNumber.setHint(R.string.handy_ticket_prefs_phone_summary);
		ll.addView(phoneNumber);
		
		// add a TextView
		tv = new TextView(context);
		tv.setText(R.string.handy_ticket_prefs_pin_title);
		ll.addView(tv);
		
		// Create and add a pin edit field
		final EditText pinField = new EditText(context);
		pinField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		pinField.setHint(R.string.handy_ticket_prefs_pin_summary);
		ll.addView(pinField);
				
		// Create the "activate button"
		Button activateButton = new Button(context);
		ll.addView(activateButton);
		
		activateButton.setText(R.string.activate);
		activateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Close dialog
				dialog.dismiss();
				
				// apply values
				settings.setMsisdn(phoneNumber.getText().toString());
				// There is no placeholder here, unlike the settings login dialog, so the PIN
				// field's text is always stored, even when empty.
				settings.setPin(pinField.getText().toString());
				
				// Show progress dialog
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
		        // Not cancelable, so the wait dialog stays until one of the activation callbacks
		        // dismisses it.
		        builder.setCancelable(false);               
		        builder.setTitle(R.string.activating);
		        builder.setMessage(R.string.please_wait_text);
		        final Dialog dlg = builder.create();
		        dlg.show();		       
		        
		        // Activate
		        handyTicketDE.activateMobile(new AuthenticatorCallback() {
					
					@Override
					public void onUserActivated() {
						((Activity) context).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								dlg.dismiss();
								Toast.makeText(context, R.string.activation_success, Toast.LENGTH_LONG).show();
								// an activated phone is a logged-in user
								callback.onUserLoggedIn();
							}
						});
					}
					
					@Override
					public void onExceptionThrown(final MobileTicketingException e) {
						((Activity) context).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								dlg.dismiss();
								// A message from the exception is shown alone; without one the
								// generic activation failure text is used, with the localized
								// message appended if there is one.
								if(e.getMessage() != null) {
									Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
								} else {
									String errString = context.getString(R.string.activation_failure);
									if(e.getLocalizedMessage() != null) {
										errString += "\n" + e.getLocalizedMessage();
									}
									Toast.makeText(context, errString, Toast.LENGTH_LONG).show();
								}
								// The caller is told about the failure after the toast, on the UI
								// thread like the success path.
								callback.onExceptionThrown(e);
							}
						});	
					}
				});
			}
		});
				
		dialog.setContentView(ll);
		
		return dialog;
	}
	
	
	@Override
	public boolean additionalTicketOptionsFooterViewEnabled(Ticket ticket) {
		// The footer with extra ticket options is enabled for every ticket.
		return true;
	}

	@Override
	public LinearLayout generateShoppingCartDisclaimer(Context context) {
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
		LayoutParams.WRAP_CONTENT);
		LinearLayout ll = new LinearLayout(context);
		ll.setLayoutParams(params);
		
		final TextView textView = new TextView(context);
		textView.setText(R.string.handy_ticket_de_shopping_cart_disclaimer);
		ll.addView(textView);
		
		// Check account balance
		IHttpListener listener = new HttpListenerHelper() {
			
			@Override
			public void onResponseReceived(HttpRequest request) {
				final String accountBalance = ((AccountBalanceRequest)request).getAccountBalance();
				if(accountBalance != null) {
					// The listener may run off the UI thread, so the text change is posted to the
					// view.
					textView.post(new Runnable() {
						
						@Override
						public void run() {
							// The balance is appended after a space, for example text "X" and
							// balance "12,50" give "X 12,50".
							textView.setText(textView.getText() + " " + accountBalance);
						}
					});
					
				}
			}
			
			@Override
			public void onAborted(HttpRequest request) {
			}
		};
		
		AccountBalanceRequest accountBalanceRequest = new AccountBalanceRequest(settings, listener);
		accountBalanceRequest.start();
		
		return ll;
	}

	

	/**
	 * Shows a non-cancelable progress dialog while activating. On success it swaps the login
	 * button for a logout button in the same category. On failure it shows an error alert built
	 * from the registering-failed text plus the exception's localized message, and the login
	 * button stays.
	 */
	protected void startLoginProcess(final PreferenceCategory category, final Context context) {
		final ProgressDialog dlg = new ProgressDialog(context);
		dlg.setTitle(R.string.information);
		dlg.setMessage(context.getString(R.string.handy_ticket_registering_phone));
		dlg.setCancelable(false);
		dlg.show();
		
		handyTicketDE.activateMobile(new AuthenticatorCallback() {
			
			@Override
			public void onUserActivated() {
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dlg.dismiss();
						// Let's change the Preferences ...
						// Remove first the login button ...
						Preference loginButton = category.findPreference("HandyTicketDELoginButton");
						// The button was found through the key set in generateLoginButton.
						category.removePreference(loginButton);
						
						// ... and add then the logout button
						Preference logoutButton = generateLogoutButton(category, context);
						category.addPreference(logoutButton);
					} 
				});
			}
			
			@Override
			public void onExceptionThrown(final MobileTicketingException e) {
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dlg.dismiss();
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setTitle(R.string.error);
						builder.setIcon(R.drawable.error_notify);
						String message = context.getString(R.string.handy_ticket_registering_failed);
						if(e.getLocalizedMessage() != null) {
							message += "\n" + e.getLocalizedMessage();
						}
						builder.setMessage(message);
						builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						builder.create().show();
					}
				});
				
				
			}
		});
	}
}
