/*
 * Login screen that takes a numeric code from an on-screen keypad, sends it to the CheckinClient
 * singleton and, on success, opens IntroAuthActivity and finishes. It also hosts a tutorial panel
 * that rests one holder-height below the content and slides up over it. A global layout listener
 * keeps the panel's size and resting margin in step with the holder. openTutorial animates the
 * panel's top margin, and tutorialOpen records which end the slide stopped at. The pager's last
 * page is a contact form; its fields are read and cleared through the pager, and its request also
 * goes to CheckinClient.
 */
package net.melronex.charterchecklist.ui.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.checklist.api.CheckinClient;
import app.checklist.ContactRequest;

import net.melronex.charterchecklist.R;

public class IntroActivity extends BaseChecklistActivity {

    private EditText cidField;
    private Button submitButton;
    private FrameLayout progressBar;

    private FrameLayout tutorialHolder;
    private ViewPager tutorialPager;
    /**
     * Layout params of tutorialHolder, captured on the first global layout. Both openTutorial and
     * the layout listener write its topMargin, so openTutorial needs that first layout to have set
     * it.
     */
    private FrameLayout.LayoutParams tutorialParams;
    /**
     * Becomes true only when an opening slide reaches its last frame, and false again when a
     * closing slide finishes. The layout listener and onBackPressed both branch on it.
     */
    private boolean tutorialOpen;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        setupHeader();

        progressBar = findViewById(R.id.intro_progressBar);
        cidField = findViewById(R.id.intro_cid);
        submitButton = findViewById(R.id.intro_submit);
        tutorialHolder = findViewById(R.id.intro_tutorial_holder);
        tutorialPager = findViewById(R.id.intro_tutorial);
        tutorialPager.setAdapter(new TutorialAdapter(this));

        // Stays empty when the package lookup fails, so the label falls back to the app name
        // alone.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {}
        StringBuilder versionBuilder = new StringBuilder().append(getString(R.string.app_name));
        if (!version.isEmpty()) versionBuilder.append(" v").append(version);
        ((TextView)findViewById(R.id.version)).setText(versionBuilder.toString());

        ImageButton tutorialBackButton = findViewById(R.id.intro_tutorial_back);
        ImageButton tutorialForwardButton = findViewById(R.id.intro_tutorial_forward);
        tutorialPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                // Back is hidden on the first page and forward on the last; with six pages these
                // are index 0 and index 5.
                tutorialBackButton.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
                tutorialForwardButton.setVisibility(position == tutorialPager.getAdapter().getCount() - 1 ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        final View holder = findViewById(R.id.intro_holder);
        holder.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Runs on every layout pass of the activity, so the body only writes params and
                // requests layout when something changed.
                final int height = holder.getMeasuredHeight();

                // On the first pass the panel takes the holder's height and is pushed down by the
                // same amount, so it starts just below the visible area. For example, a 1200-pixel
                // holder gives height 1200 and topMargin 1200.
                if (tutorialParams == null) {
                    tutorialParams = (FrameLayout.LayoutParams) tutorialHolder.getLayoutParams();
                    tutorialParams.topMargin = height;
                    tutorialParams.height = height;
                    tutorialHolder.requestLayout();
                }

                // Later size changes, such as the holder shrinking from 1200 to 700, update the
                // height. The margin follows only while the panel is closed, so a closed panel
                // stays just off-screen and an open one keeps its animated margin of 0.
                if (tutorialParams.height != height) {
                    if (!tutorialOpen) tutorialParams.topMargin = height;
                    tutorialParams.height = height;
                    tutorialHolder.requestLayout();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // With the tutorial up, back slides it away instead of leaving the screen.
        if (tutorialOpen)
            openTutorial(null);
        else super.onBackPressed();
    }

    /**
     * The bounds check keeps the pager within 0 to count-1, and the true flag makes the page
     * change animate.
     */
    public void onTutorialForwardClick(View view) {
        if (tutorialPager.getCurrentItem() < tutorialPager.getAdapter().getCount() - 1)
            tutorialPager.setCurrentItem(tutorialPager.getCurrentItem() + 1, true);
    }

    public void onTutorialBackClick(View view) {
        if (tutorialPager.getCurrentItem() > 0)
            tutorialPager.setCurrentItem(tutorialPager.getCurrentItem() - 1, true);
    }

    public void openTutorial(View view) {
        hideKeyboard();

        // Slides the tutorial in when it is closed and out when it is open
        final float targetVal = tutorialOpen ? 1 : 0;
        // targetVal 0 gives an end margin of 0, which leaves the panel covering the content.
        // targetVal 1 gives the panel's measured height, which puts it back off-screen.
        // startMargin is read before the one-pixel nudge below, so a closed panel at 1200 animates
        // from 1200 to 0 over 300 ms.
        final float startMargin = tutorialParams.topMargin;
        final float endMargin = tutorialHolder.getMeasuredHeight() * targetVal;
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Linear interpolation of the margin: at interpolatedTime 0.5, going from 1200 to
                // 0, the margin is 600. Each frame requests a layout so the change shows.
                tutorialParams.topMargin = (int) (startMargin + (endMargin - startMargin) * interpolatedTime);
                tutorialHolder.requestLayout();

                // The flag flips only on the final frame, so until the slide ends, onBackPressed
                // and a repeated openTutorial still see the previous state.
                if(interpolatedTime == 1 && targetVal == 0) tutorialOpen = true;
                else if(interpolatedTime == 1) tutorialOpen = false;
            }
        };

