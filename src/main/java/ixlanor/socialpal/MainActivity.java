/*
 * Routes on start: with no saved uid it hands over to PhoneAuthActivity and stops before building
 * any UI; otherwise it builds the five-tab pager, attaches live listeners to the two unread
 * markers and checks the DOB once, possibly leaving for EditProfileAgain. Each marker listener
 * holds the tab position it updates, so both depend on the order in which tabs are added.
 * onDestroy detaches them, guarded for the early exit where none were attached. newpost stores the
 * button centre in static fields for the screen it opens.
 */
package ixlanor.socialpal;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Launcher. Without a saved user id it sends the user to sign in, and a user without a birthday to
 * finish the profile; otherwise it shows the five tabs
 * (feed, explore, notifications, own profile, chats) and marks the notifications and chats tabs
 * while their unread marker is "on".
 */
public class MainActivity extends AppCompatActivity {

    // Reveal origin for Dialog and EditPost, set by newpost.
    public static int cx, cy;

    /**
     * Must equal the 0-based positions of "Alerts" and "Chats" in the addFragment calls below;
     * reordering the tabs without changing these marks the wrong tab.
     */
    private static final int TAB_NOTIFICATIONS = 2;
    private static final int TAB_CHATS = 4;

    private TabLayout tabs;
    private ViewPager viewPager;
    private DatabaseReference myRef;
    private String userid;
    private DatabaseReference notificationsMarker;
    private DatabaseReference chatsMarker;
    private ValueEventListener notificationsListener;
    private ValueEventListener chatsListener;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The default "" means no saved sign-in; PhoneAuthActivity writes this key after a
        // successful sign-in.
        userid = getSharedPreferences("User", MODE_PRIVATE).getString("saveuserid", "");
        if (userid == null || userid.isEmpty()) {
            Intent intent = new Intent(MainActivity.this, PhoneAuthActivity.class);
            startActivity(intent);
            finish();
            // Returns before any field below is set, which is why onDestroy checks
            // notificationsListener for null.
            return;
        }
        setContentView(R.layout.activity_main);
        tabs = (TabLayout) findViewById(R.id.tabs);
        viewPager = (ViewPager) findViewById(R.id.viewpager);

        // getItem returns these same fragment instances, one per position, in the order they are
        // added.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new OneFragment(), "Feed");
        adapter.addFragment(new TwoFragment(), "Explore");
        adapter.addFragment(new ThreeFragment(), "Alerts");
        adapter.addFragment(new FourFragment(), "Profile");
        adapter.addFragment(new FiveFragment(), "Chats");
        viewPager.setAdapter(adapter);
        // The tabs exist only after this call, and the marker listeners use getTabAt, so the
        // listeners are attached afterwards.
        tabs.setupWithViewPager(viewPager);

        myRef = FirebaseDatabase.getInstance().getReference();
        // Both markers sit at <root>/<uid>/marker; Comment_screen sets notifications_marker to
        // "on" when someone comments on a post.
        notificationsMarker = myRef.child("notifications_marker").child(userid).child("marker");
        chatsMarker = myRef.child("chats_marker").child(userid).child("marker");
        notificationsListener = markerListener(TAB_NOTIFICATIONS);
        chatsListener = markerListener(TAB_CHATS);
        // Attached for the activity's lifetime; each fires once straight away and then on every
        // change.
        notificationsMarker.addValueEventListener(notificationsListener);
        chatsMarker.addValueEventListener(chatsListener);

        // As after sign-in, a user without a birthday has not finished the profile yet.
        myRef.child("users").child(userid).child("DOB").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Only a missing DOB child redirects; any stored value keeps the user here.
                if (dataSnapshot.getValue() == null) {
                    startActivity(new Intent(MainActivity.this, EditProfileAgain.class));
                    finish();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Shows the unread dot on the given tab while the marker is "on", and no icon otherwise.
     */
    private ValueEventListener markerListener(final int position) {
        // The tab is looked up again on each change, using the position captured here.
        return new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Object marker = dataSnapshot.getValue();
                TabLayout.Tab tab = tabs.getTabAt(position);
                // Any value other than the string "on", including null for a missing marker,
                // clears the icon.
                if ("on".equals(marker)) {
                    tab.setIcon(R.drawable.unread);
                } else {
                    tab.setIcon(null);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
    }

    /**
     * Click handler of the new post button: the new post screen grows from the button's centre.
     */
    public void newpost(View v) {
        // Centre of the button in its parent's coordinates; e.g. getX 200 and width 56 give cx =
        // 200 + 28 = 228.
        cx = (int) (v.getX() + v.getWidth() / 2);
        cy = (int) (v.getY() + v.getHeight() / 2);
        Intent intent = new Intent(MainActivity.this, Dialog.class);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        // Null only when onCreate returned early; both listeners are set together, so one check
        // covers both.
        if (notificationsListener != null) {
            notificationsMarker.removeEventListener(notificationsListener);
            chatsMarker.removeEventListener(chatsListener);
        }
        super.onDestroy();
    }

    /**
     * Static nested, so it holds no reference to the activity.
     */
    static class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        /**
         * Fragment and title go into the two lists at the same index, which getItem and
         * getPageTitle read back.
         */
        void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }
}
