// Stands in for the Android Image Cropper library's CropImageActivity: lets the user pick an image,
// crops it to a centred square, writes it as JPEG to a cache file and returns that file's Uri as the
// result Intent's data (RESULT_CANCELED when the pick is cancelled, 204 when the image can't be read).
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class CropImageActivity extends Activity {

    private static final int PICK_IMAGE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("image/*");
            startActivityForResult(pick, PICK_IMAGE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        try {
            InputStream in = getContentResolver().openInputStream(data.getData());
            Bitmap src;
            try {
                src = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
            int side = Math.min(src.getWidth(), src.getHeight());
            Bitmap square = Bitmap.createBitmap(src, (src.getWidth() - side) / 2, (src.getHeight() - side) / 2, side, side);
            File file = File.createTempFile("cropped", ".jpg", getCacheDir());
            FileOutputStream out = new FileOutputStream(file);
            try {
                square.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        } catch (Exception e) {
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE);
        }
        finish();
    }
}
