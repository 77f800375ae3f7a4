package nl.lorvitro.oscseq;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;
import java.util.Vector;

final class ScreenControl implements ImageObserver
{
	enum ValueKind
	{
		INT,
		FLOAT,
		STRING,
		COLOR,
		NONE
	};
	
	private Vector<Image> images;
	
	boolean clickable;
	
	// position and size of the control,
	// so we don't need to query the image
	private int left;
	private int top;
	private int width; // width of the clickable area
	private int height; // height of the clickable area

	private int unusedGap;

	int state;
	private int alignMode; // 0 left top, 1 right top, 2 left bottom, 3 right bottom

	ScreenControl(final boolean clickable, final int left, final int top, final int width, final int height, final int alignMode)
	{
		images = new Vector<Image>(0,1);

		state = 0;

		this.clickable = clickable;

		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;

		this.alignMode = alignMode;
	}

	final void addImage(final Image img)
	{
		images.add(img);
	}

	/**
	 * Right and bottom alignment measure left and top from the screen edges: left 10 on a 500 px
	 * screen draws at x 490.
	 */
	final void draw(final Graphics g, final int w, final int h, final int oscScreenWidth, final int oscScreenHeight)
	{
		int theLeft = 0;
		int theTop = 0;
		
		switch(alignMode)
		{
			case 0: // LeftTop
				theLeft = left;
				theTop = top;
				break;

			case 1: // RightTop
				theLeft = oscScreenWidth - left;
				theTop = top;
				break;

			case 2: // LeftBottom
				theLeft = left;
				theTop = oscScreenHeight - top;
				break;

			case 3: // RightBottom
				theLeft = oscScreenWidth - left;
				theTop = oscScreenHeight - top;
				break;	
		}

		// without the +1 the originating point of draw is not on the originating point of the black frame
		g.drawImage(images.get(state), theLeft+1, theTop+1, this);
		// draw black frame
		g.setColor(Color.black);
		
		// The frame edges sit at the origin and at width+1 and height+1, enclosing the image drawn
		// at +1.
		g.drawLine(theLeft, theTop, theLeft, theTop+height);
		g.drawLine(theLeft, theTop, theLeft+width, theTop); 
		g.drawLine(theLeft+width+1, theTop, theLeft+width+1, theTop+height); 
		g.drawLine(theLeft, theTop+height+1, theLeft+width+1, theTop+height+1);
	}

	// Test whether coordinate x, y, is within the client area of the control
	final boolean hitTest(final int x, final int y, final int w, final int h)
	{
		int ctrlLeft = 0;
		int ctrlTop = 0;
		
		switch(alignMode)
		{
			case 0: // LeftTop
				ctrlLeft = left;
				ctrlTop = top;
				break;

			case 1: // RightTop
				ctrlLeft = w - left;
				ctrlTop = top;
				break;

			case 2: // LeftBottom
				ctrlLeft = left;
				ctrlTop = h - top;
				break;

			case 3: // RightBottom
				ctrlLeft = w - left;
				ctrlTop = h - top;
				break;	
		}

			// The comparisons are strict, so points on the border lines are not hits.
			if(x > ctrlLeft  &&
				x < ctrlLeft+width &&
				y > ctrlTop &&
				y < ctrlTop+height)
			{
				return true;
			}			
			else
				return false;
	}

	/**
	 * A state is an index into the added images; a state of size() or more is rejected, and the
	 * current state is kept.
	 */
	final void setState(final int s)
	{
		if(s < images.size())
			state = s;	
		else
			AppUtils.reportError("TS_Control - Non-existing state");
	}

	@Override
public final boolean imageUpdate(final Image img, final int infoflags, final int x, final int y, final int width, final int height)
	{
		AppUtils.log("image state changed: "+img.toString());
		
		// Returning false tells AWT that no further updates are wanted for this image.
		return false;
	}
};
