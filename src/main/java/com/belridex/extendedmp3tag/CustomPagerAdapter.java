package com.belridex.extendedmp3tag;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.beaglebuddy.id3.pojo.AttachedPicture;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * One page per artwork, each an ImageView at the screen width that opens the artwork context
 * menu.
 */
public class CustomPagerAdapter extends PagerAdapter {
    private Context context;
    private int widthPixels;
    private CustomPagerAdapterActions actions;
    private LinkedList<Bitmap> bitmaps = new LinkedList<>();

    CustomPagerAdapter(Context context, int widthPixels, CustomPagerAdapterActions actions) {
        this.context = context;
        this.widthPixels = widthPixels;
        this.actions = actions;
    }

    /**
     * The file's own pictures open on the first, the front cover.
     */
    void addPictures(List<AttachedPicture> pictures) {
        for (AttachedPicture picture : pictures) {
            byte[] image = picture.getImage();
            Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
            if (bitmap != null)
                bitmaps.add(bitmap);
        }
        notifyDataSetChanged();
        if (bitmaps.size() > 0)
            actions.onAddPage(0, bitmaps.size());
    }

    /**
     * A null bitmap, such as an artwork that could not be fetched, adds no page.
     */
    void addBitmap(Bitmap bitmap) {
        if (bitmap == null)
            return;
        bitmaps.add(bitmap);
        notifyDataSetChanged();
        actions.onAddPage(bitmaps.size() - 1, bitmaps.size());
    }

    /**
     * With deleteOld the pages there were are dropped first.
     */
    void addBitmap(Bitmap bitmap, boolean deleteOld) {
        if (bitmap != null && deleteOld)
            bitmaps.clear();
        addBitmap(bitmap);
    }

    void remove(int position) {
        if (position >= bitmaps.size())
            return;
        bitmaps.remove(position);
        notifyDataSetChanged();
        // The page after the removed one takes its place; removing the last shows the one before.
        actions.onRemovePage(Math.min(position, bitmaps.size() - 1), bitmaps.size());
    }

    List<Bitmap> getBitmaps() {
        return bitmaps;
    }

    /**
     * The picture's own size, e.g. "600 x 600".
     */
    String getSize(int position) {
        Bitmap bitmap = bitmaps.get(position);
        return String.format(Locale.getDefault(), "%d x %d", bitmap.getWidth(), bitmap.getHeight());
    }

    /**
     * The page's height when the picture is shown at the screen width.
     */
    int getItemHeight(int position) {
        if (position >= bitmaps.size())
            return 0;
        Bitmap bitmap = bitmaps.get(position);
        return bitmap.getHeight() * widthPixels / bitmap.getWidth();
    }

    @Override
    public int getCount() {
        return bitmaps.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        imageView.setId(R.id.singleImage);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageBitmap(bitmaps.get(position));
        ((Activity) context).registerForContextMenu(imageView);
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // Pages are rebuilt after every change, so a removed picture does not stay on screen.
        return POSITION_NONE;
    }
}
