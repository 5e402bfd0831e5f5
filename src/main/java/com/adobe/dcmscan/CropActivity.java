/*
 * Lets the user adjust the crop of one document page, chosen by the "pageNum" extra, over a
 * downsampled copy of the page's original image shown in an ImageCropView. initView builds the
 * layout once. setCropAndBitmap loads the page's crop, turned into display orientation, and loads
 * the bitmap asynchronously; it runs again whenever the layout's smaller side changes. On Done, a
 * changed crop is turned back to page orientation, stored with setCropToBeValidated, and checked
 * against the final output size. A result below 100 pixels on either side shows an error and keeps
 * the screen open; otherwise the activity returns RESULT_OK with the page number. The crop-changed
 * flag survives recreation through saved state.
 */
package com.adobe.dcmscan;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.adobe.dcmscan.algorithms.IEdgeDetection;
import com.adobe.dcmscan.algorithms.MagicCleanEdgeDetection;
import com.adobe.dcmscan.analytics.DCMScanAnalytics;
import com.adobe.dcmscan.document.Crop;
import com.adobe.dcmscan.document.Document;
import com.adobe.dcmscan.document.DocumentSingleton;
import com.adobe.dcmscan.document.Page;
import com.adobe.dcmscan.util.Helper;

import java.util.Vector;

public class CropActivity extends AppCompatActivity {
    /**
     * Saved-state key for the ImageCropView's crop-changed flag.
     */
    private static String CropChangedKey = "CropChanged";

    private ImageCropView mImageCropView;
    private int mPageNum;
    private boolean mViewInitialized = false;
    /**
     * The smaller side of the screen at first and of the crop layout after each layout pass; when
     * it changes, the crop and bitmap are rebuilt.
     */
    private int mBBoxSize;
    /**
     * Written only by the layout listener; the bitmap callback uses it to scale the image to the
     * available space.
     */
    private int mCropLayoutWidth;
    private int mCropLayoutHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent i = getIntent();
        // With no extra, page 0 is edited.
        mPageNum = i.getIntExtra("pageNum", 0);

        initView();

