/*
 * Inflates ad layouts and fills them from AdData. createView inflates the layout when a recycled
 * view has no AdViewHolder tag. The holder collects every descendant whose string tag contains
 * "garvizo_tag" and wraps text and image views in binders keyed by the rest of the tag. bindAdData
 * hands the AdData to the holder, which passes it to each binder. Text binders set the tag's
 * value; image binders wait for a pre-draw pass to learn the measured size, load through Volley,
 * and retry once with resizing on error. Clicks on clickable tagged views become AD_CLICKED or
 * BRAND_CLICKED events carrying the root view, which are forwarded to the GarviZoAdListener.
 */
package garvizo.android.ad;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleySingleton;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.VolleyImageView;

import garvizo.android.events.GarviZoAdListener;
import garvizo.android.events.GarviZoEvent;
import garvizo.android.events.GarviZoEventListener;
import garvizo.android.events.EventDispatcher;
import garvizo.android.util.Logger;

import java.util.ArrayList;

public class GarviZoAdViewBinder
{

    private final Context context;
    private final int layoutId;

    public GarviZoAdViewBinder( Context context, int layoutId )
    {
        this.context=context;
        this.layoutId=layoutId;

    }


    /**
     * Creates and returns an Ad View to insert in the data set.
     *
     * @param parent The View where the ad will be attached when added to data set.
     * @return The AdsView
     */
    public View createView(View convertView, ViewGroup parent, final GarviZoAdListener clickListener)
    {

        View view = convertView;

        // A recycled view is reused only if its tag is an AdViewHolder. Listeners are registered
        // only when a holder is created, so a reused view keeps the click listener it was inflated
        // with.
        if ( view == null || !(view.getTag() instanceof AdViewHolder ) )
        {
            view = LayoutInflater.from(context).inflate(layoutId, parent, false);

            AdViewHolder holder = new AdViewHolder(view, context);
            holder.registerEventListener(GarviZoEvent.AD_CLICKED, new GarviZoEventListener() {
                @Override
                public void handleMessage(String message, Object messageData) {
                    clickListener.adClicked(messageData);
                }
            });
            holder.registerEventListener(GarviZoEvent.BRAND_CLICKED, new GarviZoEventListener() {
                @Override
                public void handleMessage(String message, Object messageData) {
                    clickListener.brandClicked(messageData);
                }
            });

            // The root view itself does not react to clicks; only clickable tagged children do.
            view.setOnClickListener(null);
            view.setTag(holder);
        }
        return view;
    }

    public void clear ( View view )
    {
        // The cast expects the tag to be an AdViewHolder or null, which holds for views produced
        // by createView.
        AdViewHolder holder = (AdViewHolder)view.getTag();

        if ( holder!=null )
            holder.clear();
    }

    public void bindAdData(View view, AdData adData)
    {
        AdViewHolder viewHolder = (AdViewHolder) view.getTag();
        viewHolder.setData(adData);
    }



    static class AdViewHolder extends EventDispatcher
    {

        private final ArrayList<BaseBinder> binders;
        private View rootView;
        private final Context context;
        private ImageLoader imageLoader;
        private AdClickListener adClickListener;
        private BrandClickListener brandClickListener;
        private AdData adData;

        AdViewHolder(View rootView, Context context)
        {
            this.context=context;
            this.rootView = rootView;
            adClickListener=new AdClickListener();
            brandClickListener=new BrandClickListener();
            this.binders = new ArrayList<BaseBinder>();
            imageLoader = VolleySingleton.getInstance(context).getImageLoader();
            ViewGroup adContainer=(ViewGroup) rootView;

            // A null root leaves the holder with no binders and no click handling.
            if (adContainer == null)
                return;

            ArrayList<View> views = getAllViewsByTag(adContainer, "garvizo_tag");

            for ( int i=0; i<views.size(); i++)
            {
                View tagView = views.get(i);
                String tagName = (String)tagView.getTag();
                // Drops the first 12 characters, so a tag such as garvizo_tag_brand_name leaves
                // brand_name, the key used for AdData lookups and the brand check below.
                tagName=tagName.substring(12);

                BaseBinder binder = null;

                // Only TextViews and ImageViews get binders; other tagged views can still receive
                // click listeners below.
                if (tagView instanceof TextView)
                    binder = createTextBinder((TextView)tagView, tagView.getId(), tagName);
                else if (tagView instanceof ImageView)
                    binder = createImageBinder((ImageView)tagView, tagView.getId(), tagName, imageLoader);

                if ( binder!=null )
                    binders.add(binder);

                if ( tagView.isClickable() )
                {
                    // The brand name and logo views raise BRAND_CLICKED; every other clickable
                    // tagged view raises AD_CLICKED.
                    if ( tagName.equals( "brand_name" ) || tagName.equals( "brand_logo" ) )
                        tagView.setOnClickListener(brandClickListener);
                    else
                        tagView.setOnClickListener(adClickListener);
                }
            }


        }

        /**
         * Searches depth-first, adding a group's matching descendants before the group itself; a
         * tag matches if it contains the text anywhere, and tags are cast to String.
         */
        public static ArrayList<View> getAllViewsByTag(ViewGroup root, String tag)
        {
            ArrayList<View> views = new ArrayList<View>();
            final int childCount = root.getChildCount();
            for (int i = 0; i < childCount; i++)
            {
                final View child = root.getChildAt(i);

                if (child instanceof ViewGroup)
                    views.addAll(getAllViewsByTag((ViewGroup) child, tag));

                final String tagObj = (String) child.getTag();
                if (tagObj != null && tagObj.indexOf(tag) != -1)
                    views.add(child);

            }
            return views;
        }



