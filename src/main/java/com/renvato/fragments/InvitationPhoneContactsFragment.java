/*
 * Shows the device's visible contacts in a searchable list and lets the user invite one by email
 * or SMS, or invite through the Facebook app-invite dialog. onCreate reads the invite link from
 * the arguments and records which host activity the fragment is attached to. onCreateView queries
 * the contacts, binds them through the inner ListContacts adapter, and wires the search box to the
 * adapter's filter, whose FilterQueryProvider reruns the query through getFilter. For each row,
 * bindView runs further queries for the contact's phone, email and photo. The row's button then
 * sends email, sends SMS, or offers both, depending on which of those were found, with wording
 * chosen by parentActivity.
 */
package com.renvato.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.flurry.android.FlurryAgent;
import com.renvato.activities.challenge.PickFriendsActivity;
import com.renvato.activities.social.InvitationActivity;
import com.renvato.utils.Utils;
import com.renvato.widget.RoundedImageView;
import com.wingo.renvato.nbadraft.R;

public class InvitationPhoneContactsFragment extends Fragment {
	private static final String TAG = "Phone_Contacts_Fragment";
	Button bt;
	TextView ed;
	View view;
	/**
	 * Link handed to the app-invite dialog; it stays null when the fragment has no arguments, and
	 * is empty when the arguments lack the key.
	 */
	String InviteURL;

	/**
	 * Stays null when the host is neither known activity; in that case invites go out with an
	 * empty subject and body.
	 */
	ParentActivityEnums parentActivity;
	/**
	 * Stores the link under the same key onCreate reads back, so fragments built here get
	 * InviteURL set.
	 */
	public static InvitationPhoneContactsFragment newInstance(String urlForFB) {
		InvitationPhoneContactsFragment myFragment = new InvitationPhoneContactsFragment();
		Bundle args = new Bundle();
		args.putString("EXTRA_INVITE_URL",urlForFB);
		myFragment.setArguments(args);
		return myFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		if (getArguments() != null){
			InviteURL = getArguments().getString("EXTRA_INVITE_URL", "");
		}

		// The host is checked in onCreate, so the fragment must already be attached; the result
		// picks the invitation wording used later by the row buttons.
		Activity activity = getActivity();
		if(activity instanceof PickFriendsActivity)
			parentActivity = ParentActivityEnums.PICK_FRIENDS_ACTIVITY;
		else if(activity instanceof InvitationActivity)
			parentActivity = ParentActivityEnums.INVITATION_ACTIVTY;
	}

	int PICK_CONTACT;
	private LayoutInflater Layoutinflater = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Kept in a field because ListContacts copies it in its constructor, so it must be
		// assigned before the adapter is built below.
		Layoutinflater = this.getActivity().getLayoutInflater();
		view = inflater.inflate(R.layout.contact_list, null);
		// The initial cursor holds all visible contacts sorted by name, and the adapter takes it
		// as its first data.
		Cursor phone = this.getPhoneContacts();
		ListView list=(ListView)view.findViewById(R.id.ContactsListView);
		EditText searchBox=(EditText)view.findViewById(R.id.Contact_search);
		Button faceBook_Invite=(Button)view.findViewById(R.id.Facebook_invite_btn);
        faceBook_Invite.setOnClickListener(new View.OnClickListener(){

            public void onClick(View v){
                // If the dialog can't be shown, the click does nothing.
                if (AppInviteDialog.canShow()){
                	AppInviteContent content = new AppInviteContent.Builder()
		                    .setApplinkUrl(InviteURL)
		                    .setPreviewImageUrl("https://assets.example/mockups.png")
		                    .build();
                	AppInviteDialog.show(getActivity(), content);
                }
            }

        });

		String[] fields=new String[] {
				ContactsContract.Contacts._ID,
				ContactsContract.Data.DISPLAY_NAME
		};

		int[] xml_id=new int[] {
				R.id.contact_name
		};

