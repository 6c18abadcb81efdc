// Stand-in for the "jpeg-ls" ImageIO writer of the outside imaging plug-in (not served by any
// registry here): a lossless JPEG-LS (ITU-T T.87) encoder with the default coding parameters,
// one scan per component (no interleave). Grey images of 8 or 16 bits, colour images as 8-bit
// red, green and blue.
package br.com.jalnomex.stub.jpegls;

import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageOutputStream;

/**
 * Writes a whole image as one JPEG-LS stream: the bytes are built in memory as SOI, one frame
 * header, then a scan header and a fresh Scan for each component, then EOI, and they reach the
 * output stream only at the end. Because each component gets its own Scan, its context statistics
 * and run index start over, so each plane is coded on its own. The metadata and ImageWriteParam
 * arguments are never read.
 */
public class JpegLsImageWriter extends ImageWriter {

	private static final int[] J = { 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 9, 10, 11,
			12, 13, 14, 15 };

	JpegLsImageWriter(JpegLsImageWriterSpi spi) {
		super(spi);
	}

	@Override
	public void write(IIOMetadata streamMetadata, IIOImage image, ImageWriteParam param) throws IOException {
		RenderedImage ri = image.getRenderedImage();
		Raster r = ri.getData();
		int w = r.getWidth(), h = r.getHeight();
		int comps = ri.getColorModel().getNumColorComponents();
		int bits = comps == 1 && ri.getColorModel().getComponentSize(0) > 8 ? 16 : 8;
		int[][] planes = new int[comps][];
		if (comps == 1) {
			planes[0] = r.getSamples(r.getMinX(), r.getMinY(), w, h, 0, (int[]) null);
		} else {
			for (int c = 0; c < 3; c++)
				planes[c] = new int[w * h];
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++) {
					int rgb = ((java.awt.image.BufferedImage) ri).getRGB(x, y);
					planes[0][y * w + x] = (rgb >> 16) & 0xff;
					planes[1][y * w + x] = (rgb >> 8) & 0xff;
					planes[2][y * w + x] = rgb & 0xff;
				}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		marker(out, 0xD8);
		// SOF55: frame header of a JPEG-LS image
		marker(out, 0xF7);
		short2(out, 8 + 3 * comps);
		out.write(bits);
		short2(out, h);
		short2(out, w);
		out.write(comps);
		for (int c = 1; c <= comps; c++) {
			out.write(c);
			out.write(0x11);
			out.write(0);
		}
		for (int c = 0; c < comps; c++) {
			marker(out, 0xDA);
			short2(out, 6 + 2);
			out.write(1);
			out.write(c + 1);
			out.write(0);
			out.write(0); // NEAR: lossless
			out.write(0); // ILV: none
			out.write(0);
			new Scan(bits, w, h, out).encode(planes[c]);
		}
		marker(out, 0xD9);
		// With no output set, this fails with a NullPointerException, whereas ImageWriter.write is
		// specified to throw an IllegalStateException.
		ImageOutputStream os = (ImageOutputStream) getOutput();
		os.write(out.toByteArray());
		os.flush();
	}

	private static void marker(ByteArrayOutputStream out, int m) {
		out.write(0xFF);
		out.write(m);
	}

	private static void short2(ByteArrayOutputStream out, int v) {
		out.write(v >> 8);
		out.write(v);
	}

	/** One scan of one component: context modelling, run mode and Golomb coding of T.87 (NEAR 0). */
	private static final class Scan {
		final int maxval, range, qbpp, limit, t1, t2, t3, w, h;
		final int[] a = new int[367], b = new int[367], c = new int[367], n = new int[367], nn = new int[367];
		final ByteArrayOutputStream out;
		int runIndex, acc, nbits;
		boolean lastFF;

		Scan(int bits, int w, int h, ByteArrayOutputStream out) {
			this.maxval = (1 << bits) - 1;
			this.range = maxval + 1;
			this.qbpp = bits;
			this.limit = 2 * (bits + Math.max(8, bits));
			int factor = (Math.min(maxval, 4095) + 128) / 256;
			this.t1 = clamp(factor * (3 - 2) + 2, 1, maxval);
			this.t2 = clamp(factor * (7 - 3) + 3, t1, maxval);
			this.t3 = clamp(factor * (21 - 4) + 4, t2, maxval);
			this.w = w;
			this.h = h;
			this.out = out;
			for (int i = 0; i < 367; i++) {
				a[i] = Math.max(2, (range + 32) / 64);
				n[i] = 1;
			}
		}

		private static int clamp(int v, int lo, int hi) {
			return v > hi || v < lo ? lo : v;
		}

		void encode(int[] px) {
			// lines with one sample of margin on each side: [0] and [w + 1]
			int[] prev = new int[w + 2], cur = new int[w + 2];
			for (int y = 0; y < h; y++) {
				System.arraycopy(px, y * w, cur, 1, w);
				cur[0] = prev[1];
				prev[w + 1] = prev[w];
				int x = 1;
				while (x <= w) {
					int ra = cur[x - 1], rb = prev[x], rc = prev[x - 1], rd = prev[x + 1];
					if (rd == rb && rb == rc && rc == ra) {
						x = run(cur, prev, x);
					} else {
						regular(cur[x], ra, rb, rc, rd);
						x++;
					}
				}
				int[] t = prev;
				prev = cur;
				cur = t;
			}
			flush();
		}

