package com.talrevik.mygpsaddressbook.sections;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.talrevik.mygpsaddressbook.MainActivity;
import com.talrevik.mygpsaddressbook.R;

import java.util.Objects;

import app.contacts.ContactEmails;
import app.contacts.ContactPhones;
import app.contacts.ContactsHandler;
import app.listener.BooleanCallback;
import app.listener.LocationListener;
import app.listener.UriCallback;
import app.location.LocationHandler;
import app.model.AddressInfo;
import app.places.FavoritesDataSource;
import app.places.Place;
import app.util.AppConfig;
import app.util.AppLog;
import app.util.AppUtils;
import app.util.BitmapUtils;
import app.util.DialogBox;
import app.util.MenuVisibility;
import app.util.NetworkChecker;
import app.util.PermissionUtils;
import app.util.ProgressHelper;
import app.util.ToastHelper;

/**
 * Adds a new Place, or edits the one passed under EXTRA_FAV_MODEL_KEY. An id above 0 marks a
 * Place that is already stored.
 */
public class AddEditFavoriteActivity extends AppCompatActivity implements View.OnClickListener,
											 BooleanCallback, LocationListener, UriCallback
{
	/**
	 * pendingRequest decides what a Yes in the dialog does, and pendingAction decides what happens
	 * once contacts permission is granted.
	 */
	private static enum PendingRequest { CONTACT, PICTURE };
	private static enum PendingAction { ADD, PICK };
	
	private final String logTag = this.getClass().getSimpleName();
	private Context context;
	private PendingRequest pendingRequest;
	private PendingAction pendingAction;
	private ContactsHandler contactsHandler;
	private ContactPhones contactPhones;
	private ContactEmails contactEmails;
	private LocationHandler locationTracker;
	private FavoritesDataSource favoriteDb;
	private NetworkChecker connectivity;
	private ImageView profileImageView;
	private TextView nameField;
	private TextView streetField;
	private TextView cityField;
	private TextView countryField;
	private TextView provinceField;
	private TextView postalCodeField;
	private TextView phoneField;
	private TextView websiteField;
	private TextView emailField;
	private Bitmap profileBitmap;//When saving to DB, compress the Bitmap to byte[] using BitmapUtils.compressToJpeg method
	private Place favorite;
	private String formattedAddress;
	/**
	 * Set only when Add starts a geocode, so onAddressResolved saves only then. A refresh geocode just
	 * fills the fields.
	 */
	private boolean awaitingAddress = false;
	private ProgressHelper progressDialog;
	public static String EXTRA_FAV_MODEL_KEY = "EXTRA_FAV_MODEL";
	//	Picks a profile picture from the device
	ActivityResultLauncher<String> pictureLauncher = registerForActivityResult(new ActivityResultContracts.GetContent(), new ActivityResultCallback<Uri>()	{ 
		@Override
		public void onActivityResult(Uri imgUri)
		{
			if (imgUri != null)
			{
				try
				{
					//	Processes and resized Bitmap appropriately	
					profileBitmap = BitmapUtils.decodeSampledUri(context, imgUri, AppConfig.thumbnailHeight, AppConfig.thumbnailWidth);
					favorite.photo = BitmapUtils.compressToJpeg(profileBitmap, 100);
					profileImageView.setImageBitmap(profileBitmap);
				}
				catch(Exception e) 
				{
					AppLog.logException(logTag, "mGetProfilePic", e);
				}				
			}			
		}
	});
	
	/**
	 * Copies the form into favorite and builds formattedAddress for geocoding.
	 */
	private void collectFormInput()
	{
		favorite.name = AppUtils.getTitleCaseText(nameField);
		favorite.street = AppUtils.getTitleCaseText(streetField);
		favorite.city = AppUtils.getTitleCaseText(cityField);
		favorite.province = AppUtils.getTitleCaseText(provinceField);
		favorite.postalCode = AppUtils.getTrimmedText(postalCodeField).toUpperCase();
		favorite.country = AppUtils.getTitleCaseText(countryField);
		favorite.phone = AppUtils.getTrimmedText(phoneField);
		
		favorite.website = AppUtils.getTrimmedText(websiteField).toLowerCase();//	Websites only lowercase
		favorite.email =  AppUtils.getTrimmedText(emailField).toLowerCase();//	E-mail addresses only lowercase
		
		// A two-letter province is fully uppercased, so "ny" ends as "NY".
		if (favorite.province.length() == 2)
		{
			favorite.province = favorite.province.toUpperCase();
		}
		
		// For example, "12 Main Street", "New York", "NY", "10001" and "US" give "12 Main Street New York NY,
		// 10001 US". Blank parts leave extra spaces.
		formattedAddress = String.format("%s %s %s, %s %s", favorite.street, favorite.city, 
				favorite.province, favorite.postalCode, favorite.country);
		AppLog.logDebug(logTag, "getInputFromFields", "Complete Address: " + formattedAddress);
	}
	
	/**
	 * Populates the fields from the retrieved Address
	 * 
	 * @param address The Address object containing data to read
	 */
	private void populateFieldsFromAddress(Address address)
	{
		try
		{
			AddressInfo addressInfo = AppUtils.toAddressInfo(address);
			//	Don't update street number if exists
			if (AppUtils.isBlank(AppUtils.getTrimmedText(streetField)))
			{
				streetField.setText(addressInfo.street);
			}
			//	Don't update phone if exists
			if (AppUtils.isBlank(AppUtils.getTrimmedText(phoneField)))
			{
				phoneField.setText(addressInfo.phone);
			}
			// Like the fields above, websiteField is filled only when it is empty. The fields below
			// are always overwritten.
			if (AppUtils.isBlank(AppUtils.getTrimmedText(websiteField)))
			{
				websiteField.setText(addressInfo.website);
			}
			
			cityField.setText(addressInfo.city);
			provinceField.setText(addressInfo.province);
			postalCodeField.setText(addressInfo.postalCode);
			countryField.setText(addressInfo.country);
			
			// The coordinates come from the geocoded Address, not from the device fix.
			favorite.latitude = address.getLatitude();
			favorite.longitude = address.getLongitude();
			
			collectFormInput();//	Read all data from input and populate models
		}
		catch (Exception e)
		{
			AppLog.logException(logTag, "populateFieldsFromAddress", e);
		}
	}
	
	private void saveFavorite()
	{
		try
		{
			// A new Place is replaced by the one addFavorite returns, and the title below is
			// chosen from its id. A refused duplicate (null) leaves the form's Place as it was.
			if (favorite.id > 0)
			{
				favoriteDb.updateFavorite(favorite);
				ToastHelper.showLayoutToast(context, favorite.name + " updated successfully");
			}
			else
			{
				Place addedFavorite = favoriteDb.addFavorite(favorite, true);
				if (addedFavorite == null)
				{
					return;
				}
				this.favorite = addedFavorite;
			}
			
			// The contact offer needs a name, a phone and MainActivity.addContacts. It continues in
			// onContactsPermissionGranted.
			if (!AppUtils.isEmptyOrWhitespace(favorite.name) && !AppUtils.isEmptyOrWhitespace(favorite.phone)) 
			{
				if (MainActivity.addContacts)
				{
					pendingAction = PendingAction.ADD;
					contactsHandler.requestContactsPermission();
				}
			}
			

			ActionBar actionBar = getSupportActionBar();
			// Throws into the catch, so a missing action bar skips only the title change, after
			// the save is done.
			Objects.requireNonNull(actionBar);
			actionBar.setTitle(favorite.id > 0 ? R.string.title_activity_edit_favorite 
					: R.string.title_activity_add_favorite);
		}
		catch(Exception e) 
		{
			AppLog.logException(logTag, "processAddOrEditFavorite", e);
		}
	}
	
	@Override
	public void onClick(View v)
	{
		try 
		{
			int btnId = v.getId();
			
			if (btnId == R.id.pp_image)
			{
				pictureLauncher.launch("image/*");
			}
			else if (btnId == R.id.btn_clear_profile)
			{
				favorite.photo = null;
				profileImageView.setImageResource(R.drawable.ic_user_full);
			}			
			else if (btnId == R.id.btnAdd)
			{
				collectFormInput();
				//	Always know the minimum required data to do a successful lookup
				if (AppUtils.isEmptyOrWhitespace(favorite.street) ||
						AppUtils.isEmptyOrWhitespace(favorite.city) ||
						AppUtils.isEmptyOrWhitespace(favorite.country))
				{
					ToastHelper.showLayoutToast(context, "You need to have at least Address, City and Country to save");
					return;
				}
				else if (connectivity.isConnectedToInternet())
				{
					// Saving waits for onAddressResolved. The offline branch saves at once, leaving
					// latitude and longitude unchanged.
					awaitingAddress = true;
					locationTracker.geocodeAddress(formattedAddress);
				}
				else
				{
						ToastHelper.showToast(context, getString(R.string.nointernet_add_message));
						saveFavorite();
				}				
			}
		}
		catch (Exception e)
		{
			AppLog.logException(logTag, "onClick", e);
			progressDialog.dismissProgress();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		try
		{
			super.onCreate(savedInstanceState);
			context = this;
			setContentView(R.layout.activity_add_edit_fav);
			
			profileImageView = (ImageView) findViewById(R.id.pp_image);			
			nameField = (TextView) findViewById(R.id.tv_alias);
			streetField = (TextView) findViewById(R.id.tv_address1);
			cityField = (TextView) findViewById(R.id.tv_address2);
			postalCodeField = (TextView) findViewById(R.id.tv_address4);
			provinceField = (TextView) findViewById(R.id.tv_address3);
			countryField = (TextView) findViewById(R.id.tv_address5);
			phoneField = (TextView) findViewById(R.id.tv_address6);
			websiteField = (TextView) findViewById(R.id.tv_phone);
			emailField = (TextView) findViewById(R.id.tv_email);
			Button btnAddOrUpdate = (Button) findViewById(R.id.btnAdd);
			Button btnClearProfile = (Button) findViewById(R.id.btn_clear_profile);

			profileImageView.setOnClickListener(this);
			btnAddOrUpdate.setOnClickListener(this);
			btnClearProfile.setOnClickListener(this);
			
			Bundle bundle = this.getIntent().getExtras();
			//	Use the passed model when editing, otherwise a new one
			this.favorite = (bundle != null && !bundle.isEmpty()) ? (Place) bundle.getSerializable(EXTRA_FAV_MODEL_KEY) 
					: new Place();
			
			// Uses the same field-to-member mapping that collectFormInput reads, so an edit
			// round-trips apart from case changes.
			if (bundle != null && !bundle.isEmpty())
			{
				nameField.setText(favorite.name);
				streetField.setText(favorite.street);
				cityField.setText(favorite.city);
				postalCodeField.setText(favorite.postalCode);
				provinceField.setText(favorite.province);
				countryField.setText(favorite.country);
				phoneField.setText(favorite.phone);
				emailField.setText(favorite.email);
				websiteField.setText(favorite.website);
			}			

			ActionBar actionBar = getSupportActionBar();
			actionBar.setTitle(favorite.id > 0 ? R.string.title_activity_edit_favorite 
					: R.string.title_activity_add_favorite);
			
			favoriteDb = new FavoritesDataSource(context);
			connectivity = new NetworkChecker(context);
			contactsHandler = new ContactsHandler(context, getActivityResultRegistry());
			getLifecycle().addObserver(contactsHandler);
			contactPhones = new ContactPhones(context);
			contactEmails = new ContactEmails(context);
			progressDialog = new ProgressHelper(context);
						
			locationTracker = new LocationHandler(this, getActivityResultRegistry());
			getLifecycle().addObserver(locationTracker);
			
			//	Set profileBitmap field & image from BLOB saved in DB
			if (favorite.photo != null && favorite.photo.length > 0) 
			{
				profileBitmap = BitmapFactory.decodeByteArray(favorite.photo, 0, favorite.photo.length); 
				if (profileBitmap != null)
				{
					profileImageView.setImageBitmap(profileBitmap);
				}
			}
		}
		catch (Exception e)
		{
			AppLog.logException(logTag, "onCreate", e);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_main, menu);

		MenuVisibility.showMenuFor(MenuVisibility.MenuScreen.ADD_EDIT, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{		
		int menuItemId = item.getItemId();
		if (menuItemId == R.id.menu_details)
		{
			//	Pick A Contact
			pendingAction = PendingAction.PICK;
			contactsHandler.requestContactsPermission();
		}
		else if (menuItemId == R.id.menu_refresh)
		{
			if (connectivity.isConnectedToInternet())
			{
				// Location is requested only when services are initialized and permission is held.
				// Otherwise services are initialized first.
				if (locationTracker.servicesInitialized && PermissionUtils.hasLocationPermission(context))
				{
					locationTracker.requestLastLocation();
				}
				else
				{
					locationTracker.initializeLocationServices();
				}
					
			}
			else
			{
				ToastHelper.showToast(context, getString(R.string.noLocationOrInternet));
			}
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onUriSelected(Uri contactData)
	{
		try
		{
			String contactId;
			String phoneNumber;
			Cursor cursor = getContentResolver().query(contactData, new String[] {ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME }, null, null, null);
			// A cursor with no rows leaves every field unchanged.
			if (cursor.moveToFirst())
			{
				contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
				phoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				final String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				
				contactPhones.loadPhones(contactId);
				nameField.setText(name);
				phoneField.setText(phoneNumber);
				
				contactEmails.loadEmails(contactId);
				
				// MainActivity.emailType picks the Home or Work email. Any other value leaves the
				// email field as it was.
				if (MainActivity.emailType.equalsIgnoreCase("Home"))
				{
					emailField.setText(contactEmails.getHomeEmail());
				}
				else if (MainActivity.emailType.equalsIgnoreCase("Work"))
				{
					emailField.setText(contactEmails.getWorkEmail());
				}
			}
	        cursor.close();
		}
		catch (Exception e)
		{
			AppLog.logException(logTag, "onActivityResult", e);
		}
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
	}
	
	/*
	 * Adds or updates the contact, or picks a picture, if user presses YES
	 */
	@Override
	public void onResult(boolean isConfirmed)
	{
		if (isConfirmed)
		{
			try
			{
				if (pendingRequest == PendingRequest.CONTACT)
				{
					// An existing contact count leads to an edit by phone and email, otherwise a
					// new contact is added with the name.
					if (contactsHandler.getContactCount() > 0)
					{
						contactsHandler.editContact(favorite.phone,
								favorite.email, "", "");
					}
					else
					{
						contactsHandler.addContact(favorite.name, favorite.phone,
								favorite.email, "", "");
					}
				}
				else if (pendingRequest == PendingRequest.PICTURE)
				{
					pictureLauncher.launch("image/*");
				}
			}
			catch (Exception e)
			{
				AppLog.logException(logTag, "alertBoxDecisionMade", e);
			}
		}	
	}
	
	@Override
	public void showMessage(String message) { }
	
	@Override
	public void onAddressResolved(Address address) 
	{
		try 
		{
			if (address != null)
			{
				populateFieldsFromAddress(address);
				
				if (awaitingAddress)
				{
					saveFavorite();
				}
			}
			
			progressDialog.dismissProgress();
		} 
		catch (Exception e) 
		{
			AppLog.logException(logTag, "AddressFound", e);
		}
		// Reset on every call, including a null address or an exception. A failed lookup therefore
		// saves nothing, and no later result can trigger a save.
		awaitingAddress = false;
	}
	
	@Override
	public void onContactsPermissionGranted()
	{
		if (pendingAction == PendingAction.ADD)
		{
			// The dialog appears only for names not already in contacts. The answer comes back
			// through onResult with pendingRequest set to CONTACT.
			if (!contactsHandler.contactExists(favorite.name))
			{
				pendingRequest = PendingRequest.CONTACT;

				String message = String.format("Do you want to save \"%s\" to Contacts?", favorite.name);
				DialogBox alert = new DialogBox(context);
				alert.showDialog(message, "New Contact", 0, false,
						"Yes", "No");
			}
		}
		else if (pendingAction == PendingAction.PICK)
		{
			contactsHandler.launchPicker();
		}
	}
	
	@Override
	public void onServicesInitialized() { }
	
	@Override
	public void onUpdatesStarted() { }
	
	@Override
	public void onUpdatesStopped() { }
	
	@Override
	public void onPermissionDenied() { }
	
	@Override
	public void onLocationChanged(Location location)
	{
		// Only altitude is taken from the fix. The progress shown here is dismissed only when
		// onAddressResolved receives a result.
		favorite.altitude = location.getAltitude();
		
		progressDialog.showProgress("Processing your request...Please wait");
		locationTracker.geocodeAddress("");//	GPS location so no need to lookup address
		
		AppLog.logInfo(logTag, "OTDLocChanged", "Location changed...");
	}
}
