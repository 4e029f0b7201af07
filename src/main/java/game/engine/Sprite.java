/*
 * Wraps one Image used as a grid of equally sized animation frames and draws a single frame by
 * clipping to it and offsetting the whole image. An image must be loaded by loadImageSized or
 * loadFrameImage before either draw method is called; the loaders set the frame size that
 * drawFrame uses.
 */
package game.engine;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Sprite 
{
	byte frameCols;
	byte frameRows;
    short frameWidth;
    short frameHeight;
    
    public Image image = null;
    
    public Sprite()
	{
		frameCols = 1;
    	frameRows = 1;
	}
    
    /**
     * Release the sprite image
     */
    public final void releaseImage() 
    {
    	image = null;
    }
    
    /**
     * Loads the frame animation image
     */
    public final boolean loadImageSized(String path, int frameCols, int frameRows) 
    {
		// Dropping the old image before loading lets System.gc reclaim it first. On failure false
		// is returned and image stays null.
		if (image != null) 
		{
			image = null;
			System.gc();
		}
		
		try 
		{
		    image = Image.createImage(path);
		} 
		catch (Exception ex) 
		{
			return false;
		}
		setFrameGrid((byte)frameCols, (byte)frameRows);
		return true;
    }
	
	/**
	 * Loads the frame animation image
	 */
	public final boolean loadFrameImage(String filename) 
	{
		if (image != null) 
		{
			image = null;
			System.gc();
		}
		
		try 
		{
			byte[] resource = null;
			
			// A non-empty copy from the save store is used in place of the bundled resource of the
			// same name.
			if (((resource = Game.store.readResource(filename)) != null)
			    && (resource.length > 0)) 
			{        	           	    			
				image = Image.createImage(Game.store.openResource(filename));
			} 
			else 
			{
			    image = Image.createImage(filename);
			}
		} 
		catch (IOException ex) 
		{
			ex.printStackTrace();
	        return false;
		}
		
		// Images wider than 255 pixels are taken as a strip of 32-pixel frames, so 320 wide gives
		// 10 columns; narrower images are a single frame. frameRows is not changed here.
		if (image.getWidth()>255)      
			frameWidth = 32;
        else
        	frameWidth = (short) image.getWidth();
        
        frameCols = (byte) (image.getWidth() / frameWidth);        
        
        frameHeight = (short) image.getHeight();
       
        
	    return true;
	}    
	
    /**
     * Calculates the frame measurements
     */
    public final void setFrameGrid(byte frameCols, byte frameRows) 
    {
	if (image != null) 
	{
	    this.frameCols = frameCols;
	    this.frameRows = frameRows;

	    // Integer division drops any remainder; a zero column or row count throws
	    // ArithmeticException.
	    frameWidth = (short)(image.getWidth() / this.frameCols);
	    frameHeight = (short)(image.getHeight() / this.frameRows);
	}
    }	
	
    /**
     * Draws the current frame onto a graphics object
     */
    public final boolean drawFrame(Graphics g, int x, int y, 
				   int frameCol, int frameRow,
				   boolean centerAnchor) 
    {
	// With centerAnchor, (x, y) is the frame's bottom centre: a 32x48 frame at (100, 200) is drawn
	// from (84, 152).
	if (centerAnchor) 
	{
		x -= frameWidth / 2;
	    y -= frameHeight;
	}
	
    //Set clipping region to frame        
    g.setClip(x, y, frameWidth, frameHeight);
	
    //Draw entire image so only the correct frame appears
    int iX = -1 * (frameCol * frameWidth) + x;
    // Shifting the image left by frameCol widths puts that frame inside the clip; column 2 at x 84
    // with width 32 draws the image at 20. The clip stays set on g after return.
    int iY = -1 * (frameRow * frameHeight) + y; 
    g.drawImage(image, iX, iY, 0);
    
    return true;
    }
    
    /**
     * Draws the entire image onto a graphics object	
     */
    public final boolean drawImage(Graphics g, int x, int y) 
    {
    	g.drawImage(image, x, y, 0);
        
    	return true;
    }    
}