        // The flag is restored after initView because setCropAndBitmap looks up mImageCropView and
        // sets a crop on it.
        if (savedInstanceState != null) {
            mImageCropView.setCropChanged(savedInstanceState.getBoolean(CropChangedKey));
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.scan_crop_menu, menu);
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(CropChangedKey, mImageCropView.isCropChanged());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.done_button) {
            // The Crop is built from the view's current crop, which is in display orientation.
            Crop crop = new Crop(mImageCropView.getCrop());
            Page page = getPage(mPageNum);

            // Only crop change if a new crop has been set
            if ((page != null) && mImageCropView.isCropChanged()) {
                // Validate crop and don't let it get too small.
                crop.rotate(page.getRotation());
                page.setCropToBeValidated(crop);

                // The four corners of the page-oriented crop are handed to the edge-detection code
                // to size the output.
                PointF[] points = new PointF[4];

                points[0] =  crop.points[0];
                points[1] =  crop.points[1];
                points[2] =  crop.points[2];
                points[3] =  crop.points[3];

                IEdgeDetection algo = new MagicCleanEdgeDetection(getApplicationContext().
                        getCacheDir().toString());

                BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                // rgbBitmap is used to get the final image size
                // final image size is used to check the limits for the user crop
                bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // The full-size original is decoded here; only its width and height are read from
                // it.
                Bitmap rgbBitmap = BitmapFactory.decodeFile(page.getOriginalImageFile().getPath(), bitmapOptions);
                // The size is returned as a vector: width at index 0, height at index 1.
                Vector<Integer> vectorImgSize = algo.GetFinalWidthAndHeight(points, rgbBitmap.getWidth(), rgbBitmap.getHeight());
                int newWidth = vectorImgSize.get(0);
                int newHeight = vectorImgSize.get(1);

                // For example, a crop giving 1200 by 90 fails because the height is under 100. The
                // dialog appears, no result is set and the activity stays open for another try.
                if (newWidth < 100 || newHeight < 100) {
                    String buttonText = getString(R.string.OK);
                    Helper.showInfo(this, getString(R.string.crop_too_small_error_title),
                            getString(R.string.crop_too_small_error_message),
                            false, null, null, null, false, buttonText, null);
                } else {
                    Intent resultIntent = new Intent();
                    // The caller gets the page number back so it knows which page's crop was
                    // changed.
                    resultIntent.putExtra("pageNum", mPageNum);

                    setResult(Activity.RESULT_OK, resultIntent);

                    // Analytics
                    DCMScanAnalytics.getInstance().trackOperation("Crop");
                    finish();
                }
            } else {
                // No change. Treat this like a back button press
                onBackPressed();
            }
        } else if (id == android.R.id.home) {
            onBackPressed();
        }

        // Every item, including Done and home, also goes through the superclass handling.
        return super.onOptionsItemSelected(item);
    }

    private Document getDocument() {
        return DocumentSingleton.getInstance().document;
    }

    /**
     * Returns null with no document or an index out of range; with 3 pages, index 3 gives null.
     */
    private Page getPage(int pageNum) {
        Page page = null;

        Document document = getDocument();

        if (document != null) {
            int numPages = document.pages.size();

            if ((pageNum >= 0) && (pageNum < numPages)) {
                page = document.pages.get(pageNum);
            }
        }

        return page;
    }

    // initView: called from onCreate
    private void initView() {
        // The guard means the layout is set and the listener added only once per activity
        // instance.
        if (!mViewInitialized) {
            setContentView(R.layout.crop_layout);

            ActionBar actionBar = this.getSupportActionBar();
            if (actionBar != null) {
                // No action bar shadow
                actionBar.setElevation(0.f);
                // Use an X button on the top left of the screen.
                actionBar.setDisplayHomeAsUpEnabled(true);
                // Set the X button appearance
                actionBar.setHomeAsUpIndicator(R.drawable.a12_exitaction);
            }

            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            // Before the first layout pass, the display size is the only size known, so it seeds
            // the bounding box.
            mBBoxSize = Math.min(size.x, size.y);
            setCropAndBitmap();

            RelativeLayout cropLayout = (RelativeLayout) findViewById(R.id.image_crop_layout);

            cropLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                // Rebuild the crop and bitmap when the layout's bounding box size changes
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    mCropLayoutWidth = right - left;
                    mCropLayoutHeight = bottom - top;

                    int oldBoundingBoxSize = mBBoxSize;
                    mBBoxSize = Math.min(mCropLayoutWidth, mCropLayoutHeight);

                    // A rebuild only happens when the smaller side changes: going from 1080 by
                    // 1500 to 1080 by 1400 keeps 1080 and skips it.
                    if (oldBoundingBoxSize != mBBoxSize) {
                        setCropAndBitmap();
                    }
                }
            });

            mViewInitialized = true;
        }
    }

    private void setCropAndBitmap() {
        Page page = getPage(mPageNum);
        // mImageCropView is assigned here, so the first call must come before any code that uses
        // the view.
        mImageCropView = (ImageCropView)findViewById(R.id.image_crop_view);

        if (page != null) {
            Crop crop = new Crop(page.getCrop());
            int rotation = page.getRotation();
            // Rotating by the negative page rotation puts the stored crop in the same orientation
            // as the rotated bitmap shown below.
            crop.rotate(rotation * -1);

            mImageCropView.setCrop(crop);
        }

        if (page != null) {
            // Loading runs asynchronously, and the callback may come after the layout listener has
            // set the layout size.
            page.getDownsampledOriginalBitmapAsync(this, new Page.IProcessingCompleted() {
                @Override
                public void onProcessingCompleted(Bitmap bitmap) {
                    if (bitmap != null) {
                        int rotation = page.getRotation();

                        if (rotation != 0) {
                            // The bitmap is rotated to the page's rotation, so the image matches
                            // the crop set on the view above.
                            Bitmap rotatedBitmap = Helper.rotateBitmap(bitmap, rotation);

                            if (rotatedBitmap != bitmap) {
                                bitmap = rotatedBitmap;
                            }
                        }

                        if (bitmap != null) {
                            if ((bitmap.getWidth() > 0) && (bitmap.getHeight() > 0)) {

                                int height_padding = mImageCropView.getPaddingTop() + mImageCropView.getPaddingBottom();
                                int width_padding = mImageCropView.getPaddingLeft() + mImageCropView.getPaddingRight();
                                float scaleHeight = (float)(mCropLayoutHeight - height_padding) / bitmap.getHeight();
                                float scaleWidth = (float)(mCropLayoutWidth - width_padding) / bitmap.getWidth();
                                // The smaller ratio fits both sides. With a 1000 by 1600 layout,
                                // no padding and a 2000 by 3000 bitmap, the height ratio is 0.533
                                // and the width ratio is 0.5. The scale of 0.5 gives 1000 by 1500.
                                float scale = Math.min(scaleHeight, scaleWidth);

                                final Bitmap croppedBitmapResized = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale),
                                        (int) (bitmap.getHeight() * scale), false);
                                if (croppedBitmapResized != bitmap) {
                                    bitmap = croppedBitmapResized;
                                }

                                // Draw a rectangle around the image
                                RelativeLayout layout = (RelativeLayout) findViewById(R.id.image_crop_layout);
                                // The cast assumes any layout background is a ColorDrawable; with
                                // no background, the outline uses white.
                                ColorDrawable cd = (ColorDrawable) layout.getBackground();
                                int layoutColor = Color.WHITE;
                                if (cd != null) {
                                    layoutColor = cd.getColor();
                                }

                                Canvas canvas = new Canvas(bitmap);
                                Paint paint = new Paint();

                                paint.setColor(layoutColor);
                                paint.setStyle(Paint.Style.STROKE);
                                paint.setStrokeWidth(1);
                                // The outline is drawn in the layout's own background color along
                                // the image edge. Width-1 and height-1 keep the right and bottom
                                // lines inside the bitmap.
                                canvas.drawRect(0, 0, bitmap.getWidth() - 1, bitmap.getHeight() - 1, paint);
                            }
                        }

                        // A bitmap with a zero side skips scaling and the outline but is still
                        // shown.
                        mImageCropView.setImageBitmap(bitmap);
                    }
                }
            });
        }
    }
}
