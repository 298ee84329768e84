/*
 * Lets the user pick contacts by email address and send them an invitation mail. onCreate shows a
 * progress dialog and an explanatory dialog. Only when that dialog's OK is pressed does
 * AsyncItemsLoader query the contacts provider off the UI thread, hand the list to
 * CustomContactAdapter and dismiss the progress dialog. Each row click flips the selected flag of
 * its Contact. The save button collects the selected addresses, requires at least MinCount of
 * them, and opens a mail chooser with them as BCC recipients before finishing with result 1.
 */
package com.fenvebex.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.fenvebex.common.BaseActivity;
import com.fenvebex.common.CommonBase;
import com.fenvebex.controls.CommonDialog;
import com.fenvebex.controls.CommonDialogButton;
import com.fenvebex.controls.TTFTextView;
import com.fenvebex.views.R;

import java.util.ArrayList;

public class InviteFriends extends BaseActivity {

	/**
	 * Created in onCreate. The save handler and the loader's onPostExecute both reach its items
	 * list, so it must exist before either runs.
	 */
	private CustomContactAdapter adapter = null;

	private ListView lstMain = null;
	
	/**
	 * Minimum number of selected addresses before an invitation is sent: with two selected the
	 * save button only shows a hint dialog, with three it builds the mail.
	 */
	private final int MinCount = 3;

