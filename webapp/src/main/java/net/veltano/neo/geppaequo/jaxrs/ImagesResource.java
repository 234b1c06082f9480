/*
 * Serves a GET endpoint that draws a string in black as a PNG. The string is normally the
 * signed-in user's e-mail, or in test mode the text query parameter. The endpoint checks the
 * caller and the size parameters, builds the Font and passes it to getImage. getImage measures the
 * text, sizes a transparent image to fit it plus the margin, centers the text and can draw a
 * rectangle. The image is rendered during the request, but PNG encoding waits until the runtime
 * writes the response body.
 */
package net.veltano.neo.geppaequo.jaxrs;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.inject.Singleton;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import net.veltano.neo.geppaequo.auth.UserInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@Path("/images/v1") 
public class ImagesResource {
	private static final Logger log = LoggerFactory.getLogger(ImagesResource.class);

	/**
	 * Renders the current user's e-mail address (or the given text in test mode) as a PNG image.
	 */
	@GET
	@Path("/mail")
	@Produces("image/png")
	public Response generateDefault(
			@DefaultValue("SansSerif") @QueryParam("fontname") String fontname, 
			@DefaultValue("0")         @QueryParam("fontstyle") int fontstyle, 
			@DefaultValue("16")        @QueryParam("fontsize") int fontsize, 
			@DefaultValue("10")        @QueryParam("margin") int margin,
			@DefaultValue("false")     @QueryParam("border") boolean border,
			@DefaultValue("false")     @QueryParam("test") boolean test,
			@DefaultValue("john.doe@example.com")         @QueryParam("text") String text,
			@Context HttpServletRequest request
			) {

		String email = "";
		// Test mode skips the user checks and draws the text parameter instead.
		if (!test) {
			String user = request.getRemoteUser();
			// userInfo is a request attribute set outside this class; a missing attribute or
			// missing remote user gives 403.
			UserInfo userInfo = (UserInfo)request.getAttribute("userInfo");

			if (user == null || userInfo == null) {
				throw new WebApplicationException(Response.Status.FORBIDDEN);
			}

			// A known user with no e-mail gets 404 rather than an empty image.
			if (userInfo.getEmail() == null || userInfo.getEmail().length() == 0) {
				throw new WebApplicationException(Response.Status.NOT_FOUND);
			}

			email = userInfo.getEmail();
		}
		else {
			email = text;
		}
		
		// the image grows with the font size and the margin: bounded, and no negative margin
		if (margin < 0 || margin > 200 || fontsize > 200) {
			throw new WebApplicationException(Response.Status.BAD_REQUEST);
		}
		// fontstyle goes straight to the AWT Font, where 0 is plain, 1 bold, 2 italic.
		final Font font = new Font(fontname, fontstyle, fontsize);
		final BufferedImage image = getImage(email, font, Color.BLACK, margin, border);

		// Only the PNG encoding runs here, when the body is written to os.
		StreamingOutput stream = new StreamingOutput() {
			@Override
			public void write(OutputStream os) throws IOException, WebApplicationException {
				ImageIO.write(image, "PNG", os);
			}
		};
		
		
		return Response.ok(stream).build();
	}
	
    /**
     * The image size is the text's visual bounds, truncated, plus margin, so the margin is split
     * over both sides. For example, bounds of 150.7 x 11.3 with margin 10 give a 160 x 21 image.
     */
    static BufferedImage getImage(final String message, Font font, Color color, int margin, boolean border){

		// measure the text on a 1x1 image first to size the real one
		final BufferedImage probeImage = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		final Graphics2D probeGraphics = probeImage.createGraphics();
		probeGraphics.setFont(font);
		final FontRenderContext frc = probeGraphics.getFontRenderContext();
		// TextLayout rejects an empty message, which the exception mapper reports as 500.
		final TextLayout layout = new TextLayout(message, font, frc);
		final Rectangle2D bounds = layout.getBounds();
	    final int width =  (int) (bounds.getWidth() ) + margin;
	    final int height =  (int) (bounds.getHeight()) + margin;
		// The probe graphics only supplies the render context; layout stays valid and is reused
		// for drawing.
		probeGraphics.dispose();
		
		// A width or height of zero throws, e.g. whitespace-only text with margin 0.
		final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		final Graphics2D graphics = image.createGraphics();
		// ARGB pixels start fully transparent, so only the text and border are opaque.
		graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_GASP);
		graphics.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		graphics.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
		graphics.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
		graphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		graphics.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
		graphics.setFont(font);
		graphics.setPaint(color);
		final Rectangle2D layoutBounds = layout.getBounds();
	    // width/2 is integer division. With width 160 and a bounds width of 150, cx = 80 - 75 = 5.
	    final float cx = (float) ((width/2) -layoutBounds.getWidth()/2f);
	    final float cy = (float) ((height/2) -layoutBounds.getHeight()/2f);
	    // Bounds are relative to the baseline origin, with negative y above it. Subtracting them
	    // moves the box's top-left to (cx, cy), so bounds y -11 and cy 5 put the baseline at oy
	    // 16.
	    final float ox = (float) (cx-layoutBounds.getX());
	    final float oy = (float) (cy-layoutBounds.getY());

	    if (border) {
	    	// For a 160 x 21 image with margin 10, the rectangle starts at (2, 2) and spans 154 x
	    	// 15, ending at x 156.
	    	graphics.drawRect(margin/4, margin/4, width-margin/2 - 1, height - margin/2 - 1);
	    }
	    
	    // Drawn after the border, so the text lies on top where they overlap.
	    layout.draw(graphics, ox,oy);
		graphics.dispose();
		
		return image;
    }
}
