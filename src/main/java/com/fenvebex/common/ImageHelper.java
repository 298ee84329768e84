package com.fenvebex.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.acra.ErrorReporter;

/**
 * ImageHelper class
 *
 */
public class ImageHelper {
	
	private static final int THUMB_W = 120;
    private static final int THUMB_H = 150;
    private static final int FULL_W  = 320;
    private static final int FULL_H  = 400;

    /**
     * scaleCenterCrop
     * @param source src bitmap 
     * @param newHeight new Height
     * @param newWidth new Width
     * @return bitmap with center crop
     */
	public static Bitmap scaleCenterCrop(Bitmap source, int newHeight, int newWidth) {
		
		Bitmap dest = source;
		try
		{
		
	        int sourceWidth = source.getWidth();
	        int sourceHeight = source.getHeight();
	
	        // Compute the scaling factors to fit the new height and width, respectively.
	        // To cover the final image, the final scaling will be the bigger 
	        // of these two.
	        float xScale = (float) newWidth / sourceWidth;
	        float yScale = (float) newHeight / sourceHeight;
	        float scale = Math.max(xScale, yScale);
	
	        // Now get the size of the source bitmap when scaled
	        float scaledWidth = scale * sourceWidth;
	        float scaledHeight = scale * sourceHeight;
	
	        // Let's find out the upper left coordinates if the scaled bitmap
	        // should be centered in the new size give by the parameters
	        float left = (newWidth - scaledWidth) / 2;
	        float top = (newHeight - scaledHeight) / 2;
	
	        // The target rectangle for the new, scaled version of the source bitmap will now
	        // be
	        RectF targetRect = new RectF(left, top, left + scaledWidth, top + scaledHeight);
	
	        // Finally, we create a new bitmap of the specified size and draw our new,
	        // scaled bitmap onto it.
	        dest = Bitmap.createBitmap(newWidth, newHeight, source.getConfig());
	        Canvas canvas = new Canvas(dest);
	        canvas.drawBitmap(source, null, targetRect, null);
		}
		catch(Exception e)
		{
			CommonBase.DebugLog(null, e);
			ErrorReporter.getInstance().handleSilentException(e);
			dest = source;
		}
        return dest;
    }
	
	/**
	 * decodeFile
	 * @param file input image file 
	 * @return decoded output image file
	 */
    public static Bitmap decodeFile(File file) {                                
        Bitmap bitmap = null;
        try { 
        	//Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            FileInputStream fis = new FileInputStream(file);
            BitmapFactory.decodeStream(fis, null, o);
            fis.close();
            int scale = 1;
            if (o.outHeight > FULL_H || o.outWidth > FULL_W) {
                scale = (int)Math.pow(2, (int) Math.round(Math.log(FULL_H / (double)Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
            }
            //Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            fis = new FileInputStream(file);
            bitmap = BitmapFactory.decodeStream(fis, null, o2);
            fis.close();
        } catch (IOException e) {
        	CommonBase.DebugLog(null, e);
        	ErrorReporter.getInstance().handleSilentException(e);
        }
        
        return bitmap;
    }	
    
    /**
     * RotateImage
     * @param bmp input bitmap
     * @param rotate rotate angle
     * @return rotated bitmap 
     */
	public static Bitmap RotateImage(Bitmap bmp, int rotate)
	{
		Bitmap rBMP = bmp;
		try
		{
			Matrix mtx = new Matrix();
			mtx.postRotate(rotate);
			rBMP = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mtx, true);
		} 
		catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}
		
		return rBMP;
	}

    /**
     * GetPhoto
     * @param input input image file 
     * @param reduce reduce size flag
     * @return byte array of image
     */
	public static byte[] GetPhoto(File input, boolean reduce)
    {
    	byte[] picData = null;
    	try
    	{    	
    		
    		ExifInterface exif = new ExifInterface(input.getPath());    		   
    		int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
    		
    		int rotate = 0;
    		int inSampleSize = 8;    	   
    		
    		switch (orientation) {
    		   case ExifInterface.ORIENTATION_ROTATE_90:
    		       rotate += 90;
    		       break;  
    		   
    		   case ExifInterface.ORIENTATION_ROTATE_180:
    		       rotate += 180;
    		       break;  
    		      
    		   case ExifInterface.ORIENTATION_ROTATE_270:
    		       rotate -= 90;
    		       break;
    				
    		}
    		
    		BitmapFactory.Options photoOptions = new BitmapFactory.Options();  
    		photoOptions.inSampleSize = inSampleSize; 
    		
    		Bitmap pic = ImageHelper.decodeFile(input);  

    		Matrix mtx = new Matrix();
    		mtx.postRotate(rotate);
    		
    		Bitmap rotatedBMP = null;
    		
    		int w = pic.getWidth();
    		int h = pic.getHeight();
    		
    		rotatedBMP = Bitmap.createBitmap(pic, 0, 0, w, h, mtx, true);
    		
    		w = rotatedBMP.getWidth();
    		h = rotatedBMP.getHeight();
    		
    		ByteArrayOutputStream outFull = new ByteArrayOutputStream(); 
    		
    		if(reduce && w == THUMB_W && h == THUMB_H)
    		{
    			rotatedBMP.compress(Bitmap.CompressFormat.PNG, 80, outFull);
    			rotatedBMP.recycle();
    		}
    		else if(reduce)
    		{
    			Bitmap scaledBMP = scaleCenterCrop(rotatedBMP, THUMB_H, THUMB_W);	    					       	    	    
    			scaledBMP.compress(Bitmap.CompressFormat.PNG, 80, outFull);
    	    	scaledBMP.recycle();
    	    	rotatedBMP.recycle();
    		}
    		else if(!reduce && w == FULL_W && h == FULL_H)
    		{
    			rotatedBMP.compress(Bitmap.CompressFormat.PNG, 80, outFull);
    			rotatedBMP.recycle();
    		}
    		else
    		{
    			Bitmap scaledBMP = scaleCenterCrop(rotatedBMP, FULL_H, FULL_W);	    					       	    	    
    			scaledBMP.compress(Bitmap.CompressFormat.PNG, 80, outFull);
    	    	scaledBMP.recycle();
    	    	rotatedBMP.recycle();
    		}
    		
    		outFull.flush();
    		picData = outFull.toByteArray();
    		outFull.close();

    		rotatedBMP.recycle();
    		pic.recycle();
    	} 
    	catch (Exception ex) 
    	{
    		CommonBase.DebugLog(null, ex);
    	} 
		
		return picData;
    }
}
