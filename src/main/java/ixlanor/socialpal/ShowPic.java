package ixlanor.socialpal;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * Shows one picture full screen. Extra "content" is the image URL ("id" = "msg" when opened from a
 * chat; the picture is shown the same way).
 */
public class ShowPic extends AppCompatActivity {

    private ImageView picture;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_pic);
        picture = (ImageView) findViewById(R.id.picture);
        String content = getIntent().getStringExtra("content");
        Glide.with(this).load(content).into(picture);
    }
}
