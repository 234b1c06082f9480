package net.veltano.neo.geppaequo.images;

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

@Path("/")
public class Resource
{
    @GET
    @Path("/mail")
    @Produces("image/png")
    public Response generateDefault(
            @DefaultValue("SansSerif") final @QueryParam("fontname") String fontname,
            @DefaultValue("0") final @QueryParam("fontstyle") int fontstyle,
            @DefaultValue("16") final @QueryParam("fontsize") int fontsize,
            @DefaultValue("10") final @QueryParam("margin") int margin,
            @DefaultValue("false") final @QueryParam("border") boolean border,
            @DefaultValue("false") final @QueryParam("test") boolean test,
            @Context HttpServletRequest request
            )

    {
        String email = "";
        if ( ! test ) {
            String user   = request.getRemoteUser();
            UserInfo userInfo = (UserInfo) request.getAttribute("userInfo");

            if (user == null || userInfo == null) {
                throw new WebApplicationException(Response.Status.FORBIDDEN);
            }

            if ( userInfo.getEmail() == null || userInfo.getEmail().length() == 0 ) {
                throw new WebApplicationException(Response.Status.NOT_FOUND);
            }
            email = userInfo.getEmail();
        }
        else {
            email = "john.doe@example.com";
        }
        // the image grows with the font size and the margin: bounded, and no negative margin
        if (margin < 0 || margin > 200 || fontsize > 200) {
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }
        Font font = new Font(fontname, fontstyle, fontsize); 
        final BufferedImage image = Resource.getImage(email, font, Color.BLACK, margin, border);
        StreamingOutput stream = new StreamingOutput() {
            @Override
            public void write(OutputStream os) throws IOException,
                    WebApplicationException {
                ImageIO.write(image, "PNG", os);
            }
        };
        return Response.ok(stream).build();
    }


    /**
     * Write message to an image
     * 
     * @param message to write
     * @param font to use
     * @param color of the text and of the border
     * @param margin added to the text bounds in both directions
     * @param border if true draws a rectangle inside the margin
     * @return the rendered image
     */
    static BufferedImage getImage(String message, Font font, Color color, int margin, boolean border) {
        //create a temp image to measure the text
        BufferedImage gTestBufferedImage = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        //get the Graphics2D
        Graphics2D gTestGraphics2D = gTestBufferedImage.createGraphics();
        //set the font
        gTestGraphics2D.setFont(font);

        //get global font render context
        FontRenderContext frc = gTestGraphics2D.getFontRenderContext();

        TextLayout textLayout = new TextLayout(message, font, frc);

        Rectangle2D runningBounds = textLayout.getBounds();

        int width  = (int) runningBounds.getWidth() + margin;
        int height = (int) runningBounds.getHeight() + margin;
        //clean up
        gTestGraphics2D.dispose();

        //create the image
        BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB );
        //get the Graphics2D 
        Graphics2D g = bi.createGraphics();
        //set font rendering
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_GASP);
        g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        //set the font
        g.setFont(font);
        g.setPaint(color);

        // shift the block of text to middle center
        Rectangle2D rect  = textLayout.getBounds();
        float xx = (float)((width / 2) - (rect.getWidth() / 2));
        float yy = (float)((height / 2) - (rect.getHeight() / 2));
        float tx = (float)((xx - rect.getX()));
        float ty = (float)((yy - rect.getY()));

        if (border) {
            g.drawRect(margin/4,  margin/4,  width - margin/2 - 1, height - margin/2 - 1 );
        }
        
        textLayout.draw(g, tx, ty);
        //clean up
        g.dispose();
        return bi;
    }
}
