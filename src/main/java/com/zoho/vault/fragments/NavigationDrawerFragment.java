package com.zoho.vault.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zoho.vault.R;
import com.zoho.vault.activities.VaultActivity;
import com.zoho.vault.adapters.ExpandableDrawerAdapter;
import com.zoho.vault.model.Group;
import com.zoho.vault.util.Constants;
import com.zoho.vault.util.UrlUtility;
import com.zoho.vault.util.VaultAlert;
import com.zoho.vault.util.VaultDelegate;
import com.zoho.vault.util.VaultUtil;
import com.zoho.vault.views.CircularImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * This fragment holds all the components in a Navigation Drawer
 * Provides methods to interact with the underlying ExpandableListView
 * @see android.support.v4.app.Fragment
 */
public class NavigationDrawerFragment extends Fragment implements OnChildClickListener, OnGroupClickListener {
	private ExpandableListView mDrawerList;
	private ExpandableDrawerAdapter mAdapter;

	private String mDrawerTitle;

	View view;

	ImageView toggle;

	private int curGroupPosition = 0;
	private int curChildPosition = 0;

	int curGroupClicked = 0;

    /**
     * Called to have the fragment instantiate its user interface view.
     * @param inflater LayoutInflater The LayoutInflater object that can be used to inflate any views in the fragment,
     * @param container ViewGroup If non-null, this is the parent view that the fragment's UI should be attached to. The fragment should not add the view itself, but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState Bundle If non-null, this fragment is being re-constructed from a previous saved state as given here.
     * @return View containing inflated view of ListView
     */
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated view is kept across calls, so the drawer list, header and listeners are
		// built only once; later calls reuse it.
		if (view == null) {
			view = inflater.inflate(R.layout.menu_fragment, container, false);
			setToggleListener();
			setUpDrawerList();
			setUserName();
			setStatus();
		    setDefaultUserImage();
		    setUserImage();

		} else {
		    // A reused view may still be attached to its former container; it must be detached
		    // first, or adding it to the new container throws.
		    if (view.getParent()!=null) {
		        ((ViewGroup)view.getParent()).removeView(view);
		    }
		}
		return view;
	}

	/**
	 * Sets up the toggle button that switches the application mode
	 */
	private void setToggleListener() {
		toggle=(ImageView) view.findViewById(R.id.toggle_button);
		toggle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((VaultActivity) getActivity()).changeMode();
			}
		});
	}

	/**
	 * Used to inflate the contents of the ListView and handle clicks on them.
	 */
	private void setUpDrawerList() {
		mDrawerList = (ExpandableListView) view.findViewById(R.id.drawer_list);
		mDrawerTitle = VaultDelegate.dINSTANCE.getResources().getString(R.string.action_bar_title);
		
		mAdapter = new ExpandableDrawerAdapter(this, ((VaultActivity) getActivity()).getGroups());


			// The footer is added before setAdapter, the order ExpandableListView requires for
			// footer views on older platform versions.
			mDrawerList.setFooterDividersEnabled(true);
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View footerView = inflater.inflate(R.layout.footer_layout,null,false);
			mDrawerList.addFooterView(footerView);
		mDrawerList.setAdapter(mAdapter);
		mDrawerList.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.drawerlist_fade_in));
		mDrawerList.setOnChildClickListener(this);
		mDrawerList.setOnGroupClickListener(this);
		// getArguments() must be set before the view is created; with no arguments this line
		// throws.
		if(getArguments().getBoolean("isThemeChanged")) {
            int tempGrpPos;
			// Plans 8016 and 8002 have one extra drawer group, so the generator/settings group
			// sits at index 4 instead of 3.
			if((VaultDelegate.dINSTANCE.getPlanId() == 8016) || (VaultDelegate.dINSTANCE.getPlanId()==8002)) {
				tempGrpPos = 4;
			} else {
				tempGrpPos = 3;
			}
			// When the theme changed, the drawer reopens on the settings entry (child 1) of that
			// group instead of the first group.
			setCurGroupPosition(tempGrpPos);
			setCurChildPosition(1);

			setSettingsMenu(tempGrpPos);
			notifyAdapter();
		} else {
			//by default open the first group
			mDrawerList.expandGroup(0, true);
		}
		((ActionBarActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		((ActionBarActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
	   // Enable home button.
		((ActionBarActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
	}

    /**
     * onChildClick callback method.
     * @param parent ExpandableListView The ExpandableListView where the click happened
     * @param v View The view within the expandable list/ListView that was clicked
     * @param groupPosition int The group position that contains the child that was clicked
     * @param childPosition int The child position within the group
     * @param id long The row id of the child that was clicked
     * @return boolean True if the click was handled
     */
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

		((VaultActivity) getActivity()).closeDrawer(groupPosition, childPosition);

		/** If the clicked list item is already selected no need to change the menu */
		if(curGroupPosition != groupPosition || curChildPosition != childPosition) {
			// The selection is stored before the adapter refresh so the list redraws with the new
			// item marked.
			curGroupPosition = groupPosition;
			curChildPosition = childPosition;

			if(mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
			
			/*If  Personal Plan									If Enterprise Plan*/
			if((VaultDelegate.dINSTANCE.getPlanId() != 8016 && VaultDelegate.dINSTANCE.getPlanId()!=8002 && groupPosition == 3)
			||(((VaultDelegate.dINSTANCE.getPlanId()==8016 || VaultDelegate.dINSTANCE.getPlanId()==8002) && groupPosition == 4))) {
				// generate password/settings click
				if(childPosition == 0) {
					((VaultActivity) getActivity()).displayPasswordGeneratorFragment();
				} else if(childPosition == 1) {
					((VaultActivity) getActivity()).onSettingsClicked();
				}
			}
			/** Any other group except the enterprise requests group **/
			else if((VaultDelegate.dINSTANCE.getPlanId()!=8016 && VaultDelegate.dINSTANCE.getPlanId()!=8002) || groupPosition!=3)

			{
				/** Displays all secrets, secrets in selected chamber or secrets of selected type based on menu click **/
				SecretsFragment frag = (SecretsFragment) ((VaultActivity) getActivity()).getFragmentByTag("secrets");
				/** If the settings fragment is being viewed back stack is emptied so that main fragment is shown */
				if(getActivity().getSupportFragmentManager().getBackStackEntryCount() > 1) {
					// Pops all but the bottom back stack entry, leaving the main fragment; with
					// one entry or none nothing is popped.
					for(int i = getActivity().getSupportFragmentManager().getBackStackEntryCount() - 1; i > 0 ; i--) {
						getActivity().getSupportFragmentManager().popBackStackImmediate();
					}
				}
				// If no fragment is tagged "secrets", the click only updates the selection and
				// closes the drawer.
				if(frag != null) {
					if(!frag.isAdded()) {
						((VaultActivity) getActivity()).replaceFragment(frag);
					}
					// The filter is applied even when the fragment was already showing, so
					// switching between filters updates the list in place.
					frag.handleFilterClicked(groupPosition, childPosition);
				}
			}
			else if((VaultDelegate.dINSTANCE.getPlanId()==8016 || VaultDelegate.dINSTANCE.getPlanId()==8002) && groupPosition==3) {
				// On plans 8016 and 8002, group 3 holds the access request screens: child 0 shows
				// requests to approve and child 1 shows requests made.
				if(childPosition == 0) {
					((VaultActivity) getActivity()).displayAccessRequestFragment();


				} else if(childPosition == 1) {
					((VaultActivity) getActivity()).displayRequestsMadeFragment();

				}
			}
		
		}
		// Always reports the click as handled, including a repeat click on the selected item.
		return true;
	}

	public int getCurGroupClicked()
	{
		return curGroupClicked;
	}
	
	/**
	 * onGroupClick callback method
	 */
	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		// Clicking the group that is already open skips the collapse and only expands it again.
		if(curGroupClicked != groupPosition) {
			if(groupPosition == 2) {
				// Group 2 lists secret types; with none, a message is shown and true is returned
				// so the group neither expands nor becomes current.
				if(((VaultActivity) getActivity()).getSecretTypeIds().size() == 0) {
					VaultAlert.INSTANCE.showMessage(VaultDelegate.dINSTANCE.getResources().getString(R.string.no_secret_types), Toast.LENGTH_SHORT);
					return true;
				} else {
					parent.collapseGroup(curGroupClicked);
				}
			} else if(groupPosition == 1) {
				// Group 1 lists chambers and is refused the same way when there are none.
				if(((VaultActivity) getActivity()).getChamberIds().size() == 0) {
					VaultAlert.INSTANCE.showMessage(VaultDelegate.dINSTANCE.getResources().getString(R.string.no_chambers), Toast.LENGTH_SHORT);
					return true;
				} else {
					parent.collapseGroup(curGroupClicked);
				}
			} else {
				parent.collapseGroup(curGroupClicked);
			}
		}
		// Only one group stays open: the previous one was collapsed above and the clicked one
		// becomes the current group.
		parent.expandGroup(groupPosition, true);
		curGroupClicked = groupPosition;
		
		return true;
	}

	/**
	 * Used to set the Status in the resource drawable as well as in TextView
	 */
	public void setStatus() {
		boolean isOnline = false;
		// Any mode other than ONLINE_MODE is shown as offline.
		if(Constants.ApplicationMode.ONLINE_MODE == VaultUtil.INSTANCE.getAppMode()) {
			isOnline = true;
		}

		TextView status = (TextView) view.findViewById(R.id.user_status);
		// toggle must already be set by setToggleListener, so this runs only after the view is
		// built.
		toggle.setBackgroundResource(isOnline ? R.drawable.toggle_online : R.drawable.toggle_offline);
		status.setText(VaultDelegate.dINSTANCE.getResources().getString(isOnline ? R.string.online : R.string.offline));
	}

	/**
	 * Used to set the user image either from local or by downloading from server.
	 */
	private void setUserImage() {
		if(VaultUtil.INSTANCE.getAppMode() == Constants.ApplicationMode.ONLINE_MODE) {
			// In online mode the image is fetched in the background; until it arrives, the default
			// image set by setDefaultUserImage stays visible.
			new ImageDownloaderTask().execute(UrlUtility.INSTANCE.getUserImageUrl());
		} else {
		    File root = ((VaultActivity) getActivity()).getFilesDir();
			// Offline, the copy last saved by ImageDownloaderTask is read; if it is absent or
			// cannot be decoded, the default picture is used.
			Bitmap bMap = BitmapFactory.decodeFile(root + "/vault/user.png");
            if(bMap == null) {
                bMap = BitmapFactory.decodeResource(VaultDelegate.dINSTANCE.getResources(), R.drawable.profile_pic_def);
            }
            CircularImageView userImage = (CircularImageView) view.findViewById(R.id.user_image);
            if(userImage != null) {
                userImage.setImageBitmap(bMap);
            }
		}
	}

	/**
	 * Draws the user image in a circular view and returns the bitmap
	 */	 
	private Bitmap getCircleBitmap(Bitmap bitmap) {
		 final Bitmap output;
		 if(bitmap != null) {

	    // ARGB_8888 keeps an alpha channel, so the area outside the oval stays transparent.
	    output = Bitmap.createBitmap(bitmap.getWidth(),bitmap.getHeight(),Bitmap.Config.ARGB_8888);
	             Canvas canvas = new Canvas(output);

	            Paint paint = new Paint();
	            Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
	            RectF rectF = new RectF(rect);

	            paint.setAntiAlias(true);
	            // Clears the canvas to fully transparent before the oval mask is drawn.
	            canvas.drawARGB(0, 0, 0, 0);
	            // Only the oval's alpha matters as a mask; its colour never shows after SRC_IN.
	            paint.setColor(Color.RED);
	            canvas.drawOval(rectF, paint);

	            // SRC_IN keeps the source bitmap only where the oval was drawn, clipping it to a
	            // circle.
	            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	            canvas.drawBitmap(bitmap, rect, rect, paint);
	            // The input bitmap is recycled, so the caller must not use it after this returns.
	            bitmap.recycle();
	        } else {
	        	output = null;
	        }

       return output;
	 }

	/**
	 * Shows the user name in the drawer header
	 */	
	private void setUserName() {
	
		String username = VaultDelegate.dINSTANCE.getUserEmailId();
		if (username == null || username.equals("")) {
			username = VaultDelegate.dINSTANCE.getUserEmailId();
		}
		if (username != null && !username.equals(""))
			username = Character.toUpperCase(username.charAt(0)) + username.substring(1);
		else
			username = "";
		TextView userNameTextView = (TextView) view.findViewById(R.id.user_name);
		// Selected state is set so a long name can scroll as a marquee if the layout allows it.
		userNameTextView.setSelected(true);
		userNameTextView.setText(username);
	}

	/*
	 * Getters and Setters
	 */
	public int getCurGroupPosition() {
		return curGroupPosition;
	}

	public int getCurChildPosition() {
		return curChildPosition;
	}

	public void setCurGroupPosition(int pos) {
		this.curGroupPosition = pos;
	}

	public void setCurChildPosition(int pos) {
		this.curChildPosition = pos;
	}

	public void notifyAdapter() {
		if(mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	public void notifyAdapter(SparseArray<Group> groups) {
		if(mAdapter != null) {
			mAdapter.setGroups(groups);
			mAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * This runs when the navigational drawer is closed and this method is called
	 */
	public void onDrawerClosed() {
		// On close, the drawer resets to the group of the current selection, undoing groups the
		// user only browsed.
		mDrawerList.collapseGroup(curGroupClicked);
		mDrawerList.expandGroup(curGroupPosition, true);
		curGroupClicked = curGroupPosition;

		((ActionBarActivity) getActivity()).getSupportActionBar()
				.setTitle(((VaultActivity) getActivity()).getActionBarTitle());
		if (((VaultActivity) getActivity()).getCurrentFragment() != null) {
			((VaultActivity) getActivity()).getCurrentFragment().setMenuVisibility(true);  
		}
	}

	/**
	 * This runs when the navigational drawer is opened and this method is called
	 */
	public void onDrawerOpened() {
		((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(mDrawerTitle);
		
	}
	
	/**
	 * Used to download the user image and store it in local
	 */
	public class ImageDownloaderTask extends AsyncTask<String, Void, Bitmap> { 
		VaultUtil vaultUtil = VaultUtil.INSTANCE;
		@Override
		protected Bitmap doInBackground(String... param) {
			return downloadBitmap(param[0]);
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			// The fragment may be detached by the time the download ends; setting the image then
			// would touch a view that is no longer shown.
			if (isAdded()) {
				setImage(result);
			}
		}
		
		private Bitmap downloadBitmap(String urlString) {
		    Bitmap bitmap = null;
		    HttpsURLConnection con = null;
		    InputStream is = null;
		    FileOutputStream out = null;
		    try {
		        URL url = new URL(urlString);
		        con = (HttpsURLConnection) url .openConnection();
				con.setRequestProperty("User-Agent", vaultUtil.getHeaderInfo());
				con.setRequestProperty("Authorization", "Zoho-authtoken " + vaultUtil.getAuthToken());
		        con.setReadTimeout(10000);
		        con.setConnectTimeout(10000);
		        con.setRequestMethod("GET");
		        con.setDoInput(true);
		        con.connect();
		        
		        // Any status other than 200 returns null, and setImage then shows the default
		        // picture.
		        if (con.getResponseCode() == 200) {
		        	try {
		                //download
		                is = con.getInputStream();
		                bitmap = BitmapFactory.decodeStream(is);
		                ByteArrayOutputStream baos = new ByteArrayOutputStream();  
		                // PNG is lossless, so the quality value 40 is ignored.
		                bitmap.compress(Bitmap.CompressFormat.PNG, 40, baos);
		                // Saves to filesDir/vault/user.png, the path setUserImage reads offline;
		                // mkdir is a no-op if the folder exists.
		                File dir = new File(getActivity().getFilesDir(), "vault");
						dir.mkdir();
						File f = new File(dir, "user.png");
						out = new FileOutputStream(f);
						out.write(baos.toByteArray());
		        	} catch (Exception e) {
		        		e.printStackTrace();
		        		bitmap = null;
		        	} finally {
		        		// a failure while closing makes the whole download fail
		        		if(is != null) {
		        			is.close();
		        		}
		        		if(out != null) {
		        			out.close();
		        		}
		        	}
		        }
		    } catch (Exception ex) {
		        // Any network, decode or write error returns null instead of throwing to the
		        // AsyncTask.
		        bitmap = null;
		    } 
		    return bitmap;
		}

	}
	
	/**
	 * Shows the given image, or the default one if it is null
	 * @param result new Bitmap of image {@link Bitmap}
	 */
	public void setImage(Bitmap result) {
		Bitmap bitmap = result;
		if(result == null) {
			bitmap = BitmapFactory.decodeResource(VaultDelegate.dINSTANCE.getResources(), R.drawable.profile_pic_def);
		}
		CircularImageView userImage = (CircularImageView) view.findViewById(R.id.user_image);
		userImage.setImageBitmap(bitmap);
	}
	
	/**
	 * Used to set default image (local) until the user image is loaded
	 */
	private void setDefaultUserImage() {
		Bitmap bMap = BitmapFactory.decodeResource(VaultDelegate.dINSTANCE.getResources(), R.drawable.profile_pic_def);
		CircularImageView userImage = (CircularImageView) view.findViewById(R.id.user_image);
		if(userImage != null) {
			userImage.setImageBitmap(bMap);
		}
	}

	public void setSettingsMenu(int groupPos) {
		if (mDrawerList != null) {
			// Expands without collapsing others and without animation, and records the group as
			// the open one for later group clicks.
			mDrawerList.expandGroup(groupPos);
			curGroupClicked = groupPos;
		}

	}

	private int dpToPx(int dp) {

		float density = VaultDelegate.dINSTANCE.getResources().getDisplayMetrics().density;
		// Converts dp to pixels by screen density, rounded; e.g. 48 dp at density 1.5 gives 72 px.
		return Math.round((float) dp * density);

	}

	/**
	 * Does nothing until the drawer list exists; otherwise it selects the first item of group 0
	 * and opens that group.
	 */
	public void expandFirstGroup() {
		if (mDrawerList != null) {

			setCurGroupPosition(0);
			setCurChildPosition(0);
			setSettingsMenu(0);
			notifyAdapter();
		}
	}


}
