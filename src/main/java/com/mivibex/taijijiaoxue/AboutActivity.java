package com.mivibex.taijijiaoxue;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivibex.taijijiaoxue.baseclass.BaseActivity;
import com.mivibex.utility.tool.DoApp;

public class AboutActivity extends BaseActivity {

    /**
     * Row positions shared by getView and onItemClick; a row's position is its index here, and
     * since getCount returns 2 only the update and rate rows are listed.
     */
    final static int INDEX_UPDATE = 0;
    final static int INDEX_RATE = 1;
    final static int INDEX_HELP = 2;
    final static int INDEX_DISCLAIMER = 3;
    final static int INDEX_AGREEMENT = 4;
    final static int INDEX_PRIVACY = 5;
    /**
     * Set only after the market intent starts without throwing; while false the rate row shows the
     * eye icon, afterwards the smile icon, for this activity instance only.
     */
    boolean isRateClicked = false;

    AboutAdapter listAdapter;

    @Override
    public void loadLayout() {
        setContentView(R.layout.activity_about);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView textVersion = findViewById(R.id.text_version);
        textVersion.setText(DoApp.getPackageInfo().versionName);

        Time now = new Time();
        now.setToNow();

        int nowYear = now.year;
        int showYear;
        if (nowYear > 2017) {
            showYear = nowYear;
        } else {
            showYear = 2017;
        }
        TextView text = findViewById(R.id.text_copyright);
        text.setText(String.format(getString(R.string.copyright), showYear));

        View iconRing = findViewById(R.id.image_icon_ring);
        ObjectAnimator anim;
        // Rotation runs from 360 to 0 degrees, so the ring turns backwards one full turn every
        // 10000 ms at constant speed from the linear interpolator, starting after a 1000 ms delay.
        anim = ObjectAnimator.ofFloat(iconRing, "Rotation", new float[]{360, 0});
        // The ring repeats without end.
        anim.setRepeatCount(ObjectAnimator.INFINITE);
        anim.setDuration(10000);
        anim.setInterpolator(new LinearInterpolator());
        anim.setStartDelay(1000);
        anim.start();

        ListView listAbout = findViewById(R.id.list_about);
        listAdapter = new AboutAdapter();
        listAbout.setAdapter(listAdapter);
        listAbout.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int item, long id) {
                switch (item) {
                    case INDEX_UPDATE:
                        // The update row only redraws the list; no version check happens here.
                        listAdapter.notifyDataSetChanged();
                        break;
                    case INDEX_RATE:
                        // Opens the store page for this package; if no app handles the market
                        // scheme, startActivity throws, the exception is printed and isRateClicked
                        // stays false.
                        try {
                            Uri uri = Uri.parse("market://details?id=" + getPackageName());
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            isRateClicked = true;
                            listAdapter.notifyDataSetChanged();
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                        break;
                    // Help, agreement and privacy rows open WebActivity with a fixed page address
                    // passed through WebActivity.EXTRA_URL.
                    case INDEX_HELP:
                        Intent intentWeb = new Intent(AboutActivity.this,WebActivity.class);
                        intentWeb.putExtra(WebActivity.EXTRA_URL,"https://app.vendor.example/v1/help/index.html");
                        startActivity(intentWeb);
                        break;
                    case INDEX_DISCLAIMER:
                        startActivity(new Intent(AboutActivity.this, DisclaimerActivity.class));
                        break;
                    case INDEX_AGREEMENT:
                        Intent intentAgreement = new Intent(AboutActivity.this,WebActivity.class);
                        intentAgreement.putExtra(WebActivity.EXTRA_URL,"https://app.vendor.example/v1/policies/agreement/taiji.html");
                        startActivity(intentAgreement);
                        break;
                    case INDEX_PRIVACY:
                        Intent intentPrivacy = new Intent(AboutActivity.this,WebActivity.class);
                        intentPrivacy.putExtra(WebActivity.EXTRA_URL,"https://app.vendor.example/v1/policies/privacy/taiji.html");
                        startActivity(intentPrivacy);
                        break;
                }
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    class AboutAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Object getItem(int i) {
            // Rows carry no data object or id; they are identified only by position.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int item, View view, ViewGroup viewGroup) {
            RelativeLayout row;

            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(AboutActivity.this);
                // Inflated with a null parent, so layout parameters declared on the root of
                // item_setting are not applied.
                row = (RelativeLayout) inflater.inflate(R.layout.item_setting, null);
            } else {
                row = (RelativeLayout) view;
            }

            TextView textTitle = row.findViewById(R.id.text_title);
            ImageView imageArrow = row.findViewById(R.id.image_arrow);

            // The arrow image is reset on every call because a recycled row may still hold the
            // rate row's emotion icon.
            imageArrow.setImageResource(R.drawable.ic_right_arrow);

            switch (item) {
                case INDEX_UPDATE:
                    textTitle.setText(R.string.update_version);
                    imageArrow.setVisibility(View.VISIBLE);
                    break;
                case INDEX_RATE:
                    textTitle.setText(R.string.give_us_rate);
                    // The rate row swaps the arrow for an emotion icon chosen from isRateClicked,
                    // refreshed whenever the click handler calls notifyDataSetChanged.
                    if (isRateClicked) {
                        imageArrow.setImageResource(R.drawable.emotion_smile);
                    } else {
                        imageArrow.setImageResource(R.drawable.emotion_eye);
                    }
                    break;
                case INDEX_DISCLAIMER:
                    textTitle.setText(R.string.disclaimer);
                    break;
                case INDEX_HELP:
                    textTitle.setText(R.string.help_feedback);
                    break;
                case INDEX_AGREEMENT:
                    textTitle.setText(R.string.user_agreement);
                    break;
                case INDEX_PRIVACY:
                    textTitle.setText(R.string.privacy);
                    break;
            }

            return row;
        }
    }
}
