/*
 * Builds a search tab that, once a saved user id is found in the "User" preferences, shows a
 * three-column grid of public posts and lets the user search Firebase for users or hashtags.
 * Typing in the query field replaces one text watcher and one live FirebaseRecyclerAdapter per
 * edit: text starting with '#' runs a prefix search on hashtags, and anything else runs a prefix
 * search on usernames. Tapping the search icon instead runs an exact username match through
 * loaduserinfo. Tapping a post, user or tag opens PostView, Other_User_Profile or HashTag with the
 * key, user id or tag passed as extras. The three adapters are shared fields, each released before
 * replacement and again in onDestroyView.
 */
package ixlanor.socialpal;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appolica.flubber.Flubber;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

/**
 * All state is built in onCreateView, and only when a saved user id exists; otherwise every field
 * below stays null and the view has no listeners.
 */
public class TwoFragment extends Fragment {

    //FIREBASE ::: The core Firebase Class
    private FirebaseDatabase mFirebaseDatabase;
    /**
     * Root reference that every query in this class starts from, so it must be set before
     * loaduserposts or any search runs.
     */
    private DatabaseReference myRef;
    private FirebaseAuth mAuth;
    public String userid;

    private ImageView search;
    private ImageView cut;
    private EditText searchquery;
    private RelativeLayout searchbar;
    /**
     * Lowercased query text with spaces removed, used by loaduserinfo for an exact username match.
     */
    public String userquery;
    /**
     * Saved user id read from preferences; an empty value skips all setup.
     */
    private String temporary;

    /**
     * Static, so the last tapped hashtag row's point is shared by every instance of this fragment.
     */
    public static int cx;
    public static int cy;

    /**
     * recyclerView lists user results, recyclerView2 is the posts grid and recyclerView3 lists
     * hashtag results; each search toggles their visibility.
     */
    private RecyclerView recyclerView;
    private RecyclerView recyclerView2;
    private RecyclerView recyclerView3;
    public ListView listView;

    /**
     * Adapters for user results, the posts grid and hashtag results, in that order.
     */
    private FirebaseRecyclerAdapter<SearchItem, FavActivityViewHolder> mFirebaseAdapter;
    private FirebaseRecyclerAdapter<CellItem, ActivityViewHolder> mFirebaseAdapter2;
    private FirebaseRecyclerAdapter<TagItem, FavViewHolder> mFirebaseAdapter3;

    private TextView searchresult;

    /**
     * Set on every text change, so afterTextChanged always sees the current text; for example "Foo
     * Bar" becomes "foobar".
     */
    public String searchtext;

    /**
     * First character of searchtext, which chooses between hashtag and user search.
     */
    public String stag;

    /**
     * Held so the next touch can remove this watcher before adding a new one.
     */
    private TextWatcher watcher;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A missing key yields "", so the null check below only guards the empty case in practice.
        SharedPreferences shared = this.getActivity().getSharedPreferences("User",Context.MODE_PRIVATE);
        temporary = shared.getString("saveuserid", "");

        View view =  inflater.inflate(R.layout.fragment_two, container, false);