        private TextBinder createTextBinder(TextView textView, int viewId, String tagName) {
            TextBinder binder = new TextBinder(textView, tagName);
            return binder.bindTo(viewId);
        }

        private ImageBinder createImageBinder(ImageView imageView, int viewId, String tagName, ImageLoader imageLoader) {
            ImageBinder binder = new ImageBinder(imageView, tagName, imageLoader);
            return binder.bindTo(viewId);
        }


        private final class AdClickListener implements View.OnClickListener
        {
            @Override
            public void onClick(View view)
            {

                // The event carries the root view because GarviZoAdPlacer looks up the clicked ad
                // by that view in its weak map.
                dispatchEvent(GarviZoEvent.AD_CLICKED, AdViewHolder.this.rootView);

            }
        }

        private final class BrandClickListener implements View.OnClickListener
        {
            @Override
            public void onClick(final View view)
            {

                dispatchEvent(GarviZoEvent.BRAND_CLICKED, AdViewHolder.this.rootView);

            }
        }

        public void clear()
        {
            if ( binders!=null )
                for (BaseBinder binder : binders)
                    binder.clear();

        }


        public void setData(AdData data)
        {

            // The identity check skips rebinding when the holder already shows this same AdData
            // object.
            if (adData != data)
            {
                adData = data;
                for (BaseBinder binder : binders)
                    binder.setData(data);

            }

        }


    }




    /**
     * Sets the text view to the AdData tag value named by the view's tag suffix.
     */
    static class TextBinder implements BaseBinder
    {
        private final TextView textView;
        private String tagName;
        private int targetId;

        TextBinder(TextView textView, String tagName)
        {
            this.textView = textView;
            this.tagName = tagName;
        }

        TextBinder bindTo(int targetId)
        {
            this.targetId = targetId;
            return this;
        }

        public void setData(AdData adData)
        {
            if (textView == null)
                return;

            String tagValue = adData.getAdTag(tagName);
            textView.setText(tagValue);
        }


        @Override
        public int getType()
        {
            return 1;
        }

        @Override
        public void clear()
        {
        }

    }

    static class ImageBinder implements BaseBinder
    {

        final ImageView imageView;
        private int targetId;
        private String tagName;


        private AdData adData;


        Handler requestHandler;

        private ImageLoader imageLoader;

        ImageBinder(ImageView imageView, String tagName, ImageLoader imageLoader) {
            this.imageView = imageView;
            this.tagName = tagName;
            this.imageLoader = imageLoader;
        }

        ImageBinder bindTo(int targetId) {
            this.targetId = targetId;
            return this;
        }

        public void setData(AdData adData) {
            this.adData = adData;
            if (imageView == null)
                return;

            // The measured size is not known until layout, so loading waits for the next pre-draw.
            // The listener removes itself to load once per setData, and returning true lets
            // drawing go ahead.
            final ViewTreeObserver vto = imageView.getViewTreeObserver();
            vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    imageView.getViewTreeObserver().removeOnPreDrawListener(this);
                    loadImage(false);
                    return true;
                }
            });
        }


        /**
         * The first attempt uses doResize false with an observer whose onError posts a second
         * attempt with true. That second attempt passes a null observer, so at most one retry
         * happens. Posting to a Handler runs the retry outside the error callback.
         */
        protected void loadImage(Boolean doResize)
        {
            // try requesting correctly sized image
            String imageURL = adData.getAdImage(tagName, imageView.getMeasuredWidth(), imageView.getMeasuredHeight(), doResize );

            // In case correctly sized image request fails we request it one more time,
            // with doResize == TRUE enabling the images to be resized when it arrives.
            VolleyImageView.ResponseObserver listener = null;

            if ( doResize == false) {
                listener = new VolleyImageView.ResponseObserver()  {

	                @Override
	                public void onError() {
                        if ( requestHandler== null)
                            requestHandler=new Handler();

                        requestHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                loadImage(true);
                            }

                        });

	                }

	                @Override
	                public void onSuccess() {
	                }
                };
            }


            if ( imageView instanceof VolleyImageView)
            {
                ((VolleyImageView) imageView).setResponseObserver(listener);
                ((VolleyImageView) imageView).setImageUrl(imageURL, imageLoader);
            }
            else
            {
                // Without VolleyImageView there is no error observer, so no retry happens and the
                // URL is only handed to setImageURI.
                Logger.warn("You have to use  VolleyImageView for view: %s", tagName);
                imageView.setImageURI(Uri.parse(imageURL));
            }

        }


        @Override
        public int getType()
        {
            return 2;
        }

        @Override
        public void clear() {
            // A retry queued with post() is a message with what 0, so this drops it if it has not
            // run yet.
            if ( requestHandler!=null ) {
                requestHandler.removeMessages(0);
            }
        }

    }





    /**
     * Common contract for the holder's binders: setData fills the view, clear cancels pending
     * work, and getType returns 1 for text and 2 for image.
     */
    interface BaseBinder
    {
        public void setData(AdData ad);

        public int getType();

        public void clear();
    }


}