		// Flags 0 registers no content observer, so the list changes only when the search filter
		// supplies a new cursor.
		ListContacts adapter = new ListContacts(getActivity(), R.layout.contacts_list_item, phone,
				fields, xml_id, 0);
		list.setAdapter(adapter);
        searchBox.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			// Each edit passes the whole current text to the adapter's filter; the filter calls
			// the FilterQueryProvider set below off the UI thread and swaps in the returned
			// cursor.
			public void afterTextChanged(Editable s) {
				FlurryAgent.logEvent("invitePage_phoneContants_searchText_changed");
				  ListView list = (ListView) view.findViewById(R.id.ContactsListView);
				  ListContacts contactsAdapter = (ListContacts) list.getAdapter();
				  contactsAdapter
				    .getFilter()
				    .filter(s.toString());
				 }
			});
        // Routes filter requests to getFilter, so each search text becomes a fresh contacts query.
        adapter
		  .setFilterQueryProvider(new FilterQueryProvider() {
		   public Cursor runQuery(CharSequence constraint) {
		    return getFilter(constraint);
		   }
		  });
		return view;
	}

	 
	
	/**
	 * Null or empty text gives the same query as getPhoneContacts. Otherwise the text is wrapped
	 * in % wildcards and bound as the LIKE argument, so "an" becomes "%an%" and matches names
	 * containing it anywhere, such as "Hannah". The search text goes in as a selection argument
	 * and is never spliced into the SQL string.
	 */
	public Cursor getFilter(CharSequence constraint) {
		 ContentResolver cr = getActivity().getContentResolver();

		 // Querying the table ContactsContract.Contacts to retrieve all the
		 // contacts
		 String[] projection = new String[] { ContactsContract.Contacts._ID,
		   ContactsContract.Contacts.DISPLAY_NAME };
		 // Only contacts in a visible group are listed; this condition is kept, and the name match
		 // is ANDed onto it when there is search text.
		 String selection = ContactsContract.Contacts.IN_VISIBLE_GROUP + " = '"
		   + ("1") + "'";
		 String sortOrder = ContactsContract.Contacts.DISPLAY_NAME
		   + " COLLATE LOCALIZED ASC";

		 Cursor cur = null;
		 if (constraint == null || constraint.length() == 0) {
		  cur = cr.query(ContactsContract.Contacts.CONTENT_URI, projection,
		    selection, null, sortOrder);
		 } else {
		  String constraintStr = "%" + constraint.toString() + "%";
		  selection = selection + " AND " + ContactsContract.Contacts.DISPLAY_NAME + " like ?";
		  cur = cr.query(ContactsContract.Contacts.CONTENT_URI, projection,
		    selection, new String[] { constraintStr }, null);
		 }
		 return cur;
	}
	  /**
	   * Unfiltered query used when the view is first built; the returned cursor goes straight to
	   * the adapter.
	   */
	  public Cursor getPhoneContacts()
	  {
	   ContentResolver cr = getActivity().getContentResolver();

	   //Querying the table ContactsContract.Contacts to retrieve all the contacts
	   String[] projection = new String[] {
	     ContactsContract.Contacts._ID,
	     ContactsContract.Contacts.DISPLAY_NAME };
	   String selection = ContactsContract.Contacts.IN_VISIBLE_GROUP + " = '" + ("1") +
	     "'";
	   
	   String sortOrder = ContactsContract.Contacts.DISPLAY_NAME
	     + " COLLATE LOCALIZED ASC";

	   Cursor cur= cr.query(ContactsContract.Contacts.CONTENT_URI,projection, selection, null, sortOrder);
	  return cur;
	  }
	  
/**
 * Adapter that inflates its own rows and fills each one in bindView from separate provider queries
 * keyed by the contact's _ID.
 */
public class ListContacts extends SimpleCursorAdapter {
	 
		  private int layout;
		  /**
		   * Copies of the constructor arguments, returned by the getters below.
		   */
		  private Cursor cursor;
		  private String[] cursorColumns;
		  private int[] layoutFields;
		  private int flags; 
		  
		  private final LayoutInflater inflater;
		  private Context context;

		  public ListContacts( Context context, int layout, Cursor c, String[] from, int[] to,
		    int flags) 
		  {
			  
		   super(context, layout, c, from, to, flags);

		   this.context = context;
		   this.layout = layout;
		   this.cursor = c;
		   this.cursorColumns = from;
		   this.layoutFields = to;
		   this.flags = flags;

		   // Takes the fragment's inflater field, so the adapter can only be built after
		   // onCreateView has set it.
		   inflater = Layoutinflater;

		  }

		  public Cursor getCursor() {
		   return cursor;
		  }

		  public int getLayout() {
		   return layout;
		  }

		  public String[] getCursorColumns() {
		   return cursorColumns;
		  }

		  public int[] getLayoutFields() {
		   return layoutFields;
		  }

		  public View newView(Context context, Cursor cursor, ViewGroup parent) 
		  {
		   // Rows are inflated without a parent; bindView fills them in afterwards.
		   View view = inflater.inflate(layout, null);
		   return view;
		  }

		  public void bindView(View view, Context context, Cursor cursor) 
		  {
		   final RoundedImageView phoneImage = (RoundedImageView) view.findViewById(R.id.contact_photo);
		   final TextView contactName = (TextView) view.findViewById(R.id.contact_name);
		   TextView contactData = (TextView) view.findViewById(R.id.contact_data);
		   TextView contactEmail=(TextView)view.findViewById(R.id.contact_email);
		   final Button addContact=(Button)view.findViewById(R.id.add_buttonContact);

		   //Querying the table Phone to find the contact associated with the id fetched from the contacts table.
		   //Used to retrieve the corresponding phone number of the contact
		   ContentResolver cr = getActivity().getContentResolver();
		   
		   // This row's contact _ID keys the phone, email and photo lookups below.
		   final String id = cursor.getString(cursor.getColumnIndex( ContactsContract.Contacts._ID));
		  
		   int nameIndex=cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
		   String phoneNumber="";
		   String emailAddress="";
		   
		   Cursor phCursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
		     ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
		     new String[] { id }, null);

