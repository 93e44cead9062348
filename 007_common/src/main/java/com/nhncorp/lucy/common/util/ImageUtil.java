/*
 * Writes a JPEG thumbnail of an image file using JAI, shrinking it to fit the given width and,
 * when imageHeight is positive, the given height, and never enlarging it.
 */
package com.nhncorp.lucy.common.util;

import com.sun.media.jai.codec.FileSeekableStream;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.image.renderable.ParameterBlock;
import java.io.FileOutputStream;

import javax.media.jai.Interpolation;
import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ImageUtil
{
	private static Log log = LogFactory.getLog(ImageUtil.class);
	
	public static void makeThumbnail(String source, String output, int imageWidth, int imageHeight) throws Exception
	{
		long before = System.currentTimeMillis();
		FileSeekableStream stream = new FileSeekableStream(source);
		FileOutputStream fos = null;

		try
		{
			RenderedOp image1 = JAI.create("stream", SeekableStream.wrapInputStream(stream, false));
			fos = new FileOutputStream(output);
			RenderedOp image2;
			/* make thumbnail with no exaggeration */
			double scale = (double) imageWidth / image1.getWidth();
			if (imageHeight > 0 && image1.getHeight() * scale > imageHeight)
				scale = (double) imageHeight / image1.getHeight();
			Interpolation interp = Interpolation
					.getInstance(Interpolation.INTERP_BILINEAR);
			// A scale of 1 or more leaves the image as read, so small images are not enlarged.
			if (scale < 1)
			{
				ParameterBlock params = new ParameterBlock();
				params.addSource(image1);
				// The same factor is used on x and y, with no translation and bilinear
				// interpolation.
				params.add((float) scale);
				params.add((float) scale);
				params.add(0.0f);
				params.add(0.0f);
				params.add(interp);
				image2 = JAI.create("scale", params);
			}
			else
				image2 = image1;

			JAI.create("encode", image2, fos, "JPEG", null);
		}
		finally
		{
			// Both streams are closed even when reading, scaling or encoding throws.
			if (fos != null)
				fos.close();
			stream.close();
		}
		long after = System.currentTimeMillis();

		if (log.isDebugEnabled())
			log.debug("time=" + (after - before) + "ms");
	}

}