	/**
	 * Returns one row per email address, not per person, from visible contact groups, sorted by
	 * display name with locale-aware collation, so a contact with two addresses yields two rows.
	 * The column order id, name, address is what AsyncItemsLoader reads by index.
	 */
	private Cursor getContacts() {
		// Run query
		Uri uri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
		String[] projection = new String[] {
			ContactsContract.CommonDataKinds.Email._ID,
			ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
			ContactsContract.CommonDataKinds.Email.DATA
		};
		String selection = ContactsContract.Contacts.IN_VISIBLE_GROUP + " = '1'";

		// Get all email-addresses
		return managedQuery(
			uri,
			projection,
			selection,
			null,
			ContactsContract.CommonDataKinds.Email.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
	}

	/**
	 * A new task is created per call because an AsyncTask instance can be executed only once.
	 */
	private void loadContacts() {
		// Load the contacts in the background
		final AsyncItemsLoader loader = new AsyncItemsLoader();
		loader.execute();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invitefriends);
		CommonBase.CheckRestart(this);

		// The progress dialog stays up until AsyncItemsLoader.onPostExecute dismisses it, which
		// only happens after the OK below starts loading.
		showProgressDialog();
		CommonDialog dialog = new CommonDialog(
			this,
			getResources().getString(R.string.friends_connect_button_invite),
			getResources().getString(R.string.friends_connect_alert_message_next_steps)
		);
		dialog.SetButtons(null, null, new CommonDialogButton(this, CommonDialogButton.DialogButton.OKAY, CommonDialogButton.DialogButtonPosition.CENTER));
		dialog.setOnButtonListener(new CommonDialog.ButtonListener() {
			@Override
			public void onClicked(Dialog dialog, CommonDialogButton selectedButton) {
				dialog.dismiss();

				// Contacts are loaded only after the user acknowledges the next-steps message.
				loadContacts();
			}
		});
		dialog.Show();

		final ImageView img_goback = (ImageView) findViewById(R.id.img_goback);
		img_goback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back leaves with RESULT_OK, distinct from the result 1 set after sending
				// invitations.
				setResult(RESULT_OK);
				finish();
			}
		});

		final FrameLayout flo_save = (FrameLayout) findViewById(R.id.flo_save);
		flo_save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Selection state lives in each Contact, not in the row views, so scanning
				// adapter.items sees every choice, including rows scrolled off screen.
				final ArrayList<String> emails = new ArrayList<String>();
				for (Contact c : adapter.items)
					if (c.selected) emails.add(c.email);

				if (emails.size() < MinCount) {
					CommonDialog dialog = new CommonDialog(
						InviteFriends.this,
						getResources().getString(R.string.friends_connect_button_invite),
						getResources().getString(R.string.friends_connect_alert_message_please_select_min_contacts)
					);
					dialog.SetButtons(null, null, new CommonDialogButton(InviteFriends.this, CommonDialogButton.DialogButton.OKAY, CommonDialogButton.DialogButtonPosition.CENTER));
					dialog.setOnButtonListener(new CommonDialog.ButtonListener() {
						@Override
						public void onClicked(Dialog dialog, CommonDialogButton selectedButton) {
							dialog.dismiss();
						}
					});
					dialog.Show();
				}
				else {
					// The body gets a two-line store reference. The Android line is built from
					// CommonBase.APPNAMESPACE, and an iOS address is appended according to
					// CommonBase.ENVIRONMENT; for any other environment the iOS line ends after
					// its label.
					String link = "Android: https://play.google.com/store/apps/details?id=" + CommonBase.APPNAMESPACE + "\niOS: ";
					if (CommonBase.ENVIRONMENT == CommonBase.AppEnvironment.Nearox)
						link += "https://itunes.apple.com/de/app/nearox/id482941832";
					else if (CommonBase.ENVIRONMENT == CommonBase.AppEnvironment.DorteRix)
						link += "https://itunes.apple.com/de/app/l-beach-planet/id575911124";
					else if (CommonBase.ENVIRONMENT == CommonBase.AppEnvironment.MyEnergy)
						link += "https://itunes.apple.com/de/app/myenergy-app/id575547031";

					final Intent i = new Intent(android.content.Intent.ACTION_SEND);
					i.setType("message/rfc822");
					// Addresses go into BCC so recipients do not see each other, and the mail MIME
					// type limits the chooser to apps that handle email.
					i.putExtra(Intent.EXTRA_BCC, emails.toArray(new String[0]));
					i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.friends_connect_mailtext_subject));
					// The body resource is a format string filled with the user's nickname and the
					// store text built above.
					i.putExtra(Intent.EXTRA_TEXT, String.format(getResources().getString(R.string.friends_connect_mailtext_body), CommonBase.MyProfile.nickname, link));
					// If no mail app is available the exception is ignored, and the activity still
					// finishes with result 1 below.
					try {
						startActivity(Intent.createChooser(i, getResources().getString(R.string.friends_connect_alert_title)));
					}
					catch (ActivityNotFoundException ex) {
						// Do nothing
					}

					setResult(1);
					finish();
				}
			}
		});
		
		lstMain = (ListView)findViewById(R.id.listView1);
		
		adapter = new CustomContactAdapter(this, this);
		lstMain.setAdapter(adapter);
	}

	/**
	 * Per-row holder stored as the row's tag, so the click listener can reach both the checkmark
	 * view and the Contact it toggles.
	 */
	class ContactListViewHolder extends View {

		public ContactListViewHolder(android.content.Context context) {
			super(context);
		}

		public Contact contact;
		public TTFTextView txvContactEmail;
		public TTFTextView txvContactName;
		public ImageView imvContactChecked;
	}

	public class Contact {
		public String id;
		public String email;
		public String name;
		public boolean selected;
	}

	/**
	 * Exposes the Contact list to the ListView. items starts empty and is replaced wholesale by
	 * setItems, so callers must call notifyDataSetChanged afterwards.
	 */
	public class CustomContactAdapter extends BaseAdapter {

		private ArrayList<Contact> items = null;
		private Context context;
		private Activity activity;	

		public CustomContactAdapter(Activity a, Context c) {
			context = c;
			activity = a;

			items = new ArrayList<Contact>();
		}

		public void setItems(ArrayList<Contact> newItems) {
			items = newItems;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final View itemView;

			final LayoutInflater inflator = activity.getLayoutInflater();
			final ContactListViewHolder holder = new ContactListViewHolder(context);

			itemView = inflator.inflate(R.layout.invitefriendlistitem, null);

			holder.txvContactEmail = (TTFTextView) itemView.findViewById(R.id.invite_email);
			holder.txvContactName = (TTFTextView) itemView.findViewById(R.id.invite_name);
			holder.imvContactChecked = (ImageView) itemView.findViewById(R.id.invite_checked);

			itemView.setClickable(true);

			final Contact contact = items.get(position);
			if (contact != null) {
				holder.contact = contact;
	
				//Set text to each TextView of ListView item
				holder.txvContactEmail.setText(contact.email);
				holder.txvContactName.setText(contact.name);
	
				holder.imvContactChecked.setVisibility(contact.selected ? View.VISIBLE : View.INVISIBLE);
			}

			//Set onClickListener
			itemView.setTag(holder);
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Toggles on the checkmark's current visibility and mirrors the result into
					// contact.selected, keeping view and model in step; for example, an unchecked
					// row becomes visible with selected set to true.
					if (((ContactListViewHolder)v.getTag()).imvContactChecked.getVisibility() == View.VISIBLE) {
						((ContactListViewHolder)v.getTag()).imvContactChecked.setVisibility(View.INVISIBLE);
						((ContactListViewHolder)v.getTag()).contact.selected = false;
					}
					else {
						((ContactListViewHolder)v.getTag()).imvContactChecked.setVisibility(View.VISIBLE);
						((ContactListViewHolder)v.getTag()).contact.selected = true;
					}
				}
			});

			return itemView;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

	}

	/**
	 * Reads the contacts cursor in doInBackground and publishes the list on the UI thread in
	 * onPostExecute.
	 */
	public class AsyncItemsLoader extends AsyncTask<Object, Object, Object> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Object doInBackground(Object... params) {
			ArrayList<Contact> newItems = null;
			// If reading fails part way, the exception is logged and the contacts read so far are
			// returned, so the list may be partial or empty but is not null.
			try {
				newItems = new ArrayList<Contact>();
				Cursor c = getContacts();
				while (c.moveToNext()) {
					Contact con = new Contact();
					// Indices follow the projection in getContacts: 1 is the display name, 2 the
					// address.
					con.email = c.getString(2);
					con.name = c.getString(1);
					newItems.add(con);
				}
			}
			catch (Exception ex) {
				CommonBase.DebugLog(null, ex);
			}

			return newItems;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(final Object result) {
			// Swaps in the new list, refreshes the ListView and ends the progress dialog shown in
			// onCreate.
			adapter.setItems((ArrayList<Contact>)result);
			adapter.notifyDataSetChanged();
			dismissProgressDialog();
		}
	};

	@Override
	protected void onResume() {
		// CommonBase's resume and pause hooks run before the superclass callbacks.
		CommonBase.HandleResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		CommonBase.HandlePause(this);
		super.onPause();
	}

}
