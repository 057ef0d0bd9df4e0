/*
 * Shows the signed-in user's profile and collects the user's edits for saving. It uses one of two
 * layouts: a short one for normal users and a longer one for artisans. onCreateView picks the
 * layout from saved state or the account type, and it reads isEditable to decide which fields are
 * enabled and whether the edit button is shown. Data comes from the shared user info service.
 * onActivityCreated registers this fragment as a listener and either fills the views at once or
 * shows a dialog and asks the service to fetch, after which onUserInfoChangedListener fills them.
 * Text watchers and the sex dialog record edits into mChangedData, and saveInfo sends that map to
 * the service, whose update callback closes the save dialog.
 */
package com.obrilia.app.main.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obrilia.app.ArtisansApplication;
import com.obrilia.app.R;
import com.obrilia.app.model.UserInfo;
import com.obrilia.app.service.AccountService;
import com.obrilia.app.service.UserInfoService;
import com.obrilia.widget.SelectDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MyProfileFragment extends Fragment implements UserInfoService.UserInfoChangedListener
{
	public final static String TAG = "MyProfileFragment" ;
	
	/**
	 * Mode values; they are compared with both mUserMode and AccountService.getType().
	 */
	private final static int USER_NORMAL = 0 ; 
	private final static int USER_ARTISAN = 1 ;
	
	/**
	 * onCreateView replaces this with the saved value or the account type, and onSaveInstanceState
	 * stores it again.
	 */
	private int mUserMode = USER_NORMAL ;
	
	/**
	 * Read only in onCreateView, so it must be set before the view is built; setting it later does
	 * not change which fields are enabled or the edit button.
	 */
	private boolean isEditable = false;
	
	private EditText mName;
	private EditText mPhone;
	private TextView mSex;
	private ImageView mSexIcon ;
	private EditText mProvince ;
	private EditText mId;
	private TextView mWorktype ;
	private EditText mWorkage ;
	private EditText mAddress ;
	private EditText mIntroduction ;
	private View mEditButton;
	// Set on a field so that the first text change (the initial fill) is not recorded as an edit
	private Object mInitTag = new Object() ;
	private ProgressDialog progressDialog ;
	private ProgressDialog saveInfoProgressDialog ;
	
	/**
	 * Holds only edited fields, keyed by request parameter name. Later edits to the same field
	 * replace the earlier value. A save does not clear it, so a second saveInfo sends the same
	 * entries again.
	 */
	private Map<String, String> mChangedData = new HashMap<String, String>();
 	
	/**
	 * onCreateView sets mUserMode again from saved state or the account type, so a value set here
	 * before the view is built is replaced there.
	 */
	public void setUserMode(int usermode)
	{
		this.mUserMode = usermode ;
	}

	public void setEditable(boolean editable) {
		this.isEditable = editable;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Registered here and removed in onDestroy. The service calls onUserInfoChangedListener
		// after a fetch and onUserInfoUpdatedListener after a save.
		ArtisansApplication.getUserInfoService().addUserInfoChangedListener(this);
		UserInfo userInfo = ArtisansApplication.getUserInfoService().getUserInfo();
		// A null profile means none is loaded yet, so a dialog stays up until
		// onUserInfoChangedListener closes it. The kind of fetch follows the account type.
		if(userInfo == null)
		{
			progressDialog = new ProgressDialog(getActivity()) ;
			progressDialog.setMessage(getActivity().getResources().getString(R.string.progress_fetching_user_profile));
			progressDialog.show() ;
			if(AccountService.getType() == USER_NORMAL)
				ArtisansApplication.getUserInfoService().fetchUserInfo() ;
			else
				ArtisansApplication.getUserInfoService().fetchArtisanInfo() ;
		}else
			updateUI(userInfo) ;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		
		// On restore the mode saved in onSaveInstanceState is used, falling back to USER_NORMAL if
		// the key is missing.
		if(savedInstanceState != null)
			mUserMode = savedInstanceState.getInt("usermode", USER_NORMAL);
		else
			mUserMode = AccountService.getType() ;
		
		View view ;
		if(mUserMode == USER_ARTISAN)
		{
			view = inflater.inflate(R.layout.module_user_artisan_profile_layout, container, false) ;
			
			mName = (EditText)view.findViewById(R.id.user_artisan_profile_name);
			// The tag makes the watcher skip exactly one change, the fill from updateUI. Without it
			// that fill would be recorded under "nick" until updateUI drops it again.
			mName.setTag(mInitTag) ;
			mName.addTextChangedListener(new TextWatcher(){

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
					
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					
				}

				@Override
				public void afterTextChanged(Editable s) {
					if(mName.getTag() != null)
						mName.setTag(null);
					else
					{
						// A value equal to the stored one is not put again; each new value
						// replaces the earlier one under the same key.
						if(!s.toString().equals(mChangedData.get("nick")))
							mChangedData.put("nick", s.toString());
					}
				}
				
			});
			
			mPhone = (EditText)view.findViewById(R.id.user_artisan_profile_phone);
			// Unlike the tagged fields, phone has no skip tag: the fill from updateUI is recorded
			// under "phone" and updateUI then drops it. The field is disabled.
			mPhone.addTextChangedListener(new TextWatcher(){

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					if(!s.toString().equals(mChangedData.get("phone")))
						mChangedData.put("phone", s.toString());
				}
				
			});
			mSex = (TextView)view.findViewById(R.id.user_artisan_profile_sex);
			mSexIcon = (ImageView)view.findViewById(R.id.user_artisan_profile_sex_icon);
			mProvince = (EditText)view.findViewById(R.id.user_artisan_profile_province);
			// Like phone, province has no skip tag, so updateUI drops what its fill records
			// under "province".
			mProvince.addTextChangedListener(new TextWatcher(){

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {					
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					if(!s.toString().equals(mChangedData.get("province")))
						mChangedData.put("province", s.toString());
				}
				
			});
			
			mId = (EditText)view.findViewById(R.id.user_artisan_profile_id);
			mWorktype = (TextView)view.findViewById(R.id.user_artisan_profile_worktype);
			
			mWorkage = (EditText)view.findViewById(R.id.user_artisan_profile_workage) ;
			// The same skip-first-change rule applies here with key "workage". onResume calls
			// updateUI again, which can fill the field a second time. updateUI drops what that
			// second fill records.
			mWorkage.setTag(mInitTag) ;
			mWorkage.addTextChangedListener(new TextWatcher(){

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
					
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					
				}

				@Override
				public void afterTextChanged(Editable s) {
					if(mWorkage.getTag() != null)
						mWorkage.setTag(null) ;
					else
					{
						if(!s.toString().equals(mChangedData.get("workage")))
							mChangedData.put("workage", s.toString());
					}
				}
				
			});
			
			mAddress = (EditText)view.findViewById(R.id.user_artisan_profile_address) ;
			mAddress.setTag(mInitTag) ;
			// Address and introduction use the same skip-first-change rule, with keys "address"
			// and "desc".
			mAddress.addTextChangedListener(new TextWatcher(){

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
					
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					if(mAddress.getTag() != null)
						mAddress.setTag(null) ;
					else
					{
						if(!s.toString().equals(mChangedData.get("address")))
							mChangedData.put("address", s.toString());
					}
				}				
			});
			
			mIntroduction = (EditText)view.findViewById(R.id.user_artisan_profile_introduction) ;
			mIntroduction.setTag(mInitTag) ;
			mIntroduction.addTextChangedListener(new TextWatcher(){

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
					
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					
				}

				@Override
				public void afterTextChanged(Editable s) {
					if(mIntroduction.getTag() != null)
						mIntroduction.setTag(null) ;
					else
					{
						if(!s.toString().equals(mChangedData.get("desc")))
							mChangedData.put("desc", s.toString());
					}
				}
				
			});
			
			mEditButton = view.findViewById(R.id.edit_profile);
		}
		else
		{
			view = inflater.inflate(R.layout.module_user_normal_profile_layout, container, false) ;
			
			// In the normal layout only the name has a watcher; phone is not watched here, and sex
			// is recorded by its dialog.
			mName = (EditText)view.findViewById(R.id.user_normal_profile_name) ;
			mName.setTag(mInitTag) ;
			mName.addTextChangedListener(new TextWatcher(){

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
					
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					
				}

				@Override
				public void afterTextChanged(Editable s) {
					if(mName.getTag() != null)
						mName.setTag(null);
					else
					{
						if(!s.toString().equals(mChangedData.get("nick")))
							mChangedData.put("nick", s.toString());
					}
				}
				
			});
			
			mPhone = (EditText)view.findViewById(R.id.user_normal_profile_phone);
			mSex = (TextView)view.findViewById(R.id.user_normal_profile_sex);
			mSexIcon = (ImageView)view.findViewById(R.id.user_normal_profile_sex_icon);
			mEditButton = view.findViewById(R.id.edit_profile) ;
		}
        											
		// The normal branch does not assign province, id, work type, work age, address or
		// introduction, so the null checks below skip those views there.
		if(mName != null)
			mName.setEnabled(isEditable);
		if(mPhone != null)
			mPhone.setEnabled(false);
		// The sex picker is attached only in editable mode. The listener returns true for every
		// touch event, and the dialog opens only on ACTION_UP.
		if(mSex != null && isEditable)
		{
			mSex.setOnTouchListener(new View.OnTouchListener(){

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(MotionEvent.ACTION_UP == event.getAction())
					{
						SelectDialog.Builder builder = new SelectDialog.Builder() ;
						builder.setTitle(getResources().getString(R.string.change_sex));
						builder.setMarkImage(R.drawable.icon_checkmark);
						final SelectDialog dialog = builder.build(getActivity()) ;
						List<SelectDialog.SelectItem> items = new ArrayList<SelectDialog.SelectItem>();
						// Item values are 1 for male and 2 for female, and an item starts marked
						// when its label equals the text now shown.
						items.add(new SelectDialog.SelectItem(getResources().getString(R.string.male), 1, getResources().getString(R.string.male).equals(mSex.getText().toString())));
						items.add(new SelectDialog.SelectItem(getResources().getString(R.string.female), 2, getResources().getString(R.string.female).equals(mSex.getText().toString())));
						dialog.setItems(items);
						dialog.showAtLocation(mSex, Gravity.BOTTOM, 0, 0) ;
						
						// On dismiss, only the first selected item is used; with no selection the
						// label, icon and map stay as they were.
						dialog.setOnDismissListener(new PopupWindow.OnDismissListener(){

							@Override
							public void onDismiss() {
								List<SelectDialog.SelectItem> selecteditems = dialog.getSelectedItems();
								if(selecteditems != null && selecteditems.size()>0)
								{
									mSex.setText(selecteditems.get(0).item);
									mSexIcon.setImageResource((selecteditems.get(0).value==1?R.drawable.icon_male:R.drawable.icon_female));
									// Choosing female, for example, shows the female label and
									// icon and stores "2" under "sex". updateUI does not drop this
									// key, so a chosen sex survives a refill.
									mChangedData.put("sex", String.valueOf(selecteditems.get(0).value));
								}
							}
							
						});
					}
					return true;
				}
				
			}); 
		}
		if(mProvince != null)
		{
			// Province is disabled whatever isEditable is.
			mProvince.setEnabled(false);
			mProvince.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
			
				}
			});
		}
		if(mWorktype != null)
		{
			mWorktype.setEnabled(false);
			mWorktype.setOnTouchListener(new View.OnTouchListener(){

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(MotionEvent.ACTION_UP == event.getAction())
					{
						// Text written by updateUI such as "a,b" splits into ["a","b"], and each
						// of the eight items starts marked when its label is in that list. An
						// empty text splits into [""], which marks none. Every item carries the
						// value 0.
						String[] array_currentWorktypes = mWorktype.getText().toString().split(",");
						List<String> list ;
						if(array_currentWorktypes != null)
							list = Arrays.asList(array_currentWorktypes) ;
						else
							list = new ArrayList<String>() ;
						SelectDialog.Builder builder = new SelectDialog.Builder();
						builder.setMarkImage(R.drawable.icon_checkmark);
						final SelectDialog dialog = builder.build(getActivity()) ;
						List<SelectDialog.SelectItem> items = new ArrayList<SelectDialog.SelectItem>();
						items.add(new SelectDialog.SelectItem(getResources().getString(R.string.shuidian), 0, list.contains(getResources().getString(R.string.shuidian)))) ;
						items.add(new SelectDialog.SelectItem(getResources().getString(R.string.youqi), 0, list.contains(getResources().getString(R.string.youqi)))) ;
						items.add(new SelectDialog.SelectItem(getResources().getString(R.string.zagong), 0, list.contains(getResources().getString(R.string.zagong)))) ;
						items.add(new SelectDialog.SelectItem(getResources().getString(R.string.kaisuo), 0, list.contains(getResources().getString(R.string.kaisuo)))) ;
						items.add(new SelectDialog.SelectItem(getResources().getString(R.string.jiadian), 0, list.contains(getResources().getString(R.string.jiadian)))) ;
						items.add(new SelectDialog.SelectItem(getResources().getString(R.string.huishou), 0, list.contains(getResources().getString(R.string.huishou)))) ;
						items.add(new SelectDialog.SelectItem(getResources().getString(R.string.banjia), 0, list.contains(getResources().getString(R.string.banjia)))) ;
						items.add(new SelectDialog.SelectItem(getResources().getString(R.string.kuaidi), 0, list.contains(getResources().getString(R.string.kuaidi)))) ;
						dialog.setItems(items) ;
						dialog.showAtLocation(mWorktype, Gravity.BOTTOM, 0, 0) ;
						dialog.setOnDismissListener(new PopupWindow.OnDismissListener(){

							@Override
							public void onDismiss() {
								List<SelectDialog.SelectItem> selecteditems = dialog.getSelectedItems(); 
								if(selecteditems != null)
								{
									selecteditems.size() ;
								}									
							}
						}) ;
					}
					return true;
				}
			});
		}
		if(mWorkage != null)
		{
			// Work age is disabled whatever isEditable is, like phone and province.
			mWorkage.setEnabled(false);
		}
		if(mAddress != null)
			mAddress.setEnabled(isEditable);
		if(mIntroduction != null)
			mIntroduction.setEnabled(isEditable);
		if(mEditButton != null)
		{
			// In editable mode the button is hidden. Otherwise it opens the edit screen, passing
			// the mode and the service's current profile, which can still be null before the first
			// fetch ends.
			if(isEditable == true)
				mEditButton.setVisibility(View.GONE);
			else
			{
				mEditButton.setVisibility(View.VISIBLE);
				mEditButton.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("artisans://editprofile"));
						intent.putExtra("profile", ArtisansApplication.getUserInfoService().getUserInfo());
						intent.putExtra("usermode", mUserMode);
						startActivity(intent);						
					}
					
				});
			}
		}
		return view ;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState) ;
		// Read back in onCreateView so a rebuilt view keeps the same layout.
		outState.putInt("usermode", this.mUserMode) ;
	}
	
	@Override
	public void onResume()
	{
		super.onResume() ;
		// Refills on every resume, for example on return from the edit screen; updateUI does
		// nothing while the profile is still null.
		UserInfo userInfo = ArtisansApplication.getUserInfoService().getUserInfo();
		updateUI(userInfo) ;
	}
	
	/**
	 * Writes profile values into whichever views exist. A null profile leaves the views untouched.
	 * Tagged fields ignore the first change this causes; a fill is no edit, so what the watchers
	 * recorded for the filled fields is dropped.
	 */
	private void updateUI(UserInfo userinfo)
	{
		if(userinfo != null)
		{
			if(mName != null)
				mName.setText(userinfo.name) ;
			if(mPhone != null)
				mPhone.setText(userinfo.phone) ;
			if(mSex != null)
				mSex.setText(userinfo.isMale()?getActivity().getResources().getString(R.string.male):getActivity().getResources().getString(R.string.female));
			if(mSexIcon != null)
				mSexIcon.setImageResource(userinfo.isMale()?R.drawable.icon_male:R.drawable.icon_female);
			if(mProvince != null)
				mProvince.setText(userinfo.province) ;
			if(mId != null)
				mId.setText(userinfo.id) ;
			if(mWorktype != null)
			{
				// The work type text is built from the profile's job types; a null array leaves it
				// empty.
				StringBuilder sb = new StringBuilder();
				if(userinfo.jobTypes != null)
				{
					for(int i=0;i<userinfo.jobTypes.length;i++)
					{
						// Joins the job types with ",", for example {"a","b"} becomes "a,b".
						// The work type dialog splits this text on ",".
						if(i > 0)
							sb.append(",");
						sb.append(userinfo.jobTypes[i]);
					}
				}
				mWorktype.setText(sb.toString()) ;
			}
			if(mWorkage != null)
				mWorkage.setText(String.valueOf(userinfo.workage)) ;
			if(mAddress != null)
				mAddress.setText(userinfo.address) ;
			if(mIntroduction != null)
				mIntroduction.setText(userinfo.desc) ;
			// Runs after every fill, so it removes what the untagged watchers and any second fill
			// recorded. It also drops user edits to these six keys made before the refill, while
			// "sex" is kept.
			mChangedData.keySet().removeAll(Arrays.asList("nick", "phone", "province", "workage", "address", "desc")) ;
		}
	}
	
	public void saveInfo()
	{
		// With nothing recorded, no dialog is shown and no request is sent.
		if(mChangedData.size() == 0)
			return ;
		saveInfoProgressDialog = new ProgressDialog(this.getActivity()) ;
		saveInfoProgressDialog.setMessage(this.getActivity().getResources().getString(R.string.progress_saving_user_profile));
		saveInfoProgressDialog.show() ;
		
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		Set<String> keys = mChangedData.keySet() ;
		Iterator<String> iterator_keys = keys.iterator() ;
		// Each non-null entry becomes one request parameter named by its key; entries with a null
		// value are left out, and the order follows the map's iteration.
		while(iterator_keys.hasNext())
		{
			String key = iterator_keys.next();
			String value = mChangedData.get(key) ;
			if(value != null)
				nvps.add(new BasicNameValuePair(key, value));
		}
		// Normal users save through saveUserInfo and artisans through saveArtisanInfo. The dialog
		// stays up until onUserInfoUpdatedListener is called.
		if(mUserMode == USER_NORMAL)
			ArtisansApplication.getUserInfoService().saveUserInfo(nvps) ;
		else if(mUserMode == USER_ARTISAN)
			ArtisansApplication.getUserInfoService().saveArtisanInfo(nvps) ;
	}
	
	@Override
	public void onUserInfoChangedListener(UserInfo userinfo)
	{
		// The field is nulled after dismissing, so a later callback or onDestroy does not dismiss
		// the same dialog again.
		if(progressDialog != null)
		{
			progressDialog.dismiss() ;
			progressDialog = null ;
		}
		updateUI(userinfo) ;
	}
	
	@Override
	public void onUserInfoUpdatedListener(boolean success)
	{
		// Closes the save dialog whether or not the save succeeded; the flag is not used
		// otherwise.
		if(saveInfoProgressDialog != null)
		{
			saveInfoProgressDialog.dismiss() ;
			saveInfoProgressDialog = null ;
		}		
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		// Pairs with the registration in onActivityCreated, so the service stops calling back into
		// this fragment once it is destroyed.
		ArtisansApplication.getUserInfoService().removeUserInfoChangedListener(this) ;
		if(progressDialog != null)
		{
			progressDialog.dismiss() ;
			progressDialog = null ;
		}
	}

}