        if (temporary == null || temporary.isEmpty()) {
        } else {
            mAuth = FirebaseAuth.getInstance();
            mFirebaseDatabase = FirebaseDatabase.getInstance();
            myRef = mFirebaseDatabase.getReference();
            // The uid comes from the Firebase Auth session, not from the saved preference value.
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            userid = user.getUid();

            search = (ImageView) view.findViewById(R.id.search);
            cut = (ImageView) view.findViewById(R.id.cut);
            searchquery = (EditText) view.findViewById(R.id.searchquery);
            searchbar = (RelativeLayout) view.findViewById(R.id.searchbar);

            // The search icon hides the grid, shows user results, swaps the search icon for the
            // clear icon and runs an exact lookup of the typed text.
            search.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    recyclerView2.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    search.setVisibility(View.INVISIBLE);
                    cut.setVisibility(View.VISIBLE);
                    loaduserinfo();
                }
            });

            // The listeners above and below read these views only when tapped, by which time they
            // are assigned here.
            recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
            recyclerView3 = (RecyclerView) view.findViewById(R.id.recyclerView3);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView3.setLayoutManager(new LinearLayoutManager(getActivity()));

            //----------- POSTS GRID
            recyclerView2 = (RecyclerView) view.findViewById(R.id.recyclerView2);
            int numberOfColumns = 3;
            recyclerView2.setLayoutManager(new GridLayoutManager(getActivity(),numberOfColumns));


            // Runs after myRef and recyclerView2 are set, since the grid query and adapter need
            // both.
            loaduserposts();

            // Detaching and reattaching the fragment runs onCreateView again, which rebuilds the
            // view with the grid showing and a fresh posts adapter.
            cut.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    searchquery.setText("");
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.detach(TwoFragment.this).attach(TwoFragment.this).commit();

                }
            });

            searchquery.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // The field is made focusable on touch, so it can take focus and the keyboard
                    // after it is touched.
                    v.setFocusable(true);
                    v.setFocusableInTouchMode(true);

                    // Each touch replaces the previous watcher, so one search runs per edit.
                    searchquery.removeTextChangedListener(watcher);
                    searchquery.addTextChangedListener(watcher = new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                            searchtext = charSequence.toString().toLowerCase().replace(" ", "");

                        }

                        @Override
                        public void afterTextChanged(Editable editable) {

                            // On empty text substring throws and is ignored, so stag keeps the
                            // value from the previous edit (null before the first character).
                            try {
                                stag = searchtext.substring(0, 1);
                            } catch (StringIndexOutOfBoundsException e) {
                            }


                            // The "#".equals form also handles a null stag, which falls to user
                            // search.
                            if ("#".equals(stag)) {
                                recyclerView2.setVisibility(View.GONE);
                                recyclerView3.setVisibility(View.VISIBLE);
                                search.setVisibility(View.INVISIBLE);
                                cut.setVisibility(View.VISIBLE);


                                Query q = myRef.child("hashtags").orderByChild("tagname").startAt(searchtext).endAt(searchtext+"\uf8ff").limitToFirst(15);


                                // A new adapter replaces the previous one, released first, on
                                // every edit.
                                if (mFirebaseAdapter3 != null) mFirebaseAdapter3.cleanup();
                                mFirebaseAdapter3 = new FirebaseRecyclerAdapter<TagItem, FavViewHolder>(
                                        TagItem.class, R.layout.list_item_tagresult, FavViewHolder.class, q) {
                                    @Override
                                    public void populateViewHolder(final FavViewHolder viewHolder, final TagItem model, final int position) {

                                        // Binding also starts the live post count for this tag.
                                        viewHolder.tagname(model.getTagname());

                                        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {


                                                 // cx is the row's horizontal centre and cy the row's
                                                 // bottom plus 56 pixels; a row at x 0, y 112, width
                                                 // 720, height 96 gives cx 360 and cy 264. The cast
                                                 // in cy applies to getY alone, before the additions.
                                                 cx = (int) (viewHolder.itemView.getX() + viewHolder.itemView.getWidth() / 2);
                                                 cy = (int) viewHolder.itemView.getY() + viewHolder.itemView.getHeight() + 56;

                                                Bundle postInfo = new Bundle();
                                                // The point travels as strings, so HashTag has to
                                                // parse "cx" and "cy" back to numbers.
                                                postInfo.putString("hashtag", model.getTagname());
                                                postInfo.putString("cx", String.valueOf(cx));
                                                postInfo.putString("cy", String.valueOf(cy));


                                                Intent intent = new Intent(getActivity(), HashTag.class);
                                                // Starting from a context that may not be an
                                                // activity needs FLAG_ACTIVITY_NEW_TASK.
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                intent.putExtras(postInfo);
                                                startActivity(intent);

                                            }
                                        });
                                    }

                                    // A recycled row, as are all rows of an adapter that a new
                                    // search replaces, stops counting its tag's posts.
                                    @Override
                                    public void onViewRecycled(FavViewHolder viewHolder) {
                                        if (viewHolder.postsListener != null) viewHolder.postsRef.removeEventListener(viewHolder.postsListener);
                                    }
                                };

                                recyclerView3.setAdapter(mFirebaseAdapter3);


                            } else {

                                // Every text that does not start with '#' lands here, including a
                                // single character such as "a".
                                recyclerView2.setVisibility(View.GONE);
                                recyclerView.setVisibility(View.VISIBLE);
                                search.setVisibility(View.INVISIBLE);
                                cut.setVisibility(View.VISIBLE);

                                // Same prefix range as the hashtag query, on usernames, capped at
                                // 5; for example "jo" can match "joe" and "john".
                                Query q = myRef.child("users").orderByChild("username").startAt(searchtext).endAt(searchtext+"\uf8ff").limitToFirst(5);

                                if (mFirebaseAdapter != null) mFirebaseAdapter.cleanup();
                                mFirebaseAdapter = new FirebaseRecyclerAdapter<SearchItem, FavActivityViewHolder>(
                                        SearchItem.class, R.layout.list_item_searchresult, FavActivityViewHolder.class, q) {
                                    @Override
                                    public void populateViewHolder(final FavActivityViewHolder viewHolder, final SearchItem model, final int position) {

                                        viewHolder.Name(model.getName());
                                        viewHolder.ProfileImageURL(model.getProfileImageURL());
                                        viewHolder.username(model.getUsername());

                                        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {

                                                // getAdapterPosition is read at tap time rather than
                                                // using the bound position, so it follows rows that
                                                // have moved since binding.
                                                int selectedItems = viewHolder.getAdapterPosition();
                                                // Reads the "userid" field of the tapped user's
                                                // node once per tap.
                                                mFirebaseAdapter.getRef(selectedItems).child("userid").addListenerForSingleValueEvent(new ValueEventListener() {

                                                    @Override
                                                    public void onDataChange(DataSnapshot dataSnapshot) {

                                                        // The cast expects the userid field to hold a string
                                                        // or be absent; an absent field gives null.
                                                        String dum = (String) dataSnapshot.getValue();

                                                        Bundle postInfo = new Bundle();
                                                        // The tapped user's id goes to Other_User_Profile as
                                                        // the "content" extra.
                                                        postInfo.putString("content", dum);



                                                        Intent intent = new Intent(getActivity(), Other_User_Profile.class);
                                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        intent.putExtras(postInfo);
                                                        startActivity(intent);



                                                    }

                                                    // A failed read does nothing, so no profile opens.
                                                    @Override
                                                    public void onCancelled(DatabaseError databaseError) {

                                                    }
                                                });


                                            }
                                        });

                                    }
                                };
                                recyclerView.setAdapter(mFirebaseAdapter);


                            }



                        }
                    });


                    // Returning false leaves the touch to the EditText, so cursor placement and
                    // the keyboard still work.
                    return false;

                }
            });



        }

        return view;
    }

    @Override
    public void onDestroyView() {
        // The superclass call comes first, then each adapter that was ever created is released.
        super.onDestroyView();
        // The lists' adapters stop listening with the view that shows them.
        if (mFirebaseAdapter != null) mFirebaseAdapter.cleanup();
        if (mFirebaseAdapter2 != null) mFirebaseAdapter2.cleanup();
        if (mFirebaseAdapter3 != null) mFirebaseAdapter3.cleanup();
    }

    /**
     * Row for one hashtag result, showing the tag and its post count and holding the count
     * listener so it can be detached.
     */
    public static class FavViewHolder extends RecyclerView.ViewHolder {

        public TextView tagresult;
        public TextView counttag;
        public String dum;
        private ProgressDialog mProgressDialog;
        private FirebaseDatabase mFirebaseDatabase;
        private DatabaseReference myRef;
        private FirebaseAuth mAuth;
        public String userid;
        private Context context;
        /**
         * Package-private so the adapter's onViewRecycled can remove this listener.
         */
        DatabaseReference postsRef;
        ValueEventListener postsListener;


        public FavViewHolder(View v) {
            super(v);
            tagresult = (TextView) itemView.findViewById(R.id.tagresult);
            counttag = (TextView) itemView.findViewById(R.id.counttag);
            mAuth = FirebaseAuth.getInstance();
            mFirebaseDatabase = FirebaseDatabase.getInstance();
            // The count query below is built from this root reference.
            myRef = mFirebaseDatabase.getReference();
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            userid = user.getUid();


        }

        private void tagname(String title) {

            tagresult.setText(title);

            // Every '#' is removed, so "#summer" reads the node hashtags/summer/posts.
            final String wtag = title.replace("#","");


            // Counts the children under the tag's "posts" node. The listener stays live, so the
            // count updates as posts change, until the row is recycled or bound to another tag.
            if (postsListener != null) postsRef.removeEventListener(postsListener);
            postsRef = myRef.child("hashtags").child(wtag).child("posts");
            postsListener = postsRef.addValueEventListener(new ValueEventListener() {


                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {


                    // Counts only the direct children of posts; getChildrenCount returns a long
                    // that is boxed here.
                    Long tagcount = dataSnapshot.getChildrenCount();

                    String posts = String.valueOf(tagcount);
                    // A count of zero leaves counttag unchanged; 3 children show "3  posts", with
                    // two spaces.
                    if (!posts.equals("0")) {

                        counttag.setText(posts + "  posts");

                    }

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });







        }

    }

    ///////////////// USER INFO /////////////////////////////////////


    public void loaduserinfo() {

        // Typing "John Doe" queries for the username "johndoe".
        userquery = searchquery.getText().toString().toLowerCase().replace(" ", "");



        // equalTo matches only the whole username, unlike the prefix range the text watcher uses,
        // and sets no result limit.
        Query q = myRef.child("users").orderByChild("username").equalTo(userquery);

        // Releasing the old adapter first stops its query from updating a list that is no longer
        // shown.
        if (mFirebaseAdapter != null) mFirebaseAdapter.cleanup();
        mFirebaseAdapter = new FirebaseRecyclerAdapter<SearchItem, FavActivityViewHolder>(
                SearchItem.class, R.layout.list_item_searchresult, FavActivityViewHolder.class, q) {
            @Override
            public void populateViewHolder(final FavActivityViewHolder viewHolder, final SearchItem model, final int position) {

                viewHolder.Name(model.getName());
                viewHolder.ProfileImageURL(model.getProfileImageURL());
                viewHolder.username(model.getUsername());

                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                        int selectedItems = viewHolder.getAdapterPosition();
                        // Each tap reads the tapped node's userid once and opens that profile; an
                        // absent field passes a null "content" extra.
                        mFirebaseAdapter.getRef(selectedItems).child("userid").addListenerForSingleValueEvent(new ValueEventListener() {

                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {

                                String dum = (String) dataSnapshot.getValue();

                                Bundle postInfo = new Bundle();
                                postInfo.putString("content", dum);



                                Intent intent = new Intent(getActivity(), Other_User_Profile.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtras(postInfo);
                                startActivity(intent);



                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });


                    }
                });

            }
        };

        recyclerView.setAdapter(mFirebaseAdapter);

    }


    /**
     * Title-cases words split by Unicode space characters and leaves other characters unchanged;
     * "hello wORLD" gives "Hello WORLD", a tab does not start a new word, and empty input gives
     * "".
     */
    public static String toTitleCase(String input) {
        StringBuilder titleCase = new StringBuilder();
        boolean nextTitleCase = true;

        for (char c : input.toCharArray()) {
            if (Character.isSpaceChar(c)) {
                nextTitleCase = true;
            } else if (nextTitleCase) {
                c = Character.toTitleCase(c);
                nextTitleCase = false;
            }

            titleCase.append(c);
        }

        return titleCase.toString();
    }
    //------------------- POST GRID
    public void loaduserposts() {

        // Returns the 50 posts with the smallest feedtimestamp, shown in ascending order of that
        // field.
        Query q = myRef.child("public_posts").orderByChild("feedtimestamp").limitToFirst(50);

        // Created once per onCreateView, with no release before it; the previous view's adapter is
        // released in onDestroyView.
        mFirebaseAdapter2 = new FirebaseRecyclerAdapter<CellItem, ActivityViewHolder>(
                CellItem.class, R.layout.list_item_cell, ActivityViewHolder.class, q) {
            @Override
            public void populateViewHolder(final ActivityViewHolder viewHolder, final CellItem model, final int position) {

                viewHolder.postimageurl(model.getPostimageurl());

                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        int selectedItems = viewHolder.getAdapterPosition();

                        // The 800 ms rotation starts on the tapped image, and the activity below
                        // opens without waiting for it.
                        Flubber.with()
                                .animation(Flubber.AnimationPreset.ROTATION) // Rotation animation
                                .repeatCount(0)                              // No repeats
                                .duration(800)
                                                               // Animation duration
                                .createFor(viewHolder.postimage)                            // Apply it to the post image
                                .start();


                        // The tapped post's database key goes to PostView as "keycontent".
                        String key = mFirebaseAdapter2.getRef(selectedItems).getKey();

                        Bundle bundle = new Bundle();
                        bundle.putString("keycontent",key);


                        Intent intent = new Intent(getActivity(), PostView.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtras(bundle);
                        startActivity(intent);

                    }
                });
            }
        };
        recyclerView2.setAdapter(mFirebaseAdapter2);
    }

    /**
     * Grid cell that shows one post image.
     */
    public static class ActivityViewHolder extends RecyclerView.ViewHolder {

        public ImageView postimage;


        public ActivityViewHolder(View v) {
            super(v);
            postimage = (ImageView) itemView.findViewById(R.id.postimage);

        }

        private void postimageurl(String title) {

            // Glide loads the URL with a crossfade into the cell's image.
            Glide.with(itemView.getContext()).load(title).crossFade().into(postimage);

        }

    }

    /**
     * Row for one user result, with name, username, profile image and a loading spinner.
     */
    public static class FavActivityViewHolder extends RecyclerView.ViewHolder {

        public TextView textresult;
        public TextView usernameuser;
        public ImageView profileimage;
        public ProgressBar progressBar;


        public FavActivityViewHolder(View v) {
            super(v);
            textresult = (TextView) itemView.findViewById(R.id.textresult);
            usernameuser = (TextView) itemView.findViewById(R.id.usernameuser);
            profileimage = (ImageView) itemView.findViewById(R.id.profileimage);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);


        }

        private void Name(String title) {

            textresult.setText(title);

        }

        private void ProfileImageURL(String title) {


            // The spinner shows until the image is ready; onException hides nothing, so it stays
            // visible when loading fails.
            progressBar.setVisibility(View.VISIBLE);
            Glide.with(itemView.getContext()).load(title).crossFade()
                    .listener(new RequestListener<String, GlideDrawable>() {
                @Override
                public boolean onException(Exception exception, String model,
                                           Target<GlideDrawable> target, boolean isFirstResource) {
                    // Returning false leaves Glide's default failure handling in place.
                    return false;
                }

                @Override
                public boolean onResourceReady(GlideDrawable resource, String model,
                                               Target<GlideDrawable> target, boolean isFromMemoryCache,
                                               boolean isFirstResource) {

                    // Returning false below still lets Glide set the loaded image into
                    // profileimage.
                    progressBar.setVisibility(View.GONE);

                    return false;
                }
            }). into(profileimage);


        }

        private void username(String title) {


            usernameuser.setText(title);


        }

    }

}
