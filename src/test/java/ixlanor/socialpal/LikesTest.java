package ixlanor.socialpal;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;

public class LikesTest extends AppTestBase {

    @Test
    public void likersListedAndOpenTheirProfiles() throws Exception {
        String author = user("+15550002222", "Bo Chan", "bochan");
        String fan = user("+15550003333", "Cy Diaz", "cydiaz");
        String me = user("+15550001111", "Ann Lee", "annlee");
        String ts = PostViewTest.seedPost(author, "Sunset");
        put("users/" + author + "/posts/" + ts + "/likes", map(fan, map("userid", fan), me, map("userid", me)));

        Likes_screen likes = start(Likes_screen.class,
                intent(Likes_screen.class, "timestamp", ts, "hisid", author, "cx", "1", "cy", "2"));
        View[] rows = HashTagTest.rows(likes, R.id.recyclerView);
        assertEquals(2, rows.length);
        String[] shown = new String[2];
        for (int i = 0; i < 2; i++) {
            shown[i] = text(rows[i], R.id.textresult) + "/" + text(rows[i], R.id.usernameuser);
        }
        java.util.Arrays.sort(shown);
        assertEquals("Ann Lee/annlee", shown[0]);
        assertEquals("Cy Diaz/cydiaz", shown[1]);
        View fanRow = text(rows[0], R.id.usernameuser).equals("cydiaz") ? rows[0] : rows[1];
        fanRow.performClick();
        idle();
        android.content.Intent profile = nextStarted();
        assertEquals(Other_User_Profile.class.getName(), profile.getComponent().getClassName());
        assertEquals(fan, profile.getStringExtra("content"));
    }

    static String text(View row, int id) {
        return ((android.widget.TextView) row.findViewById(id)).getText().toString();
    }
}
