/*
 * Shows a remote screen image in a Swing label, with the remote cursor drawn over it, either
 * scaled to fit the component or at full size. Incoming pixels go into bufferedImage through
 * setIcon, resizeBufferedImage and partialImage. scaleImage, or a paint with fitToggled set,
 * derives scaledBuf from it, and paintComponent draws that copy centred horizontally, then draws
 * cursorImage at the remote position multiplied by zoomFactor. zoomFactor and the zoomed size are
 * recomputed by each paint and by scaleImage and read by getScaledInstance. The centring offset is
 * static, so getMouseOffset reports the offset from the last instance painted with a clip.
 */
package com.zoho.meeting.viewer;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class DisplayComponent extends JLabel {

    private static int                horizontalOffset = 0;
    private final Logger logger;
    public BufferedImage bufferedImage;
    private BufferedImage             cursorImage;
    private BufferedImage             scaledBuf = null;
    private int                       cursorW = 40;
    private int                       cursorH = 40;
    private int                       cursorX = 100;
    private int                       cursorY = 100;
    private int                       oldCursorX = 0;
    private int                       oldCursorY = 0;
    private URL                       cursorPath;
    public double                    screenWidth;
    public double                    screenHeight;
    private float                     zoomFactor;
    int imgNum=100;
    boolean dontWriteImage = false; 
    ImageIcon cursorIcon;
    /**
     * paintComponent rebuilds scaledBuf only when fitToggled is true, so changing this shows on
     * screen only after fitToggled is set or scaleImage runs.
     */
    boolean fitToScreen;
    int zoomedHeight;
    int zoomedWidth;
    boolean fitToggled;
    HashSet emptySet = new HashSet();

    /**
     * This constructor leaves cursorIcon null, and the two-argument setCursorPos reads it.
     */
    public DisplayComponent(Logger logger) {
        initDispComp();
        this.logger = logger;
    }

    /**
     * Negated so a caller can add it to a mouse x on the component to get an x relative to the
     * image's left edge; with an offset of 56, x 100 becomes 44.
     */
    public static int getMouseOffset() {
        return - horizontalOffset;
    }

    public DisplayComponent(Logger logger, URL cursorPath) {
        initDispComp();
        this.logger = logger;
        this.cursorPath = cursorPath;
        this.cursorIcon = new ImageIcon(cursorPath);
        this.fitToScreen = false;
        this.fitToggled = false;
    }

    protected Cursor getCursor(Toolkit tk, URL curURL) 
    {
//      Create custom cursor images
        ImageIcon curImgIcon = new ImageIcon(curURL);
        Image curImage = curImgIcon.getImage();
        return tk.createCustomCursor(curImage, new Point(0, 0), "cursorName");
    }

    protected void initDispComp ()
    {
        Toolkit tk = Toolkit.getDefaultToolkit();
        // Keeps SPLASH_IMAGE up to and including its last slash, the folder
        // resources/images/viewer/, and appends a file name; all three cursors load from that
        // folder.
        URL curURL = getClass().getClassLoader().
                     getResource(ConstantsViewer.SPLASH_IMAGE.substring(0, (ConstantsViewer.SPLASH_IMAGE.lastIndexOf("/") + 1)) + "cursor.png");

        customCursor = getCursor(tk, curURL);
        
        curURL = getClass().getClassLoader().getResource 
                (ConstantsViewer.SPLASH_IMAGE.substring(0, (ConstantsViewer.SPLASH_IMAGE.lastIndexOf("/") + 1)) + "idc_appstarting.png");
        appWaitingCursor = getCursor(tk, curURL);        
        curURL = getClass().getClassLoader().getResource
                (ConstantsViewer.SPLASH_IMAGE.substring(0, (ConstantsViewer.SPLASH_IMAGE.lastIndexOf("/") + 1))+"idc_hand.png");
        handCursor = getCursor(tk, curURL);        
    }

    @Override
    protected void paintComponent(Graphics g) {
        logger.log(Level.FINEST, "DisplayComponent's paintComponent called: " + g.getClipBounds());

        super.paintComponent(g);

        if (bufferedImage == null)
            return;        

		Rectangle clipRect = g.getClipBounds();
		
		int w = bufferedImage.getWidth();
    	int h = bufferedImage.getHeight();

		// In fit mode the target is the component size; otherwise it equals the image size, so
		// both factors are 1 and zoomFactor is 100.
		if (fitToScreen) {
			screenWidth = getWidth();
			screenHeight = getHeight();
		} else {			
			screenWidth = w;
			screenHeight = h;
		}

		float factorX = (float)(screenWidth/w);
		float factorY = (float)(screenHeight/h);
		// The smaller factor keeps the aspect ratio: a 1600x900 image in a 1000x500 component
		// gives factors 0.625 and about 0.556, a zoomFactor of about 55.6 and a zoomed size of
		// 888x500.
		zoomFactor = Math.min(factorX, factorY)*100;
		zoomedWidth = (int) (w * zoomFactor / 100);
		zoomedHeight = (int) (h * zoomFactor / 100);

		if(clipRect != null) 
		{
			logger.log(Level.FINEST, "DisplayComponent: painting rectangle ...");
            // Without a toggle, the copy from the last scaleImage is drawn, so later pixel changes
            // in bufferedImage show only when zoomFactor was 100, because getScaledInstance then
            // returned bufferedImage itself.
            if(fitToggled) {
                    scaledBuf = getScaledInstance(bufferedImage, zoomedWidth, zoomedHeight, RenderingHints.VALUE_INTERPOLATION_BICUBIC, true );
                    fitToggled = false;
            }				

			// center the image horizontally when the component is wider than it
			int tw = getWidth();
			if (tw >= zoomedWidth) {
				// In the example, (1000 - 888) / 2 gives an offset of 56.
				horizontalOffset = (tw - zoomedWidth) / 2;
                g.drawImage(scaledBuf, 0 + horizontalOffset, 0 , zoomedWidth, zoomedHeight, null);
			} else {
				horizontalOffset = 0;
				g.drawImage(scaledBuf, 0 , 0 , zoomedWidth, zoomedHeight, null);
			}
		}
        else {
        	logger.log(Level.FINEST, "DisplayComponent: painting full component ...");
        	if(fitToggled) {
							scaledBuf = getScaledInstance(bufferedImage, zoomedWidth, zoomedHeight, RenderingHints.VALUE_INTERPOLATION_BICUBIC, true );
							fitToggled = false;
			}
			// This path draws at x 0 but leaves horizontalOffset as it was, and the cursor draw
			// below still adds it.
			g.drawImage(scaledBuf, 0 , 0 , zoomedWidth, zoomedHeight, null);
        }

        // The position is scaled by zoomFactor but the size is not, so the cursor keeps its icon
        // size at every zoom.
        g.drawImage(cursorImage, horizontalOffset + (int)(cursorX * zoomFactor/100), (int)(cursorY * zoomFactor/100), cursorW, cursorH, null);
    }

    public void scaleImage()
    {
        if(bufferedImage == null) 
			return;
        
        int w = bufferedImage.getWidth();
        int h = bufferedImage.getHeight();
		
        if (fitToScreen) {
			screenWidth = getWidth();
			screenHeight = getHeight();
			// In fit mode a small preferred size lets an enclosing layout shrink the component,
			// and the component's actual size then drives the scale.
			setPreferredSize(new Dimension(300, 300));
			revalidate();
		} else {
	        screenWidth = w;
            screenHeight = h;
            setPreferredSize(new Dimension(w, h));
			revalidate();		
        }
		float factorX = (float)(screenWidth/w);
		float factorY = (float)(screenHeight/h);

		zoomFactor = Math.min(factorX, factorY)*100;
		zoomedWidth = (int) (w * zoomFactor / 100);
		zoomedHeight = (int) (h * zoomFactor / 100);
        
		// Unlike paintComponent, this always rebuilds scaledBuf, so it must run after the image
		// size or fit mode changes.
		scaledBuf = getScaledInstance(bufferedImage, zoomedWidth, zoomedHeight, RenderingHints.VALUE_INTERPOLATION_BICUBIC, true );
    }

    // SET the CURSOR for the remote default
    public void setCursorPos(int x,int y)
    {
        cursorX= x;
        cursorY= y;
        try
        {
            // Needs an existing cursorImage, as created by resizeBufferedImage, and a non-null
            // cursorIcon; otherwise the exception is printed and only the new position and the
            // repaint take effect.
            Graphics g= cursorImage.getGraphics();
            g.dispose();
	        cursorW = cursorIcon.getIconWidth();
	        cursorH = cursorIcon.getIconHeight();
            cursorImage = new BufferedImage(cursorW, cursorH, BufferedImage.TYPE_INT_ARGB);
            BufferedImage  bufTest =  new BufferedImage(cursorW, cursorH, BufferedImage.TYPE_INT_ARGB);
            Graphics gTest = bufTest.getGraphics();
            g= cursorImage.getGraphics();
			// An x of -1 leaves the new transparent ARGB image empty, which hides the remote
			// cursor.
			if (cursorX != -1)
			{
	            g.drawImage(cursorIcon.getImage(), 0,0,cursorW,cursorH,null);
			}
			g.dispose();
			gTest.dispose();

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        repaint();
    }

 	public void setDefaultCursor() {
		 this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	 }
        
    // SET the CURSOR for the remote client
	public void setCursorPos(int x,int y,ImageIcon curIco)
    {
        cursorX= x;
        cursorY= y;
        try
        {
	        // Sized from curIco, which becomes the image drawn at every later paint.
	        cursorW = curIco.getIconWidth();
	        cursorH = curIco.getIconHeight();
            cursorImage = new BufferedImage(cursorW, cursorH, BufferedImage.TYPE_INT_ARGB);
            Graphics g= cursorImage.getGraphics();
			if (cursorX != -1)
			{
	            g.drawImage(curIco.getImage(), 0,0,cursorW,cursorH,null);
			}
			g.dispose();

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        repaint();
    }

     public void drawCursor(int curType) {
         try {
             // Codes 1, 3 and 4 choose the local mouse pointer shown over the component; 2 and any
             // other value fall back to the default pointer.
             if (curType == 1) {
                 setCursor(customCursor);
             } else if (curType == 3) {
                 setCursor(handCursor);
             } else if (curType == 4) {
                 setCursor(appWaitingCursor);
             } else {
                 System.out.println("Unable to set cursor, as the value passed is invalid");
                 setDefaultCursor();
             }
         } catch (IllegalArgumentException iae) {
             System.out.println("Illegal Argument Exception caught !!!" + iae);
             setDefaultCursor();
         }
     }   
     
     public void resizeBufferedImage(int w, int h)
     {
     	 // Gives paintComponent and setCursorPos a blank cursor image at the current cursor size,
     	 // 40x40 by default.
     	 if (cursorImage == null)
   		  {
               cursorImage = new BufferedImage(cursorW, cursorH, BufferedImage.TYPE_INT_ARGB);
               logger.log(Level.INFO, "BUFFER IMAGE IS NULL.......");
           }
           // The new size is compared with the current image's, so only a new size replaces the
           // image and discards its previous pixels.
           if(bufferedImage == null || w != bufferedImage.getWidth() || h != bufferedImage.getHeight()) {
	            logger.log(Level.INFO, "Replacing the internal buffered image wxh = " + w +"x"+h+" ...");
    	        bufferedImage = new BufferedImage(w , h, BufferedImage.TYPE_INT_ARGB);
				// In fit mode scaleImage holds the preferred size at 300x300, so it is left alone
				// here.
				if (!fitToScreen) 
					setPreferredSize(new Dimension(w, h));
				revalidate();
           }
    }
    public BufferedImage getScaledInstance(BufferedImage img,int targetWidth,int targetHeight,Object hint,boolean higherQuality) 
    {
        int type = BufferedImage.TYPE_INT_ARGB;
        BufferedImage ret = img;
        // This depends on the zoomFactor field, not on the target size; at 100 the same object is
        // returned, so scaledBuf and bufferedImage share pixels.
        if (zoomFactor == 100.0f)
        	 return ret;
        if (zoomFactor > 100.0f) {
        	higherQuality = false;
        }
        int w, h;
        // Use multi-step technique: start with original size, then 
        // scale down in multiple passes with drawImage() 
        // until the target size is reached      
        
        if (higherQuality) {
            // Start with original size
            w = img.getWidth();
            h = img.getHeight();
        } else {
            // Use one-step technique: scale directly from original
            // size to target size with a single drawImage() call 
            w = targetWidth;
            h = targetHeight;
        }
                 
        // Each pass halves a side still above its target and clamps it there, stopping once both
        // match: 1600 to 300 wide takes 800, 400, 300, while 1600x900 to 888x500 takes one pass. A
        // target of 0 makes the BufferedImage constructor throw IllegalArgumentException.
        do {
            if (higherQuality && w > targetWidth) {
                w /= 2;
                if (w < targetWidth) {
                    w = targetWidth;
                }
            }

            if (higherQuality && h > targetHeight) {
                h /= 2;
                if (h < targetHeight) {
                    h = targetHeight;
                }
            }

            BufferedImage tmp = new BufferedImage(w, h, type);
            Graphics2D g2 = tmp.createGraphics();
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, hint);
            g2.drawImage(ret, 0, 0, w, h, null);
            g2.dispose();

            ret = tmp;
        } while (w != targetWidth || h != targetHeight);

        return ret;
    }
  
    public void setIcon(ImageIcon icon)
    {
        // Clears both the label icon and the image, so paintComponent draws nothing until a new
        // image arrives.
        if (icon == null)
        {
            super.setIcon(null);
            bufferedImage = null;
            return;
        }
        
        int w = icon.getIconWidth();
        int h = icon.getIconHeight();
        
        // The buffer is reused when the size matches, and the icon is drawn over it with default
        // source-over blending; neither scaledBuf nor the screen is refreshed here.
        resizeBufferedImage(w, h);
        Graphics g = bufferedImage.getGraphics();
        g.drawImage(icon.getImage(), 0,0,w,h,null);
        g.dispose();
    }

    public void writeImage(BufferedImage buf)
    {
        if (dontWriteImage)
            return;
        
        try
        {
            File  file = new File("C:\\img\\test"+imgNum+".png");
            ImageIO.write(buf,"png",file);
            imgNum++;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    public void partialImage(ImageIcon imageIcon, int x, int y, int w, int h)
    {
        // Ignored until bufferedImage exists; the region is drawn into the full-size image, and
        // any repaint or rescale is left to the caller.
        if(bufferedImage != null) {
            Graphics g = bufferedImage.getGraphics();
            g.drawImage(imageIcon.getImage(),x, y, w, h, null);            
            g.dispose();
        }
    }

    @Override
    public Set getFocusTraversalKeys(int id) 
    {
        // Returning no keys for forward and backward traversal stops Tab and Shift+Tab from moving
        // focus, so they reach the component as ordinary key events.
        if (id == KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS|| id == KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS) 
        {
            return emptySet;
        } else 
        {
            return super.getFocusTraversalKeys(id);
        }
    }

    public Cursor customCursor;
    public Cursor appWaitingCursor;
    public Cursor handCursor;
    
    float getZoomfactor(){
        return this.zoomFactor ;
    }

    double getScreenWidth(){
        return this.screenWidth ;
    }
    
    double getScreenHeight(){
        return this.screenHeight ;
    }
}