		   // Each number overwrites the previous one, so a contact with several numbers shows the
		   // one the cursor returns last; for numbers A then B, the row shows B.
		   while (phCursor.moveToNext())
		   {
		      phoneNumber = phCursor.getString(phCursor
		        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
		   }
		   phCursor.close();
		   
		   Cursor eCursor = cr.query( ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,  ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{id}, null);
		   while (eCursor.moveToNext())
		   {
			   // The column-index check skips the read when ADDRESS is absent from the result; as
			   // with phones, the last address found wins.
			   if(eCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS) != -1){
				   emailAddress = eCursor.getString(eCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS));
			   }
		   }
		   eCursor.close();
		   
		   //In order to read the contact image associated with the contact, the column photo_id is used.
		   //In case photo_id is null then set the existing generic image.
		   //IF the photo_id is not null, fetch the image byte array contained in the data15 field 
		   String columns[]= {ContactsContract.Contacts.PHOTO_ID};
		   String where = ContactsContract.Contacts._ID + " = ?";
		   // The photo is found in two steps: PHOTO_ID from the contact row, then the image blob
		   // from the Data row whose _ID equals it.
		   Cursor photoIdCursor=cr.query(ContactsContract.Contacts.CONTENT_URI, columns, where, new String[] {id}, null);
		   if(photoIdCursor.moveToFirst())
		   {
			  String photo_id= photoIdCursor.getString(photoIdCursor.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));
			  if(photo_id==null)
			  {
				  // A contact with no PHOTO_ID gets the generic drawable, looked up by resource
				  // name.
				  phoneImage.setImageResource(Utils.getDrawable(getActivity(), "more_rank_person")); 					
			  }
			  else
			  {
					String column[]={ContactsContract.CommonDataKinds.Photo.PHOTO};
					Cursor photoCursor=getActivity().getContentResolver().query(ContactsContract.Data.CONTENT_URI, column, ContactsContract.Data._ID + " = ?", new String[] { photo_id }, null);
					if(photoCursor.moveToFirst())
					{
						byte[] b=photoCursor.getBlob(photoCursor.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO));
						// The stored bytes are decoded into a bitmap for the rounded image view.
						Bitmap bm=BitmapFactory.decodeByteArray(b, 0, b.length);
						phoneImage.setImageBitmap(bm);
					}
					else
					{
						phoneImage.setImageResource(Utils.getDrawable(getActivity(), "more_rank_person"));
					}
					photoCursor.close();
			  }			  
		   }
		   photoIdCursor.close();
		   // If the name column is missing, the name text is left as it was.
		   if(nameIndex != -1)
		      contactName.setText(cursor.getString(nameIndex));
		   // A recycled row may have hidden these for its last contact, so they are shown again.
		   if(phoneNumber != "")
		   {
		      contactData.setText(phoneNumber);
		      contactData.setVisibility(View.VISIBLE);
		   }
		   else
			  contactData.setVisibility(View.GONE);

		   if(emailAddress != "")
		   {
			 contactEmail.setText(emailAddress);
			 contactEmail.setVisibility(View.VISIBLE);
		   }
		   else
			  contactEmail.setVisibility(View.GONE);
		   
		   // Final copies so the click listener can capture this row's values.
		   final String intentPhone = phoneNumber;
		   final String intentEmail = emailAddress;
		   // A new listener is set on every bind, so a recycled row's button acts on the contact
		   // it currently shows.
		   addContact.setOnClickListener(new View.OnClickListener()
		   {
		       public void onClick(View v)
		       {
		    	   FlurryAgent.logEvent("invitePage_phoneContants_invite_clicked");
		           // The button switches to a pressed "Invited" state as soon as it is clicked,
		           // whichever branch runs next.
		           addContact.setPressed(true);
		           addContact.setText("Invited");
		      
		           // With an email only, a mail app opens; with a phone only, SMS opens; with
		           // both, the user is asked which to use. If neither was found, the click only
		           // updates the button.
		           if(intentPhone == "" && intentEmail != ""){
		        	   String emailSubject = "";
					   String emailBody = "";
					   
					   if(parentActivity == ParentActivityEnums.INVITATION_ACTIVTY){
						   // Tournament wording reads tournamentTitle from the host activity's
						   // intent extras, so the host's intent must carry those extras.
						   emailBody = "Hi " + contactName.getText() + ":\n I am challenging you in a Social Pick'em Tournament. Search for "
									+ getActivity().getIntent().getExtras().getString("tournamentTitle")+ " after you sign up. http://invite.example" ;
						   emailSubject = "Join me on Fanpicks - Social Pick'em Game";
					   }else if(parentActivity == ParentActivityEnums.PICK_FRIENDS_ACTIVITY){
						   emailBody = "I challenge you in a Social Pick'em game, you will love it. You can sign up at http://invite.example" ;
						   emailSubject = "Join me on Fanpicks - Social Pick'em Game";
					   }
		        	   
		        	   // ACTION_SENDTO with a mailto URI limits the choice to email apps and fills
		        	   // in the recipient.
		        	   Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
		        	   emailIntent.setData(Uri.parse("mailto:" + intentEmail));
					   emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
					   emailIntent.putExtra(Intent.EXTRA_TEXT,  emailBody);
					   startActivity(emailIntent);			   
		           }else if(intentPhone != "" && intentEmail == ""){
					    String smsBody = "";
					    
					    if(parentActivity == ParentActivityEnums.INVITATION_ACTIVTY)
					    	smsBody = "I challenge you in a Social Pick'em Tournament. Search for "+ getActivity().getIntent().getExtras().getString("tournamentTitle")+ " after you sign up. http://invite.example" ;
					    else if(parentActivity == ParentActivityEnums.PICK_FRIENDS_ACTIVITY)
					    	smsBody = "I challenge you in a Social Pick'em game, you will love it. You can sign up at http://invite.example" ;
		    			   
		    			 // SMS is opened through the messaging MIME type, with the address and
		    			 // sms_body extras carrying the recipient and the text.
		    			 Intent smsIntent = new Intent(Intent.ACTION_VIEW);
		    			 smsIntent.setType("vnd.android-dir/mms-sms");
		    			 smsIntent.putExtra("address", intentPhone);
		    			 smsIntent.putExtra("sms_body",smsBody);		
		    			 startActivity(smsIntent);
		    	   }else if(intentPhone != "" && intentEmail != ""){
		    		   // The positive button sends the email invite and the negative one the SMS
		    		   // invite, with the same texts as the single-channel branches above.
		    		   new AlertDialog.Builder(getActivity())
		    		    .setTitle("Select Invite type")
		    		    .setPositiveButton("Send Email Invite", new DialogInterface.OnClickListener() {
		    		      public void onClick(DialogInterface dialog, int whichButton) {

		    		    		String emailSubject = "";
								String emailBody = "";

								if(parentActivity == ParentActivityEnums.INVITATION_ACTIVTY){
									emailBody = "Hi " + contactName.getText() + ":\n I am challenging you in a Social Pick'em Tournament. Search for "
									      + getActivity().getIntent().getExtras().getString("tournamentTitle")+ " after you sign up. http://invite.example" ;
									emailSubject = "Join me on Fanpicks - Social Pick'em Game";
								}else if(parentActivity == ParentActivityEnums.PICK_FRIENDS_ACTIVITY){
									emailBody = "I challenge you in a Social Pick'em game, you will love it. You can sign up at http://invite.example" ;
									emailSubject = "Join me on Fanpicks - Social Pick'em Game";
								}

							   Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
						       emailIntent.setData(Uri.parse("mailto:" + intentEmail));
							   emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
							   emailIntent.putExtra(Intent.EXTRA_TEXT,  emailBody);
							   startActivity(emailIntent);
		    		     
		    		    }
		    		   })
		    		  .setNegativeButton("Send SMS Invite", new DialogInterface.OnClickListener() {
		    		      public void onClick(DialogInterface dialog, int whichButton) {
		    		        	String smsBody = "";

								if(parentActivity == ParentActivityEnums.INVITATION_ACTIVTY)
									smsBody = "I challenge you in a Social Pick'em Tournament. Search for "+ getActivity().getIntent().getExtras().getString("tournamentTitle")+ " after you sign up. http://invite.example" ;
								else if(parentActivity == ParentActivityEnums.PICK_FRIENDS_ACTIVITY)
									smsBody = "I challenge you in a Social Pick'em game, you will love it. You can sign up at http://invite.example" ;

							   Intent smsIntent = new Intent(Intent.ACTION_VIEW);
							   smsIntent.setType("vnd.android-dir/mms-sms");
							   smsIntent.putExtra("address", intentPhone);
							   smsIntent.putExtra("sms_body",smsBody);
							   startActivity(smsIntent);
		    		    }}).show();
		    	   }
		       }
		   });
		 }
	  }
	  
	  /**
	   * Kinds of host that onCreate recognises; each one selects a different invitation wording.
	   */
	  enum ParentActivityEnums{PICK_FRIENDS_ACTIVITY, INVITATION_ACTIVTY};
}
