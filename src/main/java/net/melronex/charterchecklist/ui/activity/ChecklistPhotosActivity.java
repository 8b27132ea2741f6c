/*
 * Lets the user collect photos for the current checklist, one page per photo plus a final shutter
 * page for adding the next one, shown beside or over a side list of thumbnails. Pages are numbered
 * from 0, and page i sits at list row i + 1 behind the clock header. The shutter dialog launches
 * the camera or gallery, onActivityResult converts the result to a PNG in private storage on a
 * worker thread, and the UI thread then appends it to checklist.photos. Moving past the last page
 * starts the next checklist activity. onGlobalLayout and onListClick keep the photo holder beside
 * the list on wide screens, or sliding over it on narrow ones.
 */
package net.melronex.charterchecklist.ui.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.checklist.api.CheckinClient;
import app.checklist.Checklist;
import app.checklist.DamageCategory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import net.melronex.appcore.ui.view.CustomRecyclerView;
import net.melronex.appcore.ui.view.LoadingImageView;
import net.melronex.appcore.ui.view.MaxWidthLinearLayout;
import net.melronex.charterchecklist.R;

public class ChecklistPhotosActivity extends BaseChecklistActivity {
	/**
	 * Holds the clock header, one thumbnail row per photo and the shutter footer.
	 */
	private CustomRecyclerView categoriesList;
	private ImageView photoView;
	private TextView shutterText;
	private View photoShutter;
	private ViewGroup holder;
	private Button deleteButton;
	private MaxWidthLinearLayout buttonsHolder;
	private ImageButton listButton;

	/**
	 * Layout params of the photo holder. Its width and leftMargin are changed directly to place
	 * the holder beside or over the list.
	 */
	private FrameLayout.LayoutParams holderParams;
	/**
	 * Content URI handed to the camera app. It stays set after the camera returns and is the
	 * fallback source in onActivityResult.
	 */
	private Uri tempPhotoUri;
	private File tempPhotoFile;
	private Handler clockHandler;
	private TextView clockView;
	private DateFormat dateFormat, timeFormat;
	/**
	 * Page index. Values 0 to photos.size() - 1 show a photo, photos.size() shows the shutter, and
	 * anything larger leaves the screen.
	 */
	private int currentPage = 0;
	/**
	 * True while the list is visible, meaning the holder's left margin equals the list width. The
	 * slide animation updates it when it completes.
	 */
	private boolean listShown = true;

	private LinearLayoutManager layoutManager;
	private PhotoAdapter photoAdapter;