		private int quant(int d) {
			if (d <= -t3) return -4;
			if (d <= -t2) return -3;
			if (d <= -t1) return -2;
			if (d < 0) return -1;
			if (d == 0) return 0;
			if (d < t1) return 1;
			if (d < t2) return 2;
			if (d < t3) return 3;
			return 4;
		}

		private int reduce(int e) {
			if (e < 0)
				e += range;
			if (e >= (range + 1) / 2)
				e -= range;
			return e;
		}

		private void regular(int ix, int ra, int rb, int rc, int rd) {
			int q = (quant(rd - rb) * 9 + quant(rb - rc)) * 9 + quant(rc - ra);
			int sign = 1;
			if (q < 0) {
				sign = -1;
				q = -q;
			}
			int px;
			if (rc >= Math.max(ra, rb))
				px = Math.min(ra, rb);
			else if (rc <= Math.min(ra, rb))
				px = Math.max(ra, rb);
			else
				px = ra + rb - rc;
			px = Math.min(maxval, Math.max(0, px + sign * c[q]));
			int err = reduce(sign * (ix - px));
			int k = 0;
			while ((n[q] << k) < a[q])
				k++;
			int m;
			if (k == 0 && 2 * b[q] <= -n[q])
				m = err >= 0 ? 2 * err + 1 : -2 * (err + 1);
			else
				m = err >= 0 ? 2 * err : -2 * err - 1;
			golomb(k, m, limit);
			b[q] += err;
			a[q] += Math.abs(err);
			if (n[q] == 64) {
				a[q] >>= 1;
				b[q] >>= 1;
				n[q] >>= 1;
			}
			n[q]++;
			if (b[q] <= -n[q]) {
				b[q] += n[q];
				if (c[q] > -128)
					c[q]--;
				if (b[q] <= -n[q])
					b[q] = -n[q] + 1;
			} else if (b[q] > 0) {
				b[q] -= n[q];
				if (c[q] < 127)
					c[q]++;
				if (b[q] > 0)
					b[q] = 0;
			}
		}

		/** Run mode from x; returns the next sample to code. */
		private int run(int[] cur, int[] prev, int x) {
			int ra = cur[x - 1];
			int count = 0;
			while (x <= w && cur[x] == ra) {
				count++;
				x++;
			}
			while (count >= (1 << J[runIndex])) {
				bits(1, 1);
				count -= 1 << J[runIndex];
				if (runIndex < 31)
					runIndex++;
			}
			if (x > w) {
				if (count > 0)
					bits(1, 1);
				return x;
			}
			bits(0, 1);
			bits(count, J[runIndex]);
			// the sample that ended the run
			int ix = cur[x], rb = prev[x];
			int type = ra == rb ? 1 : 0;
			int px = type == 1 ? ra : rb;
			int err = ix - px;
			if (type == 0 && ra > rb)
				err = -err;
			err = reduce(err);
			int q = 365 + type;
			int temp = type == 0 ? a[q] : a[q] + (n[q] >> 1);
			int k = 0;
			while ((n[q] << k) < temp)
				k++;
			int map;
			if (k == 0 && err > 0 && 2 * nn[q] < n[q])
				map = 1;
			else if (err < 0 && 2 * nn[q] >= n[q])
				map = 1;
			else if (err < 0 && k != 0)
				map = 1;
			else
				map = 0;
			int em = 2 * Math.abs(err) - type - map;
			golomb(k, em, limit - J[runIndex] - 1);
			if (err < 0)
				nn[q]++;
			a[q] += (em + 1 - type) >> 1;
			if (n[q] == 64) {
				a[q] >>= 1;
				n[q] >>= 1;
				nn[q] >>= 1;
			}
			n[q]++;
			if (runIndex > 0)
				runIndex--;
			return x + 1;
		}

		private void golomb(int k, int m, int lim) {
			int high = m >> k;
			if (high < lim - qbpp - 1) {
				bits(0, high);
				bits(1, 1);
				bits(m & ((1 << k) - 1), k);
			} else {
				bits(0, lim - qbpp - 1);
				bits(1, 1);
				bits(m - 1, qbpp);
			}
		}

		/** Writes the low count bits of v, most significant first; a byte after 0xFF holds 7 bits. */
		private void bits(int v, int count) {
			for (int i = count - 1; i >= 0; i--) {
				acc = (acc << 1) | ((v >>> i) & 1);
				nbits++;
				if (nbits == (lastFF ? 7 : 8))
					emit();
			}
		}

		private void emit() {
			out.write(acc);
			lastFF = acc == 0xFF;
			acc = 0;
			nbits = 0;
		}

		private void flush() {
			if (nbits > 0) {
				acc <<= (lastFF ? 7 : 8) - nbits;
				emit();
			}
			if (lastFF)
				emit();
		}
	}

	@Override
	public IIOMetadata getDefaultStreamMetadata(ImageWriteParam param) {
		return null;
	}

	@Override
	public IIOMetadata getDefaultImageMetadata(ImageTypeSpecifier imageType, ImageWriteParam param) {
		return null;
	}

	@Override
	public IIOMetadata convertStreamMetadata(IIOMetadata inData, ImageWriteParam param) {
		return null;
	}

	@Override
	public IIOMetadata convertImageMetadata(IIOMetadata inData, ImageTypeSpecifier imageType, ImageWriteParam param) {
		return null;
	}
}
