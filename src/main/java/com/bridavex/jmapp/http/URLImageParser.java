/*
 * Supplies images for Html.fromHtml text in a single TextView. getDrawable returns an empty
 * placeholder at once and loads the bitmap asynchronously through the shared ImageLoader. When a
 * load completes, the bitmap is scaled to the usable text width less 40 pixels and stored in the
 * placeholder. The TextView's text is then set again so the layout picks up the new height.
 */
package com.bridavex.jmapp.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class URLImageParser implements Html.ImageGetter
{  
    Context context;  
    TextView mTextView;  
    /**
     * These two fields are shared by every image this parser loads, so they hold the size of
     * whichever load finished last.
     */
    int imageHeight;
    int imageWidth;
    
    public URLImageParser( Context context, TextView textView)
    {
        this.context = context;  
        this.mTextView = textView;  
    }  

    @Override  
    public Drawable getDrawable(String source)
    {
    	final URLDrawable urlDrawable = new URLDrawable();  
        	ImageLoader.getInstance().loadImage( source, new SimpleImageLoadingListener()
        	{
                  @Override
                  public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
                  {
            		  int textWidth = mTextView.getWidth() - mTextView.getPaddingLeft() - mTextView.getPaddingRight() - 40;
            		  float ratio = (float)loadedImage.getWidth() / (float)loadedImage.getHeight();
            		  imageWidth = textWidth;
            		  // The height keeps the aspect ratio. For example, a 1000x500 image with 600
            		  // px of width gives ratio 2 and height 300.
            		  imageHeight = (int)( imageWidth / ratio );
            		  urlDrawable.bitmap = ThumbnailUtils.extractThumbnail(loadedImage, imageWidth, imageHeight);
                      // Only the height is given to the bounds, as the image height plus 40 px.
                      // The width stays 0, while draw paints the whole bitmap from the top-left
                      // corner.
                      urlDrawable.setBounds(0, 0, 0, urlDrawable.bitmap.getHeight() + 40);  
                      //重新设置文本以按新尺寸重绘图片
                      mTextView.invalidate();  
                      mTextView.setText( mTextView.getText() );
                  }
        	});
        return urlDrawable;
    }  
      
    public class URLDrawable extends BitmapDrawable  
    {
        protected Bitmap bitmap;  
          
        @Override  
        public void draw(Canvas canvas)
        {
            // Draws nothing until the load has completed.
            if(bitmap != null)
            {  
            	canvas.drawBitmap(bitmap, 0, 0, getPaint());//后面这个Paint可以为null  
            }  
        }
		} 
}