	/**
	 * Gets one circle for this step, plus one for each checklist category whose name is null or
	 * empty.
	 */
	private ArrayList<Button> headerCircles = new ArrayList<>();

	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent returnedIntent) {
		super.onActivityResult(requestCode, resultCode, returnedIntent);
		// Continues when the result carries a data URI, or when a camera capture URI was prepared
		// earlier.
		if(resultCode == RESULT_OK && (returnedIntent != null && returnedIntent.getData() != null || tempPhotoUri != null)) {
			final Uri photoUri;
			if(returnedIntent != null && returnedIntent.getDataString() != null) {
				String dataString = returnedIntent.getDataString();
				if (dataString != null) photoUri = Uri.parse(dataString);
				else photoUri = null;
			} else if(returnedIntent != null && returnedIntent.getClipData() != null) {
				ClipData clipData = returnedIntent.getClipData();
				photoUri = clipData.getItemCount() > 0? clipData.getItemAt(0).getUri() : null;
			} else {
				photoUri = tempPhotoUri;
			}
			final ProgressDialog progressDialog = ProgressDialog.show(ChecklistPhotosActivity.this, "", getString(R.string.dialog_photoConvert));
			progressDialog.setCancelable(false);

			new Thread(new Runnable() {
				@Override public void run() {
					// Scales the image to checklist.maxImageSize off the UI thread. A null bitmap
					// makes compress throw a NullPointerException, which the handler below
					// catches.
					Bitmap bitmap = CheckinClient.getInstance().loadBitmap(ChecklistPhotosActivity.this, photoUri, (int) checklist.maxImageSize);
					File photoFile = null;
					String fileName = null;
					// Pick a random file name that is not in use yet
					while(photoFile == null) {
						// The name combines the session token with a random number from 0 to
						// 999999, for example token_48213.png. The loop retries until the name is
						// free in the app's files directory.
						fileName = String.format(Locale.ENGLISH, "%s_%d.png", CheckinClient.getInstance().sessionToken, (int) (Math.random() * 1000000));
						photoFile = getFileStreamPath(fileName);
						if(photoFile.exists()) photoFile = null;
					}

					try {
						try (FileOutputStream photoStream = openFileOutput(fileName, MODE_PRIVATE)) {
							// Quality is the checklist's 0–1 fraction scaled to 0–100, so 0.8
							// becomes 80.
							bitmap.compress(Bitmap.CompressFormat.PNG, (int) (checklist.imageQuality * 100.0), photoStream);
						}
						// Only the converted copy is kept, so the camera's temporary file is
						// removed.
						if(tempPhotoFile != null) //noinspection ResultOfMethodCallIgnored
							tempPhotoFile.delete();

						final File savedPhotoFile = photoFile;
						runOnUiThread(new Runnable() {
							@Override public void run() {
								progressDialog.dismiss();
								try {
									checklist.photos.add("file://" + savedPhotoFile.getAbsolutePath());
									// Row currentPage + 1, after the clock header.
									photoAdapter.notifyItemInserted(currentPage + 1);
									// The photo was added from the shutter page, so currentPage
									// equals the old photo count and now indexes the new photo.
									// For example, with 2 photos the new one becomes page 2 and is
									// displayed.
									showPage(currentPage);
								} catch(IndexOutOfBoundsException e) {
									// If the targeted insert fails, the whole list is rebound
									// instead.
									photoAdapter.notifyDataSetChanged();
									showPage(currentPage);
								}
							}
						});
					} catch(IOException|NullPointerException e) {
						Log.e(ChecklistPhotosActivity.class.getName(), "Unable to convert photo " + photoUri + ": " + e, e);
						// No photo was written, so its file goes.
						deleteFile(fileName);
						runOnUiThread(new Runnable() {
							@Override public void run() {
								progressDialog.dismiss();
								new AlertDialog.Builder(ChecklistPhotosActivity.this).setTitle(R.string.app_name).setMessage(R.string.dialog_photoConvertError).setPositiveButton(R.string.label_ok, null).show();
							}
						});
					}
				}
			}).start();
		}
	}

	public void onBackClick(View view) {
		// The first page has nothing before it, so back leaves the activity.
		if(currentPage == 0) finish();
		else showPage(currentPage - 1);
	}

	@Override public void onBackPressed() {
		// An open popup is closed first, and only a second back press moves to the previous page.
		if(popupBackground.getVisibility() != View.GONE) onDismissPopup(popupBackground);
		else onBackClick(null);
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_checklist_photos);
		setupHeader();

		if(checklist != null) {
			TextView headerInOut = findViewById(R.id.checklist_headerInOut);
			// The header label depends on the checklist phase.
			headerInOut.setText(checklist.phase == Checklist.ChecklistPhase.CHECKIN? R.string.home_checkIn : R.string.home_checkOut);
			LinearLayout headerCirclesHolder = findViewById(R.id.checklist_headerCirclesHolder);
			LayoutInflater inflater = LayoutInflater.from(this);
			FrameLayout circleHolder = (FrameLayout) inflater.inflate(R.layout.view_checklist_header_circle, headerCirclesHolder, false);
			headerCirclesHolder.addView(circleHolder);
			Button headerCircle = circleHolder.findViewById(R.id.checklist_headerCircle);
			headerCircle.setSelected(true);
			headerCircles.add(headerCircle);
			for (DamageCategory category: checklist.categories) {
				// Only categories with a null or empty name add a header circle.
				if(category.name != null && !category.name.isEmpty()) continue;
				circleHolder = (FrameLayout) inflater.inflate(R.layout.view_checklist_header_circle, headerCirclesHolder, false);
				headerCirclesHolder.addView(circleHolder);
				headerCircle = circleHolder.findViewById(R.id.checklist_headerCircle);
				headerCircle.setSelected(true);
				headerCircles.add(headerCircle);
			}

			categoriesList = findViewById(R.id.checklist_categoriesList);
			photoAdapter = new PhotoAdapter();
			categoriesList.setAdapter(photoAdapter);
			layoutManager = new LinearLayoutManager(this);
			layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
			categoriesList.setLayoutManager(layoutManager);
			categoriesList.setOnItemClickListener(new CustomRecyclerView.OnItemClickListener() {
				@Override public void onItemClick(View view, int position) {
					// Clicking the clock header does nothing. Any other row opens page position -
					// 1, and the footer at row photos.size() + 1 opens the shutter page.
					if(photoAdapter.getItemViewType(position) != CustomRecyclerView.HeaderFooterAdapter.ITEM_HEADER) showPage(position - 1);
				}
			});

			ViewGroup clockHolder = (ViewGroup) inflater.inflate(R.layout.view_checklist_clock, categoriesList, false);
			clockView = clockHolder.findViewById(R.id.checklist_clock);
			categoriesList.setHeaderView(new CustomRecyclerView.SimpleViewHolder(clockHolder));

			ViewGroup shutterHolder = (ViewGroup) inflater.inflate(R.layout.view_checklist_photo_shutter, categoriesList, false);
			photoShutter = shutterHolder.findViewById(R.id.checklist_photo_shutter);
			categoriesList.setFooterView(new CustomRecyclerView.SimpleViewHolder(shutterHolder));
			dateFormat = DateFormat.getDateInstance(DateFormat.LONG); timeFormat = DateFormat.getTimeInstance();
			clockHandler = new Handler();
			// The first tick runs immediately to fill the clock. After that it reposts itself
			// every second until onDestroy removes it.
			clockTicker.run();

			buttonsHolder = findViewById(R.id.checklist_buttonsHolder);
			deleteButton = findViewById(R.id.checklist_delete);
			holder = findViewById(R.id.checklist_holder);
			holderParams = (FrameLayout.LayoutParams) holder.getLayoutParams();
			photoView = findViewById(R.id.checklist_photo);
			shutterText = findViewById(R.id.checklist_photo_shutter);
			listButton = findViewById(R.id.checklist_listButton);

			showPage(currentPage);
			// Permissions are requested only after the first page is shown. Refusing them skips
			// the photo step.
			ensureStoragePermissions(1);
		}
	}

	public void onDeleteClick(View view) {
		// Assumes the current page shows a photo, since the delete button is visible only on photo
		// pages.
		String photoUri = checklist.photos.get(currentPage);
		// deleteFile takes a bare name in the app's files directory, so only the part after the
		// last slash is passed.
		deleteFile(photoUri.substring(photoUri.lastIndexOf("/") + 1));
		checklist.photos.remove(currentPage);
		photoAdapter.notifyItemRemoved(currentPage + 1);
		// After removal, the same index shows the following photo, or the shutter page if the last
		// photo was deleted.
		showPage(currentPage);
	}

	@Override public void onDestroy() {
		super.onDestroy();
		if(clockHandler != null) {
			// Stops the self-reposting clock so no tick runs after the activity is gone.
			clockHandler.removeCallbacks(clockTicker);
			clockHandler = null;
		}
	}

	@Override public void onGlobalLayout() {
		// Read before super.onGlobalLayout(), which apparently updates measuredWidth. This detects
		// that the width has changed since the last pass.
		boolean changedLayout = holderView.getMeasuredWidth() != measuredWidth;
		super.onGlobalLayout();
		if(changedLayout && popupBackground.getVisibility() != View.GONE) onDismissPopup(popupBackground);
		// Below the breakpoint the holder takes the full width, and the list is revealed with the
		// list button. Otherwise the holder sits to the right of the list at all times.
		if(measuredWidth < breakpointWidth) {
			listButton.setVisibility(View.VISIBLE);
			// Nothing needs to slide unless the width changed while the list was shown. In that
			// case the code falls through to onListClick, which covers the list.
			if(!changedLayout || !listShown) {
				if(changedLayout) {
					holderParams.width = ((ViewGroup) holder.getParent()).getMeasuredWidth();
					holder.requestLayout();
					// Rows are rebound because their content depends on the measured list width.
					photoAdapter.notifyItemRangeChanged(0, photoAdapter.getItemCount());
				}
				return;
			}
		} else if(measuredWidth >= breakpointWidth) {
			listButton.setVisibility(View.INVISIBLE);
			if(!changedLayout || listShown) {
				// In wide mode the holder fills what the list leaves. For example, a 1200 px
				// parent and a 400 px list give 800 px.
				int expandedWidth = ((ViewGroup) holder.getParent()).getMeasuredWidth() - categoriesList.getMeasuredWidth();
				if(holderParams.width != expandedWidth) {
					holderParams.width = expandedWidth;
					holder.requestLayout();
					photoAdapter.notifyItemRangeChanged(0, photoAdapter.getItemCount());
				}
				if(holderParams.leftMargin != categoriesList.getMeasuredWidth()) {
					holderParams.leftMargin = categoriesList.getMeasuredWidth(); holder.requestLayout();
				}
				return;
			}
		} else return;
		// Reached when the mode just changed and the list state does not suit it. The code
		// toggles: it covers the list on narrow screens and reveals it on wide ones.
		onListClick(listButton);
	}

	public void onListClick(View view) {
		// 0 slides the holder over the list, and 1 moves it back to the list's right edge.
		final float targetValue = listShown? 0 : 1;
		final float startMargin = holderParams.leftMargin;
		final float endMargin = categoriesList.getMeasuredWidth() * targetValue;
		// Slides the photo holder over or away from the list
		Animation animation = new Animation() {
			@Override protected void applyTransformation(float interpolatedTime, Transformation t) {
				// Linear interpolation of the margin. Going from 400 to 0, the margin is 200 at
				// interpolatedTime 0.5.
				holderParams.leftMargin = (int) (startMargin + (endMargin - startMargin) * interpolatedTime);
				holder.requestLayout();
				// The flag flips only when the animation finishes, so listShown stays unchanged
				// while it runs.
				if(interpolatedTime == 1 && targetValue == 0) listShown = false;
				else if(interpolatedTime == 1) listShown = true;
			}
		};
		animation.setDuration(300);
		// The holder is set to full width before sliding, so it can cover the list completely.
		holderParams.width = ((ViewGroup) holder.getParent()).getMeasuredWidth();
		holder.startAnimation(animation);
	}

	public void onNextClick(View view) {
		showPage(currentPage + 1);
	}

	public void onPhotoShutterClick(View view) {
		// Photos are added only from the shutter page.
		if(currentPage != checklist.photos.size()) return;
		final AlertDialog.Builder builder;
		// A maxImageCount of 0 or less means no limit. With a limit of 5 and 5 photos, this shows
		// the limit message instead.
		if(checklist.maxImageCount > 0 && currentPage >= checklist.maxImageCount) {
			builder = new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(R.string.checklist_photoLimitReached);
			builder.setPositiveButton(R.string.label_ok, null);
		} else {
			builder = new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(R.string.dialog_takeOrPickPhoto);
			builder.setNeutralButton(R.string.dialog_pickPhoto, new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					Intent photoPickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(photoPickIntent, 1);
				}
			});
			builder.setPositiveButton(R.string.dialog_takePhoto, new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					try {
						Intent photoTakeIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						// The camera writes into a file in the app's files directory. Its name
						// comes from the absolute hash of the current time.
						tempPhotoFile = getFileStreamPath("photo-" + Math.abs(new Date().hashCode()) + ".jpg");
						// The URI authority is the package name plus ".provider", which must match
						// a FileProvider declared for the app.
						if(tempPhotoFile.exists() || tempPhotoFile.createNewFile()) tempPhotoUri = FileProvider.getUriForFile(ChecklistPhotosActivity.this, getApplicationContext().getPackageName() + ".provider", tempPhotoFile);

						// From API 21 the intent's flags grant access. Older versions get explicit
						// grants for every activity that can handle the capture.
						if(Build.VERSION.SDK_INT >= 21) {
							photoTakeIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
							photoTakeIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						} else for(ResolveInfo resolveInfo: getPackageManager().queryIntentActivities(photoTakeIntent, PackageManager.MATCH_DEFAULT_ONLY))
							grantUriPermission(resolveInfo.activityInfo.packageName, tempPhotoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
						photoTakeIntent.putExtra(MediaStore.EXTRA_OUTPUT, tempPhotoUri);

						startActivityForResult(photoTakeIntent, 1);
					} catch(IOException e) {
						Log.e(ChecklistPhotosActivity.class.getName(), "Unable to create temporary file: " + e, e);
						// If no temporary file can be created, the user is offered the gallery
						// picker instead.
						new AlertDialog.Builder(ChecklistPhotosActivity.this).setTitle(R.string.app_name).setMessage(R.string.dialog_noTempPhotoFile).setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
							@Override public void onClick(DialogInterface dialog, int which) {
								Intent photoPickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
								startActivityForResult(photoPickIntent, 1);
							}
						}).show();
					}
				}
			});
		}
		builder.show();
	}

	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// If the first requested permission is denied, the photo step is skipped. showPage past
		// the last page starts the next activity, and then this screen closes.
		if(requestCode == 1 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
			showPage(checklist.photos.size() + 2);
			finish();
		}
	}

	/**
	 * Moves to a page, updates the thumbnail highlight and photo area, or leaves for the next
	 * checklist step when position is beyond the shutter page.
	 */
	public void showPage(int position) {
		int oldPage = currentPage;
		currentPage = position;
		// Both the old and new rows are rebound so that only the new thumbnail shows as selected.
		photoAdapter.notifyItemChanged(oldPage + 1);
		photoAdapter.notifyItemChanged(currentPage + 1);
		// Scrolls only when the row lies outside the visible range, so clicking a visible row does
		// not jump.
		if(currentPage + 1 < layoutManager.findFirstVisibleItemPosition() || currentPage + 1 >= layoutManager.findLastVisibleItemPosition())
			categoriesList.scrollToPosition(currentPage + 1);

		if(position < checklist.photos.size()) {
			deleteButton.setVisibility(View.VISIBLE);
			// The button bar is capped at 400 dp on photo pages and 300 dp on the shutter page. At
			// density 2.0, 400 dp is 800 px.
			buttonsHolder.setMaxWidth((int) (400 * getResources().getDisplayMetrics().density));

			// The full photo is scaled to the photo view's current measured width.
			photoView.setImageBitmap(CheckinClient.getInstance().loadBitmap(this, Uri.parse(checklist.photos.get(currentPage)), photoView.getMeasuredWidth()));
			photoView.setVisibility(View.VISIBLE);
			shutterText.setVisibility(View.GONE);
			photoShutter.setSelected(false);
		} else if(position == checklist.photos.size()) {
			deleteButton.setVisibility(View.GONE);
			buttonsHolder.setMaxWidth((int) (300 * getResources().getDisplayMetrics().density));

			photoView.setImageDrawable(null); photoView.setVisibility(View.INVISIBLE);
			shutterText.setVisibility(View.VISIBLE);
			photoShutter.setSelected(true);
		} else if(position > checklist.photos.size()) {
			// Past the last page: continue with the next step of the checklist
			Intent intent;
			// A rental or CRV checkout asks for a PIN first unless the app is the default app, and
			// the default app goes to the terms. A check-in with a contract number and a PIN
			// requirement goes to authentication, and every other case goes to signatures.
			if(checklist.phase == Checklist.ChecklistPhase.CHECKOUT && (CheckinClient.getInstance().operationType == Checklist.OperationType.RENTAL || CheckinClient.getInstance().operationType == Checklist.OperationType.CRV))
				intent = new Intent(this, checklist.requestPinToClose && !CheckinClient.isDefaultApp? AuthActivity.class : CheckinClient.isDefaultApp? TermsActivity.class : SignaturesActivity.class);
			else if(checklist.phase == Checklist.ChecklistPhase.CHECKIN && checklist.contractNo != null && !checklist.contractNo.isEmpty() && checklist.requestPinToClose)
				intent = new Intent(this, AuthActivity.class);
			else intent = new Intent(this, SignaturesActivity.class);
			startActivity(intent);
		}

		// On narrow screens, choosing a page hides the list so the photo becomes visible.
		if(listShown && measuredWidth > 0 && measuredWidth < breakpointWidth)
			onListClick(listButton);
	}

	private Runnable clockTicker = new Runnable() {
		@Override public void run() {
			Date date = new Date();
			String clockText = getString(R.string.checklist_date, dateFormat.format(date), timeFormat.format(date));
			if(clockView != null) clockView.setText(clockText);
			// Reposts itself, so the clock keeps ticking until its callbacks are removed.
			clockHandler.postDelayed(this, 1000);
		}
	};

	/**
	 * Returns true only if write storage, read storage and camera are all granted. Otherwise it
	 * shows an explanation dialog whose OK button requests all three, and whose Cancel button
	 * skips the photo step.
	 */
	public boolean ensureStoragePermissions(int requestCode) {
		boolean allPermissionsGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

		if(!allPermissionsGranted) {
			new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(R.string.dialog_checkPermissions)
					.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
							showPage(checklist.photos.size() + 2);
							finish();
						}
					})
					.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
							ActivityCompat.requestPermissions(ChecklistPhotosActivity.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA }, requestCode);
						}
					})
					.show();
			return false;
		} else return true;
	}

	/**
	 * Adds photo rows of view type 0 between the header and footer rows supplied by the base
	 * adapter.
	 */
	public class PhotoAdapter extends CustomRecyclerView.HeaderFooterAdapter<CustomRecyclerView.SimpleViewHolder> {
		private LayoutInflater inflater;

		PhotoAdapter() {
			inflater = LayoutInflater.from(ChecklistPhotosActivity.this);
		}

		@Override public void onBindViewHolder(CustomRecyclerView.SimpleViewHolder holder, int position) {
			int itemType = getItemViewType(position);
			switch(itemType) {
				case 0:
					LoadingImageView photoView = holder.itemView.findViewById(R.id.checklist_photo);
					// Row position - 1 is the photo index. Thumbnails are scaled to the list's
					// measured width.
					photoView.setImageBitmap(CheckinClient.getInstance().loadBitmap(ChecklistPhotosActivity.this, Uri.parse(checklist.photos.get(position - 1)), categoriesList.getMeasuredWidth()));
					photoView.setSelected(currentPage == position - 1);
					break;
			}
		}

		@SuppressWarnings("unchecked")
		@Override public CustomRecyclerView.SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// The base class creates the header and footer holders. For type 0 it is replaced by
			// an inflated photo row.
			CustomRecyclerView.SimpleViewHolder viewHolder = super.onCreateViewHolder(parent, viewType);
			switch(viewType) {
				case 0:
					ViewGroup photoHolder = (ViewGroup) inflater.inflate(R.layout.view_checklist_photo, parent, false);
					viewHolder = new CustomRecyclerView.SimpleViewHolder(photoHolder);
					break;
			}
			return viewHolder;
		}

		@Override public int getItemCount() {
			// One row per photo plus the rows the base adapter counts for its header and footer.
			return checklist.photos.size() + super.getItemCount();
		}
	}
}
