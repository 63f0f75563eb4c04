/*
 * Obtains a local image path from the camera or the gallery, and then prepares that image.
 * showPickDialog, openCamera and openGallery start an external activity with request code 1
 * (camera) or 2 (gallery). The host activity must forward its onActivityResult here, which returns
 * either the camera file or a copy of the gallery image in the app base directory. The camera file
 * name is kept in cameraThumbName between openCamera and the result, so both calls must go through
 * the same instance. The static helpers downsample by powers of two and apply the EXIF rotation,
 * then either write a JPEG or return a Bitmap.
 */
package com.taltalin.lzeezamoduleflux.picturePicker;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.ArrayAdapter;

import com.taltalin.lzeezamoduleflux.R;
import com.taltalin.lzeezamoduleflux.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;

public class PickPictureManager {
    /**
     * Set by openCamera and read by getImageFromCamera. If it is still null when a camera result
     * arrives, new File(parent, null) throws NullPointerException.
     */
    private String cameraThumbName;
    /**
     * The manager holds the activity weakly, so it does not keep the activity alive. Every method
     * calls get() directly, so each call relies on the activity still being reachable.
     */
    private WeakReference<Activity> context;

    public PickPictureManager(Activity context){
        this.context = new WeakReference<>(context);
    }


    /**
     * Show dialog to choose source of image
     */
    public void showPickDialog() {
        final AlertDialog.Builder builderSingle = new AlertDialog.Builder(context.get());
        builderSingle.setTitle(context.get().getString(R.string.choose_source));
        // List order fixes the item indices: 0 is gallery and 1 is camera, matching the checks in
        // the item click listener.
        ArrayAdapter<String> arrayAdapter =
                new ArrayAdapter<>(context.get(), android.R.layout.simple_list_item_1, Arrays.asList(context.get().getString(R.string.gallery), context.get().getString(R.string.camera)));
        builderSingle.setNegativeButton(
                context.get().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builderSingle.setAdapter(
                arrayAdapter,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            openGallery();
                        } else if (which == 1) {
                            openCamera();
                        }
                    }
                });
        builderSingle.show();
    }

    /**
     * Dispatch Take Picture Intent
     */
    public void openCamera() {
        // A random name with a .jpg suffix; the camera app writes the photo to this path inside
        // the app base directory.
        cameraThumbName = Utils.getRandomString() + ".jpg";
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File f = new File(Utils.getAppBaseDirectory());
        // The return value is ignored; if the directory cannot be created, the camera app simply
        // has no place to write.
        f.mkdirs();
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(f, cameraThumbName)));
        // Request code 1 must match the camera branch in onActivityResult.
        context.get().startActivityForResult(intent, 1);
    }

    /**
     * Dispatch Pick From Gallery Intent
     */
    public void openGallery() {
        Intent intent = new Intent(
                Intent.ACTION_PICK,
                MediaStore.Images.Media.INTERNAL_CONTENT_URI);
        intent.setType("image/*");

        // Request code 2 must match the gallery branch in onActivityResult.
        context.get().startActivityForResult(intent, 2);
    }

    private String getImageFromCamera() {
        File tempPath = new File(Utils.getAppBaseDirectory(), cameraThumbName);
        // Returns null when nothing was written at the expected path.
        if (tempPath.exists()) {
            return tempPath.getPath();
        } else {
            return null;
        }
    }

    private String getImageFromGallery(Intent data) {
        String path = null;
        Cursor c = null;
        try {
            // If data is null, the resulting exception is caught below and the method returns
            // null.
            Uri selectedImage = data.getData();

            // Queries only the DATA column, which holds the file-system path of the picked image.
            String[] filePath = { MediaStore.Images.Media.DATA };
            c = context.get().getContentResolver().query(selectedImage, filePath,
                    null, null, null);
            if (c != null) {
                c.moveToFirst();

                int columnIndex = c.getColumnIndex(filePath[0]);
                // From here on path holds the original file's path. An exception thrown later, for
                // example by the substring or the copy, leaves that original path as the return
                // value instead of the copy.
                path = c.getString(columnIndex);

                File originalFile = new File(path);
                // The copy keeps the original extension after a random name, for example
                // "/sdcard/a/IMG_1.png" becomes "<random>.png". A name with no dot makes
                // lastIndexOf return -1 and substring throw.
                File newFile = new File(Utils.getAppBaseDirectory()
                        , Utils.getRandomString()
                        + originalFile.getName().substring(originalFile.getName().lastIndexOf(".")));
                copy(originalFile, newFile);
                path = newFile.getPath();
            }
        } catch (Exception e) {
            Log.e("PickPictureManager", "getImageFromGallery error = " + e.getMessage());
        } finally {
            // The cursor is closed on every path, including after an exception.
            if (c != null)
                c.close();
        }
        return path;
    }

    /**
     * Call this function at onActivityResult of your activity
     * @return local image path if type is camera or from gallery
     */
    public String onActivityResult(int requestCode, int resultCode, Intent data) {
        String result = null;
        // Cancelled results and request codes other than 1 and 2 return null, so the host may
        // forward every result here.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                result = getImageFromCamera();
            } else if (requestCode == 2) {
                result = getImageFromGallery(data);
            }
        }

        return result;
    }

    /**
     * Writes a downsampled, EXIF-rotated JPEG into the app base directory and returns its path, or
     * null if the input path is null or any step throws.
     */
    public static String resizeFromPath(String picturePath, int requiredSize) {
        String path = null;
        if (picturePath != null)
            try {
                BitmapFactory.Options o = new BitmapFactory.Options();
                // This bounds-only decode fills outWidth and outHeight without allocating pixels.
                o.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(picturePath, o);

                int width_tmp = o.outWidth, height_tmp = o.outHeight;
                int scale = 1;

                // Doubles scale while both halved sides stay at least requiredSize. For example,
                // 4000x3000 with requiredSize 1000 gives 2000x1500 and scale 2, then stops because
                // 1500/2=750 is below 1000. An unreadable file reports -1 sizes, so the loop stops
                // at scale 1 and the null bitmap fails below.
                while (true) {
                    if (width_tmp / 2 < requiredSize || height_tmp / 2 < requiredSize) {
                        break;
                    }
                    width_tmp /= 2;
                    height_tmp /= 2;
                    scale *= 2;
                }

                BitmapFactory.Options o2 = new BitmapFactory.Options();
                o2.inJustDecodeBounds = false;
                // inSampleSize makes the decoder keep one pixel per scale×scale block, so the
                // scale of 2 above yields 2000x1500.
                o2.inSampleSize = scale;
                Bitmap bitmap = BitmapFactory.decodeFile(picturePath, o2);

                File dirPath = new File(Utils.getAppBaseDirectory());
                // mkdir creates only the last directory level, unlike mkdirs in openCamera.
                dirPath.mkdir();
                // The output keeps the input's file name, so a source already in the base
                // directory, such as a camera shot or gallery copy, is overwritten with the
                // resized JPEG.
                File pictureImage = new File(dirPath
                        , new File(picturePath).getName());

                ExifInterface exif = new ExifInterface(picturePath);

                // A missing orientation tag reads as ORIENTATION_NORMAL.
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                Matrix matrix = new Matrix();

                // Only the four plain rotations are handled; mirrored or undefined orientations
                // leave the identity matrix.
                if (orientation == ExifInterface.ORIENTATION_NORMAL) {
                    matrix.postRotate(0);
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    matrix.postRotate(180);
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    matrix.postRotate(270);
                } else if(orientation == ExifInterface.ORIENTATION_ROTATE_90){
                    matrix.postRotate(90);
                }

                // Applies the rotation to the downsampled bitmap with filtering enabled.
                Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                        bitmap.getHeight(), matrix, true);


                OutputStream outFile = new FileOutputStream(pictureImage);
                try {
                    // Always JPEG at quality 100, whatever the input format was.
                    rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outFile);
                    outFile.flush();
                } finally {
                    // The stream is closed even if compress or flush throws.
                    outFile.close();
                }
                // Set only after a complete write, so any exception above leaves null.
                path = pictureImage.getPath();
            } catch (Exception ex) {
                Log.e("PickPictureManager", "resizeFromPath Error = " + ex.getMessage());
            }

        return path;
    }

    /**
     * Decodes at full size with no scaling or rotation; returns null for a null path or a failed
     * decode.
     */
    public static Bitmap bitmapFromPath(String picturePath) {
        Bitmap bitmap = null;
        if (picturePath != null)
            try {
                BitmapFactory.Options o2 = new BitmapFactory.Options();
                o2.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeFile(picturePath, o2);
            } catch (Exception ex) {
                Log.e("PickPictureManager", "bitmapFromPath Error = " + ex.getMessage());
            }

        return bitmap;
    }

    /**
     * Uses the same power-of-two scale and EXIF rotation as resizeFromPath, but returns the Bitmap
     * instead of writing a file.
     */
    public static Bitmap resizedBitmapFromPath(String picturePath, int requiredSize) {
        Bitmap bitmap = null;
        if (picturePath != null)
            try {
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(picturePath, o);

                int width_tmp = o.outWidth, height_tmp = o.outHeight;
                int scale = 1;

                while (true) {
                    if (width_tmp / 2 < requiredSize || height_tmp / 2 < requiredSize) {
                        break;
                    }
                    width_tmp /= 2;
                    height_tmp /= 2;
                    scale *= 2;
                }

                BitmapFactory.Options o2 = new BitmapFactory.Options();
                o2.inJustDecodeBounds = false;
                o2.inSampleSize = scale;

                ExifInterface exif = new ExifInterface(picturePath);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                Matrix matrix = new Matrix();
                if (orientation == ExifInterface.ORIENTATION_NORMAL) {
                    matrix.postRotate(0);
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    matrix.postRotate(180);
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    matrix.postRotate(270);
                } else if(orientation == ExifInterface.ORIENTATION_ROTATE_90){
                    matrix.postRotate(90);
                }

                // This decodes the downsampled but still unrotated pixels; the next call applies
                // the EXIF matrix.
                Bitmap rotatedBitmap = BitmapFactory.decodeFile(picturePath, o2);
                bitmap = Bitmap.createBitmap(rotatedBitmap, 0, 0, rotatedBitmap.getWidth(),
                        rotatedBitmap.getHeight(), matrix, true);
            } catch (Exception ex) {
                Log.e("PickPictureManager", "bitmapFromPath Error = " + ex.getMessage());
            }

        return bitmap;
    }

    /**
     * Both streams close automatically when the block ends. dst is created or truncated, and bytes
     * are moved in 1024-byte chunks until read returns -1. Any IOException goes to the caller.
     */
    public void copy(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {
            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

}