        a.setDuration(300);
        if (targetVal == 0) {
            // Only when opening, the margin is lowered by one pixel and laid out before the
            // animation starts. The first animation frame overwrites this value, because
            // startMargin was already read.
            tutorialParams.topMargin--;
            tutorialHolder.requestLayout();
        }
        tutorialHolder.startAnimation(a);
    }

    public void onButtonClick(View view) {
        // Digit buttons 1 to 9 append their digit and the delete button drops the last character,
        // so "12" becomes "123" or "1". Any id not listed leaves number at 0 and so appends 0.
        int number = 0;
        switch (view.getId()) {
            case R.id.intro_cid_1: number = 1; break;
            case R.id.intro_cid_2: number = 2; break;
            case R.id.intro_cid_3: number = 3; break;
            case R.id.intro_cid_4: number = 4; break;
            case R.id.intro_cid_5: number = 5; break;
            case R.id.intro_cid_6: number = 6; break;
            case R.id.intro_cid_7: number = 7; break;
            case R.id.intro_cid_8: number = 8; break;
            case R.id.intro_cid_9: number = 9; break;
            // Returns early so nothing is appended; on an empty field it changes nothing.
            case R.id.intro_cid_del:
                if (cidField.getText().length() > 0)
                    cidField.setText(cidField.getText().toString().substring(0, cidField.getText().length() - 1));
                return;
        }

        cidField.setText(cidField.getText().toString() + String.valueOf(number));
    }

    public void onSubmitClick(View view) {
        // An empty code shows a fill-in prompt instead of calling the client.
        if (cidField.getText().length() > 0) {
            progressBar.setVisibility(View.VISIBLE);
            // The progress bar stays visible until the callback. On success it is never hidden,
            // because the activity finishes.
            CheckinClient.getInstance().authenticate(this, cidField.getText().toString(),
                    new CheckinClient.ResultCallback<Boolean>() {
                        @Override
                        public void onResult(final String errorMessage, final Boolean authenticated) {
                            // The callback touches views, so its work is posted to the UI thread;
                            // runOnUiThread runs it at once if already there.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Success needs a null error and an explicit true, so a null
                                    // Boolean counts as failure. The client singleton's authError
                                    // flag, read at this point, chooses between showAuthError and
                                    // a plain dialog showing the message.
                                    if (errorMessage == null && authenticated != null && authenticated) {
                                        startActivity(new Intent(IntroActivity.this, IntroAuthActivity.class));
                                        finish();
                                    } else if (CheckinClient.getInstance().authError) {
                                        progressBar.setVisibility(View.GONE);
                                        showAuthError(errorMessage);
                                    } else {
                                        progressBar.setVisibility(View.GONE);
                                        new AlertDialog.Builder(IntroActivity.this)
                                                .setTitle(R.string.app_name)
                                                .setMessage(errorMessage)
                                                .setPositiveButton(R.string.label_ok, null)
                                                .show();
                                    }
                                }
                            });
                        }
            });
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.signatures_fillForm)
                    .setPositiveButton(R.string.label_ok, null)
                    .show();
        }
    }

    public void onContactSubmitClick(View view) {
        hideKeyboard();

        // The contact fields are looked up through the pager because they belong to the inflated
        // form page, not to the activity layout.
        String name = ((EditText) tutorialPager.findViewById(R.id.contact_name)).getText().toString();
        String city = ((EditText) tutorialPager.findViewById(R.id.contact_city)).getText().toString();
        String email = ((EditText) tutorialPager.findViewById(R.id.contact_email)).getText().toString();
        String phone = ((EditText) tutorialPager.findViewById(R.id.contact_phone)).getText().toString();
        String text = ((EditText) tutorialPager.findViewById(R.id.contact_text)).getText().toString();

        // Name, city, email and message are required, while phone may be empty. The email must
        // then also match Patterns.EMAIL_ADDRESS before anything is sent.
        if (name.isEmpty() || city.isEmpty() || email.isEmpty() || text.isEmpty()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.contact_completeForm)
                    .setPositiveButton(R.string.label_ok, null)
                    .show();
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.contact_invalidEmail)
                    .setPositiveButton(R.string.label_ok, null)
                    .show();
        } else {
            ContactRequest req = new ContactRequest();
            req.city = city;
            req.email = email;
            req.name = name;
            req.phone = phone;
            req.text = text;

            // The modal progress dialog stays up until the callback dismisses it, on either
            // outcome.
            final ProgressDialog progressDialog = ProgressDialog.show(this, null, getString(R.string.contact_submitting));
            CheckinClient.getInstance().sendContactRequest(this, req, new CheckinClient.ResultCallback<Boolean>() {
                @Override
                public void onResult(final String errorMessage, final Boolean success) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();

                            // On success the form is cleared and openTutorial is called. Because
                            // openTutorial toggles, with the tutorial open this slides the panel
                            // away.
                            if (errorMessage == null && success != null && success) {
                                ((EditText) tutorialPager.findViewById(R.id.contact_name)).setText("");
                                ((EditText) tutorialPager.findViewById(R.id.contact_city)).setText("");
                                ((EditText) tutorialPager.findViewById(R.id.contact_email)).setText("");
                                ((EditText) tutorialPager.findViewById(R.id.contact_phone)).setText("");
                                ((EditText) tutorialPager.findViewById(R.id.contact_text)).setText("");

                                openTutorial(null);
                            } else {
                                new AlertDialog.Builder(IntroActivity.this)
                                        .setTitle(R.string.app_name)
                                        .setMessage(errorMessage)
                                        .setPositiveButton(R.string.label_ok, null)
                                        .show();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Serves six pages. Indices 0 to 4 each show one slide image in a shared layout, and the last
     * index shows the contact form.
     */
    public class TutorialAdapter extends PagerAdapter {
        private Context context;
        private LayoutInflater inflater;

        public TutorialAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return 6;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so an identity comparison
            // is enough and destroyItem can cast the key back to a View.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The view is inflated with attachToRoot false and then added by hand, as PagerAdapter
            // expects instantiateItem to add the page to the container.
            View view = inflater.inflate(position == getCount() - 1 ? R.layout.view_intro_tutorial_form : R.layout.view_intro_tutorial_1, container, false);

            if (view != null) {
                container.addView(view);

                // The form page formats its intro text with the app name as the argument.
                if (position == getCount() - 1) {
                    ((TextView)view.findViewById(R.id.contact_intro)).setText(getString(R.string.intro_tutorial_form_text,
                            getString(R.string.app_name)));
                } else {
                    ImageView image = view.findViewById(R.id.intro_tutorial_image);
                    // Maps positions 0 to 4 onto slide_1 to slide_5. The last position never
                    // reaches here, since it takes the form branch.
                    switch (position) {
                        case 0: image.setImageResource(R.drawable.slide_1); break;
                        case 1: image.setImageResource(R.drawable.slide_2); break;
                        case 2: image.setImageResource(R.drawable.slide_3); break;
                        case 3: image.setImageResource(R.drawable.slide_4); break;
                        case 4: image.setImageResource(R.drawable.slide_5); break;
                    }
                }
            }

            return view;
        }
    }
}
