package com.pelbelor.mobilenetworks.gram;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

public final class GramImages {
    /**
     * A photo must fit in one client-to-server payload, whose vanilla cap is 32767 bytes; the
     * rest of that payload is the request id and framing.
     */
    public static final int MAX_BYTES = 30_000;
    private static final float[] QUALITIES = {0.85F, 0.7F, 0.55F, 0.4F, 0.25F, 0.1F};

    private GramImages() {}

    /** Lowers the JPEG quality until the photo fits in MAX_BYTES, or gives the lowest one. */
    public static byte[] encode(BufferedImage image) throws IOException {
        // JPEG has no alpha: anything but plain RGB is copied into an RGB image first.
        if (image.getType() != BufferedImage.TYPE_INT_RGB) {
            BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
            rgb.getGraphics().drawImage(image, 0, 0, null);
            image = rgb;
        }
        byte[] bytes = new byte[0];
        for (float quality : QUALITIES) {
            bytes = write(image, quality);
            if (bytes.length <= MAX_BYTES) break;
        }
        return bytes;
    }

    private static byte[] write(BufferedImage image, float quality) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (MemoryCacheImageOutputStream stream = new MemoryCacheImageOutputStream(out)) {
            writer.setOutput(stream);
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(quality);
            writer.write(null, new IIOImage(image, null, null), param);
        } finally {
            writer.dispose();
        }
        return out.toByteArray();
    }
}
