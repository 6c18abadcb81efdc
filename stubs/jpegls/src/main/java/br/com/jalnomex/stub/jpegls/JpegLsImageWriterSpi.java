// Stand-in for the "jpeg-ls" ImageIO writer of the outside imaging plug-in: registers
// JpegLsImageWriter under the format name the program asks for (see JpegLsImageWriter).
package br.com.jalnomex.stub.jpegls;

import java.util.Locale;

import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.spi.ImageWriterSpi;
import javax.imageio.stream.ImageOutputStream;

public class JpegLsImageWriterSpi extends ImageWriterSpi {

	public JpegLsImageWriterSpi() {
		super("lyria stand-in", "1.0", new String[] { "jpeg-ls", "JPEG-LS" }, new String[] { "jls" },
				new String[] { "image/jls" }, JpegLsImageWriter.class.getName(),
				new Class<?>[] { ImageOutputStream.class }, null, false, null, null, null, null, false, null, null,
				null, null);
	}

	@Override
	public boolean canEncodeImage(ImageTypeSpecifier type) {
		int comps = type.getColorModel().getNumColorComponents();
		return comps == 1 || comps == 3;
	}

	@Override
	public ImageWriter createWriterInstance(Object extension) {
		return new JpegLsImageWriter(this);
	}

	@Override
	public String getDescription(Locale locale) {
		return "JPEG-LS lossless writer (stand-in)";
	}
}
